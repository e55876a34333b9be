/*
 * Builds the tablet conference screen on top of ANWMainActivity. onCreate inflates the layout,
 * routes the side and video buttons to onClick, and keeps ANWViewManager's container in step with
 * the layout's size. onResume applies the current rights, role, video layout and thumbnails again,
 * then shows either the running app share or the current slide. The base class's document, role
 * and chat hooks redraw shareView and the thumbnail strip or open the chat screens, and the
 * app-share callbacks start, stop and feed shareView. Menu items and buttons open ANWPopupActivity
 * with a dialog id and a request code.
 */
package com.sydabex.anywhere.activities.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.activities.ANWShareViewLayout;
import com.sydabex.anywhere.activities.smartphone.ANWChatActivitySP;
import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.models.ANWThumbnail;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.common.util.ANWDebug;

/**
 * The tablet's conference screen: beside the participant list (or the chats, by the side
 * buttons), the shared slide with its annotations or the shared application, and the videos;
 * the moderator's controls in the side action bar, the audio, video, invitation, upload,
 * settings and meeting rights in the action bar's menu.
 */
public class ANWMainActivityTB extends ANWMainActivity implements View.OnClickListener, IAppShareListener {
	private static final String TAG = "ANWMainActivityTB";
	/**
	 * Intent extra that tells ANWPopupActivity which dialog to show.
	 */
	public static final String EXTRA_DIALOG_ID = "EDI";

	/** The request code of the audio popup, which the base closes once I am paired. */
	private static final int DIAL_FROM_ANOTHER_PHONE = 654987;

	/**
	 * Kept from onCreateOptionsMenu so updateActionbar can change the items later; it is null
	 * until the menu is created.
	 */
	private Menu menuTB;
	/**
	 * Holds the slide or the shared application. It stays null if onCreate fails before it is
	 * found, so later methods check it.
	 */
	private ANWShareViewLayout shareView;

	@Override
	protected boolean bVideoIsVisible() {
		// The tablet layout always has a video area.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			setContentView(R.layout.main_tb);
			initScreen();
			shareView = findViewById(R.id.app_share_slide);

			findViewById(R.id.side_attendee_button).setOnClickListener(this);
			findViewById(R.id.side_chat_button).setOnClickListener(this);
			findViewById(R.id.video_button_start_pause).setOnClickListener(this);
			findViewById(R.id.video_button_stop).setOnClickListener(this);
			findViewById(R.id.newchatTB).setOnClickListener(this);
			// The tablet uses its own private chat button, so the shared layout's button is
			// hidden.
			findViewById(R.id.newchat).setVisibility(View.GONE);

			if (getActionBar() != null) {
				getActionBar().setTitle(ANWConference.getInstance().getMeetingTitle());
			}

			findViewById(R.id.container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Only a real change of size resets the container and lays out the videos
					// again, so layout passes at the same size do nothing.
					if (ANWViewManager.getInstance().getContainerWidth() != v.getWidth() || ANWViewManager.getInstance().getContainerHeight() != v.getHeight()) {
						ANWViewManager.getInstance().SetContainer(v);
						UpdateVideoUI();
					}
				}
			});
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Each resume applies the state again, since popups and chats open as activities in
			// front of this one and the conference can change meanwhile.
			updateRights();
			// The thumbnails show for moderators and presenters, as a later change of role decides.
			userRoleUpdated(ANWConferenceController.getInstance().getMyWebUserId());
			// The container is set before UpdateVideoUI so the videos are placed for the current
			// size.
			ANWViewManager.getInstance().SetContainer(findViewById(R.id.container));
			UpdateVideoUI();
			documentSharingThumbnailUpdated(true);
			// A running app share takes the view; otherwise the current slide and its annotations
			// are drawn.
			if (ANWAppShareController.getInstance().isRunning()) {
				shareView.startAppShare();
			} else {
				documentSharingSlideChanged();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// The share view is paused before its bitmaps are recycled, all before the base class
			// tears down. The try also covers a null shareView.
			shareView.setAppShareOnPause(true);
			shareView.recycleBitmaps();
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back asks before leaving the conference instead of just closing the screen.
		askForExit();
	}

	// ------------------------------------------------------------------------------- panels

	private void showPanel(boolean attendees) {
		// Exactly one of the participant list and the chat panel is visible.
		findViewById(R.id.attendees_participant_list).setVisibility(attendees ? View.VISIBLE : View.GONE);
		findViewById(R.id.chat_list_panel).setVisibility(attendees ? View.GONE : View.VISIBLE);
		if (!attendees) {
			// Showing the chats counts as reading them: the new-message flag is cleared and the
			// button gets its plain icon.
			ANWConference.getInstance().setnewMessage(false);
			((ImageButton) findViewById(R.id.side_chat_button)).setImageResource(R.drawable.chat_public);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.side_attendee_button) {
			showPanel(true);
		} else if (id == R.id.side_chat_button) {
			showPanel(false);
		} else if (id == R.id.newchatTB) {
			// The private chat picker uses its dialog id as the request code.
			openPopup(R.id.dialog_open_private_chat, R.id.dialog_open_private_chat);
		} else if (id == R.id.video_button_start_pause) {
			// One button cycles the own video: STOPPED starts it, RUNNING pauses it, and any other
			// state resumes it.
			switch (ANWController.getInstance().getVideoState()) {
				case STOPPED:
					video_click_start();
					break;
				case RUNNING:
					video_click_pause();
					break;
				default:
					video_click_resume();
					break;
			}
		} else if (id == R.id.video_button_stop) {
			video_click_stop();
		}
	}

	@Override
	protected void clickOnPublicChat() {
		// On the tablet the public chat opens in the popup activity, marked by the "PUBLIC" extra.
		Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
		intent.putExtra(EXTRA_DIALOG_ID, R.id.dialog_open_chat);
		intent.putExtra("PUBLIC", true);
		startActivity(intent);
	}

	@Override
	protected void clickOnPrivateChat(String userId, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) {
		// Private chats open the phone chat screen, with the same extra keys that
		// ANWChatActivitySP reads.
		Intent intent = new Intent(getApplicationContext(), ANWChatActivitySP.class);
		intent.putExtra("EUC", userId);
		intent.putExtra("ECTM", toModerators);
		intent.putExtra("ECTP", toPresenters);
		intent.putExtra("ERID", recipientId);
		intent.putExtra("ER2ID", recipient2Id);
		startActivity(intent);
	}

	// ------------------------------------------------------------------------------- documents

	@Override
	protected void documentSharingSlideChanged() {
		// A slide is drawn only while no app share runs, so a slide change never covers the shared
		// application.
		if (shareView != null && !ANWAppShareController.getInstance().isRunning()) {
			ANWConference conference = ANWConference.getInstance();
			shareView.displaySlide(conference.getCurrentSlide(), conference.getAnnotationForCurrentSlide());
		}
	}

	/** The thumbnails of the documents; a tap shows its page to everyone. */
	@Override
	protected void documentSharingThumbnailUpdated(boolean refreshFocusIfAlone) {
		// The strip may be missing from the current layout; then there is nothing to show.
		LinearLayout strip = findViewById(R.id.slide_thumbnails);
		if (strip == null) {
			return;
		}
		// The strip is rebuilt on each call: every thumbnail gets a view 80 dp wide and as tall as
		// the strip, so 160 px at density 2.
		strip.removeAllViews();
		int size = (int) (80 * getResources().getDisplayMetrics().density);
		for (final ANWThumbnail thumbnail : ANWConference.getInstance().getSlideThumbnailsList()) {
			ImageView view = new ImageView(this);
			ImageController.BitmapWithKey bitmap = thumbnail.getBitmap();
			// A missing or recycled bitmap shows the share icon instead.
			if (bitmap != null && !bitmap.isRecycled()) {
				view.setImageBitmap(bitmap.bitmap);
			} else {
				view.setImageResource(R.drawable.ic_drawer_share);
			}
			// The content id is used as the view's description.
			view.setContentDescription(thumbnail.getContentID());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap sends the thumbnail's URL in a change-slide action.
					ANWController.getInstance().sendAction_changeSlide(thumbnail.getUrl());
				}
			});
			strip.addView(view, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void documentSharingAnnotations(boolean immediateUpdate) {
		if (shareView != null) {
			// Only the annotations of the current slide are drawn again; the slide itself stays.
			shareView.updateAnnotations(ANWConference.getInstance().getAnnotationForCurrentSlide());
		}
	}

	@Override
	protected void userRoleUpdated(String userId) {
		// The base class handles the role first, then the share view updates for it.
		super.userRoleUpdated(userId);
		if (shareView != null) {
			shareView.updateUserRole();
		}
	}

	// ------------------------------------------------------------------------------- action bar

	@Override
	protected void updateActionbar() {
		// Passes the kept menu and this activity's name to ANWConference, which sets the items.
		ANWConference.getInstance().updateActionbarMenu(this, menuTB, ANWConference.activityName.ANWMainActivityTB);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainactivity_tb, menu);
		menuTB = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs each time the menu is prepared, so the items match the current state.
		updateActionbar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.top_bar_item_selfmute) {
			// The action bar is updated right after the toggle so the mute item shows the new
			// state.
			ANWServerCommandsHelper.selfMuteToggle();
			updateActionbar();
		} else if (id == R.id.top_bar_item_dial) {
			// This popup alone has a request code other than its dialog id.
			openPopup(R.id.dialog_reach_audio_conf, DIAL_FROM_ANOTHER_PHONE);
		} else if (id == R.id.top_bar_item_voip) {
			openPopup(R.id.dialog_get_called_voip, R.id.dialog_get_called_voip);
		} else if (id == R.id.top_bar_item_video) {
			// The menu item is a two-way switch: a stopped video starts, and any other state,
			// paused included, stops it.
			if (ANWController.getInstance().getVideoState() == ANWController.VideoState.STOPPED) {
				video_click_start();
			} else {
				video_click_stop();
			}
		} else if (id == R.id.top_bar_item_invite) {
			openPopup(R.id.dialog_invite_an_attendee, R.id.dialog_invite_an_attendee);
		} else if (id == R.id.top_bar_item_upload) {
			// The sharing popup offers the content bank as the server lists it now.
			ANWConference.getInstance().getContentBank(this);
			openPopup(R.id.dialog_sharing, R.id.dialog_sharing);
		} else if (id == R.id.top_bar_item_conference) {
			openPopup(R.id.dialog_conference, R.id.dialog_conference);
		} else if (id == R.id.top_bar_item_settings) {
			openPopup(R.id.dialog_settings, R.id.dialog_settings);
		} else if (id == R.id.top_bar_item_disconnect || id == R.id.top_bar_item_disconnect_alone) {
			askForExit();
		}
		// Every item counts as handled, known or not.
		return true;
	}

	private void openPopup(int dialogId, int requestCode) {
		Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
		intent.putExtra(EXTRA_DIALOG_ID, dialogId);
		// startActivityForResult returns the popup's result to this activity under the given
		// request code.
		startActivityForResult(intent, requestCode);
	}

	// ------------------------------------------------------------------------------- app share

	@Override
	public void onAppShareStarted(Bundle args) {
		if (shareView != null) {
			// A new share replaces the slide, and the action bar follows the share state.
			shareView.startAppShare();
		}
		updateActionbar();
	}

	@Override
	public void onAppShareStopped(Bundle args) {
		if (shareView != null) {
			shareView.stopAppShare();
			// Once the share stops, the current slide is drawn again in its place.
			documentSharingSlideChanged();
		}
		updateActionbar();
	}

	@Override
	public void onAppShareNewFrame(Bundle args) {
	}

	@Override
	public void onAppShareNewFramePreCall(MainService service, Bundle args, Object frame) {
		if (shareView != null) {
			// The frame object is cast to ANWAppShareData and given to the view on the UI thread,
			// whichever thread delivers the PreCall.
			final ANWAppShareData data = (ANWAppShareData) frame;
			runOnUiThread(new Runnable() {
				public void run() {
					shareView.updateAppShareData(data);
				}
			});
		}
	}

	@Override
	public void onAppShareNewCursorPosition(Bundle args) {
		if (shareView != null) {
			// The bundle gives the cursor type and its integer x and y.
			shareView.updateCursor(new ANWCursorMovement((String) args.get("cursorType"), (Integer) args.get("x"), (Integer) args.get("y")));
		}
	}

	/**
	 * The remaining app-share callbacks need nothing here.
	 */
	@Override public void onAppShareStartedPreCall(MainService service, Bundle args) { }
	@Override public void onAppShareStoppedPreCall(MainService service, Bundle args) { }
	@Override public void onAppShareUpdateView(Bundle args) { }
	@Override public void onAppShareUpdateViewPreCall(MainService service, Bundle args, Object data) { }
	@Override public void onAppShareUpdateCursorOnly(Bundle args) { }
	@Override public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle args) { }
	@Override public void onAppShareNewCursorPositionPreCall(MainService service, Bundle args) { }
}
