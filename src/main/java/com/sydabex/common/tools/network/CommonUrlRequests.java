/*
 * Shares one lazily built HTTP client per process. It sends GET and POST requests over HTTPS
 * connections from NetCipher, and tracks each connection with its response handler so shutdown can
 * disconnect them. The asynchronous methods fill an HttpResponseHandler with its connection and
 * body and run it on a ten-thread pool, while get and the long-polling calls block the caller.
 * Cookies come from one CookieManager, installed as the default handler, plus two manually set
 * cookie strings that addCookies merges into each connection built here. Live application-sharing
 * image URLs can be queued for a dedicated thread that runs them one at a time, and shutdown
 * disposes the instance so the next getInstance builds a new one.
 */
package com.sydabex.common.tools.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.loopj.android.http.AsyncHttpClient;

import info.guardianproject.netcipher.NetCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class CommonUrlRequests {

  private static final String TAG = "UrlRequests";
  /**
   * Its literal is the monitor for creating, reading and clearing mHttpClientManager in
   * getInstance, shutdown and the async request methods.
   */
  private static final String mHttpClientManagerToken = "mHttpClientManagerToken";
  /**
   * The current singleton; null before first use and again after shutdown.
   */
  private static CommonUrlRequests mHttpClientManager;

  /**
   * Upper bound on buffered downloads running at once; with 1, the buffer thread starts the next
   * queued URL only after the previous request's onFinish.
   */
  private final int					MaximumDownloadImageRequestsInProgress	= 1;
  /**
   * Count of buffered downloads in flight, read and changed only while holding
   * downloadImageRequestsInProgressToken; ReleaseAppShareBuffer resets it to 0.
   */
  private int							downloadImageRequestsInProgress			= 0;
  private final String 				downloadImageRequestsInProgressToken	= "downloadImageRequestsInProgressToken";
  private final String				downloadBufferUrlQueueToken				= "downloadBufferUrlQueueToken";
  private Thread						ANWDownloadBufferThread;
  /**
   * Pending live application-sharing requests in arrival order; producers add and notify under
   * downloadBufferUrlQueueToken, and the buffer thread waits on that token while it is empty.
   */
  private ConcurrentLinkedQueue<ANWRequest> downloadBufferUrlQueue			= new ConcurrentLinkedQueue<ANWRequest>();
  /**
   * Maps each connection built by newConnection to its handler so Dispose can disconnect every
   * one; guarded by urlConnectionsToken.
   */
  private Hashtable<HttpURLConnection, HttpResponseHandler>	urlConnections	= null;
  private String						urlConnectionsToken						= "urlConnectionsToken";
  /**
   * Set by Dispose; the buffer thread's loops stop once they see it.
   */
  private boolean mDisposed = false;
  private ThreadPoolExecutor threadPool;
  private String urlRedirected = null;
  private String hostRedirected = null;

  private AsyncHttpClient client = null;
  private String userAgent = null;
  /**
   * Raw cookie pair set by setArkaConfCookie; addCookies sends it when no stored cookie matched,
   * or appends it when the header has no ARKA.Conf= entry.
   */
  private String mArkaConfCookie;

  /**
   * Public so callers can read it or pass it to the cookie helpers; the constructor also installs
   * it as the process-wide default CookieHandler.
   */
  public CookieManager cookieManager = null;

  /**
   * Raw cookie pair set by setSessionIdCookie; addCookies appends it when the header has no
   * ASP.NET_SessionId= entry, or pairs it with mArkaConfCookie when nothing stored matched.
   */
  private String mSessionIDCookie;

  /**
   * Reports whether Dispose has run on this instance; after shutdown, getInstance hands out a new
   * instance whose flag is false.
   */
  public final boolean isDisposed() {
    return mDisposed;
  }

  /**
   * Private so that only getInstance creates instances. A failure in the first block is only
   * printed, and the fields it had not reached stay null; the connection table is built in its own
   * try block so it is created regardless.
   */
  private CommonUrlRequests() {
    try {
      initUserAgent();
      UrlSSLSocketFactory.init();

      // ACCEPT_ALL keeps cookies from any host, and installing it as the default CookieHandler
      // lets HttpURLConnection save Set-Cookie responses into it.
      cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(cookieManager);

      // Runs each submitted HttpResponseHandler; at most ten requests execute at once and extra
      // submissions wait in the pool's queue.
      threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      synchronized (urlConnectionsToken) {
        urlConnections = new Hashtable<HttpURLConnection, HttpResponseHandler>();
      }
    } catch (Exception e) {
      ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.ERROR);
    }
  }

  /**
   * The same fixed string is sent as User-Agent by newConnection on each connection.
   */
  private void initUserAgent() {
    this.userAgent =  "AnywhereAndroid_iPhone";

  }

  /**
   * Lazily creates the single instance under the literal lock, so concurrent first calls build
   * only one. It returns null if creating the instance throws.
   */
  public static CommonUrlRequests getInstance() {
    try {
      synchronized (mHttpClientManagerToken) {
        if (mHttpClientManager == null) {
          mHttpClientManager = new CommonUrlRequests();
        }
      }
      return mHttpClientManager;
    } catch (Exception e) {
      ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.ERROR);
      return null;
    }
  }

  /**
   * Disposes the current instance on a background thread while holding the singleton lock, so a
   * concurrent getInstance waits and then builds a fresh instance. The field is cleared even when
   * Dispose throws.
   */
  public static void shutdown() {
    ANWDebug.log(TAG, "Shutdown HttpClient connection manager");
    try {
      AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

        @Override
        protected Object doInBackground(Object... arg) {
          synchronized (mHttpClientManagerToken) {
            try {
              ANWDebug.log(TAG, "Shutdown http manager");
              if (mHttpClientManager != null) {
                mHttpClientManager.Dispose();
              }
              mHttpClientManager = null;
              ANWDebug.log(TAG, "Shutdown http manager done");
            } catch (Exception e) {
              ANWDebug.log(TAG, e);
              mHttpClientManager = null;
            }
          }
          return null;
        }
      };
      // Running on the shared AsyncTask pool lets shutdown return at once; disposal finishes
      // later.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } catch (Exception e) {
      ANWDebug.log(TAG, e);
    }
  }

  /**
   * Order matters. The flag is set first so the buffer thread's loops stop, the queue is emptied
   * and its waiter woken, the thread is interrupted in case it waits for a download slot, and then
   * each tracked connection is disconnected. It runs while shutdown holds the singleton lock and
   * before the field is cleared, so getInstance here returns this same instance.
   */
  private void Dispose() {
    ANWDebug.log(TAG, "Dispose UrlRequests");
    mDisposed = true;

    synchronized (downloadBufferUrlQueueToken) {
      downloadBufferUrlQueue.clear();
      downloadBufferUrlQueueToken.notifyAll();
    }

    if (ANWDownloadBufferThread != null) {
      ANWDownloadBufferThread.interrupt();
    }

    synchronized (urlConnectionsToken) {
      Iterator it = CommonUrlRequests.getInstance().urlConnections.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry pairs = (Map.Entry) it.next();
        HttpURLConnection con = ((HttpURLConnection) pairs.getKey());
        con.disconnect();
      }
      CommonUrlRequests.getInstance().urlConnections.clear();
    }
  }

  /**
   * Starts the buffer thread the first time streamingApplicationSharing runs; later calls find the
   * field set and do nothing. The thread waits for queued requests, takes a download slot,
   * dequeues one request and runs it through getAsync, so buffered downloads go one at a time. An
   * interrupt from Dispose ends it through the InterruptedException catch.
   */
  private void initializeDownloadBufferThread() {
    if (ANWDownloadBufferThread == null) {
      ANWDownloadBufferThread = new Thread() {
        @Override
        public void run() {
          try {
            ANWDebug.log(TAG, "START");
            // Outer loop: sleep until the queue has items, then drain it; it ends once Dispose
            // sets mDisposed.
            while (!mDisposed) {
              ANWDebug.log(TAG, "Wait request");
              synchronized (downloadBufferUrlQueueToken) {
                // A request queued before this thread first waits has already notified.
                if (downloadBufferUrlQueue.isEmpty()) {
                  downloadBufferUrlQueueToken.wait();
                }
              }
              ANWDebug.log(TAG, "Wait request End");

              // Drains one request per pass. The size is checked again on each pass because
              // producers keep adding, and Dispose or ReleaseAppShareBuffer can empty the queue.
              while (!mDisposed && downloadBufferUrlQueue.size() > 0) {
                ANWDebug.log(TAG, "downloadBufferUrlQueue.size() = "
                        + downloadBufferUrlQueue.size());

                boolean wait = true;
                // Loops rather than waiting once because notifyAll can wake it while the count is
                // still at the maximum.
                while (wait) {
                  ANWDebug.log(TAG,
                          "synchronized (downloadImageRequestsInProgressToken)");
                  synchronized (downloadImageRequestsInProgressToken) {
                    // MaximumDownloadImageRequestsInProgress is 1, so at most one buffered
                    // download is in flight; the slot taken here is given back in the onFinish
                    // below, or at once when no request is left to take it.
                    if (downloadImageRequestsInProgress < MaximumDownloadImageRequestsInProgress) {
                      downloadImageRequestsInProgress++;
                      wait = false;
                    } else {
                      downloadImageRequestsInProgressToken.wait();
                    }
                  }
                }
                ;

                ANWDebug.log(TAG,
                        "synchronized (downloadImageRequestsInProgressToken) End");

                // get data from buffer
                ANWRequest requestData = null;
                synchronized (downloadBufferUrlQueueToken) {
                  // The queue may have been cleared by Dispose or replaced by
                  // ReleaseAppShareBuffer while this thread waited for a slot, so it can be empty
                  // here and requestData stays null; the slot is then given back below.
                  if (downloadBufferUrlQueue.size() > 0) {
                    requestData = downloadBufferUrlQueue.remove();
                  }
                }

                if (requestData == null) {
                  ANWDebug.log(TAG, "Request data is null",
                          ANWDebug.eSeverityType.ERROR);
                  synchronized (downloadImageRequestsInProgressToken) {
                    // ReleaseAppShareBuffer may already have reset the count after the slot was
                    // taken.
                    if (downloadImageRequestsInProgress > 0) {
                      downloadImageRequestsInProgress--;
                    }
                  }
                } else {
                  ANWDebug.log(TAG, "DOWNLOAD BUFFER DEQUEUE URL = "
                          + requestData.urlImg);
                  // The request goes to whichever instance getInstance returns at this moment.
                  CommonUrlRequests commonUrlRequests = CommonUrlRequests.getInstance();
                  if (commonUrlRequests != null) {
                    final ANWRequest dequeuedRequest = requestData;
                    // The wrapper forwards each callback to the caller's handler and adds the slot
                    // release in onFinish. Exceptions from the caller's handler are logged, so
                    // later callbacks still happen.
                    commonUrlRequests.getAsync(dequeuedRequest.urlImg, new HttpResponseHandler() {
                      public void onStart() {
                        dequeuedRequest.responseHandler.onStart();
                      }

                      public void onFinish() {
                        try {
                          synchronized (downloadImageRequestsInProgressToken) {
                            // Released before the caller's onFinish so a throwing handler cannot
                            // keep the slot; notifyAll wakes the buffer thread waiting for it.
                            downloadImageRequestsInProgress--;
                            downloadImageRequestsInProgressToken.notifyAll();
                          }
                          dequeuedRequest.responseHandler.onFinish();
                        } catch (Exception e) {
                          ANWDebug.log(TAG, e);
                        }
                      }

                      public void onSuccess(int statusCode,
                                            Map<String, List<String>> headers,
                                            byte[] responseBody) {
                        try {
                          dequeuedRequest.responseHandler.onSuccess(statusCode,
                                  headers, responseBody);
                        } catch (Exception e) {
                          ANWDebug.log(TAG, e);
                        }
                      }

                      public void onFailure(int statusCode,
                                            Map<String, List<String>> headers,
                                            byte[] responseBody) {
                        try {
                          dequeuedRequest.responseHandler.onFailure(statusCode,
                                  headers, responseBody);
                        } catch (Exception e) {
                          ANWDebug.log(TAG, e);
                        }
                      }

                      public void onFailure(Throwable error) {
                        try {
                          ANWDebug.log(TAG, error);
                          dequeuedRequest.responseHandler.onFailure(error);
                        } catch (Exception e) {
                          ANWDebug.log(TAG, e);
                        }
                      };
                    });
                  }
                }
              }
            }
          } catch (InterruptedException e) {
            ANWDebug.log(TAG, "ANWDownloadBufferThread interrupted",
                    ANWDebug.eSeverityType.WARN);
          }
          ANWDebug.log(TAG, "End of ANWDownloadBufferThread");
        }
      };
      ANWDownloadBufferThread.setName("ANWDownloadBufferThread");
      ANWDownloadBufferThread.start();
    }
  };

  /**
   * ANWRequest object to store url
   *
   */
  private class ANWRequest {
    public ANWRequest(String urlImg2, HttpResponseHandler responseHandler2) {
      this.urlImg = urlImg2;
      this.responseHandler = responseHandler2;
    }

    private String urlImg;
    private HttpResponseHandler responseHandler;
  };

  /**
   * Blocking GET that retries 3 times on an unknown host and copies no cookies;
   * longPollingRequestInternal gives the result and failure rules.
   */
  public HttpURLConnection longPollingRequest(String url) throws UnknownHostException {
    return longPollingRequestInternal(url, 3);
  }

  /**
   * Creates a BufferedReader from the parameter and returns it
   */
  public BufferedReader GetBufferedReader(HttpURLConnection url)
          throws IOException {
    // Wraps the response body using the platform default charset; the caller closes the reader.
    return new BufferedReader(new InputStreamReader(url.getInputStream()));
  }

  /**
   * Reads the body as a stream of JSON tokens, using the default charset; meant for the connection
   * returned by longPollingRequest.
   */
  public JsonReader GetJsonReader(HttpURLConnection url)
          throws IOException {
    InputStreamReader isr = new InputStreamReader(
            url.getInputStream());
    return new JsonReader(isr);
  }

  /**
   * Same as the three-argument form with maxRetry 3, which allows up to four attempts when the
   * host cannot be resolved.
   */
  public void longPollingRequestImage(String url,
                                      final Utils.CallbackWithParam callback) {
    longPollingRequestImage(url, callback, 3);
  }

  /**
   * Sends the GET through HttpRequestHelper rather than this class's newConnection.
   */
  public void longPollingRequestImage(final String url,
                                      final Utils.CallbackWithParam callback, final int maxRetry) {
    HttpRequestHelper request = new HttpRequestHelper();
    request.getASync(url, new HttpRequestHelper.Callbacks() {
      @Override
      public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
        //onSuccess should never be called.
        ANWDebug.log(TAG,"This onSuccess shouldn't be called", ANWDebug.eSeverityType.WARN);
      }

      @Override
      public boolean onSuccessStream(int status, Map<String, List<String>> headers, InputStream stream) {
        try {
          List<String> cookieList = headers.get("Set-Cookie");
        } catch (Exception e){
          ANWDebug.log(TAG,e);
          callback.failed(null, e);
        }
        return false;
      }

      @Override
      public void onFailure(int statusCode,Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
        try {

          if (null != error) {
            if (error instanceof ClientProtocolException) {
              ClientProtocolException ex = (ClientProtocolException) error;
              ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.ERROR);
              ANWDebug.log(TAG, "ClientProtocolException with url : "+ url,ANWDebug.eSeverityType.ERROR);
              ANWDebug.log(TAG, "ClientProtocolException: ",ex);
              callback.failed(null, error);

            } else if (error instanceof InterruptedIOException) {
              InterruptedIOException ex = (InterruptedIOException) error;
              ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.DEBUG);
              ANWDebug.log(TAG, "InterruptedIOException with url: "+ url,ANWDebug.eSeverityType.DEBUG);
              ANWDebug.log(TAG, "InterruptedIOException: ",ex,ANWDebug.eSeverityType.DEBUG);
              callback.execute(null, null);
            } else if (error instanceof UnknownHostException) {
              UnknownHostException ex = (UnknownHostException) error;
              ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.WARN);
              ANWDebug.log(TAG, "UnknownHostException with url: "+ url,ANWDebug.eSeverityType.WARN);
              ANWDebug.log(TAG, "UnknownHostException: ",ex,ANWDebug.eSeverityType.WARN);
              // Worked case: maxRetry 3 retries with 2, 1 and then 0, so the fourth unresolved
              // attempt calls failed. The 500 ms sleep blocks the thread that delivers this
              // callback.
              if (maxRetry == 0) {
                callback.failed(null, ex);
                return;
              }
              try {
                Thread.sleep(500);
                longPollingRequestImage(url, callback, maxRetry - 1);
              } catch (Exception e) {
                ANWDebug.log(TAG, e.getMessage(),ANWDebug.eSeverityType.ERROR);
                ANWDebug.log(TAG, "Exception with url (sleep before retry) : "+ url,ANWDebug.eSeverityType.ERROR);
                ANWDebug.log(TAG, "Exception: ",e);
                callback.failed(null, e);
              }

            } else {
              Exception ex = (Exception) error;
              ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.ERROR);
              ANWDebug.log(TAG, "Exception with url : "+ url,ANWDebug.eSeverityType.ERROR);
              ANWDebug.log(TAG, "Exception: ",ex);
              callback.failed(null, ex);
            }
          } else {
            callback.failed(null,null);
          }
        } catch(Exception e){
          callback.failed(null, e);
        }
      }
    });
  }
  /**
   * Two-argument form: with no cookie manager, no Set-Cookie values are copied.
   */
  public HttpURLConnection longPollingRequestInternal(String url, int retriesLeft) throws UnknownHostException {
    return longPollingRequestInternal(url, retriesLeft, null);
  }

  /**
   * Reading the header fields sends the request and waits for the response headers, if that has
   * not happened yet. Each Set-Cookie value is parsed, and only its first cookie is stored, under
   * a null URI; addCookies then sends it to any host unless the cookie carries its own Domain.
   * Parse and I/O errors are logged and swallowed, and a null manager skips everything.
   */
  public void getCookies(HttpURLConnection connection, CookieManager cookieManager){
    try {
      if(null != cookieManager) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        List<String> cookiesHeader = headerFields.get("Set-Cookie");

        if (cookiesHeader != null) {
          for (String cookie : cookiesHeader) {
            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
          }
        }
      }
    } catch (Exception e){
      ANWDebug.log(TAG,e);
    }
  }

  /**
   * Opens a blocking GET with 22-second connect and read timeouts and waits for the response. It
   * returns the connection ready to read through GetBufferedReader or GetJsonReader, or null after
   * any failure, which also disconnects it. Only an unresolvable host is retried, after 1 s,
   * through the two-argument overload, so retries copy no cookies; once retriesLeft is 0, the
   * UnknownHostException is thrown. Worked case: retriesLeft 3 gives attempts at 3, 2, 1 and 0,
   * about 3 s of sleep, then the throw. Must run off the main thread.
   */
  public HttpURLConnection longPollingRequestInternal(String url, int retriesLeft, CookieManager cookieManager) throws UnknownHostException {

    HttpURLConnection responseStream = null;
    try {

      ANWDebug.log(TAG,"New streaming request: " + url);
      responseStream = newConnection("GET", url, new EmptyHttpResponseHandler());
      // Set before getCookies, whose header read already sends the request.
      responseStream.setReadTimeout(22000);
      responseStream.setConnectTimeout(22000);
      if(null != cookieManager) {
        getCookies(responseStream, cookieManager);
      }

      ANWDebug.log(TAG,"Calling getInputStream with a timeout of " + responseStream.getReadTimeout());
      // Forces the response; HttpURLConnection throws here for error statuses of 400 and above and
      // for connection failures, so a returned connection has a readable body.
      responseStream.getInputStream();

      return responseStream;

    } catch (ClientProtocolException ex) {
      ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.ERROR);
      ANWDebug.log(TAG, "ClientProtocolException with url : "+ url,ANWDebug.eSeverityType.ERROR);
      ANWDebug.log(TAG, "ClientProtocolException: ",ex);
    } catch(InterruptedIOException ex) {

      ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.DEBUG);
      ANWDebug.log(TAG, "InterruptedIOException with url: "+ url,ANWDebug.eSeverityType.DEBUG);
      ANWDebug.log(TAG, "InterruptedIOException: ",ex,ANWDebug.eSeverityType.DEBUG);

    } catch(UnknownHostException ex) {
      ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.WARN);
      ANWDebug.log(TAG, "UnknownHostException with url: "+ url,ANWDebug.eSeverityType.WARN);
      ANWDebug.log(TAG, "UnknownHostException: ",ex,ANWDebug.eSeverityType.WARN);

      if (retriesLeft == 0) {
        throw ex;
      }
      try {

        Thread.sleep(1000);
        return longPollingRequestInternal(url, retriesLeft - 1);
      } catch(UnknownHostException e) {
        throw e;
      } catch (Exception e) {
        ANWDebug.log(TAG, e.getMessage(),ANWDebug.eSeverityType.ERROR);
        ANWDebug.log(TAG, "Exception with url (sleep before retry) : "+ url,ANWDebug.eSeverityType.ERROR);
        ANWDebug.log(TAG, "Exception: ",e);


        String message = e.getMessage();
        if (message != null && message.startsWith("Unable to resolve host")) {
          // Host not available
        }


      }

    } catch(Exception ex) {
      ANWDebug.log(TAG, ex.getMessage(),ANWDebug.eSeverityType.ERROR);
      ANWDebug.log(TAG, "Exception with url : "+ url,ANWDebug.eSeverityType.ERROR);
      ANWDebug.log(TAG, "Exception: ",ex);


      String message = ex.getMessage();
      if (message != null && message.startsWith("Unable to resolve host")) {
        // Host not available
      }
    }
    // Reached only on failure; the connection is closed so its socket is not left open.
    if(null != responseStream) {
      responseStream.disconnect();
    }
    return null;

  }

  /**
   * Drops all queued live requests by swapping in a new empty queue, and frees every download
   * slot; it is called when streaming leaves live mode.
   */
  public void ReleaseAppShareBuffer () {
    ANWDebug.log(TAG, "Release the buffer");
    synchronized (downloadImageRequestsInProgressToken) {
      downloadImageRequestsInProgress = 0;
      downloadBufferUrlQueue = new ConcurrentLinkedQueue<ANWRequest>();
    }
  }

  /**
   * Entry point for application-sharing images. With onLive, the URL is queued for the buffer
   * thread, which runs queued URLs one at a time in arrival order; otherwise the queue is dropped
   * and the URL is fetched at once. In the direct path, any failure makes GetFailureReason request
   * the same URL again, and that second request supplies the failure reported to the caller.
   */
  public void streamingApplicationSharing(final String urlImg,
                                          final HttpResponseHandler responseHandler, boolean onLive) {
    try {
      initializeDownloadBufferThread();
      if (onLive) {
        // put data in download buffer
        ANWDebug.log(TAG, "Fill the buffer with " + urlImg);
        ANWRequest requestData = new ANWRequest(urlImg, responseHandler);
        synchronized (downloadBufferUrlQueueToken) {
          downloadBufferUrlQueue.add(requestData);
          downloadBufferUrlQueueToken.notifyAll();
        }
      } else {

        ReleaseAppShareBuffer();

        // Request the url without the buffer
        getInstance().getAsync(urlImg, new HttpResponseHandler() {
          @Override
          public void onStart() {
            responseHandler.onStart();
          }

          public void onFinish() {
            responseHandler.onFinish();
          }

          public void onSuccess(int statusCode,
                                Map<String, List<String>> headers, byte[] responseBody) {
            try {
              responseHandler.onSuccess(statusCode, headers, responseBody);
            } catch (Exception e) {
              ANWDebug.log(TAG, e);
            }
          }

          public void onFailure(int statusCode,
                                Map<String, List<String>> headers, byte[] responseBody) {
            GetFailureReason(urlImg,responseHandler);
          }

          public void onFailure(Throwable error) {
            GetFailureReason(urlImg,responseHandler);
          }
          ;
        });


      }
    } catch (Exception e) {
      ANWDebug.log(TAG,  Arrays.toString(e.getStackTrace()), ANWDebug.eSeverityType.ERROR);
    }
  }

  /**
   * Requests the URL a second time and turns each outcome into a failure for the caller; a success
   * on this try is still delivered as onFailure with its status, headers and body. Only the
   * failure callbacks are forwarded, so this request's onStart and onFinish are not passed on.
   */
  private void GetFailureReason(String urlImg, final HttpResponseHandler responseHandler) {
    try {
      getInstance().getAsync(urlImg, new HttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
          try {
            responseHandler.onFailure(statusCode, headers, responseBody);
          } catch (Exception e) {
            ANWDebug.log(TAG, e);
          }
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
          try {
            responseHandler.onFailure(statusCode, headers, responseBody);
          } catch (Exception e) {
            ANWDebug.log(TAG, e);
          }
        }

        public void onFailure(Throwable error) {
          try {
            responseHandler.onFailure(error);
          } catch (Exception e) {
            ANWDebug.log(TAG, e);
          }
        }
        ;
      });
    } catch (Exception e){
      ANWDebug.log(TAG, e);
    }
  }

  /**
   * newConnection calls this for each connection it builds; Dispose disconnects every entry.
   */
  public void addConnection(HttpURLConnection con, HttpResponseHandler responseHandler) {
    synchronized (urlConnectionsToken) {
      urlConnections.put(con, responseHandler);
    }
  }

  /**
   * Removes the entry so Dispose will not disconnect it; a connection not in the table is ignored.
   */
  public void removeConnection(HttpURLConnection con) {
    synchronized (urlConnectionsToken) {
      urlConnections.remove(con);
    }
  }

  /**
   * Blocking GET that returns the whole body with a newline after each line read, so CR LF endings
   * become LF. It returns null on any error, including error statuses. Must not run on the main
   * thread.
   */
  public String get(String url) {



    try {
      HttpsURLConnection urlConnection = newConnection("GET", url, new EmptyHttpResponseHandler());
      urlConnection.connect();

      BufferedReader in = new BufferedReader(new InputStreamReader(
              urlConnection.getInputStream()));
      String line;
      StringBuilder body = new StringBuilder();

      while ((line = in.readLine()) != null) {
        body.append(line + "\n");
      }
      in.close();

      return body.toString();
    } catch (Exception e) {
      ANWDebug.log(TAG, e);
    }
    return null;
  }

  /**
   * Builds the connection, gives the handler this manager and the connection, and submits the
   * handler to the pool as a task. The manager is read under the singleton lock, so after shutdown
   * it can be null.
   */
  public void getAsync(String url,  HttpResponseHandler responseHandler) {
    try {

      final HttpsURLConnection connection = newConnection("GET", url, responseHandler);

      synchronized (mHttpClientManagerToken) {
        responseHandler.httpClientManager = mHttpClientManager;
      }
      // When checkHttpClientManager returns false, nothing is submitted and this method calls no
      // callback.
      if (responseHandler.checkHttpClientManager()) {

        // 2. connection
        responseHandler.connection = connection;
        // 3. execute
        threadPool.submit(responseHandler);
      }
    } catch (Exception e) {
      ANWDebug.log(TAG, e);
      // Failures while building the connection reach onFailure, then onFinish as after any
      // request, on the calling thread, not on a pool thread.
      responseHandler.onFailure(e);
      responseHandler.onFinish();
    }
  }

  /**
   * JSON POST without extra headers.
   */
  public void postAsync(String url, JSONObject params, final HttpResponseHandler responseHandler) {
    postAsync(url, params, responseHandler, null);
  }

  /**
   * Sends params as a JSON body ("{}" when params is null) with JSON and XMLHttpRequest headers.
   * Each entry of headers is set after the defaults, so a same-named entry replaces a default. The
   * body string is stored on the handler for the pool task, and a build error goes to onFailure
   * only, with no onFinish call.
   */
  public void postAsync(String url, JSONObject params, final HttpResponseHandler responseHandler, Map<String, String> headers) {

    try {
      // 1. url
      String outputString = "{}";

      if (params != null) {
        outputString = params.toString();
      }

      final HttpURLConnection httpURLConnection = newConnection("POST", url, responseHandler);

      // 2. headers & parameters
      httpURLConnection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
      httpURLConnection.setRequestProperty("X-Requested-With","XMLHttpRequest");
      httpURLConnection.setRequestProperty("Accept","application/json, text/javascript, */*; q=0.01");
      httpURLConnection.setRequestProperty("Accept-Charset","UTF-8,utf-8;q=0.7,*;q=0.3");

      if (headers != null) {
        Iterator it = headers.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry pairs = (Map.Entry) it.next();
          httpURLConnection.setRequestProperty((String) pairs.getKey(), (String) pairs.getValue());
        }
      }

      synchronized (mHttpClientManagerToken) {
        responseHandler.httpClientManager = mHttpClientManager;
      }
      if (responseHandler.checkHttpClientManager()) {

        // 3. connection
        responseHandler.connection = httpURLConnection;
        // 4. execute
        // 4.1 outputString
        responseHandler.outputString = outputString;
        // 4.2 threadpool
        threadPool.submit(responseHandler);
      }
    } catch (UnsupportedEncodingException e) {
      ANWDebug.log(TAG, e);
      responseHandler.onFailure(e);
    } catch (Exception e) {
      ANWDebug.log(TAG, e);
      responseHandler.onFailure(e);
    }
  }

  /**
   * Form POST whose params are percent-encoded by Uri.Builder in the map's iteration order; for
   * example, a=1 and b=x y give a=1&b=x%20y. A null params map throws inside the try and reaches
   * onFailure.
   */
  public void postAsync(String url,
                        Map<String, String> params,
                        final HttpResponseHandler responseHandler) {
    try {
      Uri.Builder builder = new Uri.Builder();
      for (Map.Entry<String,String> entry : params.entrySet()) {
        builder.appendQueryParameter(entry.getKey(), entry.getValue());
      }

      String query = builder.build().getEncodedQuery();
      // 1. url
      String outputString = query;

      final HttpURLConnection httpURLConnection = newConnection("POST",
              url, responseHandler);

      // 2. headers & parameters
      httpURLConnection.setRequestProperty("Content-Type",
              "application/x-www-form-urlencoded");
      httpURLConnection.setRequestProperty("X-Requested-With",
              "XMLHttpRequest");
      httpURLConnection.setRequestProperty("Accept",
              "application/json, text/javascript, */*; q=0.01");
      httpURLConnection.setRequestProperty("Accept-Charset",
              "UTF-8,utf-8;q=0.7,*;q=0.3");

      synchronized (mHttpClientManagerToken) {
        responseHandler.httpClientManager = mHttpClientManager;
      }
      if (responseHandler.checkHttpClientManager()) {

        // 3. connection
        responseHandler.connection = httpURLConnection;
        // 4. execute
        // 4.1 outputString
        responseHandler.outputString = outputString;
        // 4.2 threadpool
        threadPool.submit(responseHandler);
      }
    } catch (UnsupportedEncodingException e) {
      ANWDebug.log(TAG, e);
      responseHandler.onFailure(e);
    } catch (Exception e) {
      ANWDebug.log(TAG, e);
      responseHandler.onFailure(e);
    }
  }

  /**
   * POST whose body is an HttpEntity handed to the handler; apart from what newConnection adds,
   * only Content-Type is set, from contentType.
   */
  public void postAsync(String url, HttpEntity httpEntity,
                        String contentType,
                        final HttpResponseHandler responseHandler) {
    try {
      final HttpURLConnection httpURLConnection = newConnection("POST", url, responseHandler);

      // 2. headers & parameters
      httpURLConnection.setRequestProperty("Content-Type", contentType);

      synchronized (mHttpClientManagerToken) {
        responseHandler.httpClientManager = mHttpClientManager;
      }
      if (responseHandler.checkHttpClientManager()) {

        // 3. connection
        responseHandler.connection = httpURLConnection;
        // 4. execute
        // 4.1 entity
        responseHandler.httpEntity = httpEntity;
        // 4.2 threadpool
        threadPool.submit(responseHandler);
      }
    } catch (Exception e) {
      ANWDebug.log(TAG, e);
      responseHandler.onFailure(e);
    }
  }

  /**
   * All the get, post and long-polling methods except longPollingRequestImage build their
   * connections here. Each is a NetCipher HTTPS connection, registered in the connection table
   * before any setup so Dispose can disconnect it, then given the merged Cookie header, the method
   * and the User-Agent. Output is enabled only for POST. Nothing connects yet; HttpURLConnection
   * opens the socket on first use.
   */
  private HttpsURLConnection newConnection(String method, String url,  HttpResponseHandler responseHandler) throws IOException {
    URL url2 = new URL(url);
    final HttpsURLConnection httpURLConnection = NetCipher.getHttpsURLConnection(url2);
    // Uses the verifier from UrlSSLSocketFactory, which the constructor initializes, instead of
    // the default one.
    httpURLConnection.setHostnameVerifier(UrlSSLSocketFactory.getInstance().getHostnameVerifier());

    addConnection(httpURLConnection, responseHandler);

    addCookies(httpURLConnection);

    httpURLConnection.setRequestMethod(method);
    httpURLConnection.setDoOutput(method.equals("POST"));
    httpURLConnection.setRequestProperty("User-Agent",this.userAgent);

    return httpURLConnection;
  }

  /**
   * Only stored cookies whose domain matches this host, or that have no domain, are used. The
   * TreeMap keys them by name, so a name seen twice keeps the later cookie, and the header lists
   * names in sorted order joined by ';'. Worked case: stored b=2 and a=1 plus mArkaConfCookie
   * ARKA.Conf=k give a=1;b=2;ARKA.Conf=k.
   */
  private void addCookies(HttpURLConnection httpURLConnection) {
    // Stored cookies for the request host are sent first; the manually set cookies are appended when missing
    List<HttpCookie> cookies = CommonUrlRequests.getInstance().cookieManager.getCookieStore().getCookies();
    Map<String, String> cookieList = new TreeMap<String, String>();
    String host = httpURLConnection.getURL().getHost();

    for (HttpCookie i : cookies) {
      String domain = i.getDomain();
      if (domain != null && (host == null || !HttpCookie.domainMatches(domain, host))) {
        continue;
      }
      cookieList.put(i.getName(), i.toString());
    }

    String cookie = "";
    String delimiter = "";
    for (String value : cookieList.values()) {
      cookie = cookie + delimiter + value;
      delimiter = ";";
    }

    // When nothing stored matched, both manual cookies are used if both are set, and only the ARKA
    // one with a trailing ';' if the session one is missing; otherwise the Cookie header is empty.
    if (cookie.length() == 0 && !Utils.isEmpty(mArkaConfCookie) && !Utils.isEmpty(mSessionIDCookie)) {
      cookie = mArkaConfCookie + ";" + mSessionIDCookie;
    } else if (cookie.length() == 0 && !Utils.isEmpty(mArkaConfCookie)) {
      cookie = mArkaConfCookie + ";";
    } else if (cookie.length() > 0) {
      // The contains checks look for the cookie names anywhere in the header, so a stored cookie
      // with that name keeps the manual value out.
      if (!Utils.isEmpty(mArkaConfCookie) && !cookie.contains("ARKA.Conf=")) {
        cookie = cookie + ";" + mArkaConfCookie;
      }
      if (!Utils.isEmpty(mSessionIDCookie) && !cookie.contains("ASP.NET_SessionId=")) {
        cookie = cookie + ";" + mSessionIDCookie;
      }
    }

    httpURLConnection.addRequestProperty("Cookie", cookie);
  }

  /**
   * The argument is stored as is and sent raw in the Cookie header, so it needs to be a full
   * name=value pair.
   */
  public void setArkaConfCookie(String sessionID) {
    mArkaConfCookie = sessionID;
  }

  public void setSessionIdCookie(String sessionID) {
    mSessionIDCookie = sessionID;
  }

  /**
   * Empties the shared store and blanks both manual cookies, so later requests send only cookies
   * stored after this call.
   */
  public void clearCookies() {
    getInstance().cookieManager.getCookieStore().removeAll();
    mSessionIDCookie = "";
    mArkaConfCookie = "";
  }

  /**
   * Returns the value of the first stored cookie with exactly this name, across all domains, or
   * null when none matches. Any error, such as a null manager, is logged and also yields null
   * because the finally block returns value.
   */
  public String getCookieValueByName(CookieManager cookieManager, String name) {
    String value = null;
    try {
      List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
      for (HttpCookie cookie : cookies) {
        if(cookie.getName().equals(name)) {
          value = cookie.getValue();
          break;
        }
      }
    }catch (Exception e){
      ANWDebug.log(TAG, e);
    }
    finally {
      return value;
    }
  }

}
