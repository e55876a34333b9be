/*
 * Central singleton that turns local user actions into server commands and HTTP requests, and fans
 * incoming conference orders out to every registered ANWOrdersListener. Each broadcast takes a
 * snapshot of the listener list under ordersListenersToken and then calls the listeners outside
 * that lock. Incoming state such as chat, rights, annotations, slides and thumbnails is written to
 * ANWConference before listeners are told, so listeners see the new data. Slide and thumbnail
 * requests fetch images asynchronously and feed them back through currentSlideUpdated and
 * slideThumbnailUpdated. cleanInstance drops the list and the singleton, which turns broadcasts on
 * the old instance into no-ops until getInstance builds a new one.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.activities.extensions.ANWSimpleMultipartEntity;
import com.sydabex.anywhere.controllers.ANWServerCommandsController.ActionCode;
import com.sydabex.anywhere.controllers.ANWUserController.UserProperty;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.ANWThumbnail;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ANWController {
	private final static String TAG = "ANW_Controller";

	/**
	 * Acknowledgement counter used by sendAction_sendAck; it starts at 0 and grows by one per
	 * acknowledgement sent.
	 */
	public int myAckNumber;

	/**
	 * sendAction_videoAction sends the ordinal, so reordering these constants changes the codes
	 * sent: STOP is 0, START 1, PAUSE 2 and RESUME 3.
	 */
	public enum VideoAction {
		STOP, START, PAUSE, RESUME
	}

	public enum VideoState {
		STOPPED, RUNNING, PAUSED
	}

	/**
	 * Plain flag with no locking, unlike videoState.
	 */
	private boolean isVideoPanel = false;

	public boolean getisVideoPanel(){return  isVideoPanel;}

	/**
	 * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
	 * unboxed into the field.
	 */
	public void setisVideoPanel(Boolean value){isVideoPanel = value;}

	/**
	 * Read and written only under the videoToken monitor through the accessors below.
	 */
	private VideoState videoState = VideoState.STOPPED;

	public VideoState getVideoState() {
		synchronized (videoToken) {
			return videoState;
		}
	}

	public void setVideoState(VideoState videoState) {
		ANWDebug.log(TAG, "New videostate " + videoState);

		synchronized (videoToken) {
			this.videoState = videoState;
		}
	}
	
	/**
	 * Lazily created by getInstance and reset to null by cleanInstance.
	 */
	private static ANWController controller;

	/**
	 * Creates the controller on first use, or on the first call after cleanInstance; the check and
	 * assignment are not synchronized.
	 */
	public static ANWController getInstance() {
		if (controller == null) {
			ANWDebug.log(TAG, "new ANWController");
			controller = new ANWController();
		}

		return controller;
	}

	/**
	 * Connection-lost flag that this class only stores and returns.
	 */
	private boolean lostConnection;
	
	public boolean isLostConnection() {
		return lostConnection;
	}

	public void setLostConnection(boolean lostConnection) {
		this.lostConnection = lostConnection;
	}

	/**
	 * Single toast reused by slideMessage so repeated slide notices replace one another instead of
	 * queueing.
	 */
	private Toast toast;

	/**
	 * True from construction until the first nextScriptSetReceived call, which makes that
	 * broadcast happen once per controller instance.
	 */
	private boolean init;

	private final String ordersListenersToken = "ordersListenersToken";

	/**
	 * Guarded by ordersListenersToken; becomes null after cleanInstance, which the snapshot and
	 * add paths check for.
	 */
	private List<ANWOrdersListener> ordersListeners;

	private final String videoToken = "videoToken";

	private String urlServer = null;
	private String mwpServer = null;

	/**
	 * Both getters read the current settings on each call rather than the urlServer and mwpServer
	 * fields.
	 */
	public String getUrlServer() {
		return SettingsController.getInstance().settings.urlServer;
	}

	public String getMwpServer() {
		return SettingsController.getInstance().settings.mwpServer;
	}

	/**
	 * Consecutive failed slide downloads, shared by all sendRequestSlide calls; reset to 0 on any
	 * successful slide.
	 */
	private int slideFailed = 0;

	/**
	 * Last file handed to an upload; the upload success callback reads it for its log line.
	 */
	private String pathFileToUpload;

	/**
	 * Defaults to true; only stored and returned here.
	 */
	private boolean hasToShowJoinTheCall = true;

	/**
	 * The constructor runs only through getInstance, so each new singleton starts with an empty
	 * list and init set to true.
	 */
	private ANWController() {
		ANWDebug.log(TAG, "Initialize ordersListeners", ANWDebug.eSeverityType.DEBUG);
		
		synchronized (ordersListenersToken) {
			ordersListeners = new ArrayList<ANWOrdersListener>();
		}

		init = true;
	}

	/**
	 * Returns an array copy made under the list lock, or null once cleanInstance has dropped the
	 * list. Every broadcast iterates this copy, so a listener may add or remove listeners from
	 * inside a callback without a ConcurrentModificationException, and the lock is not held while
	 * callbacks run.
	 */
	private ANWOrdersListener[] ordersListenersCopy() {
		synchronized (ordersListenersToken) {
			if ( ordersListeners == null){
				return null;
			}
			return ordersListeners.toArray(new ANWOrdersListener[ordersListeners.size()]);
		}
	}
	
	/**
	 * Adds without the duplicate check, so the same listener object registered twice is called
	 * twice per broadcast.
	 */
	public synchronized final void addOrdersListener(
			ANWOrdersListener orderListener) {
		addOrdersListener(orderListener, false);
	}
	
	/**
	 * Any exception, such as a null checkDuplicate being unboxed or a null listener being logged,
	 * is caught and logged instead of being thrown.
	 */
	public synchronized final void addOrdersListener(
			final ANWOrdersListener orderListener, Boolean checkDuplicate) {
		try {
			Boolean fAdd = true;
			synchronized (ordersListenersToken) {
				
				// Duplicates are found by reference identity, not equals, so two distinct but
				// equal listeners are both added.
				if (checkDuplicate && (ordersListeners != null))
				{
					for ( ANWOrdersListener listener : ordersListeners ) {
						if (orderListener == listener)
						{
							fAdd = false;
							break;
						}
					}
				}
				
				// When the list is null after cleanInstance, nothing is added and the else branch
				// logs the listener as already present.
				if ( fAdd && (ordersListeners != null))
				{
					ANWDebug.log(TAG, "Add orderListener: " + orderListener.toString());
					ordersListeners.add(orderListener);
				}else
				{
					ANWDebug.log(TAG, "OrderListener: " + orderListener.toString() + " already present");
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Removal uses List.remove, which removes only the first matching entry; after cleanInstance
	 * the null list makes this throw, and the exception is caught and logged.
	 */
	public synchronized final void removeOrdersListener(
			ANWOrdersListener orderListener) {
		try {
			synchronized (ordersListenersToken) {
				ANWDebug.log(TAG, "Remove orderListener: " + orderListener.toString());
				ordersListeners.remove(orderListener);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Clears the view manager first, then the listener list, then the singleton. Callers still
	 * holding this instance get null from ordersListenersCopy, so their broadcasts skip all
	 * listeners.
	 */
	public final void cleanInstance() {
		ANWViewManager.cleanInstance();
		
		ANWDebug.log(TAG, "Clean ordersListeners", ANWDebug.eSeverityType.DEBUG);
		
		synchronized (ordersListenersToken) {
			ordersListeners.clear();
			ordersListeners = null;
		}
		
		controller = null;
	}

	// ANDROID CALLS	
	/** User controls RENAME **/
	public final void sendAction_userControlsRename(String webUserId,
			String newName) {
		// Sends the rename to the server first, then updates the local user's USERNAME property.
		// If sending throws, the local name is left unchanged.
		try {
			ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_RENAMEUSER, webUserId, newName);
			ANWUserController.getInstance().setProperty(UserProperty.USERNAME, webUserId, newName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** User controls PROMOTE **/
	public final void sendAction_userControlsPromote(String webUserId,
			boolean promote) {

		// The flag is inverted on the wire: promote true sends "0" and promote false sends "1".
		ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_MAKEPARTICIPANTORPRESENTER, webUserId, promote?"0":"1");

	}
	
	/** User controls DISCONNECT **/
	public final void sendAction_userControlsDisconnect(String webUserId) {
		Log.d(TAG, "XXX sendAction_userControlsDisconnect "+"called with "+webUserId);
		// If the target is the local user, the whole connection is closed; any other id, including
		// one not found in the conference, is passed to the server as a disconnect request for
		// that user.
		ANWUser user = (ANWUser) ANWConferenceController.getInstance().getUserById(webUserId);
		if  ( (user != null) && (user.isMe()) ) {
			AnywhereConnectionController.getInstance().disconnect(false);
		} else {
			ANWServerCommandsHelper.disconnectUser(webUserId);
		}
	}
	
	/** Audio conference controls record conference **/
	public final void sendAction_audioControlsRecordConference(boolean doRecord) {
		// Starting a recording always sends type "3"; stopping sends "0" with the conference's
		// current recording type. The last argument is always "false".
		ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_RECORD,
				(doRecord ? "1" : "0"),
				(doRecord ? "3" : ANWConference.getInstance().getRecordingType()),
				"false");
	}

	public final void sendAction_changeRecordingType() {
		try {
			// Sends the same command as starting a recording with type "3".
			ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_RECORD, "1", "3", "false");
			
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/** Audio conference controls send chat public **/
	public final void sendAction_sendChatPublic(String chatInput) {
		try
		{
			// The message is also added to local history straight away, with empty time and
			// recipient fields and all private and broadcast flags false.
			ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_CHATMESSAGE, chatInput);
			ANWMessage chatML = new ANWMessage(ANWConference.getInstance().getMyUserName(),
						ANWConferenceController.getInstance().getMyWebUserId(),
						chatInput,
						"", "", "", false, false, false);
			
			ANWConference.getInstance().addChatMessage(chatML,
								  ANWConferenceController.getInstance().getMyWebUserId(),
								  null, false, false, false);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Audio conference controls send chat private **/
	public final void sendAction_sendChatPrivate(String broadcast, String chatInput, 
												 boolean privateBroadcast, boolean publicBroadcast) {
		try
		{
			// The local user's id is used both as sender and as the owner key under which the
			// message is stored locally.
			String toUserFrom = ANWConferenceController.getInstance().getMyWebUserId();
			
			// The "-1" and "-2" markers are inserted before the recipient only when the matching
			// flag is set and the recipient is not already that marker. For example,
			// privateBroadcast true with broadcast "17" sends (text, "-1", "17"), while broadcast
			// "-1" falls through to the plain (text, "-1") form. broadcast must not be null.
			if ( privateBroadcast && (!broadcast.equals("-1")) ) {
				ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_CHATMESSAGE, chatInput, "-1", broadcast);
			} else if ( publicBroadcast && (!broadcast.equals("-2")) ) {
				ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_CHATMESSAGE, chatInput, "-2", broadcast);
			} else {
				ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_CHATMESSAGE, chatInput, broadcast);
			}
						
			// The local copy stores the recipient and both flags as they were passed, not the
			// marker form that was sent.
			ANWMessage chatML = new ANWMessage(ANWConference.getInstance().getMyUserName(),
						toUserFrom,
						chatInput,
						"", broadcast, "", true, privateBroadcast, publicBroadcast);
			
			ANWConference.getInstance().addChatMessage(chatML,
								  toUserFrom,
								  broadcast, true, privateBroadcast,publicBroadcast);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** App share ask keyframe **/
	public final void sendAction_appShareAskKeyFrame() 
	{
		try {
			ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_ASKKEYFRAME);
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}
	}	
	
	/** Video control **/
	public final void sendAction_videoAction(final VideoAction videoAction) {
		try {
			// Sends the enum ordinal, for example 2 for PAUSE.
			ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_VIDEOACTION, videoAction.ordinal());
			
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	public final void sendAction_callUsingVoip() {
		// Sends -1 as the single argument of the user-token request.
		ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_GETUSERTOKEN, -1);
	}

	public final void sendAction_sendAck() {
		// The first acknowledgement carries flag "0" and later ones "1000"; the counter is
		// incremented before sending. For example, the first call sends ("users", "1", "0") and
		// the second sends ("users", "2", "1000").
		String ackFlag = (myAckNumber > 0) ? "1000" : "0";
		myAckNumber++;
		ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_RAISEFLAG, "users", 
					Integer.toString(myAckNumber), ackFlag);
	}

	/**
	 * Returns false and sends nothing when the thumbnail URL points at the slide already shown;
	 * otherwise it notifies the server, fetches the slide and returns true.
	 */
	public final boolean sendAction_changeSlide(String pathThumbnail) {
		String contentID = this.getContentIDFromThumbnailUrl(pathThumbnail);
		String contentType = this.getContentTypeFromThumbnailUrl(pathThumbnail);

		// A URL without "?param=" gives an empty id, which is compared and sent like any other id.
		if (!contentID.equals(ANWConference.getInstance().getCurrentSlideID())) {
			ANWServerCommandsController.getInstance().sendAction(ActionCode.ACTION_CHANGESLIDE, contentID, contentType);

			sendRequestSlide(contentID, contentType);

			return true;
		}

		return false;
	}

	public final void sendMeetingRights(Map<String, Object> meetingRights) {
		try 
		{
			String url = String.format("https://%1$s/anw_Settings.aspx", getUrlServer()) + "/SetRights";

			ANWDebug.log(TAG, "Request connection: " + url);
			
			// Success and failure are only logged; no listener is told whether the rights were
			// stored.
			CommonUrlRequests.getInstance().postAsync( url, new JSONObject(meetingRights), 
			new HttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseData)
				{
					try 
					{
						ANWDebug.log(TAG,  "Meeting rights updated" );
					} 
					catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
					ANWDebug.log(TAG, "Meeting rights update failed: " + statusCode, ANWDebug.eSeverityType.ERROR );
				}
				
				@Override
				public void onFailure(Throwable e) {
					ANWDebug.log(TAG, "Meeting rights update failed", e );
				}
			});
			
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	public final void sendRequestSlideThumbnails(String contentID,
			String contentType, String caption) {
		try {
            // Both param3 and cache take the meeting id because both use the fourth argument.
            // ZoomFactor "T" is the same code createWhiteboardBitmap maps to its 160x77 thumbnail
            // size.
            final String url = String.format( "https://%1$s/content.pull?param=%2$s&param2=%3$s&param3=%4$s&cache=%4$s&ZoomFactor=%5$s", 
												ANWHttpClient.HTTP_CLIENT.getServerAddress(), 
            									contentID, 
            									contentType, 
            									ANWConference.getInstance().getMeetingID(), 
            									"T");

            // The thumbnail is registered under its URL on every device before any bitmap exists;
            // slideThumbnailUpdated later attaches the bitmap under the same URL key. On
            // non-tablets no bitmap is ever fetched.
            this.slideThumbnailAdded(url, caption);
            
            if (MainService.isTablet) {
            	// Skips the work when the conference already holds a bitmap for this URL, so
            	// repeated calls for the same slide do not download again.
            	if (!ANWConference.getInstance().slideThumbnailsBitmapAlreadyDownloaded(url)) {
            		ANWDebug.log(TAG, "Download thumbnail: " + url);
    				            
    				// Whiteboard content gets a blank white bitmap made locally instead of a
    				// download.
    				if (contentType.equals("WTB"))
    				{
    					this.slideThumbnailUpdated(url, this.createWhiteboardBitmap("T"));
    				}
    				else
    				{			
    					// A body that fails to decode yields a null bitmap, which
    					// slideThumbnailUpdated ignores, so the entry stays without an image.
    					CommonUrlRequests.getInstance().getAsync(url, new HttpResponseHandler() {
    						@Override
    						public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] byteResponse)
    						{
    							try 
    							{							
    								ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance()
    														.createBitmap(byteResponse, "slideThumbnails");
    								
    								slideThumbnailUpdated(url, bitmapWithKey);
    							} 
    							catch (Exception e) 
    							{
    								ANWDebug.log(TAG, e);
    							}							
    						}
    						
    						@Override
    						public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
    							try 
    							{
    								ANWDebug.log(TAG, "Failed to download thumbnail", ANWDebug.eSeverityType.ERROR );
    							} 
    							catch (Exception e) 
    							{
    								ANWDebug.log(TAG, e);
    							}
    						}
    						
    						@Override
    						public void onFailure(Throwable e) {
    							try 
    							{
    								ANWDebug.log(TAG, "Failed to download thumbnail", e );
    							} 
    							catch (Exception e1) 
    							{
    								ANWDebug.log(TAG, e1);
    							}
    						}
    					});
    				}
            	}
            }
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	public final void sendRequestSlide(String contentID, String contentType) {
		try {
            // Same URL scheme as the thumbnails, but with ZoomFactor "3", which
            // createWhiteboardBitmap maps to its 1258x943 full size.
            final String url = String.format( "https://%1$s/content.pull?param=%2$s&param2=%3$s&param3=%4$s&cache=%4$s&ZoomFactor=%5$s", 
            								  ANWHttpClient.HTTP_CLIENT.getServerAddress(),
            								  contentID, 
            								  contentType, 
            								  ANWConference.getInstance().getMeetingID(), 
            								  "3");
            // The current slide id is set before any branch. While app sharing runs, or while a
            // download is still pending or has failed, getCurrentSlideID already reports this
            // slide, so sendAction_changeSlide will not request it again.
            ANWConference.getInstance().setCurrentSlideID(contentID);
            
            // While app sharing is running no slide image is produced at all.
            if (!ANWAppShareController.getInstance().isRunning()) {
            	// Whiteboards get a locally drawn white page; a null result from an out-of-memory
            	// error is ignored by currentSlideUpdated.
            	if (contentType.equals("WTB")) {
            		this.currentSlideUpdated(this.createWhiteboardBitmap("3"));
            	} else {
					// Get slide from cache
					ImageController.BitmapWithKey slideCache = null;
					// The cache is reached through the web view's context; without a web view the
					// lookup is skipped and the slide is downloaded.
					if (ANWMainActivity.getWebView()!=null){
						ANWDebug.log("getWbView", "not null");
						// The cache list is loaded before GetPicture is asked for the slide keyed
						// by its content id.
						ANWCache.GetCacheList(ANWMainActivity.getWebView().getContext());
						slideCache = ANWCache.GetPicture(ANWMainActivity.getWebView().getContext(), contentID);
					} else
					{
						ANWDebug.log("getWbView", " null");
					}
					if (slideCache != null){
										
	            		this.currentSlideUpdated(slideCache);
	            	}
					// Download slide
					else{
						// Progress and finish events are forwarded to listeners with isUpload set
						// to false so they can tell downloads from uploads.
						CommonUrlRequests.getInstance().getAsync( url, new HttpResponseHandler() {
							@Override
							public void onProgress(int progress, int contentLength) {
								try {
									super.onProgress(progress, contentLength);
									
									requestProgress(progress, contentLength, false);
								} catch (Exception e) {
									ANWDebug.log(TAG, e);
								}
							}
							
							@Override
							public void onFinish() {
								try {
									super.onFinish();
									
									requestFinish(false);
								} catch (Exception e) {
									ANWDebug.log(TAG, e);
								}
							}
										
							@Override
							public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] byteResponse)
							{
								try 
								{
									// The bitmap is keyed by the content id, the same key the
									// cache uses.
									ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance()
															.createBitmap(byteResponse, contentID);
									// An undecodable response is turned into an exception so it
									// takes the retry path in the catch below.
									if (bitmapWithKey == null)
										throw new IllegalStateException("Slide " + contentID + " is not an image");
									// Raw response bytes are saved under contentID, the key read
									// back by GetPicture on the next request for this slide.
									if (ANWMainActivity.getWebView()!= null && ANWMainActivity.getWebView().getContext()!=null){
										ANWCache.SavePicture(ANWMainActivity.getWebView().getContext(), contentID, byteResponse);
									}
									currentSlideUpdated(bitmapWithKey);
									
									// Resets the shared counter, so a later slide starts with its
									// full retry budget.
									slideFailed = 0;
								} 
								catch (Exception e) 
								{
									ANWDebug.log(TAG, e);
									
									// The check comes before the increment, so failures 1 to 3
									// each trigger a new request and the fourth consecutive
									// failure does not: at most three retries, four attempts in
									// all. The counter is shared, so failures on other slides
									// reduce this budget until a success resets it.
									if (slideFailed < 3) {
										sendRequestSlide(contentID, contentType);
									}
									
									slideFailed++;
								}
							}
							
							@Override
							public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
								try 
								{
									ANWDebug.log(TAG, new String(errorResponse), ANWDebug.eSeverityType.ERROR );
			
								} 
								catch (Exception e) 
								{
									ANWDebug.log(TAG, e);
								}
							}
							
							@Override
							public void onFailure(Throwable e) {
								try 
								{
									ANWDebug.log(TAG, e );
								} 
								catch (Exception e1) 
								{
									ANWDebug.log(TAG, e1);
								}
							}
						});
					}
            	}
            }
		} catch (Exception e) {
			// Only the stack trace array is logged, not the exception message.
			ANWDebug.log(TAG, 
				"sendRequestSlide method: " + Arrays.toString(e.getStackTrace()));
		}
	}
	
	// PERFORM CALLS
	/** Manage applications exit **/
	public final void exit() {		
		// Tells every listener the app is stopping; nothing else is cleaned up here.
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();
		
		if ( ordersListeners != null ) {
			LogOrderListenerCall("androidAppStopped");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.androidAppStopped();
			}
		}
	}

	/** Manage clear chat message to receive **/
	public final void clearChatMessagesOrderReceived() {
		// Local history is cleared before listeners are told, so any listener that reads the
		// conference sees it empty.
		ANWConference.getInstance().clearChatMessages();
		ANWOrdersListener[] ordersListeners = ordersListenersCopy(); 

		if ( ordersListeners != null ) {
			LogOrderListenerCall("chatClearMessages");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.chatClearMessages();
			}
		}
	}
	
	/** Manage show message to receive **/
	public final void addChatMessageOrderReceivedV5(String userID, 
			String userName, String chatMessage,
			String privateUserId, String privateUserName,
			boolean fromMe, String time,
			boolean privateBroadcast, boolean publicBroadcast) {
		try
		{
			// The message is stored in the conference before the broadcast, so listeners can read
			// it from there as well as from the arguments.
			ANWMessage chatML = 
				new ANWMessage(userName, userID, chatMessage, time, privateUserId, privateUserName, fromMe, privateBroadcast, publicBroadcast);
			
			ANWConference.getInstance().addChatMessage(chatML, privateUserId, privateUserName, fromMe, privateBroadcast, publicBroadcast);
			
			ANWOrdersListener[] ordersListeners = ordersListenersCopy(); 

			if ( ordersListeners != null ) {
				LogOrderListenerCall("chatNewMessage");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.chatNewMessage(userID, chatMessage, privateUserId, privateUserName, fromMe, privateBroadcast, publicBroadcast);
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/** Manage private chat message channel to open **/
	public final void OpenPrivateChat(String userID, String userName,
			String userChatName, boolean userIsPrivate,
			boolean userIsMultipar) {
		// Only notifies listeners; no conference state is changed and nothing is sent to the
		// server.
		ANWDebug.log(TAG, "User is opening private chat " + userID);
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("chatPrivate");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.chatPrivate(userID, userName, userChatName, userIsPrivate, userIsMultipar);
			}
		}
	}

	public void closeOpenItems() {
		ANWOrdersListener[] ordersListeners = ordersListenersCopy(); 
		
		if (ordersListeners != null){
			LogOrderListenerCall("closeOpenedItems");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.closeOpenedItems();
			}
		}
	}
	
	/** Manage recording order to receive **/
	public final void recordingOrderReceived(int conferenceRecordingStatus,
			int conferenceRecordingMode) {
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("conferenceRecordingStateUpdated");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.conferenceRecordingStateUpdated(conferenceRecordingStatus, conferenceRecordingMode);
			}
		}
	}
	
	/** Manage conference rights to receive **/	
	public final void setMeetingRightsOrderReceived(int chatRights, int textViewing,
			boolean isPublicChatAllowedJustForPresenter, boolean allowSharedFiles,
			boolean allowFilesDownLoad, boolean disableDialOut, int allowParticipantVideo) {
		try {
			// Four of the received values are stored; the chat rights are then read back as an
			// ANWChatRights object, and that object, not the raw integer, is what listeners
			// receive.
			ANWConference.getInstance().setMeetingChatRights(chatRights);
			ANWConference.getInstance().setViewingRights(textViewing);
			ANWConference.getInstance().setDialoutDisable(disableDialOut);
			ANWConference.getInstance().setParticipantVideoShare(allowParticipantVideo);
			ANWChatRights meetingChatRights = ANWConference.getInstance().getMeetingChatRights();
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {
				LogOrderListenerCall("conferenceRightsUpdated");
				
				for (ANWOrdersListener ol : ordersListeners) 
				{
					ol.conferenceRightsUpdated(meetingChatRights, textViewing, disableDialOut);
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	private void LogOrderListenerCall(String text)
	{
		ANWDebug.log(TAG + "-ANWOrdersListener call", text, ANWDebug.eSeverityType.DEBUG);
	}
	
	/** Manage annotation adding **/	
	public final void addAnnotation(ANWAnnotation annotation) {
		// The conference reports whether the annotation belongs to the local user, and listeners
		// receive that flag.
		boolean ownAnnotation = ANWConference.getInstance().addAnnotation(annotation);
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("documentSharingAnnotationAdded");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.documentSharingAnnotationAdded(annotation, ownAnnotation);
			}
		}
	}

	/** Manage annotation deleting **/		
	public final void deleteAnnotation(String annotationID, String contentID) {
		// Removal from the conference happens before listeners are told, using the same annotation
		// and content ids.
		ANWConference.getInstance().deleteAnnotation(annotationID, contentID);
		
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("documentSharingAnnotationDeleted");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.documentSharingAnnotationDeleted(annotationID, contentID);
			}
		}
	}	
	
	/** Manage slide change **/	
	public final void currentSlideUpdated(ImageController.BitmapWithKey bitmapWithKey) {
		// A null bitmap, such as one from a failed decode or an out-of-memory whiteboard, is
		// ignored: the shown slide stays and no event fires.
		if (bitmapWithKey != null) {
			ANWConference.getInstance().setSlide(bitmapWithKey);
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {
				LogOrderListenerCall("documentSharingSlideChanged");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.documentSharingSlideChanged();
				}
			}
		}
	}
	
	/** Slide thumbnail add **/
	public final void slideThumbnailAdded(String pathThumbnail, String caption) {
		// Adds the entry without a bitmap; listeners get a thumbnail-added event with no
		// arguments.
		ANWConference.getInstance().addSlideThumbnail(pathThumbnail, caption);
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("documentSharingThumbnailAdded");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.documentSharingThumbnailAdded();
			}
		}
	}
	
	/** Slide thumbnail update **/	
	public final void slideThumbnailUpdated(String pathThumbnail, ImageController.BitmapWithKey bitmapWithKey) {	
		// Null bitmaps are ignored, so a failed thumbnail download leaves the entry from
		// slideThumbnailAdded without an image.
		if (bitmapWithKey != null) {
			ANWConference.getInstance().updateSlideThumbnail(pathThumbnail, bitmapWithKey);
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {
				LogOrderListenerCall("documentSharingThumbnailUpdated");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.documentSharingThumbnailUpdated();
				}
			}
		}
	}	
	
	/** Slide thumbnail move **/	
	public final void moveSlideThumbnail(String pathThumbnail, int position) {
		// Moving reuses the thumbnail-updated event, so listeners cannot tell a move from a bitmap
		// update.
		ANWConference.getInstance().moveSlideThumbnail(pathThumbnail, position);
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("documentSharingThumbnailUpdated");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.documentSharingThumbnailUpdated();
			}
		}
	}	
	
	/** Slide thumbnail remove **/	
	public final void removeSlideThumbnail(String pathThumbnail) {
		// Removal also reuses the thumbnail-updated event.
		ANWConference.getInstance().removeSlideThumbnail(pathThumbnail);
			
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("documentSharingThumbnailUpdated");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.documentSharingThumbnailUpdated();
			}
		}
	}		
	
	/** Manage compatibility check **/		
	final void compatibilityChecked(boolean compatibilityOK, String compatibilitywarning) {
		ANWDebug.log(TAG, 
				"Compatibility OK: " + compatibilityOK + " => " + compatibilitywarning);
		
		// Listeners are told only when the check fails; a passing check is just logged.
		if (!compatibilityOK) 
		{
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();
	
			if ( ordersListeners != null ) {
				LogOrderListenerCall("compatibilityCheckedError");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.compatibilityCheckedError(compatibilitywarning);
				}
			}

			// After listeners are told about the failure, the shared request client is shut down,
			// which ends further HTTP traffic through it.
			CommonUrlRequests.shutdown();
		}
	}
	
	public final void closeActionsViews(){
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("closeActionsViews");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.closeActionsViews();
			}
		}
	}

	/** Manage camera video start **/
	public final void sendRequestStartVideo(String userID, String sessionID,
			String userFrom, String token, String stream, String videoOpt,
			String apiKey, final String connectionUrl, final String connectionPort, 
			final String connectionCodec, final String status) {		
		// Passes every connection parameter to listeners unchanged; no video state is recorded
		// here.
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {			
			LogOrderListenerCall("videoStart");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.videoStart(userID, sessionID, userFrom, token, stream,
						videoOpt, apiKey, connectionUrl, connectionPort, connectionCodec, status);
			}
		}
	}

	/** Manage camera video pause **/
	public final void sendRequestPauseVideo(String userFrom) {
		// Exceptions thrown by a listener are logged, and the listeners after it in the snapshot
		// are skipped.
		try {
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {
				LogOrderListenerCall("videoPause");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.videoPause(userFrom);
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/** Manage camera video picture update **/
	public final void sendRequestUpdateVideo(String urlImage, ImageController.BitmapWithKey bitmapWithKey,
			Boolean isAutoplay) {
		// The image URL, bitmap and autoplay flag are passed to listeners as given; a null
		// autoplay is not checked.
		try {
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {
				LogOrderListenerCall("videoPicture");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.videoPicture(urlImage, bitmapWithKey, isAutoplay);
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/** Manage camera video stop **/
	public final void sendRequestStopVideo(String userName) {
		try {
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {
				LogOrderListenerCall("videoStopped");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.videoStopped(userName);
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/** Manage call throught voip **/
	public final void sendRequestStartVoip(String publishToken,
			String sessionToken, String userID, String stream, String userFrom) {
		// Unlike the pause, picture and stop calls, a listener exception here propagates to the
		// caller.
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("voipStart");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.voipStart(publishToken, sessionToken, userID, stream, userFrom);
			}
		}
	}

	public final void voipDisconnected() {
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {
			LogOrderListenerCall("voipDisconnected");
			
			for (ANWOrdersListener ol : ordersListeners) 
			{
				ol.voipDisconnected();
			}
		}
	}
	
	
	/**
	 * Walks the snapshot from the last registered listener to the first, and logs no listener
	 * call, unlike the other broadcasts.
	 */
	public final void showJoinCall() {
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();
		if (ordersListeners != null) {
			for (int index = ordersListeners.length-1;index>=0;index--) {
				ordersListeners[index].showJoinCall();
			}
		}
	}
	
	/**
	 * Same reverse order as showJoinCall, with no listener-call logging.
	 */
	public final void  showRecording(){
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();
		if (ordersListeners != null) {
			for (int index = ordersListeners.length-1;index>=0;index--) {
				ordersListeners[index].showRecording();
			}
		}
	}
	
	public final void nextScriptSetReceived() {
		// Runs the broadcast only while init is true and then clears it, so only the first call
		// per controller instance reaches listeners.
		if (init) {
			ANWOrdersListener[] ordersListeners = ordersListenersCopy();

			if ( ordersListeners != null ) {			
				LogOrderListenerCall("getNextScriptSet");
				
				for (ANWOrdersListener ol : ordersListeners) {
					ol.getNextScriptSet();
				}
			}
			
			init = false;
		}
	}
	
	/**
	 * Logs and broadcasts on every progress tick for both downloads and uploads.
	 */
	public final void requestProgress(int progress, int contentLength, boolean isUpload){
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {			
			LogOrderListenerCall("requestProgress");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.requestProgress(progress, contentLength, isUpload);
			}
		}		
	}
	
	public final void requestFinish(boolean isUpload){
		ANWOrdersListener[] ordersListeners = ordersListenersCopy();

		if ( ordersListeners != null ) {			
			LogOrderListenerCall("requestFinish");
			
			for (ANWOrdersListener ol : ordersListeners) {
				ol.requestFinish(isUpload);
			}
		}	
	}
	
	public final void sendDTMF(String content) {
		try {
			// Digits are sent only while the VoIP call is connected; otherwise they are dropped
			// without notice.
			if	(ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED) {
				ANWConference.getInstance().sendDTMF(content);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	public final void setVoipCallOnEarSpeaker(Boolean activate) {
		// The speaker setting is applied only to a connected call and is not kept for a later one.
		if	(ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED) {
			ANWIPCall.getInstance().SetOutputModeCopy(activate);
		}
		
	}


	/* Event launchers */

	public final void showMessage(Context mContext, int message) {
		// message is a string resource id, shown as a long toast.
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
	
	public final void showMessage(Context mContext, String message) {
		// Any exception, such as one from a null message, is swallowed and no toast appears.
		try {
			// Html.fromHtml is used as a filter to remove all html tags.
			String filteredMessage = Html.fromHtml(message).toString();
			
			// Force \' to '
			String t = filteredMessage.replaceAll("\\\\'", "'");
			
			Toast.makeText(mContext, t, Toast.LENGTH_LONG).show();
		}
		catch(Exception ex){
		}
	}
	
	public final void slideMessage(Context mContext, int message) {
		// The first call creates the toast with its context; later calls keep that toast and its
		// context and only change the text.
		if (toast == null) {
			toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
		} 
		else {
			toast.setText(message);
		}
		
		toast.show();
	}
	
	/**
	 * Does nothing if slideMessage was never called.
	 */
	public final void cancelSlideMessage() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Delegates straight to the conference.
	 */
	public final void insertFolder(String contentName, String contentID) {
		ANWConference.getInstance().insertFolder(contentName, contentID);
	}

	/**
	 * "T" gives a 160x77 thumbnail and any other zoom a 1258x943 slide, both filled white. Every
	 * failure path returns null, which the callers' null checks turn into no update.
	 */
	private ImageController.BitmapWithKey createWhiteboardBitmap(String zoom) {
		try {
			int frameX;
			int frameY;
		
			if (zoom.equals("T")) {
				frameX = 160;
				frameY = 77;
			} else {
				frameX = 1258;
				frameY = 943;
			}
			
			try {
                ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().createBitmap(frameX, frameY, Bitmap.Config.ARGB_8888, "createWhiteboardBitmap");
				Canvas canvas = new Canvas(bitmapWithKey.bitmap);
				canvas.drawColor(Color.WHITE);
				
				return bitmapWithKey;
			} catch (OutOfMemoryError oome) {
				ANWMemoryController.getInstance().outOfMemoryError(oome);
				
				return null;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			
			return null;
		}		
	}
	
	/**
	 * Treats any downloaded image as the new current slide.
	 */
	public void imageDownloaded(ImageController.BitmapWithKey image) {
		this.currentSlideUpdated(image);
	}

	/**
	 * Finds the current slide by content id in the thumbnail list order and requests the next one.
	 * For example, with ids [a, b, c] and current b it asks for c; with current c it only shows
	 * the no-more-slides toast. If the current id is not in the list nothing happens; a null
	 * current id throws and is logged.
	 */
	public final void moveSlideToRight(Context mContext) {
        ANWDebug.log(TAG, "MOVE SLIDE TO RIGHT");  
		
		try {
			String contentID = ANWConference.getInstance().getCurrentSlideID();
			List<ANWThumbnail> keys = ANWConference.getInstance().getSlideThumbnailsList();
			int numDocuments = keys.size();
			
			for (int i = 0; i < numDocuments; i++) {			
				if (contentID.equals(keys.get(i).getContentID())) {
					if (i == numDocuments - 1) {
						slideMessage(mContext, R.string.no_more_slide_right);
					} else {
						// The "please wait" toast is shown whatever sendAction_changeSlide
						// returns.
						sendAction_changeSlide(keys.get(i + 1).getUrl());
						slideMessage(mContext, R.string.wait_while_change_slide);
					}
					
					break;
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
			
	/**
	 * Mirror of moveSlideToRight: with ids [a, b, c] and current b it asks for a; at index 0 it
	 * shows the leftmost notice.
	 */
	public final void moveSlideToLeft(Context mContext) {
		 ANWDebug.log(TAG, "MOVE SLIDE TO LEFT");  
		 
		try {
			String contentID = ANWConference.getInstance().getCurrentSlideID();
			List<ANWThumbnail> keys = ANWConference.getInstance().getSlideThumbnailsList();
			int numDocuments = keys.size();
			
			for (int i = 0; i < numDocuments; i++) {			
				if (contentID.equals(keys.get(i).getContentID())) {
					if (i == 0) {
						slideMessage(mContext, R.string.no_more_slide_left);
					} else {
						sendAction_changeSlide(keys.get(i - 1).getUrl());
						slideMessage(mContext, R.string.wait_while_change_slide);
					}			
					
					break;
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	/**
	 * Takes the text between "param2=" and the next "&". For
	 * ".../content.pull?param=42&param2=PPT&param3=..." it returns "PPT". It returns "" when
	 * "param2=" is absent, and substring throws when no "&" follows the value.
	 */
	private String getContentTypeFromThumbnailUrl(String url) {
		int start = url.indexOf("param2=");
		
		if (start < 0) {
			return "";
		}
		
		start += "param2=".length();
		int end = url.indexOf("&", start);
			
		return url.substring(start, end);
	}
	
	/**
	 * Takes the text between "?param=" and "&param2=". For the URL above it returns "42". It
	 * returns "" when "?param=" is absent, and substring throws when "&param2=" does not follow.
	 */
	public final String getContentIDFromThumbnailUrl(String url) {
		int start = url.indexOf("?param=");
		
		if (start < 0) {
			return "";
		}
		
		start += "?param=".length();
		int end = url.indexOf("&param2=", start);
			
		return url.substring(start, end);
	}
	
	public final void uploadFromContentBank(final Context mContext, String contentID) {	
		// JSON body for the library import; FromPage and ToPage are sent as numbers while Range is
		// "AllPages".
		Map<String, Object> parameters = new HashMap<>();
        	parameters.put("ContentToPrint", contentID);
        	parameters.put("Range", "AllPages");
        	parameters.put("FromPage", 1);
        	parameters.put("ToPage", 1);		
        
		// Posts to the AddFromLibrary endpoint on the current server address.
		final String url = String.format("https://%1$s/anw_ProcessUpload.aspx/AddFromLibrary", 
										 ANWHttpClient.HTTP_CLIENT.getServerAddress());
		
		CommonUrlRequests.getInstance().postAsync(url, new JSONObject(parameters), new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] byteResponse)
			{ 
				try 
				{
					ANWDebug.log(TAG, "Get from content bank success" );
					
					// Success shows the same document upload toast as uploadDataPost.
					ANWController.getInstance().showMessage(mContext, R.string.document_upload);
				} 
				catch (Exception e) 
				{
					ANWDebug.log(TAG, e);
				}							
			}
			
			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
				try 
				{
					ANWDebug.log(TAG, "Get from content bank failed", ANWDebug.eSeverityType.ERROR );
				} 
				catch (Exception e) 
				{
					ANWDebug.log(TAG, e);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				try 
				{
					ANWDebug.log(TAG, "Get from content bank failed", e );
				} 
				catch (Exception e1) 
				{
					ANWDebug.log(TAG, e1);
				}
			}
		});
	}
	
	/**
	 * The toast is skipped for a null context, but the error is still logged and app share data
	 * cleared with false as the flag.
	 */
	public void manageOutOfMemoryError(final Context mContext, OutOfMemoryError e) {
		try {
			if (mContext != null) {
				ANWController.getInstance().showMessage(mContext, R.string.outofmemory);
			}
			
			ANWDebug.log(TAG, e);
			ANWDebug.log(TAG, "OutOfMemoryError");
			
			ANWConference.getInstance().clearAppShareData(false);
		} catch (Exception e1) {
			ANWDebug.log(TAG, e1);
		}
	}

	public final void requestParticipantPIN() {
		SettingsController controller = SettingsController.getInstance();
		
		// The conference reference and moderator PIN from settings are passed as query values to
		// the MWP server's Authenticate page.
		final String url = 
				String.format("https://%1$s/mobile/Authenticate.aspx?weblogin=%2$s&MPIN=%3$s", 
				ANWController.getInstance().getMwpServer(), controller.settings.confRef, 
				controller.settings.modPIN);

		CommonUrlRequests.getInstance().getAsync(url, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] byteResponse)
			{
				try 
				{
					// The body is decoded with the platform default charset and parsed with
					// request code 10 and its URL.
					String response = new String(byteResponse);
					
					// Parsing response
					ANWParserCommunication.parseHttpResponse(10, response, url);			
				} 
				catch (Exception e) 
				{
					ANWDebug.log(TAG, e);
				}							
			}
			
			// Failures are ignored: nothing is logged and no event is raised.
			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
			}
			
			@Override
			public void onFailure(Throwable e) {
			}
		});			
	}
	
	public final void cancelLogin() {
		// Shuts down the shared request client, which ends pending and later requests through it.
		CommonUrlRequests.shutdown();
	}
	
	public final void uploadData(final Context mContext, String urlPath) {		
		try {
			// A URL is downloaded and re-encoded as a JPEG before upload; anything else is treated
			// as a local file path and uploaded as is.
			if (ANWUtil.isUrl(urlPath))
			{
				final String path = urlPath;
				
				CommonUrlRequests.getInstance().getAsync(urlPath, new HttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] byteResponse)
					{
						try 
						{		
				            // Create bitmap
				            ImageController.BitmapWithKey slideThumbnails = ImageController.getInstance().createBitmap(byteResponse, "uploadData: " + path);
				            
				            // Save to cache
				            pathFileToUpload = path;
				            
				            // The cache file name is the URL's hash code, so one URL always maps
				            // to the same file; for example a hash of -12345 gives
				            // "<cacheDir>/-12345.jpg". Any older copy is deleted before writing.
				            File file = new File(mContext.getCacheDir().getAbsolutePath() + "/" + String.valueOf(path.hashCode()) + ".jpg");
				            // Registers the file for deletion when the VM exits; it is not deleted
				            // after the upload.
				            file.deleteOnExit();
				            
				            if (file.exists()) {
				            	file.delete();
				            }
				            
				            FileOutputStream out = new FileOutputStream(file);
				            // The upload therefore carries a JPEG re-encoded at quality 75, not
				            // the original downloaded bytes.
				            slideThumbnails.bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				            out.flush();
				            out.close();

				            // Release bitmap - now save in cache
	    		            ImageController.getInstance().recycleBitmap(slideThumbnails, "uploadData: " + path);
				            
							// Get size in MB and upload it
				            long sizeMB = file.length() / 1024 / 1024;
				            
				            // Integer division rounds down, so the limit falls at 20 MiB:
				            // 20,971,519 bytes gives 19 and is uploaded, while 20,971,520 gives 20
				            // and is refused with a toast.
				            if (sizeMB > 19) {
				            	showMessage(mContext, R.string.upload_data_size_exceed);
				            } else {
				            	ANWSimpleMultipartEntity entity = new ANWSimpleMultipartEntity();
								entity.addPart("File1", file, true);
								
								uploadDataPost(mContext, entity);
				            }
						} 
						catch (Exception e) 
						{
							ANWDebug.log(TAG, e);
						}							
					}
					
					@Override
					public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
						try 
						{
							ANWDebug.log(TAG, "Download failed" , ANWDebug.eSeverityType.ERROR );
						} 
						catch (Exception e) 
						{
							ANWDebug.log(TAG, e);
						}
					}
					
					@Override
					public void onFailure(Throwable e) {
						try 
						{
							ANWDebug.log(TAG, "Download failed", e );
						} 
						catch (Exception e1) 
						{
							ANWDebug.log(TAG, e1);
						}
					}
				});
			} else {
				// Same size rule as the download branch; the file is added as part "File1".
				pathFileToUpload = urlPath;
				File file = new File(urlPath);
				
				// Get size in MB and upload it
	            long sizeMB = file.length() / 1024 / 1024;
					            
	            if (sizeMB > 19){
	            	showMessage(mContext, R.string.upload_data_size_exceed);
	            } else {
	            	ANWSimpleMultipartEntity entity = new ANWSimpleMultipartEntity();
					entity.addPart("File1", file, true);
					
					uploadDataPost(mContext, entity);
	            }
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	public final void uploadDataPost(final Context mContext, ANWSimpleMultipartEntity entity) {
		// Posts the multipart entity to anw_ProcessUpload.aspx with the entity's own content type
		// header.
		final String url = String.format("https://%1$s/anw_ProcessUpload.aspx", ANWHttpClient.HTTP_CLIENT.getServerAddress());
		
		CommonUrlRequests.getInstance().postAsync(url, entity, entity.getContentTypeToString(), new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] byteResponse)
			{
				try 
				{
					// Reads pathFileToUpload when the response arrives, so the logged path is
					// whatever was stored last.
					ANWDebug.log(TAG, String.format("Upload file %1$s success", pathFileToUpload));
					
					ANWController.getInstance().showMessage(mContext, R.string.document_upload);
				} 
				catch (Exception e) 
				{
					ANWDebug.log(TAG, e);
				}							
			}
			
			@Override
			public void onProgress(int progress, int contentLength) {
				try {
					super.onProgress(progress, contentLength);
					
					// Upload progress is forwarded with isUpload true.
					requestProgress(progress, contentLength, true);
				} catch (Exception e) {
					ANWDebug.log(TAG, e);
				}
			}
		
			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
				try 
				{
					ANWDebug.log(TAG, "Get from content bank failed", ANWDebug.eSeverityType.ERROR );
				} 
				catch (Exception e) 
				{
					ANWDebug.log(TAG, e);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				try 
				{
					ANWDebug.log(TAG, "Get from content bank failed", e );
				} 
				catch (Exception e1) 
				{
					ANWDebug.log(TAG, e1);
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				
				// Listeners are told the upload finished after success or failure alike.
				ANWController.getInstance().requestFinish(true);
			}
		});		
	}
	
	public final String getPathFileToUpload() {
		return pathFileToUpload;
	}
	
	public final void disconnectBecauseBackground() {
		// Disconnecting the local user's own id takes the full-disconnect path in
		// sendAction_userControlsDisconnect when that user is found.
		sendAction_userControlsDisconnect(ANWConferenceController.getInstance().getMyWebUserId());
	}		

	public void setHasToShowJoinTheCall(boolean hasToShowJoinTheCall) {
		this.hasToShowJoinTheCall = hasToShowJoinTheCall;
	}

	public boolean hasToShowJoinTheCall(){
		return this.hasToShowJoinTheCall;
	}
	/**
	 * Fetches the rights page, parses it into the conference controller, then runs the callback
	 * with the service. Only after the callback, a web-only conference (web rights without audio)
	 * switches the console. A failed request raises CONNECTION_ON_FAILURE on the service instead
	 * of running the callback.
	 */
	public void getConferenceRights(final com.sydabex.anywhere.service.MainService serviceContext, String url, final Utils.Callback callback){
		Log.d(TAG,"Getting conference rights");
		new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseData) {
				String response = new String(responseData);
				ANWConferenceController.getInstance().parseConferenceRights(response);
				Log.d(TAG,"Executing callback :)");
				callback.execute(serviceContext);

				if(RSPConferenceRights.isWebConference && !RSPConferenceRights.isAudioConference)
				{
					ANWServerCommandsHelper.switchConsole(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse, Throwable throwable) {
				ANWDebug.log(TAG, "Connection failed", throwable, ANWDebug.eSeverityType.ERROR);
				serviceContext.raiseEvent(ANWMainServiceCallback.CONNECTION_ON_FAILURE);
			}
		});
	}
}
