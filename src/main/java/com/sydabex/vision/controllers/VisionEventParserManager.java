/*
 * Routes each piece of data the base EventParserManager hands to parse() on to
 * ParseActionPullController, through one shared instance that gives the base class the name
 * "VisionEventParserThread".
 */
package com.sydabex.vision.controllers;

import com.sydabex.common.controllers.EventParserManager;

/**
 * The parser of this product's long-poll lines (see EventParserManager), with its
 * ParseActionPullController.
 */
public class VisionEventParserManager extends EventParserManager
{
	/**
	 * The JVM initializes this holder once, on the first getInstance call, so exactly one instance
	 * is created, lazily and without locking.
	 */
	private static class LazyHolder
	{
		static final VisionEventParserManager INSTANCE = new VisionEventParserManager();
	}

	public static VisionEventParserManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	private VisionEventParserManager()
	{
		super("VisionEventParserThread");
	}

	@Override
	protected void parse(String data)
	{
		ParseActionPullController.getInstance().parseActionPull(data);
	}
}
