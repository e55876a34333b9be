/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

/** An HTTP(S) proxy through which the connection tunnels. */
public class FLV_Proxy {
    public String host;
    public int port;
    public String user;
    public String password;

    public FLV_Proxy(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public Object[] ToNative() {
        return new Object[]{host, port, user, password};
    }
}
