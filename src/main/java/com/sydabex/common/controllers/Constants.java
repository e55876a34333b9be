package com.sydabex.common.controllers;

public class Constants {

    /** How the user joins the conference's audio. */
    public enum AudioMode {
        VOIP, DIALOUT, DIALIN, ALREADYCONNECTED
    }
}
