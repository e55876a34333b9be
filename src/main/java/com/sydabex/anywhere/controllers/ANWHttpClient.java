package com.sydabex.anywhere.controllers;

/**
 * The server address and security key of the conference in progress, set once the login is
 * accepted and read by every request to the conference server.
 */
public enum ANWHttpClient {
    HTTP_CLIENT;

    private volatile String mServerAddress;
    private volatile String mSecurityKey;

    public String getServerAddress() {
        return mServerAddress;
    }

    public void setServerAddress(String serverAddress) {
        mServerAddress = serverAddress;
    }

    public String getSecurityKey() {
        return mSecurityKey;
    }

    public void setSecurityKey(String securityKey) {
        mSecurityKey = securityKey;
    }
}
