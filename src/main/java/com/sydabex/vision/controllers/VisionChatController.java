/*
 * One singleton holds three maps keyed by conversation id: the conversations, the open window's
 * listener and the badge button. Each map is guarded by its own lock. Sent and pulled messages are
 * added to their conversation. An open window is told the new index; otherwise the conversation's
 * unread count rises and its badge is refreshed on the main thread. History batches are grouped by
 * conversation and added without touching unread counts. Conversations are created on first use
 * and stay in the map; clearing empties their messages but keeps them.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.components.button.ButtonBadge;
import com.sydabex.vision.models.RSPConferenceRights;
import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionConversation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The conference chat. A message written here goes to the server as the chat action; the
 * messages of the others come back through the pull as JSON objects (naC, one message; naH, an
 * array of older ones): {"messageId", "from", "fromId", "conversationId", "message", "date" (ms)}.
 * Each conversation has at most one listener (its open chat window) and one badge (the button
 * that opens it), which counts what arrived while the window was closed.
 */
public class VisionChatController {
    private static final String TAG = VisionChatController.class.getSimpleName();

    public interface VisionChatControllerListener {
        void onNewMessageIsArrived(int messageIndex);

        void onNewMessagesArrived(int[] messageIndexes);

        void onClearMessages();
    }

    private static class LazyHolder {
        static final VisionChatController INSTANCE = new VisionChatController();
    }

    /**
     * @param context unused (the parser passes null)
     */
    public static VisionChatController getInstance(Context context) {
        return LazyHolder.INSTANCE;
    }

    /**
     * Each map is locked on its own, and no method holds two of these locks at once.
     */
    private final HashMap<String, VisionConversation> mConversations = new HashMap<>();
    private final HashMap<String, VisionChatControllerListener> mListeners = new HashMap<>();
    private final HashMap<String, ButtonBadge> mBadges = new HashMap<>();
    /**
     * Badges are views, so their changes are posted to the main looper from whatever thread
     * delivers the messages.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    public boolean isChatAllowed() {
        return RSPConferenceRights.isChatAllowed;
    }

    public VisionConversation getConversation(String id) {
        // Look-up and creation share one lock, so two threads asking for a new id get the same
        // conversation.
        synchronized (mConversations) {
            VisionConversation conversation = mConversations.get(id);
            if (conversation == null) {
                VisionConversation.DefaultConversation known = VisionConversation.DefaultConversation.getConversationforID(id);
                // An id that names a default conversation takes its preset data. Any other id is
                // used for both constructor arguments.
                conversation = (known != null) ? new VisionConversation(known) : new VisionConversation(id, id);
                mConversations.put(id, conversation);
            }
            return conversation;
        }
    }

    /**
     * Sends the text to the conversation and shows it there at once.
     */
    public void sendMessage(VisionConversation conversation, VisionChatMessage message) {
        // The public chat goes out without a conversation id. Any other conversation passes its
        // identifier as the extra action argument.
        if (conversation.getIdentifier().equals(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId())) {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_CHATMESSAGE, message.getMessage());
        } else {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_CHATMESSAGE, message.getMessage(), conversation.getIdentifier());
        }
        // The message is added locally at once, without waiting for the server, and never counts
        // as unread.
        int index = conversation.addMessage(message);
        VisionChatControllerListener listener = getListener(conversation.getIdentifier());
        if (listener != null) {
            listener.onNewMessageIsArrived(index);
        }
    }

    /**
     * One message of the pull (naC).
     */
    public void receiveMessage(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A message without conversationId belongs to the public chat.
            VisionConversation conversation = getConversation(object.optString("conversationId",
                    VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId()));
            VisionChatMessage message = parseMessage(object);
            int index = conversation.addMessage(message);

            VisionChatControllerListener listener = getListener(conversation.getIdentifier());
            if (listener != null) {
                listener.onNewMessageIsArrived(index);
            } else {
                // With no window open, the message counts as unread, and the badge, if one is
                // subscribed, shows the conversation's new count.
                conversation.incrementUnread();
                updateBadge(conversation);
            }
        } catch (Exception e) {
            // A message that fails to parse is logged and dropped.
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The history the server sends back (naH): an array of messages, older than those held.
     */
    public void receiveMessages(String json) {
        try {
            JSONArray array = new JSONArray(json);
            // Messages are grouped by conversation in array order, so each conversation gets one
            // addMessages call and one notification. For example, three messages, two for the
            // public chat and one for another id, make two groups and two calls.
            HashMap<String, ArrayList<VisionChatMessage>> byConversation = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String id = object.optString("conversationId", VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId());
                if (!byConversation.containsKey(id)) {
                    byConversation.put(id, new ArrayList<>());
                }
                byConversation.get(id).add(parseMessage(object));
            }
            // An empty answer still tells the open window that the history has come.
            if (byConversation.isEmpty()) {
                byConversation.put(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId(), new ArrayList<>());
            }
            for (String id : byConversation.keySet()) {
                // History never touches unread counts or badges, even for a conversation whose
                // window is closed.
                int[] indexes = getConversation(id).addMessages(byConversation.get(id));
                VisionChatControllerListener listener = getListener(id);
                if (listener != null) {
                    listener.onNewMessagesArrived(indexes);
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void clearChatMessages() {
        VisionConversation[] conversations;
        synchronized (mConversations) {
            // A snapshot is taken so that clearing and notifying run without holding the map's
            // lock. The conversations stay in the map.
            conversations = mConversations.values().toArray(new VisionConversation[0]);
        }
        for (VisionConversation conversation : conversations) {
            conversation.clearAllMessages();
            // The badge is refreshed from whatever unread count the cleared conversation keeps.
            updateBadge(conversation);
            VisionChatControllerListener listener = getListener(conversation.getIdentifier());
            if (listener != null) {
                listener.onClearMessages();
            }
        }
    }

    public void addListener(String conversationId, VisionChatControllerListener listener) {
        synchronized (mListeners) {
            // Each conversation has one listener; adding again replaces the previous one.
            mListeners.put(conversationId, listener);
        }
    }

    public void removeListener(String conversationId) {
        synchronized (mListeners) {
            // After removal, arriving messages for this conversation count as unread.
            mListeners.remove(conversationId);
        }
    }

    public void subscribeBadgeListener(String conversationId, ButtonBadge badge) {
        synchronized (mBadges) {
            // A second badge for the same id replaces the first, which then stops being updated.
            mBadges.put(conversationId, badge);
        }
        // The new badge shows the current unread count straight away. This call also creates the
        // conversation if it does not exist yet.
        updateBadge(getConversation(conversationId));
    }

    public void clearConversationBadge(VisionConversation conversation) {
        if (conversation == null) {
            return;
        }
        conversation.clearUnread();
        updateBadge(conversation);
    }

    private VisionChatControllerListener getListener(String conversationId) {
        synchronized (mListeners) {
            return mListeners.get(conversationId);
        }
    }

    private void updateBadge(final VisionConversation conversation) {
        final ButtonBadge badge;
        synchronized (mBadges) {
            badge = mBadges.get(conversation.getIdentifier());
        }
        if (badge == null) {
            return;
        }
        mUIHandler.post(() -> {
            // The count is read when the runnable runs, so several queued updates all show the
            // latest value.
            int unread = conversation.getUnreadMessage();
            if (unread > 0) {
                badge.onIncrementBadge(unread);
            } else {
                // A zero count clears the text as well as hiding the badge.
                badge.onclearBadge();
            }
        });
    }

    private VisionChatMessage parseMessage(JSONObject object) {
        VisionConferenceController conference = VisionConferenceController.getInstance();
        // A message is mine only when a conference exists and its fromId equals my web user id;
        // otherwise it is marked as incoming.
        boolean mine = conference.getConference() != null && object.optString("fromId").equals(conference.getMyWebUserId());
        VisionChatMessage.MessageOrigin origin = mine ? VisionChatMessage.MessageOrigin.OUT : VisionChatMessage.MessageOrigin.IN;
        // A missing date becomes the current time.
        return new VisionChatMessage(object.optString("messageId"), object.optString("from"), object.optString("message"),
                origin, new Date(object.optLong("date", System.currentTimeMillis())));
    }
}
