/*
 * Runs the smartphone conference lobby: a portrait screen with a sliding left drawer that switches
 * the content frame between the attendees list and the chat panel, plus a video view shown in
 * sensor landscape. The isVideoView flag is the shared state. launchVideoActivity sets it and
 * swaps the content frame for the video view. hideVideoView clears it and swaps back. The back
 * key, the delayed orientation handler, updateActionbar and videoStart all branch on it. Floating
 * buttons, drawer rows and video controls route through onClick or onClickDrawerList, and most
 * handlers end in updateActionbar, which uses the menu kept from onCreateOptionsMenu.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.ANWVideo;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.common.util.ANWDebug;

/**
 * Main Activity used by smartphones to display the lobby of the conference.
 * This class displays two major views: - the left navigation panel - The
 * current selected panel: - attendees list or the chat panel.
 * 
 */
public class ANWMainActivitySP extends ANWMainActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, IAppShareListener
{
	/**
	 * Log tag passed to every ANWDebug.log call in this class.
	 */
	private final static String TAG = "ANWMainActivitySP";
	/**
	 * Intent extra key under which each ANWPopupActivity intent carries the resource id of the
	 * dialog to show, such as R.id.dialog_participant or R.id.dialog_reach_audio_conf.
	 */
	public final static String EXTRA_DIALOG_ID = "EDI";

	/**
	 * True from launchVideoActivity until hideVideoView. It decides what Back does, which
	 * orientation the delayed handler applies, which navigation menu name is used and the floating
	 * button margin.
	 */
	private boolean isVideoView;
	/**
	 * Cleared in onPause and set again in onResume. The delayed handler in onResume checks it so
	 * the video unfreeze is skipped if the activity was paused during the two-second wait.
	 */
	private boolean activityInForeground = true;

	private DrawerLayout mDrawerLayout;
	private ScrollView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Request code passed to startActivityForResult for the audio dial dialog, from both the
	 * action bar item and the drawer row.
	 */
	private int dialFromAnotherPhone = 654987;
	/**
	 * Stays null until onCreateOptionsMenu runs, and updateActionbar passes it on as it is.
	 */
	private Menu menuSP;

	@Override
	protected boolean bVideoIsVisible()
	{
		// Lets the base class know whether the video view is the one on screen.
		return isVideoView;
	}

	/**********************************************************************
	 * Android Life cycle
	 **********************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Pauses the old app-share controller before the layout is built.
			ANWOldAppShareController.getInstance().appSharePause();
			// The action bar window feature is requested before setContentView, because Android
			// rejects window features requested after the content is set.
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			setContentView(R.layout.main_sp);

			// The lobby is locked to portrait; only launchVideoActivity and the delayed handler in
			// onResume switch to sensor landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// The video stays marked as in background until launchVideoActivity clears the flag.
			ANWVideo.getInstance().onBackground = true;

			// The base-class screen setup runs before the drawer views below are looked up.
			initScreen();

			// Get a reference to the drawer object
			mDrawerList = (ScrollView) findViewById(R.id.left_drawer);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			// ActionBarDrawerToggle ties together the the proper interactions
			// between the sliding drawer and the action bar app icon
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
			{
				public void onDrawerClosed(View view)
				{
					super.onDrawerClosed(view);
				}

				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
				}
			};
			// Registering the toggle as the drawer listener keeps the home icon in step with the
			// drawer, and the drawer starts closed.
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerLayout.closeDrawer(mDrawerList);

			// The attendees row starts out highlighted in the drawer.
			findViewById(R.id.drawer_list_attendees).setBackgroundResource(R.color.color_drawer_list_selected);

			// Both new-chat buttons start hidden; setScreenChat and updateRights show newchat once
			// a chat permission allows it.
			findViewById(R.id.newchat).setVisibility(View.GONE);
			findViewById(R.id.newchatTB).setVisibility(View.GONE);

			// getActionBar can return null, so the home-as-up setup is guarded; enabling the home
			// button lets taps on the app icon reach mDrawerToggle in onOptionsItemSelected.
			if (getActionBar() != null)
			{
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setTitle("");
			}

			// Taps on the video container show or hide the video action bar through
			// onClickVideoView.
			findViewById(R.id.container).setOnClickListener(this);

			findViewById(R.id.video_button_start_pause).setOnClickListener(this);
			findViewById(R.id.video_button_stop).setOnClickListener(this);
			findViewById(R.id.drawer_menu_container).setOnClickListener(this);
			// The fullscreen button is not used on the smartphone layout.
			findViewById(R.id.video_button_fullscreen).setVisibility(View.GONE);
			findViewById(R.id.floating_chat).setOnClickListener(this);
			findViewById(R.id.floating_sharing).setOnClickListener(this);
			findViewById(R.id.floating_video).setOnClickListener(this);
			FrameLayout container = (FrameLayout) findViewById(R.id.container);
			if (container != null)
			{
				container.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{

						// The container is handed to ANWViewManager again only when its size
						// differs from what the manager last stored. For example, turning from
						// portrait 720x1280 to landscape 1280x720 reruns SetContainer and
						// UpdateVideoUI, while a layout pass at the same size does nothing.
						if (ANWViewManager.getInstance().getContainerWidth() != v.getWidth() || ANWViewManager.getInstance().getContainerHeight() != v.getHeight())
						{
							ANWDebug.log(TAG, "Size : " + findViewById(R.id.container).getWidth() + "x" + findViewById(R.id.container).getHeight());
							ANWViewManager.getInstance().SetContainer(findViewById(R.id.container));
							UpdateVideoUI();
						}

					}
				});
			}

		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, so setup steps after the failing one are
			// skipped.
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void updateRights()
	{
		try
		{
			ANWConference conf = ANWConference.getInstance();
			// Only participants get panel changes here. Other roles skip straight to
			// updateActionbar.
			if (conf.userIsParticipant())
			{
				closeActionsViews();

				View listAttendees = findViewById(R.id.attendees_participant_list);

				{
					// If the participant list is allowed, a hidden list is shown; an already
					// visible list keeps its place and only its drawer row is highlighted again.
					if (conf.getViewParticipantList())
					{
						if (listAttendees.getVisibility() == View.GONE)
							listAttendees.setVisibility(View.VISIBLE);
						else
						{
							ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
							findViewById(R.id.drawer_list_attendees).setBackgroundResource(R.color.color_drawer_list_selected);
						}
					}
					else
					{
						// If the list is not allowed, the screen falls back to chat: the chat row
						// is highlighted and the chat panel follows ANWRightUtil.showChat().
						listAttendees.setVisibility(View.GONE);

						ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
						findViewById(R.id.drawer_list_chat).setBackgroundResource(R.color.color_drawer_list_selected);

						boolean show = ANWRightUtil.showChat();
						findViewById(R.id.chat_list_panel).setVisibility(show ? View.VISIBLE : View.GONE);

						// The new-chat button shows if any of the three chat kinds (to moderators,
						// to presenters, private) is allowed, the same test setScreenChat uses.
						findViewById(R.id.newchat).setVisibility(ANWChatUtil.ChatToModAllowed() || ANWChatUtil.ChatToPreAllowed() || ANWChatUtil.PrivateChatAllowed() ? View.VISIBLE : View.GONE);
					}
				}
			}
			updateActionbar();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
		// This call sits outside the try, so the base-class rights update runs even when the code
		// above throws.
		super.updateRights();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		ANWDebug.log(TAG, "onKeyDown: " + keyCode);
		// Only the first Back event is handled, so a held key with a repeat count above zero goes
		// to super. In the video view Back returns to the lobby panel; otherwise it asks whether
		// to exit. Both paths return true and consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// If the video is appearing, just go back to the chat window, else show the normal dialog
			if (!isVideoView)
			{
				this.askForExit();
				ANWDebug.log(TAG, "onKeyDown: askForExit");
				return true;
			}
			else
			{
				ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
				hideVideoView();
				ANWDebug.log(TAG, "onKeyDown: hideVideoView");
				return true;
			}
		}
		ANWDebug.log(TAG, "super.onKeyDown" + keyCode);

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		try
		{
			ANWDebug.log(TAG, "onPause");
			// The video is flagged as in background and activityInForeground is cleared before
			// super.onPause runs.
			ANWVideo.getInstance().onBackground = true;
			activityInForeground = false;
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			ANWDebug.log(TAG, "onResume SP");
			// A pending video-panel request from the controller first switches to landscape;
			// launchVideoActivity is then called further down and clears that request.
			if (ANWController.getInstance().getisVideoPanel())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			// Now update rights
			updateRights();
			// Update the container
			ANWViewManager.getInstance().SetContainer(findViewById(R.id.container));
			ANWDebug.log(TAG, "My camera should be on or off ?: " + ANWController.getInstance().getVideoState());
			UpdateVideoUI();

			activityInForeground = true;

			// Give the opportunity to unfreeze app share and video when the orientation is reset
			Handler handler = new Handler()
			{
				// The no-argument Handler binds to the looper of the thread running onResume, the
				// main thread, so this runs on the UI thread.
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						// Two seconds after resume, the orientation is reapplied from isVideoView.
						// Only in the video view, and only if the activity is still in the
						// foreground, is the video marked visible and app share and video
						// unfrozen.
						if (isVideoView == false)
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						else
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							if (activityInForeground)
							{
								ANWVideo.getInstance().onBackground = false;
								ANWOldAppShareController.getInstance().appShareAndVideoUnfreeze();
							}
						}
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e);
					}
				}
			};
			// Posts a single empty message with a 2000 ms delay.
			handler.sendEmptyMessageDelayed(0, 2000);

			if (ANWController.getInstance().getisVideoPanel())
			{
				launchVideoActivity();
			}
			// The drawer highlight follows the visible screen: the video row in the video view,
			// otherwise the chat row if the chat panel is showing.
			if (isVideoView)
			{
				ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
				findViewById(R.id.drawer_list_video).setBackgroundResource(R.color.color_drawer_list_selected);
			}
			else
			{
				if (findViewById(R.id.chat_list_panel).getVisibility() == View.VISIBLE)
				{
					ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
					findViewById(R.id.drawer_list_chat).setBackgroundResource(R.color.color_drawer_list_selected);
				}
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void launchAppShare(boolean launchedByUser)
	{
		// Show application sharing view
		try
		{
			// The video view is closed and the sharing icon cleared before the base class runs.
			// ANWAppShareActivitySP then starts with two boolean extras: whether the user launched
			// sharing, and whether the app-share controller is running.
			ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
			hideVideoView();
			ANWDebug.log(TAG, "Show application sharing");
			ANWConference.getInstance().setSharingIconStatus(false);
			super.launchAppShare(launchedByUser);
			Intent appShareIntent = new Intent(getApplicationContext(), ANWAppShareActivitySP.class);
			appShareIntent.putExtra("ELTA", launchedByUser);
			appShareIntent.putExtra("EAPS", ANWAppShareController.getInstance().isRunning());
			startActivity(appShareIntent);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void clickOnAttendees(String attendeeId)
	{
		// Opens the participant dialog in ANWPopupActivity, with the attendee id under the "UID"
		// key.
		Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
		intent.putExtra(EXTRA_DIALOG_ID, R.id.dialog_participant);
		intent.putExtra("UID", attendeeId);
		startActivity(intent);
	}

	@Override
	protected void videoStart(boolean bStart)
	{
		try
		{
			updateActionbar();
			// The video notification is raised only when video starts while the video view is not
			// on screen. For example, bStart true with isVideoView true gives false.
			ANWConference.getInstance().setVideoNotification(!(isVideoView) && bStart);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void updateActionbar()
	{
		// The navigation menu gets the video activity name only while in the video view; the
		// action bar menu always uses the lobby name.
		ANWConference.getInstance().updateActionbarMenu(this, menuSP, ANWConference.activityName.ANWMainActivitySP);
		ANWConference.getInstance().updateNavigationMenu(this, isVideoView ? ANWConference.activityName.ANWMainActivityVideoSP : ANWConference.activityName.ANWMainActivitySP);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The mute button is refreshed only in the video view.
		if (isVideoView == true)
		{
			updateMutebutton();
		}
		// The floating button sits 90 px above the bottom when the lobby action bar is visible
		// outside the video view, and 5 px otherwise. The right margin is 12 px in both cases.
		if (findViewById(R.id.main_layout_actionbar).getVisibility() == View.VISIBLE && isVideoView == false)
		{
			lp.setMargins(0, 0, 12, 90);
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			findViewById(R.id.floating_button).setLayoutParams(lp);
		}
		else
		{
			lp.setMargins(0, 0, 12, 5);
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			findViewById(R.id.floating_button).setLayoutParams(lp);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onPostCreate(savedInstanceState);
			// Syncs the drawer indicator with the drawer's state after the activity is restored.
			mDrawerToggle.syncState();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**********************************************************************
	 * Navigation Menu
	 **********************************************************************/

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each menu preparation refreshes the action bar. Returning true keeps the menu displayed.
		super.onPrepareOptionsMenu(menu);
		try
		{
			updateActionbar();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mainactivity_sp, menu);
		// Kept so updateActionbar can change this menu later.
		this.menuSP = menu;
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// The overflow menu opens only for moderators or presenters.
		return (ANWConference.getInstance().userIsModerator() || ANWConference.getInstance().userIsPresenter());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		// Handle your other action bar items...
		switch (item.getItemId())
		{
			case R.id.top_bar_item_selfmute:
				ANWServerCommandsHelper.selfMuteToggle();
				updateActionbar();
				break;
			case R.id.top_bar_item_dial:
				ANWDebug.log(TAG, "Call button");

				Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
				intent.putExtra(EXTRA_DIALOG_ID, R.id.dialog_reach_audio_conf);
				startActivityForResult(intent, dialFromAnotherPhone);
				break;
			case R.id.top_bar_item_voip:
				ANWDebug.log(TAG, "VoIP button");
				Intent intent1 = new Intent(getApplicationContext(), ANWPopupActivity.class);
				intent1.putExtra(EXTRA_DIALOG_ID, R.id.dialog_get_called_voip);
				startActivityForResult(intent1, R.id.dialog_get_called_voip);
				break;
			default:
				return true;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
			// The toggle is told about the new configuration so its indicator matches. Errors are
			// logged by message only.
			mDrawerToggle.onConfigurationChanged(newConfig);
			updateActionbar();

		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	/**********************************************************************
	 * Intents
	 **********************************************************************/
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			// A "panel" extra of "ATTENDEE" or "CHAT" picks the panel. Portrait is requested
			// whenever the extra is present, even for other values, and a missing extra leaves the
			// screen unchanged.
			String extra = intent.getStringExtra("panel");
			if (extra != null)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (extra.equals("ATTENDEE"))
				{
					setScreenAttendees();
				}
				else if (extra.equals("CHAT"))
				{
					setScreenChat();
				}
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void clickOnPublicChat()
	{
		// Public chat is opened with an empty user id, null recipients and both role flags false.
		openChat("", null, null, false, false);
	}

	@Override
	protected void clickOnPrivateChat(String uID, String recipientId, String recipient2Id, boolean toMod, boolean toPre)
	{
		ANWDebug.log(TAG, "UserId:" + uID + "  recipientId: " + recipientId);
		openChat(uID, recipientId, recipient2Id, toMod, toPre);
	}

	private void openChat(String uID, String recipientId, String recipient2Id, boolean toMod, boolean toPre)
	{
		try
		{
			// Starts ANWChatActivitySP with the user id, the two role flags and the two recipient
			// ids as extras.
			Intent intent = new Intent(getApplicationContext(), ANWChatActivitySP.class);
			intent.putExtra("EUC", uID);
			intent.putExtra("ECTM", toMod);
			intent.putExtra("ECTP", toPre);
			intent.putExtra("ERID", recipientId);
			intent.putExtra("ER2ID", recipient2Id);
			startActivity(intent);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	public final void onClickNewChat(View v)
	{
		try
		{
			// The popup is anchored to the tapped view. Each of the three items is shown only if
			// its chat kind is allowed, and selections come back to onMenuItemClick.
			PopupMenu popup = new PopupMenu(this, v);
			popup.setOnMenuItemClickListener(this);
			popup.inflate(R.menu.chat);
			popup.getMenu().findItem(R.id.chat_to_moderators).setVisible(ANWChatUtil.ChatToModAllowed());
			popup.getMenu().findItem(R.id.chat_to_presenters).setVisible(ANWChatUtil.ChatToPreAllowed());
			popup.getMenu().findItem(R.id.chat_to_someone).setVisible(ANWChatUtil.PrivateChatAllowed());
			popup.show();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				// Moderator and presenter chats use the fixed ids "-1" and "-2" as both chat id
				// and recipient when fetching the chat. The returned chat's recipients are then
				// passed to OpenPrivateChat with the matching role flag.
				case R.id.chat_to_moderators:
					ANWChat chat = ANWConference.getInstance().getChat("-1", "-1", null, true, false, false);
					ANWController.getInstance().OpenPrivateChat("-1", chat.recipientId(), chat.recipient2Id(), true, false);
					break;
				case R.id.chat_to_presenters:
					chat = ANWConference.getInstance().getChat("-2", "-2", null, true, false, false);
					ANWController.getInstance().OpenPrivateChat("-2", chat.recipientId(), chat.recipient2Id(), false, true);
					break;
				case R.id.chat_to_someone:
					// Permission is checked again at click time. If allowed, the pick-a-person
					// dialog opens with its own id as request code; otherwise a toast is shown.
					if (ANWChatUtil.PrivateChatAllowed())
					{
						Intent intent = new Intent(this, ANWPopupActivity.class);
						intent.putExtra(EXTRA_DIALOG_ID, R.id.dialog_open_private_chat);
						startActivityForResult(intent, R.id.dialog_open_private_chat);
					}
					else
					{
						Toast.makeText(getApplicationContext(), R.string.chat_panel_privatechatnotallowed, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
		// Always reports the click as handled, including for unlisted items.
		return true;
	}

	public final void onClickFloatingChat(View v)
	{
		try
		{
			// Leaves the video view before switching to chat.
			hideVideoView();
			setScreenChat();
			updateActionbar();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public final void onClickFloatingSharing(View v)
	{
		try
		{
			// Floating sharing passes launchedByUser true, while the drawer's sharing row passes
			// false.
			launchAppShare(true);
			updateActionbar();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public final void onClickFloatingVideo(View v)
	{
		try
		{
			// Clears the video notification before opening the video view.
			ANWConference.getInstance().setVideoNotification(false);
			launchVideoActivity();
			updateActionbar();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public final void onClickDrawerList(View v)
	{
		try
		{

			ANWDebug.log(TAG, "" + ANWConference.getInstance().printParticipantsList());

			boolean launchedByUser = false;
			// The drawer is closed before the chosen action runs.
			mDrawerLayout.closeDrawer(mDrawerList);

			switch (v.getId())
			{
				case R.id.drawer_list_attendees:
					hideVideoView();
					setScreenAttendees();
					break;
				case R.id.drawer_list_chat:
					hideVideoView();
					setScreenChat();
					break;
				case R.id.drawer_list_exit:
					askForExit();
					break;
				case R.id.drawer_list_invite:
				{
					Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
					intent.putExtra(EXTRA_DIALOG_ID, R.id.dialog_invite_an_attendee);
					startActivity(intent);
				}
				break;
				case R.id.drawer_list_joinaudio:
				{
					Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
					intent.putExtra(EXTRA_DIALOG_ID, R.id.dialog_reach_audio_conf);
					startActivityForResult(intent, dialFromAnotherPhone);
				}
				break;
				case R.id.drawer_list_sharing:
				{
					launchAppShare(launchedByUser);
				}
				break;
				case R.id.drawer_list_video:
				{
					launchVideoActivity();
				}
				break;
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}


	/**
	 * Highlights the chat row, clears the new-message flag and swaps the attendees list for the
	 * chat panel. The new-chat button uses the same three-permission test as updateRights.
	 */
	private void setScreenChat()
	{
		try
		{
			ANWDebug.log(TAG, "Show chat panel");
			ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
			findViewById(R.id.drawer_list_chat).setBackgroundResource(R.color.color_drawer_list_selected);
			ANWConference.getInstance().setnewMessage(false);
			ANWDebug.log(TAG, "Show chat panel");
			findViewById(R.id.attendees_participant_list).setVisibility(View.GONE);
			findViewById(R.id.chat_list_panel).setVisibility(View.VISIBLE);
			updateActionbar();
			findViewById(R.id.newchat).setVisibility(ANWChatUtil.ChatToModAllowed() || ANWChatUtil.ChatToPreAllowed() || ANWChatUtil.PrivateChatAllowed() ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Highlights the attendees row and swaps the chat panel for the attendees list; the new-chat
	 * button is left as it was.
	 */
	private void setScreenAttendees()
	{
		try
		{
			ANWDebug.log(TAG, "Show participant panel");
			ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
			findViewById(R.id.drawer_list_attendees).setBackgroundResource(R.color.color_drawer_list_selected);
			findViewById(R.id.attendees_participant_list).setVisibility(View.VISIBLE);
			findViewById(R.id.chat_list_panel).setVisibility(View.GONE);
			updateActionbar();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Open the video with the partial application view
	 */
	protected void launchVideoActivity()
	{
		try
		{
			// Clearing the controller's video-panel flag stops onResume from launching the video
			// again. updateActionbar runs before isVideoView is set to true, so on first entry it
			// still uses the lobby navigation name and margins.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			ANWConference.getInstance().setVideoNotification(false);
			ANWController.getInstance().setisVideoPanel(false);
			ANWConference.getInstance().cleandrawerlistSelected(ANWMainActivitySP.this);
			findViewById(R.id.drawer_list_video).setBackgroundResource(R.color.color_drawer_list_selected);
			updateActionbar();
			isVideoView = true;

			// Video is restarted if needed and marked as not in background before app share and
			// video are unfrozen.
			restartVideoAfterBackgroundIfNeeded();
			ANWVideo.getInstance().onBackground = false;
			ANWOldAppShareController.getInstance().appShareAndVideoUnfreeze();

			// The action bar is hidden and the content frame replaced by the video view, then the
			// video UI is redrawn for the new layout.
			if (getActionBar() != null)
				getActionBar().hide();
			findViewById(R.id.content_frame).setVisibility(View.GONE);
			findViewById(R.id.video_main_view).setVisibility(View.VISIBLE);
			UpdateVideoUI();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Close the video view
	 */
	protected void hideVideoView()
	{
		try
		{
			// Highlights the row of whichever lobby panel is visible. It does not clear other
			// highlights itself; onKeyDown and launchAppShare do that before calling.
			if (findViewById(R.id.attendees_participant_list).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.drawer_list_attendees).setBackgroundResource(R.color.color_drawer_list_selected);
			}
			else if (findViewById(R.id.chat_list_panel).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.drawer_list_chat).setBackgroundResource(R.color.color_drawer_list_selected);
			}
			isVideoView = false;
			// Video is paused if needed and flagged as in background before the lobby views
			// return. Portrait is requested last, after the UI update.
			pauseVideoForBackgroundIfNeeded();
			ANWVideo.getInstance().onBackground = true;

			if (getActionBar() != null)
				getActionBar().show();
			findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.video_main_view).setVisibility(View.GONE);
			UpdateVideoUI();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**********************************************************************
	 * Events
	 **********************************************************************/
	@Override
	public void onClick(View v)
	{
		try
		{
			switch (v.getId())
			{
				case R.id.video_button_start_pause:
					// The start/pause button is disabled before dispatch so a second tap cannot
					// reach onClickStartPause until the button is enabled again.
					v.setEnabled(false);
					onClickStartPause();
					break;
				case R.id.video_button_stop:
					onClickStop();
					break;
				case R.id.drawer_menu_container:
					onClickThreebar();
					break;
				case R.id.container:
					onClickVideoView();
					break;
				case R.id.floating_sharing:
					onClickFloatingSharing(v);
					break;
				case R.id.floating_chat:
					onClickFloatingChat(v);
					break;
				case R.id.floating_video:
					onClickFloatingVideo(v);
					break;
				default:
					ANWDebug.log(TAG, "This view has not been handled " + v.getId());
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	private void onClickVideoView()
	{
		try
		{
			final LinearLayout actionbar = (LinearLayout) findViewById(R.id.video_action_bar);

			// A visible video action bar slides down by its own height over 400 ms and becomes
			// GONE when the slide ends.
			if (actionbar.getVisibility() == View.VISIBLE)
			{
				actionbar.animate().translationY(actionbar.getHeight()).setDuration(400).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						actionbar.setVisibility(View.GONE);
					}
				});
			}
			else
			{
				// When hidden, the bar is made visible only if showVideoStart allows it. Its
				// translation is reset to 0 at once, and it is brought to front at animation start
				// and end. setListener replaces the hide listener, so the bar is not set to GONE
				// again.
				if (ANWRightUtil.showVideoStart())
				{
					actionbar.setVisibility(View.VISIBLE);
				}
				actionbar.animate().translationY(0).setDuration(0).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						actionbar.bringToFront();
						actionbar.invalidate();
						super.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationStart(Animator animation)
					{
						actionbar.bringToFront();
						actionbar.invalidate();
						super.onAnimationStart(animation);
					}
				});
			}

		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	private void onClickStartPause()
	{
		try
		{
			// Maps the video state to an action: STOPPED starts, PAUSED resumes, RUNNING pauses.
			// Any other state does nothing.
			switch (ANWController.getInstance().getVideoState())
			{
				case STOPPED:
					video_click_start();
					break;
				case PAUSED:
					video_click_resume();
					break;
				case RUNNING:
					video_click_pause();
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	private void onClickStop()
	{
		try
		{
			video_click_stop();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/************************************
	 * App share events
	 *****************************************/

	@Override
	public void onAppShareNewFrame(Bundle appShareInfo)
	{
	}

	/**
	 * The frame, view and cursor callbacks have empty bodies; this screen reacts only to sharing
	 * start and stop.
	 */
	@Override
	public void onAppShareUpdateView(Bundle appShareInfo)
	{
	}

	@Override
	public void onAppShareUpdateCursorOnly(Bundle appShareInfo)
	{
	}

	@Override
	public void onAppShareNewCursorPosition(Bundle appShareInfo)
	{
	}

	@Override
	public void onAppShareStarted(Bundle appShareInfo)
	{
		// When sharing starts, the web meeting tab blinks and the action bar is refreshed.
		blinkWebMeetingTab();
		updateActionbar();
	}

	@Override
	public void onAppShareStopped(Bundle appShareInfo)
	{
		// When sharing stops, the sharing icon is cleared before the action bar is refreshed.
		ANWConference.getInstance().setSharingIconStatus(false);
		updateActionbar();
	}

	public final void onClickThreebar()
	{
		try
		{
			// Opens the left drawer from the three-bar control in the video view.
			mDrawerLayout.openDrawer(mDrawerList);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}

	}

	public final void onClickiconMute(View v)
	{
		try
		{
			// Toggles self-mute and disables the icon. updateMutebutton enables it again whenever
			// it shows the button.
			ANWServerCommandsHelper.selfMuteToggle();
			updateActionbar();
			v.setEnabled(false);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	protected void updateMutebutton()
	{
		final ANWConference conference = ANWConferenceController.getInstance().getConference();
		final ANWUser myUser = (ANWUser) conference.getMyWebUser();
		// Without a local web user the button is left as it is.
		if (myUser == null)
			return;

		// Resolves the audio user matching the local user's audio id; its mute state sets the icon.
		ANWUser myAudioUser = (ANWUser) conference.getUserWithAudioID(myUser.getAudioUserID());
		final String audioId = myAudioUser == null ? null : myAudioUser.getAudioUserID();

		boolean audioConf = false;
		// audioConf is true only when the local user's audio id is non-null and not empty, and the
		// user is flagged as me. For example, an audio id of "" gives false and the button is
		// hidden.
		audioConf = myUser.getAudioUserID() == null ? false : (myUser.isMe() && !(myUser.getAudioUserID().equals("")) ? true : false);

		View mute = findViewById(R.id.floating_mute);

		// The floating mute button shows only when an audio user was matched and audioConf is
		// true. Its icon follows the mute flag of that audio user.
		if (audioId != null)
		{
			if (audioConf == false)
			{
				mute.setVisibility(View.GONE);
			}
			else if (audioConf == true)
			{
				mute.setEnabled(true);
				mute.setVisibility(View.VISIBLE);

				if (myAudioUser.isMuted())
				{
					((ImageView) mute).setImageResource(R.drawable.draggable_mute_on);
				}
				else
				{
					((ImageView) mute).setImageResource(R.drawable.draggable_mute);
				}
			}
		}
		else
		{
			mute.setVisibility(View.GONE);
		}
	}

	/**
	 * The pre-call hooks from the service also have empty bodies here.
	 */
	@Override
	public void onAppShareStartedPreCall(MainService service, Bundle appShareInfo)
	{
	}

	@Override
	public void onAppShareStoppedPreCall(MainService service, Bundle appShareInfo)
	{
	}

	@Override
	public void onAppShareNewFramePreCall(MainService service, Bundle appShareInfo, Object image)
	{
	}

	@Override
	public void onAppShareUpdateViewPreCall(MainService service, Bundle appShareInfo, Object image)
	{
	}

	@Override
	public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle appShareInfo)
	{
	}

	@Override
	public void onAppShareNewCursorPositionPreCall(MainService service, Bundle appShareInfo)
	{
	}
}
