package com.sydabex.common.tools.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sydabex.common.util.ANWDebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * HttpResponseHandler is a helper
 * class. You can override onSuccess
 * and onFailure to define how to
 * handle the request results.
 */
public abstract class HttpResponseHandler implements Runnable, ResponseHandlerInterface {

  /**
   * Successful response code message
   */
  protected static final int SUCCESS_MESSAGE = 0;

  /**
   * Failure response code message
   */
  protected static final int FAILURE_MESSAGE = 1;

  /**
   * Send exception message
   */
  protected static final int FAILURE_EXCEPTION = 2;

  /**
   * Start message to be send in loop and save the connection
   */
  protected static final int START_MESSAGE = 3;

  /**
   * Finish message to be send in loop and save the connection
   */
  protected static final int FINISH_MESSAGE = 4;

  /**
   * Progress message to be send in loop and save the connection
   */
  protected static final int PROGRESS_MESSAGE = 5;

  public static class HttpClientManagerDisposedException extends Exception {
    public HttpClientManagerDisposedException() {
      super("Connection cancelled");
    }
  }

  private static final String TAG = "HttpResponseHandler";

  public String outputString = null;
  public HttpEntity httpEntity = null;
  public CommonUrlRequests httpClientManager = null;
  public HttpURLConnection connection = null;
  private Handler handler;
  protected static int BUFFER_SIZE = 4096;

  /**
   * Creates a new HttpResponseHandler
   */
  public HttpResponseHandler() {
    // Set up a handler to post events back to the correct
    // thread if possible
    if (Looper.myLooper() != null) {
      // A handler exists only when the constructing thread has a Looper. Without one, every
      // message is handled synchronously on the sending thread (see sendMessage), so callbacks
      // then run on the worker thread.
      handler = new ResponderHandler(this);
    }
  }

  /**
   * Reads the whole body into memory. A null stream yields an empty array, never null. Progress
   * reports a running total: a 10000-byte body read in full chunks reports 4096, 8192 and
   * 10000, each with size 10000. contentLength is -1 when the server sends no length.
   */
  protected byte[] readFrom(InputStream instream, int contentLength) throws IOException {
    if (instream == null)
      return new byte[0];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int nRead;
    int total = 0;
    byte[] data = new byte[BUFFER_SIZE];

    while ((nRead = instream.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
      total += nRead;
      sendProgressMessage(total, contentLength);
    }

    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
    buffer.flush();
    buffer.close();

    return buffer.toByteArray();
  }

  /**
   * Streams httpEntity to the connection in chunks of at most 1024 bytes until the end of the
   * stream, then appends the multipart closing boundary. Progress is the bytes sent so far against
   * the entity's content length, which is -1 when unknown.
   */
  protected void writeFile() throws IOException {

    // DataOutputStream to write binary data
    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
    InputStream instream = httpEntity.getContent();
    int staticSize = (int) httpEntity.getContentLength();
    int bufferSize = 1024;

    byte[] buffer = new byte[bufferSize];

    // Read file
    int bytesRead = instream.read(buffer, 0, bufferSize);
    int bytesSent = 0;

    // Read the file
    while (bytesRead != -1) {
      dos.write(buffer, 0, bytesRead);
      bytesSent += bytesRead;
      bytesRead = instream.read(buffer, 0, bufferSize);
      sendProgressMessage(bytesSent, staticSize);
    }

    // close streams
    dos.writeBytes("\r\n");
    dos.writeBytes("--" + "*****" + "--" + "\r\n");
    instream.close();
    dos.flush();
  }

  /**
   * Order is start, body upload, response, success or failure, finish. The finish message sits in
   * finally, so it is queued even when an earlier step throws.
   */
  @Override
  public void run() {
    try {
      sendStartMessage();

      // outputString takes precedence over httpEntity. When both are null, no request body is
      // written.
      if (outputString != null) {
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(outputString);
        wr.flush();
      } else if (httpEntity != null)
        writeFile();

      // getResponseCode blocks until the response status arrives, and opens the connection if that
      // has not happened yet.
      int responseCode = connection.getResponseCode();
      int contentLength = connection.getContentLength();
      Map<String, List<String>> headers = connection.getHeaderFields();

      if ((responseCode >= 200) && (responseCode < 300)) {
        InputStream instream = connection.getInputStream();
        // When onSuccessStream returns false, no success message is sent; the override is expected
        // to have consumed the stream. The stream is closed either way.
        if (onSuccessStream(responseCode, headers, instream))
          sendSuccessMessage(responseCode, headers, readFrom(instream, contentLength));
        instream.close();
      } else {
        // getErrorStream can return null when there is no error body; readFrom then gives an empty
        // array.
        InputStream instream = connection.getErrorStream();
        byte[] responseBody = readFrom(instream, contentLength);
        if (instream != null)
          instream.close();
        sendFailureMessage(responseCode, headers, responseBody);
      }
    } catch (Exception e) {
      // If the manager is null or disposed, handleMessage reports a disposed failure instead of
      // this exception.
      sendFailureException(e);
    } finally {
      try {
        // Guarded so the finally block cannot throw out of run().
        sendFinishMessage();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Success and both failure callbacks run only while checkHttpClientManager passes; start,
   * progress and finish skip that check. Payloads are [status, headers, body] for success and
   * failure, [Throwable] for exceptions, and [progress, size] for progress.
   */
  protected void handleMessage(Message msg) {
    Object[] response;

    try {
      switch (msg.what) {
        case SUCCESS_MESSAGE:
          if (checkHttpClientManager()) {
            response = (Object[]) msg.obj;
            if (response != null && response.length >= 3) {
              onSuccess(
                  (Integer) response[0],
                  (Map<String, List<String>>) response[1],
                  (byte[]) response[2]);

            } else {
              Log.e(TAG, "SUCCESS_MESSAGE didn't got enough params");
            }
          }

          break;
        case FAILURE_MESSAGE:
          if (checkHttpClientManager()) {
            response = (Object[]) msg.obj;
            if (response != null && response.length >= 3) {
              onFailure(
                  (Integer) response[0],
                  (Map<String, List<String>>) response[1],
                  (byte[]) response[2]);

            } else {
              Log.e(TAG, "FAILURE_MESSAGE didn't get enough params");
            }
          }

          break;
        case FAILURE_EXCEPTION:
          if (checkHttpClientManager()) {
            response = (Object[]) msg.obj;
            if (response != null && response.length >= 1) {
              onFailure((Throwable) response[0]);

            } else {
              Log.e(TAG, "FAILURE_EXCEPTION didn't get enough params");
            }
          }

          break;
        case START_MESSAGE:
          onStart();

          break;
        case FINISH_MESSAGE:
          onFinish();
          // Runs after onFinish. A null connection throws here, and the outer catch only logs it.
          CommonUrlRequests.getInstance().removeConnection(connection);
          connection.disconnect();

          break;
        case PROGRESS_MESSAGE:
          response = (Object[]) msg.obj;
          if (response != null && response.length >= 2) {
            try {
              onProgress((Integer) response[0], (Integer) response[1]);

            } catch (Throwable t) {
              Log.e(TAG, "custom onProgress contains an error", t);
            }
          } else {
            Log.e(TAG, "PROGRESS_MESSAGE didn't got enough params");
          }

          break;
      }
    } catch (Exception ex) {
      ANWDebug.log(TAG, ex);
    }
  }

  /**
   * Each failing call invokes onFailure(Throwable) with HttpClientManagerDisposedException, so
   * repeated checks report that failure repeatedly.
   */
  public boolean checkHttpClientManager() {
    if (httpClientManager == null || httpClientManager.isDisposed()) {
      onFailure(new HttpClientManagerDisposedException());

      return false;
    }

    return true;
  }

  public final void sendProgressMessage(int progress, int size) {
    // Progress and size are boxed; handleMessage casts them back to Integer.
    sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[] { (Integer) progress, (Integer) size }));
  }

  public final void sendSuccessMessage(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { statusCode, headers, responseBody }));
  }

  public final void sendFailureMessage(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { statusCode, headers, responseBody }));
  }

  public final void sendFailureException(Throwable error) {
    // handleMessage checks the manager on the handler's thread.
    sendMessage(obtainMessage(FAILURE_EXCEPTION, new Object[] { error }));
  }

  public final void sendStartMessage() {
    sendMessage(obtainMessage(START_MESSAGE, null));
  }

  public final void sendFinishMessage() {
    sendMessage(obtainMessage(FINISH_MESSAGE, null));
  }

  protected void sendMessage(Message msg) {
    if (handler != null) {
      // Once the sending thread is interrupted, all messages are dropped, the finish message
      // included. onFinish and the disconnect then do not run through this path.
      if (!Thread.currentThread().isInterrupted()) { // do not send messages if request has been cancelled
        handler.sendMessage(msg);
      }
    } else {
      // The synchronous path does not check for interruption.
      handleMessage(msg);
    }
  }

  protected void postRunnable(Runnable r) {
    if (r != null)
      handler.post(r);
  }

  protected Message obtainMessage(int responseMessage, Object response) {
    Message msg = null;
    if (handler != null) {
      msg = handler.obtainMessage(responseMessage, response);
    } else {
      msg = Message.obtain();
      if (msg != null) {
        msg.what = responseMessage;
        msg.obj = response;
      }
    }

    return msg;
  }

  /**
   * Fired when the request is started, override to handle in your own code
   */
  public void onStart() {
  }

  /**
   * Fired on progress of network stream
   */
  public void onProgress(int progress, int size) {
  }

  /**
   * Fired if the response stream is correct. Override to process another way.
   */
  public boolean onSuccessStream(int statusCode, Map<String, List<String>> headers, InputStream instream) {
    return true;
  }

  /**
   * Fired in all cases when the request is finished, after both success and failure, override to handle in your own code
   */
  public void onFinish() {
  }

  /**
   * Fired when a request returns successfully, override to handle in your own code
   * 
   * @param statusCode
   *          the status code of the response
   * @param headers
   *          return headers, if any
   * @param responseBody
   *          the body of the HTTP response from the server
   */
  public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody);

  /**
   * Fired when a request returns a non-2xx status code, override to
   * handle in your own code
   * 
   * @param statusCode
   *          the status code of the response
   * @param headers
   *          return headers, if any
   * @param responseBody
   *          the response body, if any
   */
  public abstract void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody);

  /**
   * Fired when a request fails with an exception or the connection was cancelled, override to
   * handle in your own code
   * 
   * @param error
   *          the underlying cause of the failure
   */
  public abstract void onFailure(Throwable error);

  /**
   * This class is a static handler to be used in conjunction with WeakReference to prevent leaks to Activity instances.
   */
  static class ResponderHandler extends Handler {
    /**
     * A weak reference keeps queued messages from holding the responder alive. If the responder
     * has been collected, the message is logged and dropped.
     */
    private final WeakReference<HttpResponseHandler> mResponder;

    /**
     * Creates a new ResponderHandler
     * 
     * @param service
     *          The HttpResponseHandler to send messages to
     */
    ResponderHandler(HttpResponseHandler service) {
      mResponder = new WeakReference<HttpResponseHandler>(service);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
      try {
        HttpResponseHandler service = mResponder.get();
        if (service != null) {
          service.handleMessage(msg);
        } else {
          ANWDebug.log("ResponderHandler", "Message was not handle because service is null - msg: " + msg,
              ANWDebug.eSeverityType.ERROR);
        }
      } catch (Exception e) {
        ANWDebug.log("ResponderHandler", e);
      }
    }
  }
}
