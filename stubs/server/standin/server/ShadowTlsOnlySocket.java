/*
 * Stand-in for the SNI hook that NetCipher finds on Android's TLS sockets: under Robolectric the JVM's sockets (Conscrypt or
 * the JDK's) do not expose a public setHostname(String), so NetCipher's reflective call fails and every CommonUrlRequests
 * HTTPS request with it. This shadow sets the server name on the wrapped socket through SSLParameters instead.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin.server;

import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "info.guardianproject.netcipher.client.TlsOnlySocketFactory$DelegateSSLSocket", isInAndroidSdk = false)
public class ShadowTlsOnlySocket {
    @RealObject
    private Object real;

    @Implementation
    protected Object setHostname(String host) {
        SSLSocket delegate = ReflectionHelpers.getField(real, "delegate");
        SSLParameters parameters = delegate.getSSLParameters();
        parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        delegate.setSSLParameters(parameters);
        return real;
    }
}
