/*
 * Stand-in for the conference's media server, the RTMP server whose address the conference server hands out in startV
 * and startVoIp (port 1935). It is a plain relay, not RTMP: a client opens one TCP connection a stream and says whether
 * it publishes or plays which "app/stream" name (two UTF strings), and the relay answers one byte once the stream is
 * set up; then a publisher sends length-prefixed packets, and the relay sends each to every player of that name, and
 * the length -1 to them when the publisher leaves. The app reaches it through the FLV library's stand-in
 * (stubs/device, ShadowFLVStream). It starts with the conference server.
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MediaRelay {
    /** The port of the media server in the addresses that Conference hands out. */
    public static final int PORT = 1935;
    /** The length that tells a player that the publisher of its stream left. */
    public static final int UNPUBLISHED = -1;

    private final ServerSocket socket;
    private final Map<String, Set<DataOutputStream>> players = new ConcurrentHashMap<>();

    private MediaRelay(ServerSocket socket) {
        this.socket = socket;
    }

    /** Listens on 127.0.0.1:port, each client on its own thread. */
    public static MediaRelay start(int port) throws IOException {
        MediaRelay relay = new MediaRelay(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        thread(() -> {
            try {
                while (true) {
                    Socket client = relay.socket.accept();
                    thread(() -> relay.serve(client));
                }
            } catch (IOException e) {
                // stopped
            }
        });
        return relay;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            boolean publish = "publish".equals(in.readUTF());
            Set<DataOutputStream> audience = players.computeIfAbsent(in.readUTF(), name -> ConcurrentHashMap.newKeySet());
            if (!publish) {
                audience.add(out);
            }
            out.write(0);
            out.flush();
            if (publish) {
                try {
                    for (int length; (length = in.readInt()) >= 0; ) {
                        byte[] packet = new byte[length];
                        in.readFully(packet);
                        for (DataOutputStream player : audience) {
                            send(audience, player, length, packet);
                        }
                    }
                } finally {
                    for (DataOutputStream player : audience) {
                        send(audience, player, UNPUBLISHED, null);
                    }
                }
            } else {
                try {
                    while (in.read() >= 0) {
                        // a player sends nothing; the end of its connection ends it
                    }
                } finally {
                    audience.remove(out);
                }
            }
        } catch (IOException e) {
            // the client left
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void send(Set<DataOutputStream> audience, DataOutputStream player, int length, byte[] packet) {
        try {
            synchronized (player) {
                player.writeInt(length);
                if (packet != null) {
                    player.write(packet);
                }
                player.flush();
            }
        } catch (IOException e) {
            audience.remove(player);
        }
    }

    private static void thread(Runnable work) {
        Thread t = new Thread(work, "media relay");
        t.setDaemon(true);
        t.start();
    }
}
