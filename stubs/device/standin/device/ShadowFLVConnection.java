/*
 * Stand-in for the native side of the FLV/RTMP streaming library (its .so files cannot load here): a Robolectric shadow of
 * FLV_Connection's native methods. It keeps connection and stream handles, calls the Java callbacks by the names it is given,
 * passes published media to the players of the same stream name (through the media server at the connection's address,
 * see ShadowFLVStream), and hands remote calls to a far end (a Peer): by default the VoIP bridge (VoiceBridge), on this
 * device.
 */
package standin.device;

import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_Stream;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers every native call of FLV_Connection in memory, with no network and no native code: each
 * FLV_* method checks its handle and arguments, reports a failure code with a message in
 * pErrorStr[0], and otherwise returns OK. Connection, stream and loop-back handles come from one
 * shared counter, so they never collide. Status, log and handler callbacks are found by name
 * through reflection and run later, in order, on the connection's single event thread. FLV_Close
 * shuts that thread down.
 */
@Implements(className = "com.lanrotor.flvframework.FLV_Connection", isInAndroidSdk = false)
public class ShadowFLVConnection {
    static final int OK = 0, UNKNOWN = 1, INVALID_PARAMETER = 2, CONNECTION = 3, CLOSED = 4;
    static final AtomicLong handles = new AtomicLong();
    static final Map<Long, Link> links = new ConcurrentHashMap<>();

    /** The far end of every connection: the server that answers calls (the VoIP bridge unless a test sets another). Without one, calls fail. */
    public interface Peer {
        void onConnect(Link link);

        /** Answers a call of the client; the reply goes to link.reply(replyHandler, ...). */
        void onCall(Link link, String method, String parameters, Object replyHandler);

        /** The client closed the connection. */
        void onClose(Link link);
    }

    public static volatile Peer peer = new VoiceBridge();

    /** One open connection as the far end sees it. */
    public static class Link {
        public final String url;
        public final Object[] proxy;
        final Object owner;
        final String loggerName, statusName;
        final Map<String, List<Object>> callbacks = new ConcurrentHashMap<>();
        final ExecutorService events = Executors.newSingleThreadExecutor();

        Link(Object owner, String url, Object[] proxy, String loggerName, String statusName) {
            this.owner = owner;
            this.url = url;
            this.proxy = proxy;
            this.loggerName = loggerName;
            this.statusName = statusName;
        }

        /** Calls every handler that the client registered under the name, as a server call does. */
        public void invoke(String name, String argument) {
            List<Object> handlers = callbacks.get(name);
            if (handlers != null) {
                for (Object handler : new ArrayList<>(handlers)) {
                    reply(handler, argument);
                }
            }
        }

        public void reply(Object handler, String argument) {
            if (handler != null) {
                later(handler, "handler", argument);
            }
        }

        public void status(String level, String code) {
            later(owner, statusName, ShadowFLVConnection.status(level, code, null));
        }

        /** The server ends the connection. */
        public void close() {
            status("status", "NetConnection.Connect.Closed");
        }

        void log(int priority, String text) {
            events.execute(() -> callByName(owner, loggerName, new Class<?>[]{int.class, String.class}, priority, text));
        }

        void later(Object target, String method, String argument) {
            events.execute(() -> callByName(target, method, new Class<?>[]{String.class}, argument));
        }
    }

    static String status(String level, String code, String description) {
        try {
            return new JSONObject().put("level", level).put("code", code).put("value", code)
                    .put("description", description != null ? description : code).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void callByName(Object target, String name, Class<?>[] types, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    static int fail(String[] pErrorStr, int code, String message) {
        pErrorStr[0] = message;
        return code;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // the native libraries are not loaded
    }

    @Implementation
    protected static int FLV_Connect(String[] pErrorStr, FLV_Connection connection, String loggerFunctionName, String pServerUrl,
                                     Object[] pProxy, String statusCallbackName, long[] ppconnection) {
        if (pServerUrl == null || !pServerUrl.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.+")) {
            return fail(pErrorStr, INVALID_PARAMETER, "invalid server url: " + pServerUrl);
        }
        Link link = new Link(connection, pServerUrl, pProxy, loggerFunctionName, statusCallbackName);
        long handle = handles.incrementAndGet();
        links.put(handle, link);
        ppconnection[0] = handle;
        link.log(3, "connected to " + pServerUrl);
        link.status("status", "NetConnection.Connect.Success");
        Peer far = peer;
        if (far != null) {
            far.onConnect(link);
        }
        return OK;
    }

    @Implementation
    protected static int FLV_Call(String[] pErrorStr, long connection, String methodName, String parameters, Object callReplyHandler) {
        Link link = links.get(connection);
        if (link == null) {
            return fail(pErrorStr, CLOSED, "connection is closed");
        }
        link.log(5, "call " + methodName);
        Peer far = peer;
        if (far != null) {
            far.onCall(link, methodName, parameters, callReplyHandler);
        } else {
            link.reply(callReplyHandler, status("error", "NetConnection.Call.Failed", "no server answers " + methodName));
        }
        return OK;
    }

    @Implementation
    protected static int FLV_AddCallbackHandler(String[] pErrorStr, long connection, String name, Object handler) {
        Link link = links.get(connection);
        if (link == null) {
            return fail(pErrorStr, CLOSED, "connection is closed");
        }
        link.callbacks.computeIfAbsent(name, n -> new ArrayList<>()).add(handler);
        return OK;
    }

    @Implementation
    protected static int FLV_RemoveCallbackHandler(String[] pErrorStr, long connection, String name, Object handler) {
        Link link = links.get(connection);
        if (link == null) {
            return fail(pErrorStr, CLOSED, "connection is closed");
        }
        List<Object> handlers = link.callbacks.get(name);
        if (handlers == null || !handlers.remove(handler)) {
            return fail(pErrorStr, INVALID_PARAMETER, "no handler registered for " + name);
        }
        return OK;
    }

    @Implementation
    protected static int FLV_Publish(String[] pErrorStr, long connection, FLV_Stream stream, String name, String statusCallbackName,
                                     int[] pVideoCodecContext, int[] pAudioCodecContext, long[] ppstream) {
        return open(pErrorStr, connection, stream, name, statusCallbackName, true, ppstream);
    }

    @Implementation
    protected static int FLV_Play(String[] pErrorStr, long connection, FLV_Stream stream, String name, String statusCallbackName,
                                  int[] pAudioCodecContext, long[] ppstream) {
        return open(pErrorStr, connection, stream, name, statusCallbackName, false, ppstream);
    }

    static int open(String[] pErrorStr, long connection, FLV_Stream stream, String name, String statusCallbackName, boolean publish, long[] ppstream) {
        Link link = links.get(connection);
        if (link == null) {
            return fail(pErrorStr, CLOSED, "connection is closed");
        }
        if (name == null || name.isEmpty()) {
            return fail(pErrorStr, INVALID_PARAMETER, "a stream needs a name");
        }
        long handle = handles.incrementAndGet();
        ShadowFLVStream.open(handle, link, stream, name, statusCallbackName, publish);
        ppstream[0] = handle;
        link.later(stream, statusCallbackName, status("status", publish ? "NetStream.Publish.Start" : "NetStream.Play.Start", null));
        return OK;
    }

    @Implementation
    protected static int FLV_SetSqueezingParameters(String[] pErrorStr, long connection, int min_frames, int max_frames_loss, int max_time_loss) {
        if (!links.containsKey(connection)) {
            return fail(pErrorStr, CLOSED, "connection is closed");
        }
        if (min_frames < 0 || max_frames_loss < 0 || max_time_loss < 0) {
            return fail(pErrorStr, INVALID_PARAMETER, "negative squeezing parameter");
        }
        return OK;
    }

    static final Map<Long, int[]> loopBacks = new ConcurrentHashMap<>();

    @Implementation
    protected static int FLV_LoopBackInit(String[] pErrorStr, int[] pInputAudioCodecContextRawData, int[] pOutputAudioCodecContextRawData,
                                          int encodingSPPMode, long[] ppaudioCodecData) {
        if (pInputAudioCodecContextRawData == null || pOutputAudioCodecContextRawData == null) {
            return fail(pErrorStr, INVALID_PARAMETER, "both codec contexts are needed");
        }
        long handle = handles.incrementAndGet();
        loopBacks.put(handle, pOutputAudioCodecContextRawData);
        ppaudioCodecData[0] = handle;
        return OK;
    }

    /** The codecs are plain PCM here, so the audio passes through unchanged. */
    @Implementation
    protected static int FLV_LoopBack(String[] pErrorStr, long paudioCodecData, byte[] input, byte[][] pOuput, byte inDTMF, byte outDTMF) {
        if (!loopBacks.containsKey(paudioCodecData)) {
            return fail(pErrorStr, INVALID_PARAMETER, "unknown loop back");
        }
        pOuput[0] = input != null ? input.clone() : new byte[0];
        return OK;
    }

    @Implementation
    protected static int FLV_LoopBackRelease(String[] pErrorStr, long paudioCodecData) {
        return loopBacks.remove(paudioCodecData) != null ? OK : fail(pErrorStr, INVALID_PARAMETER, "unknown loop back");
    }

    @Implementation
    protected static int FLV_Close(String[] pErrorStr, long connection) {
        Link link = links.remove(connection);
        if (link == null) {
            return fail(pErrorStr, CLOSED, "connection is already closed");
        }
        ShadowFLVStream.closeAll(link);
        link.events.shutdown();
        Peer far = peer;
        if (far != null) {
            far.onClose(link);
        }
        return OK;
    }
}
