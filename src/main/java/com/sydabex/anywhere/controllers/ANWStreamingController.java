/*
 * Keeps a long-polling pull stream to the server running and reports its state changes to the main
 * service. The public methods do not act directly: each posts a command through
 * MainServiceController, the command returns through handleCommandFromService, and a private
 * execute method changes the flags and raises a callback on the MainService. Each pull runs in an
 * ANWPullRequest task that reads lines and enqueues them to ANWEventParserManager. When a task
 * ends normally, onPostExecute calls refresh, which starts the next pull unless mStopRefresh is
 * set, so the stream is a chain of tasks. The flags and mScriptset are shared between the
 * service-side methods and the running task.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ANWStreamingController implements IControllerUsedByMainService
{
    private static final String TAG = ANWStreamingController.class.getSimpleName();
	/**
	 * The first argument is the server address and the second the scriptset; runPullRequest passes
	 * the current time in milliseconds as the guid, so each request URL differs.
	 */
	public static final String URL_PULL = "https://%1$s/action.pull?scriptset=%2$s&guid=%3$s&WaitingTime=30000&isFlushable=True";
	/**
	 * Set by executeStart and cleared by executeRefresh or stopProcess; while true, a further
	 * start command is ignored.
	 */
	protected boolean mConnected = false;
	/**
	 * Sent as the scriptset parameter, so a value given to setNextScriptset takes effect only on
	 * the next pull built by runPullRequest.
	 */
	private String mScriptset;
	/**
	 * Only executeStop sets this and only initialization clears it; once set, no refresh starts
	 * another pull.
	 */
	private boolean mStopRefresh;
	/**
	 * True from executeWaitReconnection until executeRequestReconnection; the pull task checks it
	 * once a reader is open.
	 */
	private boolean mReconnecting = false;
	/**
	 * Set only by sessionIsOver(true) and cleared by executeStart, so sessionIsOver(false) keeps
	 * the previous value.
	 */
	private boolean mSessionIsOver;
	/**
	 * The most recent pull task, replaced on every pull; executeStop cancels it through this
	 * reference.
	 */
	private ANWPullRequest mPullRequest = null;

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isReconnecting()
	{
		return mReconnecting;
	}

	public final void setNextScriptset(String ns)
	{
		ANWDebug.log(TAG, "NextScriptSet = " + ns);
		mScriptset = ns;
	}

	/**
	 * Resets only the scriptset and the connected and stop flags; it does not touch mReconnecting,
	 * mSessionIsOver or a running task.
	 */
	public final void initialization()
	{
		mScriptset = "0";
		mConnected = false;
		mStopRefresh = false;
	}

	/** Initialize streaming state */
	public ANWStreamingController()
	{
		initialization();
	}

	/**
	 * The JVM initializes the holder class on the first getInstance call, so the singleton is
	 * created once and only when first needed.
	 */
	private static class LazyHolder
	{
		static final ANWStreamingController INSTANCE = new ANWStreamingController();
	}

	/**
	 * Singleton pattern, get instance
	 * 
	 * @return the instance
	 */
	public static ANWStreamingController getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	@Override
	public void handleCommandFromService(MainService service, MainServiceCommands command, Object data, int arg1, int arg2)
	{
		// The Bundle keys read here must match those put by sessionIsOver and requestReconnection;
		// the Boolean is unboxed, so a missing key throws a NullPointerException. Other commands
		// are ignored.
		switch (command)
		{
		case STREAMING_START:
			executeStart(service);
			break;
		case STREAMING_REFRESH:
			executeRefresh(service);
			break;
		case STREAMING_STOP:
			executeStop(service);
			break;
		case STREAMING_SESSION_IS_OVER:
			executeSessionIsOver(service, (Boolean) ((Bundle) data).get("reconnection"));
			break;
		case STREAMING_WAIT_RECONNECTION:
			executeWaitReconnection(service);
			break;
		case STREAMING_REQUEST_RECONNECTION:
			executeRequestReconnection(service, (Boolean) ((Bundle) data).get("connectionServerLost"));
			break;
		}
	}

	public void start()
	{
		// Every public command method follows this pattern: it posts a command and logs and
		// swallows any exception, so the caller cannot tell whether posting failed.
		try
		{
			Log.d(TAG, "XXX Starting ANW streaming");
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_START);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public void refresh()
	{
		try
		{
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_REFRESH);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public void stop()
	{
		try
		{
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_STOP);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public void sessionIsOver(boolean reconnection)
	{
		try
		{
			if (reconnection)
			{
				mSessionIsOver = true;
			}
			ANWConference conference = ANWConferenceController.getInstance().getConference();
			// The VoIP call is hung up only while it is not DISCONNECTED; the conference is then
			// cleaned before the command is posted.
			if (ANWIPCall.getInstance().GetVoipCallState() != ANWIPCall.VoIPCallState.DISCONNECTED && conference instanceof ANWConference)
			{
				conference.disconnectVoipCall();
			}
			conference.cleanInstance();
			Bundle params = new Bundle();
			params.putSerializable("reconnection", reconnection);
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_SESSION_IS_OVER, params);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public boolean isSessionIsOver()
	{
		return mSessionIsOver;
	}


    public void waitReconnection(Context ctx)
	{
		try
		{
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_WAIT_RECONNECTION);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

    public void requestReconnection(Context ctx, boolean connectionServerLost)
	{
		try
		{
			Bundle input = new Bundle();
			input.putSerializable("connectionServerLost", connectionServerLost);
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_REQUEST_RECONNECTION, input);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	/** Start pull streaming */
	private void executeStart(MainService service)
	{
		// Guarding on mConnected keeps a second start from launching a parallel chain of pulls;
		// the pull itself runs asynchronously, so the flags are set while it is still in progress.
		if (!mConnected)
		{
			ANWDebug.log(TAG, "XXX Start pull service, stop: " + mStopRefresh);
			runPullRequest();
			mConnected = true;
			mSessionIsOver = false;
			raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_START);
		}
	}

	/*** Refresh pull to receive event */
	private void executeRefresh(MainService service)
	{
		ANWDebug.log(TAG, "Refresh pull, stop: " + mStopRefresh);
		// Reached after each finished pull. If streaming is not stopped, the next pull starts; if
		// it is stopped and still connected, ON_STOP is raised once, and later refreshes do
		// nothing.
		if (!mStopRefresh)
		{
			runPullRequest();
            raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_REFRESH);
		}
		else if (mConnected)
		{
			ANWDebug.log(TAG, "Pull action stopped");
			mConnected = false;
            raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_STOP);
		}
	}

	/** Stop refresh pull */
	private void executeStop(MainService service)
	{
		ANWDebug.log(TAG, "XXX Stop refresh pull");
		// Cancelling the current task also disposes the parser manager and may raise ON_STOP;
		// setting the flag keeps any later refresh from starting a new pull.
		if (mPullRequest != null)
			mPullRequest.stopProcess();
		mStopRefresh = true;
	}

    private void executeWaitReconnection(MainService service)
    {
        mReconnecting = true;
        raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_WAIT_RECONNECTION);
    }

	private void executeRequestReconnection(MainService service, boolean connectionServerLost)
	{
		mReconnecting = false;
		Bundle output = new Bundle();
		output.putSerializable("connectionServerLost", connectionServerLost);
		raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_REQUEST_RECONNECTION, output);
	}


	private void executeSessionIsOver(MainService service, boolean reconnection)
	{
		// The event is raised before the connection controller and the conference are marked as
		// disconnected.
		Bundle params = new Bundle();
		params.putSerializable("reconnection", reconnection);
        raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_SESSION_IS_OVER, params);
		ConnectionController.getInstance().setIsConnected(false);
		ANWConferenceController.getInstance().getConference().setIsConnected(false);
	}

	/** Send Pull request */
	private void runPullRequest()
	{
		ANWDebug.log(TAG, "Run pull request");

		// For example, with scriptset "0" and a clock of 1000 ms, the query becomes
		// scriptset=0&guid=1000&WaitingTime=30000&isFlushable=True.
		String url = String.format(ANWStreamingController.URL_PULL, ANWHttpClient.HTTP_CLIENT.getServerAddress(), mScriptset, Long.toString(System.currentTimeMillis()));

		// An AsyncTask can run only once, so each pull needs a new instance.
		mPullRequest = new ANWPullRequest();
		mPullRequest.execute(url);
	}
	
	/**
	 * Raise event to the UI
	 * 
	 * @param eventType Event type
	 */
    private void raiseEvent(MainService service, ANWMainServiceCallback eventType)
    {
        service.raiseEvent(eventType);
    }
	/**
	 * Raise event to the UI with parameters
	 *
	 * @param eventType Event type
	 * @param data Params
	 */
    private void raiseEvent(MainService service, ANWMainServiceCallback eventType, Bundle data)
    {
        service.raiseEvent(eventType, data);
    }
	/**
	 * Async Task request pull to send and receive parsed data
	 */
	public class ANWPullRequest extends AsyncTask<String, Void, Void>
	{
		private final String TAG = ANWPullRequest.class.getSimpleName();
		/**
		 * Kept so that closeStream in the finally block can disconnect it on every exit path.
		 */
		private HttpURLConnection mUrlConnection;
		/**
		 * Lets the read loop stop after the current line once stopProcess has run.
		 */
		private Boolean cancelled = false;

		/** Close stream properly */
		public void closeStream() throws IOException
		{
			if (mUrlConnection != null)
			{
				mUrlConnection.disconnect();
				ANWDebug.log(TAG, "Stream closed");
			}
		}

		/**
		 * Run task to send pull
		 * Enqueue receive data to parser manager
		 */
		@Override
		protected Void doInBackground(String... params)
		{
			// Start time for every duration logged below and for the 55000 ms restart check.
			long now = System.currentTimeMillis();
			String url = params[0];
			try
			{
				ANWDebug.log(TAG, "XXX Streaming pull to send: Url: " + url);
				mUrlConnection = CommonUrlRequests.getInstance().longPollingRequest(url);

				// A null connection is treated like lost connectivity and enters the
				// wait-reconnection state.
				if (mUrlConnection != null)
				{
					BufferedReader reader = CommonUrlRequests.getInstance().GetBufferedReader(mUrlConnection);
					
					if (reader != null)
					{
						String chunk;
						// Once a reader is open, a pending reconnection is reported:
						// requestReconnection posts a command that clears mReconnecting and raises
						// ON_REQUEST_RECONNECTION with connectionServerLost set to false.
						StringBuilder out = new StringBuilder();
		
						//reconnection?
						if (ANWStreamingController.getInstance().isReconnecting())
							ANWStreamingController.getInstance().requestReconnection(null, false);
						
						// Ends at the end of the stream, at the first line read after
						// cancellation, or when the 55000 ms limit breaks out.
						while ((chunk = reader.readLine()) != null && !cancelled)
						{
							ANWDebug.log(TAG, "Streaming in progress " + chunk);
							out.append(chunk);
							
							// Measured from task start, connection time included. Each line read
							// is enqueued on its own. The first line read after 55000 ms is
							// enqueued too, and the loop ends.
							long duration = System.currentTimeMillis()-now;
							//Restart the streaming roughly every 55s
							if (duration <= 55000) {
								ANWEventParserManager.getInstance().enqueueData(out.toString());
								out = new StringBuilder();
							}
							else {
								ANWEventParserManager.getInstance().enqueueData(out.toString());
								//Force close to restart streaming
								ANWDebug.log(TAG, "Force stop streaming after " + duration + " ms: URL: " + url, ANWDebug.eSeverityType.WARN);
								break;
							}
						}
						// The reader is closed only on this path; the connection itself is
						// disconnected in the finally block.
						reader.close();
					}
					long duration = System.currentTimeMillis()-now;
					ANWDebug.log(TAG, "(Streaming end after " + duration + " ms)");
				}
				else
				{
					ANWDebug.log(TAG, "mUrlConnection null");
					ANWStreamingController.getInstance().waitReconnection(null);
				}
				
			}
			catch (UnknownHostException e)
			{
				// A failed host lookup is treated as lost connectivity, so the controller enters
				// the wait-reconnection state.
				long duration = System.currentTimeMillis()-now;
				ANWDebug.log(TAG, "Connection unavailable after " + duration + " ms, try to reconnect");
				ANWStreamingController.getInstance().waitReconnection(null);
			}
			catch (SocketTimeoutException e)
			{
				//no data from long polling: test the connection with a test action
				ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_TEST);
				long duration = System.currentTimeMillis()-now;
				ANWDebug.log(TAG, "End of streaming after " + duration + " ms: URL: " + url);
			}
			catch (Exception e)
			{
                // Other errors are only logged; the task still ends normally, so onPostExecute
                // starts the next pull.
                long duration = System.currentTimeMillis()-now;
				ANWDebug.log(TAG, "Error in streaming process after " + duration + " ms (URL: " + url+")", e);
			}
			finally
			{
				try
				{
					closeStream();
				}
				catch (IOException e)
				{
					ANWDebug.log(TAG, e);
				}
			}

			ANWDebug.log(TAG, "End of streaming");
			return null;
		}

		/** Stop processing of enqueue data */
		final void stopProcess()
		{
			// Besides stopping the loop, cancel(true) keeps onPostExecute from running, so the
			// refresh chain ends here. ON_STOP is raised only if the controller was still marked
			// as connected.
			ANWDebug.log(TAG, "stopProcess called");
			ANWEventParserManager.getInstance().dispose();
			cancelled = true;
			cancel(true);
			if (ANWStreamingController.getInstance().mConnected)
			{
				ANWStreamingController.getInstance().mConnected = false;
                MainService service = MainServiceController.getInstance().getServiceInstance();
				raiseEvent(service, ANWMainServiceCallback.STREAMING_ON_STOP);
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs only when doInBackground returns without cancellation; posting a refresh here
			// is what starts the next pull.
			ANWDebug.log(TAG, "Post execute refresh streaming pull");
			ANWStreamingController.getInstance().refresh();
		}
	}
}
