/*
 * Stand-in for the native side of the FLV/RTMP library's streams (see ShadowFLVConnection): media written to a published
 * stream is queued for every player of the same stream name on this device; nothing goes over a network.
 */
package standin.device;

import com.lanrotor.flvframework.FLV_Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.lanrotor.flvframework.FLV_Stream", isInAndroidSdk = false)
public class ShadowFLVStream {
    static final byte[] END = new byte[0];
    static final Map<Long, Open> streams = new ConcurrentHashMap<>();

    static class Open {
        final ShadowFLVConnection.Link link;
        final FLV_Stream stream;
        final String name, statusName;
        final boolean publish;
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        Open(ShadowFLVConnection.Link link, FLV_Stream stream, String name, String statusName, boolean publish) {
            this.link = link;
            this.stream = stream;
            this.name = name;
            this.statusName = statusName;
            this.publish = publish;
        }
    }

    static void open(long handle, ShadowFLVConnection.Link link, FLV_Stream stream, String name, String statusName, boolean publish) {
        streams.put(handle, new Open(link, stream, name, statusName, publish));
    }

    static void closeAll(ShadowFLVConnection.Link link) {
        streams.entrySet().removeIf(e -> {
            if (e.getValue().link != link) {
                return false;
            }
            e.getValue().received.add(END);
            return true;
        });
    }

    @Implementation
    protected static int FLV_StreamClose(String[] pErrorStr, long stream) {
        Open open = streams.remove(stream);
        if (open == null) {
            return ShadowFLVConnection.fail(pErrorStr, ShadowFLVConnection.CLOSED, "stream is already closed");
        }
        open.received.add(END);
        if (open.publish) {
            for (Open player : streams.values()) {
                if (!player.publish && player.name.equals(open.name)) {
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
        for (Open player : streams.values()) {
            if (!player.publish && player.name.equals(open.name)) {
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
