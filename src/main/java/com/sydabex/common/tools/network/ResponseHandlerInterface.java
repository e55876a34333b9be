package com.sydabex.common.tools.network;

import java.util.List;
import java.util.Map;

/**
 * What a request reports to the one who made it.
 */
public interface ResponseHandlerInterface {

    void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody);

    void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody);

    void onFailure(Throwable error);
}
