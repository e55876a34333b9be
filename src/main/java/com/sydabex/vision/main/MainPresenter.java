/*
 * Single shared presenter for the main screen. setView binds a view, links the view back to this
 * presenter and subscribes to the event bus. Bus events then drive the view's
 * waiting-for-moderator indicator and active-speaker label until MAIN_ACTIVITY_FINISHED
 * unsubscribes it. Active-speaker queries pass straight through to VisionUserController.
 */
package com.sydabex.vision.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionUserController;
import com.sydabex.vision.service.MainServiceController;

import org.greenrobot.eventbus.Subscribe;

public class MainPresenter implements MainContract.Presenter
{
	private final String TAG = MainPresenter.class.getSimpleName();
	
	private MainContract.View mView;
	
	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
	 * ensures it is created only once.
	 */
	private static class LazyHolder {
		static final MainPresenter INSTANCE = new MainPresenter();
	}
	
	public static MainPresenter getInstance() {
		return MainPresenter.LazyHolder.INSTANCE;
	}
	
	private MainPresenter()
	{
	
	}
	
	/**
	 * Call this before any event arrives, because the handlers dereference mView, which stays null
	 * until then.
	 */
	@Override
	public void setView( @NonNull MainContract.View view )
	{
		mView = view;
		mView.setPresenter( this );
		MainServiceController.getInstance().registerToEventBus( this );
	}
	
	public void start()
	{
		Log.d(TAG, "start called");
	}
	
	public boolean activeSpeakerNow()
	{
		return VisionUserController.getInstance().activeSpeakerNow();
	}
	
	public String getActiveSpeakerName()
	{
		return VisionUserController.getInstance().getActiveSpeakerName();
	}
	
	
	@Subscribe
	public void onEventReceived( final MainServiceController.CustomEvent customEvent )
	{
		Log.d(TAG, "onEventReceived, " + customEvent.getType() );
		
		Bundle bundle = customEvent.getBundle();
		switch ( customEvent.getType() )
		{
			case PARTICIPANT_ADDED:
				// hide the indicator once the conference is no longer waiting for the moderator
				if ( !VisionConferenceController.getInstance().getConference().isWaitingForModerator() )
					mView.hideWaitingForModeratorIndicator();
				break;
			case VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED:
				boolean talking = bundle.getBoolean("talking");
				String  userName = bundle.getString("userName");
				// A false talking flag clears the label by passing null, whatever userName holds.
				if ( !talking )
					mView.updateActiveSpeaker( null );
				else
					mView.updateActiveSpeaker( userName );
				break;
			case MAIN_ACTIVITY_FINISHED:
				MainServiceController.getInstance().unregisterToEventBus( this );
				break;
		}
	}
}
