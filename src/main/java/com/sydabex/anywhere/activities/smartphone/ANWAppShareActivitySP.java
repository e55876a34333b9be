/*
 * Shows a live application share or, when no share is running, the current document slide, in
 * landscape on a phone, with a side navigation drawer and floating chat, video and mute buttons.
 * Events reach the activity two ways: as a service listener registered with MainServiceController
 * and through an inner orders listener registered with ANWController, both in onCreate and removed
 * in onDestroy. Most callbacks post a message keyed by an R.id value to handlerGUI, and its
 * handleMessage then runs the matching view update. New share frames take two steps: the pre-call
 * enqueues the frame object, and the paired call dequeues it and passes it to shareView.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.activities.ANWProgressDialog;
import com.sydabex.anywhere.activities.ANWShareViewLayout;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.ANWUserController;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IMemoryListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.anywhere.util.ANWConnectivity;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.util.ANWDebug;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements every service listener interface it registers for, plus the click listener used by
 * the floating buttons; most callbacks are empty and exist only to satisfy the interfaces.
 */
public class ANWAppShareActivitySP extends ActivityBase implements IUserListener, IConferenceListener, IAppShareListener, IMemoryListener, IConnectionStateListener, View.OnClickListener
{
    private static final String TAG = "ANWAppShareActivitySP";
    
    /**
     * Intent extra read in onCreate; when true the activity resumes the app share from stored
     * frame data instead of showing the current slide.
     */
    public static final String EXTRA_APPSHARE_STARTED = "EAPS";
    public static final String EXTRA_LOCK_TO_APPSHARE = "ELTA";
    
    /**
     * Created in onCreate before either listener is registered, so no callback can post to it
     * while it is still null.
     */
    private ANWAppShareActivityHandler handlerGUI;
    
    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private ANWAppShareActivitySPOrdersListener listener;
    
    private ANWShareViewLayout shareView;
    
    private DrawerLayout mDrawerLayout;
    private ScrollView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    
    // App share data
    private ConcurrentLinkedQueue<ANWAppShareData> mAppShareDataQueue = new ConcurrentLinkedQueue<ANWAppShareData>(); 
    
    /**
     * Non-null only while the reconnection dialog is shown; it stops a second lost-connection
     * event from opening a second dialog.
     */
    private ANWProgressDialog reconnectionDlg = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Every step of setup is inside this try, so an exception is logged and the remaining
        // steps are skipped, which can leave later fields such as mDrawerToggle unset.
        try
        {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.app_share_sp);
			
			// Locks the screen to landscape and lets the sensor pick either landscape direction.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        
	        // Set View for this activity
	        setContentView(R.layout.app_share_sp);        
	        
	        shareView = (ANWShareViewLayout) findViewById(R.id.app_share_slide);
	        
	        handlerGUI = new ANWAppShareActivityHandler();  
    
	        // The launching intent must carry extras, because getExtras() is dereferenced
	        // directly; a missing bundle throws and the catch below ends setup.
	        if(getIntent().getExtras().getBoolean(ANWAppShareActivitySP.EXTRA_APPSHARE_STARTED))
	        {
	        	shareView.startAppShare();
	        	
	        	// Display appshare data
		        ImageController.BitmapWithKey appShareBitmapRestored = ANWOldAppShareController.getInstance().getAppShareBitmapRestored();
		        if (appShareBitmapRestored != null)
		        {
		        	shareView.setRestoredBitmap(appShareBitmapRestored);
		        }
		        
		        int appShareBitmapRestoredWidth = ANWOldAppShareController.getInstance().getAppShareBitmapRestoredWidth();
		        int appShareBitmapRestoredHeight = ANWOldAppShareController.getInstance().getAppShareBitmapRestoredHeight();
		        
		        // The stored size is applied only when both sides are positive; a zero or negative
		        // value leaves the view's own size untouched.
		        if (appShareBitmapRestoredWidth > 0 && appShareBitmapRestoredHeight > 0)
		        {
		        	shareView.setRestoredWidth(appShareBitmapRestoredWidth);
		        	shareView.setRestoredHeight(appShareBitmapRestoredHeight);
		        }
		        
		        // Clears the pause flag that onDestroy sets on the view, so the frames can be
		        // drawn again.
		        shareView.setAppShareOnPause(false);
	        }
	        else
	        {
	        	// Display current slide
	        	updateCurrentSlide();
	        }
	        
	        // Listen to the events that concerns us
	        listener = new ANWAppShareActivitySPOrdersListener();
			// Registered only after handlerGUI exists, since the listener's callbacks post
			// straight to it.
			ANWController.getInstance().addOrdersListener(listener);
	        MainServiceController.getInstance().addServiceListener(this);
	
	        // Prevent the device from locking the screen
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        // Floating Buttons 
			
			View myChatButtonWithNotification = findViewById(R.id.floating_sharing);
			
	        if (myChatButtonWithNotification != null)
	        {
	        	myChatButtonWithNotification.setOnClickListener(this);
	        }
	        
	        if(findViewById(R.id.floating_video) != null)
	        {
	        	findViewById(R.id.floating_video).setOnClickListener(this);
	        }
	        
	        // When the stream controller reports no connection, the controller's exit is called;
	        // setup below still runs in that case.
	        if(!ANWStreamingController.getInstance().isConnected())
	            ANWController.getInstance().exit();//No more stream currently exists.
        
            // Set up Collapsing Navigation Panel
            mDrawerList = (ScrollView)findViewById(R.id.left_drawer);
            
            // Set up DrawerLayout
            mDrawerLayout = ((DrawerLayout)findViewById(R.id.drawer_layout));
            
            // Highlights the sharing entry, marking this screen as the active one in the drawer.
            findViewById(R.id.drawer_list_sharing).setBackgroundResource(R.color.color_drawer_list_selected);
            
            // Posted rather than called directly, so the navigation menu is built from the handler
            // after onCreate has returned.
            handlerGUI.sendEmptyMessage(R.id.updateNavigation);
            
            // Initialize Toggle button
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer_share, R.string.drawer_open, R.string.drawer_close)
            {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view)
                {
                    super.onDrawerClosed(view);
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                }

                /**
                 * Called when a drawer's position changes.
                 */
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            
            // The drawer always starts closed when the activity opens.
            mDrawerLayout.closeDrawer(mDrawerList);
            
            // Shows or hides the floating mute button for the current user before any audio events
            // arrive.
            updateMutebutton();   
            
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must be told of the change so its icon matches the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
        
        handlerGUI.sendEmptyMessage(R.id.updateNavigation);
        
        // A switch to portrait finishes this screen instead of laying it out again.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	finish();
        }
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu)  
    { 
        return super.onPrepareOptionsMenu(menu); 
    }   
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            ANWDebug.log(TAG, "on activity Result");
            // Handles the result of the exit dialog opened by askForExit, which uses this id as
            // its request code; an action of "1" disconnects everyone and any other action
            // disconnects only this user. A null data or action throws and is logged by the catch.
            if (requestCode == R.id.dialog_confirm_exit && resultCode == RESULT_OK)
            {
                disconnectUser(data.getAction().equals("1") ? true : false);
            }
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
	protected void onDestroy()
	{
        try
        {
            // Both listeners are removed first so no further callback can post to the handler of a
            // destroyed activity; the view is then paused before its bitmaps are recycled.
            super.onDestroy();
            MainServiceController.getInstance().removeServiceListener(this);
            ANWController.getInstance().removeOrdersListener(listener);
            shareView.setAppShareOnPause(true);
            shareView.recycleBitmaps();
        }
        catch (Exception e)
        {
            // Only the message text is logged, so an exception with a null message leaves no log
            // entry.
            if(e.getMessage() != null)
                ANWDebug.log(TAG, e.getMessage());
        }
	}
	
	/*
	 * Update the annotation on the view.
	 */
	public void updateAnnotations(boolean reloadAnnotations)
	{
        List<ANWAnnotation> annotations = ANWConference.getInstance().getAnnotationForCurrentSlide();
        shareView.updateAnnotations(annotations);
	}
	
	/*
	 * Update the downloading progress in the UI.
	 */
	public void updateDownload(int cur, int max)
	{
	    try
	    {
	        // Shows the bar while cur is below max and hides it once cur equals max; a cur above
	        // max leaves the visibility unchanged. For example (40, 100) shows the bar at 40 and
	        // (100, 100) hides it.
	        ProgressBar progressBar = (ProgressBar) findViewById(R.id.appShareProgress);
	        
	        if(cur < max && progressBar.getVisibility() !=  View.VISIBLE)
	            progressBar.setVisibility(View.VISIBLE);
	        
	        if(cur == max)
    	        progressBar.setVisibility(View.GONE);
	        
	        // The maximum is set before the progress because ProgressBar clamps progress to the
	        // current maximum; with an old max of 100, the call (150, 200) would otherwise keep
	        // only 100.
	        progressBar.setMax(max);
	        progressBar.setProgress(cur);
	    }
	    catch (Exception e)
	    {
	        ANWDebug.log(TAG, e);
	    }
	}
	
	/*
     * Update the uploading progress in the UI.
     */
    public void updateUpload(int cur, int max)
    {
        try
        {
            // Same rules as updateDownload, applied to the upload bar.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.uploadProgress);
            
            if(cur < max && progressBar.getVisibility() !=  View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
            
            if(cur == max)
                progressBar.setVisibility(View.GONE);
            
            progressBar.setMax(max);
            progressBar.setProgress(cur);
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
	
	protected void finishDownload()
	{
		// Only the equality of the two values matters here; cur equal to max hides the download
		// bar.
		updateDownload(100, 100);
	}
	

	protected void finishUpload()
	{
		// Equal values hide the upload bar through updateUpload.
		updateUpload(100, 100);
	}
	
	/**
	 * Called when the service reports that a share has started; it switches the view to share
	 * mode, resumes the share controller, and then warns the user when the connection is not fast.
	 */
	public void startAppShare()
	{
        try
        {
    		shareView.startAppShare();
    		
    		ANWOldAppShareController.getInstance().appShareResume();
    
    		// Check connection speed
			if(!ANWConnectivity.isConnectedFast(this))
    		{
		    	String str = "You may encounter difficulties to follow the sharing due to low bandwidth.";

		    	ANWController.getInstance().showMessage(this, str);
	    	}
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
	}
	
	public void stopAppShare()
	{
	    // Puts the view back out of share mode and pauses the share controller, the reverse of
	    // startAppShare.
	    shareView.stopAppShare();
	    
	    ANWOldAppShareController.getInstance().appSharePause();
	}
	
	/*
	 * Display the current slide, or ask for it from the server when none is stored.
	 */
    public void updateCurrentSlide()
    {
        try
        {
            // Fetch the slide from the storage
            ImageController.BitmapWithKey finalSlideBitmap = ANWConference.getInstance().getCurrentSlide();
            List<ANWAnnotation> annotations = ANWConference.getInstance().getAnnotationForCurrentSlide();
            
            if (finalSlideBitmap != null)
            {
                shareView.displaySlide(finalSlideBitmap, annotations);
                
                // The message carries true, which the handler passes to updateAnnotation, so the
                // annotations are set again 789 ms after the slide is drawn.
                Message m = Message.obtain(handlerGUI, R.id.updateAnnotationsSP);
                m.obj = true;
                // Refresh the annotations shortly after the slide is displayed
                handlerGUI.sendMessageDelayed(m, 789);
            }
            else
            {
            	// Shown before the request goes out, so the user knows the slide is being fetched.
            	ANWController.getInstance().showMessage(this, R.string.downloading_slide);
            	// We got no image to rollback to, query the new slide
                ANWController.getInstance().sendRequestSlide("0", "WEL");
            }
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
		
	/**
	 * Unlike updateAnnotations, passes the flag on to the view's setAnnotations; the handler
	 * reaches it through the delayed updateAnnotationsSP message.
	 */
	private void updateAnnotation(boolean redondAnnotations)
	{
		List<ANWAnnotation> annotations = ANWConference.getInstance().getAnnotationForCurrentSlide();
		shareView.setAnnotations(annotations, redondAnnotations);		
	}
	
	private void notifyNewMessage(String message)
	{
		// Marks an unread message on the conference before the text is shown; setScreenChat clears
		// the mark. The navigation refresh posted below then reads the updated state.
		ANWConference.getInstance().setnewMessage(true);
		ANWController.getInstance().showMessage(this, message);
		handlerGUI.sendEmptyMessage(R.id.updateNavigation);
	}
	
	/*
	 * Update the mouse cursor
	 */
	private void updateCursor(ANWCursorMovement cursor)
	{
		// The cursor change is forwarded to the view unchanged.
		shareView.updateCursor(cursor);
	}
	
	/*
	 * Update the slide view display. Must be called when the user has their rights changed.
	 */
	private void updateSlideViewRight()
	{
		// Refreshes the view for the user's current role, then posts a navigation refresh because
		// the available entries can depend on the rights.
		shareView.updateUserRole();

		handlerGUI.sendEmptyMessage(R.id.updateNavigation);
	}
	
	/**
	 * Closes the drawer before acting on the tapped entry. The attendees, chat and upload entries
	 * start other screens and leave this one open; video finishes this screen and exit waits for
	 * the confirmation result.
	 */
	public final void onClickDrawerList(View view)
    {
        try
        {
        	mDrawerLayout.closeDrawer(mDrawerList);
            int id = view.getId();
            if (id == R.id.drawer_list_attendees)
            {
                ANWDebug.log(TAG, "Show participant panel");
                Intent myIntentAttendee = new Intent(getApplicationContext(), ANWMainActivitySP.class);
                // The "panel" extra tells ANWMainActivitySP which panel to open.
                myIntentAttendee.putExtra("panel", "ATTENDEE");
                startActivity(myIntentAttendee);
            }
            else if (id == R.id.drawer_list_sharing)
            {
                // Already on the sharing screen
            }
            else if (id == R.id.drawer_list_video)
            {
                launchVideoActivity();
            }
            else if (id == R.id.drawer_list_chat)
            {
            	setScreenChat();
            }
            else if (id == R.id.drawer_list_upload)
            {
            	Intent upload = new Intent(getApplicationContext(), ANWPopupActivity.class);
                upload.putExtra("EDI", R.id.dialog_sharing);
                startActivity(upload);
            }
            else if (id == R.id.drawer_list_exit)
            {
            	askForExit();
            }
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
	
	public final void onClickicon(View view)
    {
        try
        {
            // Opens the same drawer panel that onClickDrawerList closes.
            mDrawerLayout.openDrawer(mDrawerList);
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
	
    private void askForExit()
    {
        try
        {
            // The request code matches the dialog id so that onActivityResult can recognise the
            // answer.
            Intent dialog = new Intent(this, ANWPopupActivity.class);
            // Set properties
            dialog.putExtra("EDI", R.id.dialog_confirm_exit);
            startActivityForResult(dialog, R.id.dialog_confirm_exit);
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    private void disconnectUser(boolean disconnectALL)
    {
        try
        {
        	
            // "*" addresses all users; otherwise only this user's web id is sent. The activity
            // finishes only when the send did not throw, since finish is inside the same try.
            if (disconnectALL)
            {//Disconnects all users
                ANWController.getInstance().sendAction_userControlsDisconnect("*");
            }
            else
            {//Disconnects only user
                ANWController.getInstance().sendAction_userControlsDisconnect(ANWConferenceController.getInstance().getMyWebUserId());
            }
            finish();
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e.toString());
        }
    }
    
    private void setScreenChat()
	{
		// The unread mark is cleared before the chat panel opens, so the navigation no longer
		// reports a new message.
		ANWConference.getInstance().setnewMessage(false);
		Intent myIntent = new Intent(getApplicationContext(), ANWMainActivitySP.class);
        myIntent.putExtra("panel", "CHAT");
        startActivity(myIntent);
        ANWDebug.log(TAG, "Show chat panel");
	}

    @Override
    public void onClick(View v)
    {
        
        // Dispatches by view id; a click on any other view is ignored.
        if (v.getId() == R.id.floating_chat)
        {
            onClickFloatingChat(v);
        }
        else if (v.getId() == R.id.floating_video)
        {
            onClickFloatingVideo(v);
        }
    }
    
    public final void onClickFloatingChat(View view)
    {
        try
        {
            setScreenChat();
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
    
    public final void onClickFloatingVideo(View view)
    {
        try
        {
            launchVideoActivity();
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
    
    
    /**
     * Does not start a video screen itself: it clears the video notification, sets the
     * controller's video-panel flag and then finishes this activity.
     */
    protected void launchVideoActivity()
    {
    	try
		{
			ANWConference.getInstance().setVideoNotification(false);
	    	ANWDebug.log(TAG, "Launch Video Activity");
	    	ANWController.getInstance().setisVideoPanel(true);
	    	finish();
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
    }

	@Override
	public void onUserPropertyChangePreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onUserPropertyChange(Bundle params)
	{
		// Only a role change is acted on, and only when the changed user is the local user; the
		// handler then refreshes the role-dependent view and the mute button.
		ANWUserController.UserProperty property = (ANWUserController.UserProperty) params.get("property");
		String strUserId = (String) params.get("userId");
		
		switch (property)
		{
		   case USER_ROLE:
		   	   ANWUser user = (ANWUser)ANWConferenceController.getInstance().getConference().getUserById(strUserId);
		   	   if(user.isMe())
		   	   {
		   		   handlerGUI.sendEmptyMessage(R.id.MyselfIsModerator);
		   	   }		   
		   	   break;
		   default :
		       break;
		}
		
	}
	
	@Override
	public void onUserUpdatedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onUserUpdated(Bundle params)
	{
		// Posts a mute-button refresh only when the conference keeps a users list.
		ANWController controller = ANWController.getInstance();
	    ANWConference conference = ANWConference.getInstance();

	    String  strID=(String)params.get("userId");
	    
	    ANWUser user=(ANWUser)ANWConferenceController.getInstance().getConference().getUserById(strID);
		if(conference.withUsersList())
			handlerGUI.sendEmptyMessage(R.id.updateAudioconf);
	}

	@Override
	public void onParticipantLeavePreCall(MainService service, Bundle params)
	{
		// Reacts in the pre-call rather than in onParticipantLeave, which is empty.
		handlerGUI.sendEmptyMessage(R.id.updateAudioconf);
	}

	@Override
	public void onParticipantLeave(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onParticipantAddedPreCall(MainService service, Bundle params)
	{}

	@Override
	public void onParticipantAdded(Bundle params)
	{
		// Do nothing		
	}
	
	@Override
	public void onPairingCodeUpdatedPreCall(MainService service, Bundle params)
	{
		//Do nothing	
	}

	@Override
	public void onPairingCodeUpdated(Bundle params)
	{
		//Do nothing		
	}

	@Override
	public void onMergeUserPreCall(MainService service, Bundle params)
	{		
		// Do nothing
	}

	@Override
	public void onMergeUser(Bundle params)
	{
		// The user id is attached to the message, but the updateAudioconf branch of the handler
		// does not read it and just refreshes the mute button.
		String userId = (String) params.get("userId");
		Message msg = Message.obtain(handlerGUI, R.id.updateAudioconf);
		msg.obj = userId;
		handlerGUI.sendMessage(msg);
	}

	@Override
	public void onConferenceMuteUpdatedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceMuteUpdated(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceCreatedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceCreated(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceLockUpdatedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceLockUpdated(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceOnHoldUpdated(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceOnPropertyChangePreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceOnPropertyChange(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConferenceRecordingUpdated(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle params)
	{
		// A disconnection closes this screen as soon as the pre-call arrives.
		finish();
	}

	@Override
	public void onConnectionStateDisconnectedOnBegin(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateDisconnectedOnEnd(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateOnConnectedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateOnConnected(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateOnLostConnection(Bundle params)
	{
	    // The dialog is opened only once per loss of connection; the field stays set until
	    // onConnectionStateOnResumedConnection clears it. Its button disconnects through
	    // AnywhereConnectionController.
	    if(reconnectionDlg == null)
		{
	        reconnectionDlg = ANWProgressDialog.getInstance;
			reconnectionDlg.showProgressDialog(this, R.string.dialog_reconnection_message, R.string.dialog_reconnection_title, 14, R.string.dialog_reconnection_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Disconnect and propagate this action to the rest of the application
                    AnywhereConnectionController.getInstance().disconnect(true);
                }
            });
		}
	}

	@Override
	public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onConnectionStateOnResumedConnection(Bundle params)
	{
		// Stop reconnection progress dialog
        if (reconnectionDlg != null)
        {
        	// The same value 14 given when the dialog was shown is passed here; nulling the field
        	// lets a later loss show the dialog again.
        	reconnectionDlg.hideProgressDialog(14);
            reconnectionDlg = null;
        }
	}

	@Override
	public void onOutOfMemoryPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onOutOfMemory(Bundle params)
	{
		// The out-of-memory message is shown without stopping the share.
		ANWController.getInstance().showMessage(this, R.string.outofmemory);
	}

	@Override
	public void onAppShareStartedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onAppShareStarted(Bundle params)
	{
		// Delegates to startAppShare, which also checks the connection speed.
		startAppShare();		
	}

	@Override
	public void onAppShareStoppedPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onAppShareStopped(Bundle params)
	{
		// Delegates to stopAppShare, which pauses the share controller.
		stopAppShare();
	}

	@Override
	public void onAppShareUpdateViewPreCall(MainService service, Bundle params, Object object)
	{
		// Do nothing	
	}

	@Override
	public void onAppShareUpdateView(Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onAppShareNewCursorPositionPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onAppShareNewCursorPosition(Bundle params)
	{
		// Builds a cursor movement from the bundle's cursor type and coordinates and hands it to
		// the view.
		String type = (String) params.get("cursorType");
		int x = (Integer) params.get("x");
		int y = (Integer) params.get("y");
		updateCursor(new ANWCursorMovement(type, x, y));
	}

	@Override
	public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle params)
	{
		// Do nothing
	}

	@Override
	public void onAppShareUpdateCursorOnly(Bundle params)
	{
		// Do nothing
	}
	
	@Override
    public void onAppShareNewFramePreCall(MainService service, Bundle params, Object object)
    {
        // The frame arrives only with the pre-call, so it is kept until the matching
        // onAppShareNewFrame takes it.
        mAppShareDataQueue.add((ANWAppShareData) object);
    }

    @Override
    public void onAppShareNewFrame(Bundle params)
    {
        // Takes the oldest waiting frame; with frames A then B queued, the first call draws A. An
        // empty queue returns null and nothing is drawn.
        ANWAppShareData appShareData = mAppShareDataQueue.poll();
        if (appShareData != null) 
        {
            shareView.updateAppShareData(appShareData);
        }
    }
	
	public final void onClickiconMute(View view)
    {
        try
        {
        	// The button is disabled after the toggle is sent; updateMutebutton enables it again
        	// when it next shows the button, for example after an audio update.
        	ANWServerCommandsHelper.selfMuteToggle();
        	
        	view.setEnabled(false);
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
	
	protected void updateDialTopBarButton()
	{
		try
		{
			// The mute button is refreshed only for an audio conference.
			if(RSPConferenceRights.isAudioConference)
			{
				updateMutebutton();
			}
			
			// Once the user is paired, closes any activity this one started for result with that
			// request code.
			if(ANWConference.getInstance().amIPaired())
				finishActivity(654987);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
		 	
	}
		
	protected void updateMutebutton()
	{
		// Shows the floating mute button only for the local web user's own audio line. Nothing
		// changes when there is no web user; otherwise the button is shown only when a user with
		// that audio id is found and the local user has a non-null, non-empty audio id and is
		// marked as me. In every other case it is hidden.
		ANWConference anwconference = ANWConferenceController.getInstance().getConference();
		ANWUser myuser = (ANWUser)anwconference.getMyWebUser();
		if(myuser!=null)
		{
			ANWUser selectedUser = (ANWUser)anwconference.getUserWithAudioID((myuser.getAudioUserID()));
			String strUserId = selectedUser!=null?selectedUser.getAudioUserID():null;
			
			// A null audio id gives false here without calling equals, and an empty id also gives
			// false, so both cases hide the button.
			boolean 	bSamePerson = (myuser.getAudioUserID()==null)? false :(myuser.isMe() && !myuser.getAudioUserID().equals(""));
			
			View m_imgMuteBackground;

			m_imgMuteBackground = findViewById(R.id.floating_mute);
			if(strUserId!=null)
			{
				if(!bSamePerson)
					m_imgMuteBackground.setVisibility(View.GONE);
				else
				{
					m_imgMuteBackground.setVisibility(View.VISIBLE);
			       	m_imgMuteBackground.setEnabled(true);
					// The icon follows the mute state of the user found by audio id, so a toggle
					// shows up after the next audio update.
					if(selectedUser.isMuted())
						((ImageView) m_imgMuteBackground).setImageResource(R.drawable.draggable_mute_on);
					else
						((ImageView) m_imgMuteBackground).setImageResource(R.drawable.draggable_mute);
				}
					
			}
			else
			{
				m_imgMuteBackground.setVisibility(View.GONE);		
			}
		}
		
	}

    /**
     * Receives controller orders; most are ignored here, while the video, rights, chat and
     * document-sharing orders post to handlerGUI so the views change from the handler.
     */
    private class ANWAppShareActivitySPOrdersListener implements ANWOrdersListener
	{	
		public void closeActionsViews()
		{
			// Do nothing
		}

		public void androidAppStopped()
		{
			// When the app stops, this screen closes.
			finish();
		}

		public void getNextScriptSet()
		{
			// Do nothing
		}

		public void closeOpenedItems()
		{
			// Do nothing
		}

		public void showRecording()
		{
			// Do nothing
		}

		public void loginResultConnectionProblem()
		{
			// Do nothing			
		}

		public void loginResultConferenceNotOpened()
		{
			// Do nothing			
		}

		public void loginResultBadCredentials()
		{
			// Do nothing			
		}

		public void compatibilityCheckedError(String message)
		{
			// Do nothing
		}

		public void conferenceRecordingStateUpdated(int recordingState, int recordingType)
		{
			// do nothing
		}

		public void videoStart(String userID, String protocole, String serverAddr, String tokenID,
				String extraOptions, String mainSpeakerBandwidth, String secondarySpeakersBandwidth, String hiddenUsersBandwidth, String framesPerSecond, String width, String height)
		{
			// Starting, pausing or stopping video changes the drawer entries, so each posts a
			// navigation refresh.
			handlerGUI.sendEmptyMessage(R.id.updateNavigation);
			
		}

		public void videoPause(String userID)
		{
			handlerGUI.sendEmptyMessage(R.id.updateNavigation);
		}

		public void videoStopped(String userID)
		{
			handlerGUI.sendEmptyMessage(R.id.updateNavigation);
		}

		public void videoPicture(String userID, ImageController.BitmapWithKey image, Boolean imageLate)
		{
			// Do nothing
		}

		public void voipStart(String userID, String protocol, String server, String token, String serverID)
		{
		}
		
		public void voipDisconnected()
		{
		}

		public void cameraPreviewCallback(Bitmap bitmap)
		{
			// Do nothing
		}

		public void chatNewMessage(String userID, String chatMessage, String privateUserId, String privateUserName, boolean fromMe, boolean privateBroadcast, boolean publicBroadcast)
		{
			Message msg = Message.obtain(handlerGUI, R.id.ChatMessagesUpdate);
        	// The sender's display name is looked up with the drawer layout's context and
        	// formatted with the text into the notification string; the handler passes the result
        	// to notifyNewMessage.
        	msg.obj = String.format(getString(R.string.notif_new_message), ANWConference.getInstance().getUserName(userID, mDrawerLayout.getContext()), chatMessage);
        	handlerGUI.sendMessage(msg);
		}

		public void chatPrivate(String userID, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters)
		{
			// Do nothing			
		}

		public void chatClearMessages()
		{
			// Do nothing			
		}

		public void conferenceRightsUpdated(ANWChatRights chatRights, int viewingRights, boolean disableDialOut)
		{
			handlerGUI.sendEmptyMessage(R.id.updateNavigation);
		}

		public void documentSharingThumbnailAdded()
		{
			// Do nothing			
		}

		public void documentSharingThumbnailUpdated()
		{
			// Do nothing			
		}

		public void documentSharingSlideChanged()
		{
			// sendMessage to handler to execute in the GUI thread
			handlerGUI.sendEmptyMessage(R.id.DocumentSharingSlideChanged);
		}

        public void requestProgress(int indexCurrentBuffer, int lengthBuffer, boolean isUpload)
		{
		    try
            {
                // arg1 carries the current position, arg2 the total length and obj the upload
                // flag, which the handler uses to pick the upload or download bar.
                Message message = Message.obtain(handlerGUI, R.id.DocumentSharingDownloadProgress);
                message.arg1 = indexCurrentBuffer;
                message.arg2 = lengthBuffer;
                message.obj = isUpload;
                
                handlerGUI.sendMessage(message);
            }
            catch (Exception e)
            {
                ANWDebug.log(TAG, e);
            }
		}

        public void requestFinish(boolean isUpload)
		{
		    try
            {
    			// Only the upload flag is sent; the handler hides the matching bar by passing
    			// equal values.
    			Message message = Message.obtain(handlerGUI, R.id.DocumentSharingDownloadFinish);
                message.obj = isUpload;
                
    			handlerGUI.sendMessage(message);
		    }
		    catch (Exception e)
		    {
		        ANWDebug.log(TAG, e);
		    }
		}

		public void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean refresh)
		{
			// The annotation object itself is not sent; the handler re-reads every annotation for
			// the current slide, and only the refresh flag travels in the message.
			Message msg = Message.obtain(handlerGUI, R.id.DocumentSharingAnnotationAdded);
			msg.obj = refresh;
			handlerGUI.sendMessage(msg);
			
		}

		public void documentSharingAnnotationDeleted(String toDelId, String slideId)
		{
			// A deletion reloads the full annotation set, the same as an addition.
			handlerGUI.sendEmptyMessage(R.id.DocumentSharingAnnotationDeleted);
		}

        public void showJoinCall()
        {
            // Do nothing
        }
    }
	
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled on that thread; an
	 * exception in any branch is logged and the message is dropped.
	 */
	private class ANWAppShareActivityHandler extends Handler
	{
		public ANWAppShareActivityHandler()
		{
		}

		@Override
		public void handleMessage(Message msg)
		{
		    try
		    {
	    		if (msg.what == R.id.DocumentSharingAnnotationAdded)
	    		{
	    			updateAnnotations((Boolean)msg.obj);
	    		}
	    		else if (msg.what == R.id.DocumentSharingSlideChanged)
	    		{
	    			// Display the new current slide
	                updateCurrentSlide();
	    		}
	    		else if (msg.what == R.id.DocumentSharingAnnotationDeleted)
	    		{
	    			updateAnnotations(true);
	    		}
	    		else if (msg.what == R.id.DocumentSharingDownloadProgress)
	    		{
					// The message obj must be the Boolean set by requestProgress; unboxing it
					// picks the bar to update.
					boolean isUpload = (Boolean) msg.obj;
					
					if(isUpload)
						updateUpload(msg.arg1, msg.arg2);
					else
						updateDownload(msg.arg1, msg.arg2);
	    		}
	    		else if (msg.what == R.id.DocumentSharingDownloadFinish)
	    		{
					boolean isUpload = (Boolean) msg.obj;
					
					if(isUpload)
						finishUpload();
					else
						finishDownload();
	    		}
	    		else if (msg.what == R.id.updateAnnotationsSP)
	    		{
	    			updateAnnotation((Boolean)msg.obj);
	    		}
	    		else if (msg.what == R.id.ChatMessagesUpdate)
	    		{
	    			notifyNewMessage((String)msg.obj);
	    		}
	    		else if (msg.what == R.id.MyselfIsModerator)
	    		{
	    			// The role refresh runs before the mute-button refresh; both are triggered
	    			// whenever the local user's role changes.
	    			updateSlideViewRight();
	    			updateMutebutton();
	    		}
	    		else if (msg.what == R.id.updateAudioconf)
				{							
					updateMutebutton();
				}	    		
	    		else if (msg.what == R.id.updateNavigation)
	    		{
	    			// Rebuilds the drawer menu for this activity from the conference's current
	    			// state.
	    			ANWConference.getInstance().updateNavigationMenu(ANWAppShareActivitySP.this, ANWConference.activityName.ANWAppShareActivitySP);
	    		}
    		}
            catch (Exception e)
            {
                ANWDebug.log(TAG, e);
            }
		}
	}
	
}
