/*
 * Carries the five values of the server's VoIP start order from the thread that reads it to the UI
 * thread. All fields are final and set once in the constructor, so the reader sees them without
 * locking and they never change afterwards.
 */
package com.sydabex.anywhere.models;

/**
 * The startVoIp order of the server, carried to the UI thread.
 */
public class ANWMessageVoIP {

    private final String userID;
    private final String protocol;
    private final String server;
    private final String tokenID;
    private final String serverID;

    public ANWMessageVoIP(String userID, String protocol, String server, String tokenID, String serverID) {
        this.userID = userID;
        this.protocol = protocol;
        this.server = server;
        this.tokenID = tokenID;
        this.serverID = serverID;
    }

    public String getUserID() {
        return userID;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServer() {
        return server;
    }

    public String getTokenID() {
        return tokenID;
    }

    public String getServerID() {
        return serverID;
    }
}
