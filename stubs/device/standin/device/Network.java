/*
 * Stand-in for the phone's network link (part of the device): the app's connections leave the phone through it. It is
 * the JVM's default ProxySelector, which points every connection at a SOCKS5 relay on the loopback; the relay opens the
 * connection to its destination and carries the bytes both ways. Off, it cuts the connections that it carries and
 * refuses new ones, as a phone that loses its network does, and the phone's ConnectivityManager reports no active
 * network; on, the phone is on Wi-Fi. Each change is broadcast as Android broadcasts it (CONNECTIVITY_ACTION), but not
 * kept sticky: Robolectric hands a sticky broadcast to a receiver inside its registration, which a phone does not.
 */
package standin.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

final class Network {
    private static final byte[] SUCCEEDED = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] UNREACHABLE = {5, 3, 0, 1, 0, 0, 0, 0, 0, 0};
    private static volatile boolean up = true;
    private static final Set<Socket> carried = ConcurrentHashMap.newKeySet();
    private static ServerSocket relay;

    private Network() {}

    /** From now on the app's connections go through the phone's link (the device's own run, not the tests). */
    static synchronized void install() throws IOException {
        if (relay != null) return;
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final List<Proxy> link = Collections.singletonList(new Proxy(Proxy.Type.SOCKS, relay.getLocalSocketAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return link;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        thread(() -> {
            try {
                while (true) {
                    Socket app = relay.accept();
                    thread(() -> carry(app));
                }
            } catch (IOException e) {
                // the relay is closed with the JVM
            }
        });
    }

    /** The phone's state at power-on or after a change: on Wi-Fi, or with no network; the broadcast goes out. */
    static void set(Context app, boolean on) {
        up = on;
        if (!on) {
            for (Socket s : carried) close(s);
        }
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, on, on);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(on ? wifi : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
        if (!on) change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        app.sendBroadcast(change);
    }

    /** One SOCKS5 connection: the request (no authentication, CONNECT), then the bytes both ways until either side ends. */
    private static void carry(Socket app) {
        carried.add(app);
        Socket far = new Socket(Proxy.NO_PROXY);
        try {
            DataInputStream in = new DataInputStream(app.getInputStream());
            OutputStream out = app.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            byte[] address = new byte[type == 3 ? in.readUnsignedByte() : type == 4 ? 16 : 4];
            in.readFully(address);
            String host = type == 3 ? new String(address, StandardCharsets.US_ASCII)
                    : InetAddress.getByAddress(address).getHostAddress();
            int port = in.readUnsignedShort();
            carried.add(far);
            try {
                if (!up || command != 1) throw new IOException("no network");
                far.connect(new InetSocketAddress(host, port), 10000);
            } catch (IOException e) {
                out.write(UNREACHABLE);
                throw e;
            }
            out.write(SUCCEEDED);
            thread(() -> pipe(far, app));
            pipe(app, far);
        } catch (IOException e) {
            close(app);
            close(far);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            to.shutdownOutput();
            if (from.isOutputShutdown()) {
                close(from);
                close(to);
            }
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        carried.remove(s);
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void thread(Runnable work) {
        Thread t = new Thread(work, "network link");
        t.setDaemon(true);
        t.start();
    }
}
