/*
 * Satisfies HttpResponseHandler with callbacks that do nothing, so a request can be sent without
 * reacting to its success, its error status or a thrown error.
 */
package com.sydabex.common.tools.network;

import java.util.List;
import java.util.Map;

/**
 * A handler for requests whose answer nobody waits for.
 */
public class EmptyHttpResponseHandler extends HttpResponseHandler {

    @Override
    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    @Override
    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    @Override
    public void onFailure(Throwable error) {
    }
}
