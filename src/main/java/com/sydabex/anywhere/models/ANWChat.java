/*
 * Holds one conversation: who is in it, three flags fixed at construction from which getchatType
 * derives its kind, and its messages. The message list is the only mutable state, and adds, copies
 * and clears all lock on the list itself, so one thread can append while another reads a snapshot.
 */
package com.sydabex.anywhere.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat: the public one (id ""), a private one with a user, or one to the moderators or the
 * presenters.
 */
public class ANWChat {

    public enum ChatType {
        PublicChat,
        ChattoModerator,
        ChattoPresenter,
        ChattoSomeone
    }

    private final String userID;
    private final String sender;
    private final String recipient;
    private final boolean isPrivate;
    private final boolean toModerators;
    private final boolean toPresenters;
    /**
     * Arrival order is insertion order, and nothing checks for duplicates or nulls, so a message
     * added twice appears twice.
     */
    private final List<ANWMessage> messages = new ArrayList<>();

    public ANWChat(String id, String sender, String recipient, boolean isPrivate, boolean isForModerator,
                   boolean isForPresenter) {
        this.userID = id;
        this.sender = sender;
        this.recipient = recipient;
        this.isPrivate = isPrivate;
        this.toModerators = isForModerator;
        this.toPresenters = isForPresenter;
    }

    public String getUserID() {
        return userID;
    }

    public String recipientId() {
        // Returns the sender given to the constructor.
        return sender;
    }

    public String recipient2Id() {
        return recipient;
    }

    public boolean isToModerators() {
        return toModerators;
    }

    public boolean isToPresenters() {
        return toPresenters;
    }

    /**
     * The checks run in a fixed order and the first match wins: isPrivate false gives PublicChat
     * whatever the other flags say, and isPrivate true with both toModerators and toPresenters
     * true gives ChattoModerator.
     */
    public ChatType getchatType() {
        if (!isPrivate) {
            return ChatType.PublicChat;
        }
        if (toModerators) {
            return ChatType.ChattoModerator;
        }
        if (toPresenters) {
            return ChatType.ChattoPresenter;
        }
        return ChatType.ChattoSomeone;
    }

    public void addMessage(ANWMessage message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    /**
     * A copy, in arrival order.
     */
    public List<ANWMessage> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
