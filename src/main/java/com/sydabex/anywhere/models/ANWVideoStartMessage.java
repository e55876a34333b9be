/*
 * An immutable copy of one startV order's values, kept so that the same stream can be asked for
 * again; apart from the dropped extra options, its fields match StartVideo's parameters after the
 * conference reference, in the same order.
 */
package com.sydabex.anywhere.models;

/**
 * The startV order of the server for one user's video stream, kept with the stream's tile so that
 * the stream can be requested again.
 */
public class ANWVideoStartMessage {

    /**
     * The user id is also the stream's name, since ANWVideo publishes or plays each stream under
     * its user's id.
     */
    private final String userID;
    private final String protocole;
    private final String serverAddr;
    private final String tokenID;
    private final String mainSpeakerBandwidth;
    private final String secondarySpeakersBandwidth;
    private final String hiddenUsersBandwidth;
    private final String framesPerSecond;
    private final String width;
    private final String height;

    /**
     * The extra options are not kept: StartVideo passes "" in their place.
     */
    public ANWVideoStartMessage(String userID, String protocole, String serverAddr, String tokenID,
                                String extraOptions, String mainSpeakerBandwidth, String secondarySpeakersBandwidth,
                                String hiddenUsersBandwidth, String framesPerSecond, String width, String height) {
        // Arguments are stored unchanged and unchecked, so a missing value stays null for the
        // later request.
        this.userID = userID;
        this.protocole = protocole;
        this.serverAddr = serverAddr;
        this.tokenID = tokenID;
        this.mainSpeakerBandwidth = mainSpeakerBandwidth;
        this.secondarySpeakersBandwidth = secondarySpeakersBandwidth;
        this.hiddenUsersBandwidth = hiddenUsersBandwidth;
        // Kept as text; ANWVideo's stream parses it and uses 10 frames a second when it is not a
        // positive whole number.
        this.framesPerSecond = framesPerSecond;
        this.width = width;
        this.height = height;
    }

    public String getUserID() {
        return userID;
    }

    public String getProtocole() {
        return protocole;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public String getTokenID() {
        return tokenID;
    }

    public String getMainSpeakerBandwidth() {
        return mainSpeakerBandwidth;
    }

    public String getSecondarySpeakersBandwidth() {
        return secondarySpeakersBandwidth;
    }

    public String getHiddenUsersBandwidth() {
        return hiddenUsersBandwidth;
    }

    public String getFramesPerSecond() {
        return framesPerSecond;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
