package com.sydabex.common.controllers;

import com.sydabex.common.util.ANWDebug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues the lines read from the server's long poll and parses them one after the other, in
 * their order, on a parser thread of its own; each product parses them with its own
 * ParseActionPullController.
 */
public abstract class EventParserManager
{
	private final String mThreadName;

	protected EventParserManager(String threadName)
	{
		mThreadName = threadName;
	}

	/** Parses a line of the pull, on the parser thread. */
	protected abstract void parse(String data);

	private final Object mParserToken = new Object();
	private ParserThread mParserThread = null;

	/**
	 * Queues a line of the pull; a null line (an empty answer) is ignored. The parser thread
	 * starts with the first line after a dispose.
	 */
	public void enqueueData(String data)
	{
		if (data == null)
			return;

		synchronized (mParserToken)
		{
			if (mParserThread == null)
			{
				mParserThread = new ParserThread();
				mParserThread.start();
			}

			mParserThread.mQueue.add(data);
		}
	}

	/**
	 * Drops the lines not parsed yet and ends the parser thread. It may be called from a command
	 * being parsed (a closed session stops the streaming): that command still ends.
	 */
	public void dispose()
	{
		ParserThread thread;

		synchronized (mParserToken)
		{
			thread = mParserThread;
			mParserThread = null;
		}

		if (thread != null && thread != Thread.currentThread())
			thread.interrupt();
	}

	private boolean isRunning(ParserThread thread)
	{
		synchronized (mParserToken)
		{
			return (mParserThread == thread);
		}
	}

	private class ParserThread extends Thread
	{
		private final BlockingQueue<String> mQueue = new LinkedBlockingQueue<>();

		ParserThread()
		{
			super(mThreadName);
		}

		@Override
		public void run()
		{
			try
			{
				while (isRunning(this))
				{
					String data = mQueue.take();

					parse(data);
				}
			}
			catch (InterruptedException ex)
			{
				ANWDebug.log(EventParserManager.this.getClass().getSimpleName(), "Parser thread stopped");
			}
		}
	}
}
