/*
 * An immutable chat message: the constructor fixes the sender, text, time and private-addressing
 * fields, and four getters expose the sender's id and name, the text and the time. All fields are
 * final, so a message can pass from the receiving thread to the screens without locking.
 */
package com.sydabex.anywhere.models;

/**
 * One chat message, as received from the pull or echoed locally when sent.
 */
public class ANWMessage {

    private final String userName;
    private final String userID;
    private final String text;
    private final String time;
    private final String privateUserId;
    private final String privateUserName;
    private final boolean isPrivate;
    private final boolean privateBroadcast;
    private final boolean publicBroadcast;

    /**
     * Stores its arguments as given, with no checks, so a null text or name stays null for whoever
     * reads it.
     */
    public ANWMessage(String userName, String userID, String text, String time, String privateUserId,
                      String privateUserName, boolean isPrivate, boolean privateBroadcast, boolean publicBroadcast) {
        this.userName = userName;
        this.userID = userID;
        this.text = text;
        this.time = time;
        this.privateUserId = privateUserId;
        this.privateUserName = privateUserName;
        this.isPrivate = isPrivate;
        this.privateBroadcast = privateBroadcast;
        this.publicBroadcast = publicBroadcast;
    }

    /**
     * The sender's id.
     */
    public String GetUserID() {
        return userID;
    }

    public String GetUserName() {
        return userName;
    }

    public String GetText() {
        return text;
    }

    /**
     * "" for a message sent from this device.
     */
    public String GetTime() {
        return time;
    }
}
