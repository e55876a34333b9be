/*
 * Binds the shared EventParserManager to this app: the singleton gives its thread name to the base
 * constructor, and each line the base class hands to parse goes to ParseActionPullController.
 */
package com.sydabex.anywhere.controllers;

import com.sydabex.common.controllers.EventParserManager;

/**
 * The parser of this product's long-poll lines (see EventParserManager), with its
 * ParseActionPullController.
 */
public class ANWEventParserManager extends EventParserManager
{
	private static class LazyHolder
	{
		static final ANWEventParserManager INSTANCE = new ANWEventParserManager();
	}

	public static ANWEventParserManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	private ANWEventParserManager()
	{
		super("ANWEventParserThread");
	}

	@Override
	protected void parse(String data)
	{
		ParseActionPullController.getInstance().parseActionPull(data);
	}
}
