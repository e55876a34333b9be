package com.sydabex.anywhere.controllers;

/**
 * The end of a request to the conference server.
 */
public interface ANWCallbackEvent {

    void onFinish();

    void onFailed();
}
