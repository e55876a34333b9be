/*
 * Holds one chat conversation: an identifier, a display name, a list of VisionChatMessage and an
 * unread counter. A batch of messages is appended and the whole list is then sorted by the
 * messages' natural order, while a single message is placed at the front without sorting. List
 * changes are made under a lock on the list itself. DefaultConversation defines the two built-in
 * conversations and maps an id string back to one.
 */
package com.sydabex.vision.models.chat;

import java.util.ArrayList;
import java.util.Collections;

public class VisionConversation {

    /**
     * Defaults to the public chat, but both constructors overwrite identifier and name.
     */
    private String identifier = DefaultConversation.ID_PUBLIC_CHAT.getId();
    private String name = DefaultConversation.ID_PUBLIC_CHAT.getName();
    private ArrayList<VisionChatMessage> mListMessages = new ArrayList<>();
    /**
     * The counter has no lower bound: incrementUnread(int) adds any amount, including a negative
     * one, and only clearUnread resets it to 0.
     */
    private int unreadMessage = 0;

    public VisionConversation (DefaultConversation pDefaultConversation){
        identifier = pDefaultConversation.id;
        name = pDefaultConversation.name;
    }

    public VisionConversation(String pIdentifier, String pName) {
        identifier = pIdentifier;
        name = pName;
    }

    public void incrementUnread() {
        unreadMessage++;
    }
    public void incrementUnread(int pIncrementAmount) {
        unreadMessage += pIncrementAmount;
    }

    public void clearUnread() {
        unreadMessage = 0;
    }
    public void clearAllMessages() {
        clearUnread();
        synchronized ( mListMessages ) {
            mListMessages.clear();
        }
        Collections.sort(mListMessages);
    }

    public int getUnreadMessage() {
        return unreadMessage;
    }

    public int[] addMessages(ArrayList<VisionChatMessage> messages) {
        // indexes[k] holds the position of messages.get(k) after the sort. Example: the list [m1,
        // m3] plus [m2], where m2 sorts between them, gives [m1, m2, m3] and returns {1}. indexOf
        // reports the first equal element, so an equal message already present may be reported
        // instead.
        int [] indexes = new int[messages.size()];
        synchronized ( mListMessages ) {
            mListMessages.addAll(messages);
            Collections.sort(mListMessages);
            int i = 0;
            for ( VisionChatMessage newMessage : messages ) {
                indexes[i++] = mListMessages.indexOf(newMessage);
            }
        }
        return indexes;
    }

    public int addMessage ( VisionChatMessage message ) {
        int index = 0;
        synchronized ( mListMessages ) {
            // The new message goes to position 0, so indexOf finds it there.
            mListMessages.add(0, message);
            index = mListMessages.indexOf(message);
        }
        return index;
    }

    /**
     * The live list is returned, and changes made through it bypass the lock used by the methods
     * above.
     */
    public ArrayList<VisionChatMessage> getListMessage() {
        return mListMessages;
    }

    public int countMessage() {
        return mListMessages.size();
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public enum DefaultConversation
    {
        ID_PUBLIC_CHAT("ID_PUBLIC_CHAT", "Public chat"),
        ID_PRESENTER_CHAT("ID_PRESENTER_CHAT", "Presenter chat");

        private String id = "";
        private String name = "";
        DefaultConversation(String pID, String pName) {
            id = pID;
            name = pName;
        }

        public String getId() {
            return id;
        }
        public String getName() {
            return name;
        }

        /**
         * An unknown id returns null, and a null id throws NullPointerException from the String
         * switch.
         */
        public static DefaultConversation getConversationforID(String _id) {
            switch (_id) {
                case "ID_PUBLIC_CHAT":
                    return ID_PUBLIC_CHAT;
                case "ID_PRESENTER_CHAT":
                    return ID_PRESENTER_CHAT;
                default:
                    return null;
            }
        }
    }
}
