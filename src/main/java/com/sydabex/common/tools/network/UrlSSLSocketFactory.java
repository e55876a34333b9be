/*
 * Keeps one process-wide instance, made on first use, that holds the HTTPS host name verifier
 * which was the default when it was created.
 */
package com.sydabex.common.tools.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * The TLS settings of the app's HTTPS connections: the platform's trust and host name checks.
 */
public class UrlSSLSocketFactory {

    /**
     * Made only by init, directly or through getInstance; both lock the class, so two threads
     * cannot each create one.
     */
    private static UrlSSLSocketFactory instance;
    private final HostnameVerifier hostnameVerifier;

    private UrlSSLSocketFactory() {
        // Read once here, so a default verifier set later on HttpsURLConnection does not reach
        // this instance.
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new UrlSSLSocketFactory();
        }
    }

    public static synchronized UrlSSLSocketFactory getInstance() {
        init();
        return instance;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
