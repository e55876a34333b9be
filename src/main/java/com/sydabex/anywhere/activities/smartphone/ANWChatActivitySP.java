/*
 * Shows one chat's messages and sends new ones into it. onCreate looks the chat up in
 * ANWConference from the intent extras, binds the list adapter and enables or disables the input
 * by the chat rights, then registers an orders listener and this service listener, which onDestroy
 * removes again. A new or cleared message makes the orders listener call refresh, which reloads
 * the adapter on the UI thread and scrolls to the last message. An app stop, a disconnect at its
 * pre-call, or a got-disconnected popup finishes the screen.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWChatAdapter;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ANWPopupController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IPopupListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;

/**
 * The phone's chat screen, for one chat: the public one (extra "EUC" empty) or a private one
 * with a user ("EUC", "ERID", "ER2ID"), the moderators ("ECTM") or the presenters ("ECTP"). The
 * messages are shown as they come; a message is sent if the chat rights allow it. It closes with
 * the conference session, as the main screen does.
 */
public class ANWChatActivitySP extends ActivityBase implements IConnectionStateListener, IPopupListener {
	private static final String TAG = "ANWChatActivitySP";

	/**
	 * Set in onCreate; when no chat matches the extras the screen finishes before anything else
	 * uses it.
	 */
	private ANWChat chat;
	private ANWChatAdapter adapter;
	/**
	 * Kept in a field so that onDestroy removes the same instance that onCreate added.
	 */
	private final ANWOrdersListener listener = new ChatOrdersListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_panel);
		String userId = getIntent().getStringExtra("EUC");
		boolean toModerators = getIntent().getBooleanExtra("ECTM", false);
		boolean toPresenters = getIntent().getBooleanExtra("ECTP", false);
		// A missing user id becomes empty, so isEmpty below cannot fail. An empty id with neither
		// group flag makes the private argument false, which selects the public chat.
		userId = userId == null ? "" : userId;
		// The fourth argument marks the chat as private: it is true when there is a user id or
		// either group flag is set.
		chat = ANWConference.getInstance().getChat(userId, getIntent().getStringExtra("ERID"), getIntent().getStringExtra("ER2ID"),
				!userId.isEmpty() || toModerators || toPresenters, toModerators, toPresenters);
		// With no chat found, the screen closes before any view is bound or any listener is
		// registered.
		if (chat == null) {
			finish();
			return;
		}
		adapter = new ANWChatAdapter(this);
		((ListView) findViewById(R.id.chat_message_list)).setAdapter(adapter);

		final EditText edit = findViewById(R.id.chat_panel_edit_message);
		Button send = findViewById(R.id.chat_panel_send_button);
		// The rights are read once here for the widgets; send calls allowed again when the message
		// goes out.
		boolean allowed = allowed();
		edit.setEnabled(allowed);
		send.setEnabled(allowed);
		// The hint is the normal prompt when sending is allowed; otherwise it is the public or the
		// private not-allowed text, by chat type.
		edit.setHint(allowed ? R.string.chat_panel_hint
				: chat.getchatType() == ANWChat.ChatType.PublicChat ? R.string.chat_panel_publicchatnotallowed : R.string.chat_panel_privatechatnotallowed);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME send action sends. Any other action returns false, so the editor
				// handles it in its usual way.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					send();
					return true;
				}
				return false;
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		// Listeners are registered only after chat and adapter exist, since refresh and the
		// callbacks use both.
		ANWController.getInstance().addOrdersListener(listener);
		MainServiceController.getInstance().addServiceListener(this);
		// Opening the chat clears the conference's new-message flag.
		ANWConference.getInstance().setnewMessage(false);
		// Fills the list with the messages the chat already holds.
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Removes the same two listeners that onCreate added, so callbacks stop reaching this
		// finished screen.
		super.onDestroy();
		ANWController.getInstance().removeOrdersListener(listener);
		MainServiceController.getInstance().removeServiceListener(this);
	}

	/**
	 * A disconnect at its pre-call stage closes the chat with the session.
	 */
	@Override public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle data) { finish(); }
	@Override public void onPopupDisplayGlobalMessage(Bundle data) {
		// The popup's integer "messageType" is mapped to a MessageType; only
		// MESSAGETYPE_GOT_DISCONNECTED closes the screen.
		if (ANWPopupController.MessageType.getMessageTypeFromValue((Integer) data.get("messageType"))
				== ANWPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED) {
			finish();
		}
	}
	/**
	 * The remaining connection and popup callbacks need nothing from this screen.
	 */
	@Override public void onConnectionStateOnConnectedPreCall(MainService service, Bundle data) { }
	@Override public void onConnectionStateOnConnected(Bundle data) { }
	@Override public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle data) { }
	@Override public void onConnectionStateOnLostConnection(Bundle data) { }
	@Override public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle data) { }
	@Override public void onConnectionStateOnResumedConnection(Bundle data) { }
	@Override public void onConnectionStateDisconnectedOnBegin(Bundle data) { }
	@Override public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle data) { }
	@Override public void onConnectionStateDisconnectedOnEnd(Bundle data) { }
	@Override public void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle data) { }
	@Override public void onPopupCloseGlobalMessagePreCall(MainService service, Bundle data) { }
	@Override public void onPopupCloseGlobalMessage(Bundle data) { }
	@Override public void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle data) { }
	@Override public void onPopupCallbackGlobalPopup(Bundle data) { }

	/**
	 * Chooses the ANWChatUtil rule by chat type. Any type other than public, to-moderator or
	 * to-presenter uses the private chat rule.
	 */
	private boolean allowed() {
		switch (chat.getchatType()) {
			case PublicChat:
				return ANWChatUtil.PublicChatAllowed();
			case ChattoModerator:
				return ANWChatUtil.ChatToModAllowed();
			case ChattoPresenter:
				return ANWChatUtil.ChatToPreAllowed();
			default:
				return ANWChatUtil.PrivateChatAllowed();
		}
	}

	private void send() {
		// The text is read from the view at send time.
		EditText edit = findViewById(R.id.chat_panel_edit_message);
		String text = edit.getText().toString();
		// Empty text or missing rights sends nothing and leaves the typed text in place.
		if (text.isEmpty() || !allowed()) {
			return;
		}
		// The public chat has its own action. Every other chat goes through the private action,
		// which carries the chat's user id and both group flags.
		if (chat.getchatType() == ANWChat.ChatType.PublicChat) {
			ANWController.getInstance().sendAction_sendChatPublic(text);
		} else {
			ANWController.getInstance().sendAction_sendChatPrivate(chat.getUserID(), text, chat.isToModerators(), chat.isToPresenters());
		}
		// The field is cleared only after a send, and the list is then redrawn from the chat
		// model.
		edit.setText(R.string.empty_string);
		refresh();
	}

	private void refresh() {
		// runOnUiThread lets refresh be called from listener callbacks as well as from the UI
		// thread; on the UI thread it runs at once.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.updateMessageModel(chat.getMessages());
				ListView list = findViewById(R.id.chat_message_list);
				// Selecting the last index scrolls to the newest message. With an empty chat the
				// index is -1.
				list.setSelection(adapter.getCount() - 1);
			}
		});
	}

	/** Refreshes the messages when the chat changes. */
	private class ChatOrdersListener implements ANWOrdersListener {
		/**
		 * Every new message refreshes this list, whichever chat it belongs to; the arguments are
		 * not read.
		 */
		@Override public void chatNewMessage(String userID, String chatMessage, String privateUserId, String privateUserName,
											 boolean fromMe, boolean privateBroadcast, boolean publicBroadcast) { refresh(); }
		@Override public void chatClearMessages() { refresh(); }
		/**
		 * The app stopping closes the chat screen.
		 */
		@Override public void androidAppStopped() { finish(); }
		/**
		 * The other orders concern login, rights, documents, video and VoIP, and need no action
		 * here.
		 */
		@Override public void compatibilityCheckedError(String error) { }
		@Override public void loginResultBadCredentials() { }
		@Override public void loginResultConferenceNotOpened() { }
		@Override public void loginResultConnectionProblem() { }
		@Override public void conferenceRightsUpdated(ANWChatRights chatRights, int viewingRights, boolean disableDialOut) { }
		@Override public void conferenceRecordingStateUpdated(int recordingState, int recordingType) { }
		@Override public void chatPrivate(String userID, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) { }
		@Override public void closeOpenedItems() { }
		@Override public void closeActionsViews() { }
		@Override public void documentSharingSlideChanged() { }
		@Override public void documentSharingThumbnailAdded() { }
		@Override public void documentSharingThumbnailUpdated() { }
		@Override public void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean ownAnnotation) { }
		@Override public void documentSharingAnnotationDeleted(String annotationID, String contentID) { }
		@Override public void requestProgress(int progress, int contentLength, boolean isUpload) { }
		@Override public void requestFinish(boolean isUpload) { }
		@Override public void showJoinCall() { }
		@Override public void showRecording() { }
		@Override public void getNextScriptSet() { }
		@Override public void cameraPreviewCallback(Bitmap bitmap) { }
		@Override public void videoStart(String userID, String protocole, String serverAddr, String tokenID, String extraOptions,
										 String mainSpeakerBandwidth, String secondarySpeakersBandwidth, String hiddenUsersBandwidth,
										 String framesPerSecond, String width, String height) { }
		@Override public void videoPicture(String userID, ImageController.BitmapWithKey image, Boolean imageLate) { }
		@Override public void videoPause(String userID) { }
		@Override public void videoStopped(String userID) { }
		@Override public void voipStart(String userID, String protocol, String server, String token, String serverID) { }
		@Override public void voipDisconnected() { }
	}
}
