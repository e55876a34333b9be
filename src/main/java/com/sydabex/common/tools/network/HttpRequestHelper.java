package com.sydabex.common.tools.network;

import android.net.Uri;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Requests through CommonUrlRequests, with their answer handed to Callbacks on the thread that
 * made the request (when it has a Looper).
 */
public class HttpRequestHelper {

    public abstract static class Callbacks {
        public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody);

        /** statusCode is 0 and error set when no answer came. */
        public abstract void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error);

        /** Returns false when it consumed the answer itself; onSuccess is then not called. */
        public boolean onSuccessStream(int statusCode, Map<String, List<String>> headers, InputStream stream) {
            return true;
        }
    }

    public void getASync(String url, Callbacks callbacks) {
        CommonUrlRequests.getInstance().getAsync(url, handler(callbacks));
    }

    public void postAsync(String url, JSONObject body, Callbacks callbacks) {
        CommonUrlRequests.getInstance().postAsync(url, body, handler(callbacks));
    }

    /** Posts the JSON body to the url with the query parameters added. */
    public void postAsync(String url, JSONObject body, Callbacks callbacks, Map<String, String> queryString) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (queryString != null) {
            for (Map.Entry<String, String> parameter : queryString.entrySet()) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        postAsync(builder.build().toString(), body, callbacks);
    }

    public void postAsync(String url, Map<String, String> form, Callbacks callbacks) {
        CommonUrlRequests.getInstance().postAsync(url, form, handler(callbacks));
    }

    private static HttpResponseHandler handler(final Callbacks callbacks) {
        return new HttpResponseHandler() {
            @Override
            public boolean onSuccessStream(int statusCode, Map<String, List<String>> headers, InputStream instream) {
                return callbacks.onSuccessStream(statusCode, headers, instream);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                callbacks.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                callbacks.onFailure(statusCode, headers, responseBody, null);
            }

            @Override
            public void onFailure(Throwable error) {
                callbacks.onFailure(0, null, null, error);
            }
        };
    }
}
