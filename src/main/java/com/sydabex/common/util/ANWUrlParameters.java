package com.sydabex.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "P" parameter of a conference link: the link's key/value pairs, URL-encoded as a query
 * ("k1=v1&k2=v2") and carried as URL-safe Base64, so the whole set travels in one parameter.
 */
public class ANWUrlParameters {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private final Map<String, String> values = new LinkedHashMap<>();

    public ANWUrlParameters(String P) throws UnsupportedEncodingException {
        String query;
        try {
            query = new String(Base64.decode(P, FLAGS), "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException("not a link parameter: " + P);
        }
        for (String pair : query.split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equal), "UTF-8"), URLDecoder.decode(pair.substring(equal + 1), "UTF-8"));
            }
        }
    }

    /** The value of the key, or null when the link does not carry it. */
    public String getValue(String key) {
        return values.get(key);
    }

    /** Encodes the pairs (key, value, key, value, ...); a null value is sent empty. */
    public static String toCryptedString(String[] keyValuePairs) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(keyValuePairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValuePairs[i + 1] == null ? "" : keyValuePairs[i + 1], "UTF-8"));
        }
        return Base64.encodeToString(query.toString().getBytes("UTF-8"), FLAGS);
    }
}
