package com.sydabex.vision.controllers;

/**
 * The server address and the security key of the running vision conference, as the connection
 * stores them after the login, for the requests sent to the server.
 */
public enum VisionHttpClient
{
	HTTP_CLIENT;

	private volatile String mServerAddress;
	private volatile String mSecurityKey;

	public void setServerAddress(String serverAddress)
	{
		mServerAddress = serverAddress;
	}

	public String getServerAddress()
	{
		return mServerAddress;
	}

	public void setSecurityKey(String securityKey)
	{
		mSecurityKey = securityKey;
	}

	public String getSecurityKey()
	{
		return mSecurityKey;
	}
}
