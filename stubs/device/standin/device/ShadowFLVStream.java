/*
 * Stand-in for the native side of the FLV/RTMP library's streams (see ShadowFLVConnection). A stream of a connection to
 * rtmp://host[:port]/app goes over TCP to the media server at that address (the conference server's stand-in relay,
 * stubs/server MediaRelay, which passes each published packet to the players of the same app and stream name on every
 * phone); the socket leaves through the phone's network (Network). The in-process VoIP bridge's own streams, and all
 * streams when no media server answers, stay on this device: media written to a published stream is queued for every
 * player of the same stream name here.
 */
package standin.device;

import com.lanrotor.flvframework.FLV_Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "com.lanrotor.flvframework.FLV_Stream", isInAndroidSdk = false)
public class ShadowFLVStream {
    static final byte[] END = new byte[0];
    /** The media server's address and the stream's app in a connection's URL; RTMP's port unless one is given. */
    static final Pattern SERVER = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/:?]+)(?::(\\d+))?/([^?]+)");
    static final int RTMP_PORT = 1935;
    static final Map<Long, Open> streams = new ConcurrentHashMap<>();

    static class Open {
        final ShadowFLVConnection.Link link;
        final FLV_Stream stream;
        final String name, statusName;
        final boolean publish;
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        /** The connection to the media server, or null for a stream that stays on this device. */
        Socket server;
        DataOutputStream out;

        Open(ShadowFLVConnection.Link link, FLV_Stream stream, String name, String statusName, boolean publish) {
            this.link = link;
            this.stream = stream;
            this.name = name;
            this.statusName = statusName;
            this.publish = publish;
        }
    }

    static void open(long handle, ShadowFLVConnection.Link link, FLV_Stream stream, String name, String statusName, boolean publish) {
        Open open = new Open(link, stream, name, statusName, publish);
        Matcher server = SERVER.matcher(link.url);
        if (server.find() && !bridged(link)) {
            connect(open, server.group(1), server.group(2) != null ? Integer.parseInt(server.group(2)) : RTMP_PORT, server.group(3));
        }
        streams.put(handle, open);
    }

    /** A stream of a call of the in-process VoIP bridge: the bridge is its far end, on this device. */
    static boolean bridged(ShadowFLVConnection.Link link) {
        VoiceBridge bridge = VoiceBridge.current();
        return bridge != null && bridge.calls(link);
    }

    /** Publishes or plays "app/name" at the media server; with none there, the stream stays on this device. */
    static void connect(Open open, String host, int port, String app) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(open.publish ? "publish" : "play");
            out.writeUTF(app + "/" + open.name);
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            in.readUnsignedByte();
            socket.setSoTimeout(0);
            open.server = socket;
            open.out = out;
            if (!open.publish) {
                Thread receiver = new Thread(() -> receive(open, in), "FLV stream " + open.name);
                receiver.setDaemon(true);
                receiver.start();
            }
        } catch (IOException e) {
            open.link.log(2, "no media server at " + host + ":" + port + " (" + e + "); the stream stays on the device");
            close(socket);
        }
    }

    /** A player's packets from the media server, until the stream or its connection ends. */
    static void receive(Open open, DataInputStream in) {
        try {
            while (true) {
                int length = in.readInt();
                if (length < 0) {
                    open.link.later(open.stream, open.statusName, ShadowFLVConnection.status("status", "NetStream.Play.UnpublishNotify", null));
                    continue;
                }
                byte[] packet = new byte[length];
                in.readFully(packet);
                open.received.add(packet);
            }
        } catch (IOException e) {
            open.received.add(END);
        }
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void closeAll(ShadowFLVConnection.Link link) {
        streams.entrySet().removeIf(e -> {
            if (e.getValue().link != link) {
                return false;
            }
            end(e.getValue());
            return true;
        });
    }

    static void end(Open open) {
        open.received.add(END);
        if (open.server != null) {
            close(open.server);
        }
    }

    @Implementation
    protected static int FLV_StreamClose(String[] pErrorStr, long stream) {
        Open open = streams.remove(stream);
        if (open == null) {
            return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.CLOSED, "stream is already closed");
        }
        end(open);
        if (open.publish && open.server == null) {
            for (Open player : streams.values()) {
                if (!player.publish && player.server == null && player.name.equals(open.name)) {
                    player.link.later(player.stream, player.statusName,
                            ShadowFLVConnection.status("status", "NetStream.Play.UnpublishNotify", null));
                }
            }
        }
        return ShadowFLVConnection.OK;
    }

    @Implementation
    protected static int FLV_StreamWrite(String[] pErrorStr, long stream, byte[] data) {
        Open open = streams.get(stream);
        if (open == null || !open.publish) {
            return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.CLOSED, "no open publish stream");
        }
        if (data == null) {
            return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.INVALID_PARAMETER, "no data");
        }
        if (open.server != null) {
            try {
                synchronized (open.out) {
                    open.out.writeInt(data.length);
                    open.out.write(data);
                    open.out.flush();
                }
            } catch (IOException e) {
                return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.CONNECTION, "the media server is gone: " + e);
            }
            return ShadowFLVConnection.OK;
        }
        for (Open player : streams.values()) {
            if (!player.publish && player.server == null && player.name.equals(open.name)) {
                player.received.add(data.clone());
            }
        }
        return ShadowFLVConnection.OK;
    }

    /** Waits up to a second for a packet; returns an empty packet when none came, and fails once the stream is closed. */
    @Implementation
    protected static int FLV_StreamRead(String[] pErrorStr, long stream, byte[][] pData) {
        Open open = streams.get(stream);
        if (open == null || open.publish) {
            return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.CLOSED, "no open play stream");
        }
        try {
            byte[] data = open.received.poll(1, TimeUnit.SECONDS);
            if (data == END) {
                return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.CLOSED, "stream closed");
            }
            pData[0] = data != null ? data : new byte[0];
            return ShadowFLVConnection.OK;
        } catch (InterruptedException e) {
            return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.UNKNOWN, "interrupted");
        }
    }
}
