/*
 * Keeps one entry per user in a map guarded by a single lock, and shares one server connection
 * among the entries opened on the same address. StartVideo connects and then either publishes, for
 * my own user id, or plays, with a reader thread for each played stream. PauseVideo and
 * RefreshVideo only flip a flag that the camera callback and the reader threads both check.
 * StopVideo closes a stream and, with the last one, the connection, or parks that connection while
 * the network is down until cleanAfterReconnection closes it.
 */
package com.sydabex.anywhere.models;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.lanrotor.flvframework.FLV_Codec;
import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_Handler;
import com.lanrotor.flvframework.FLV_LogLevel;
import com.lanrotor.flvframework.FLV_Logger;
import com.lanrotor.flvframework.FLV_MediaType;
import com.lanrotor.flvframework.FLV_PlayStream;
import com.lanrotor.flvframework.FLV_PublishStream;
import com.lanrotor.flvframework.FLV_Stream;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.util.ANWDebug;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The camera video of the conference over the FLV/RTMP library, one stream a user, named by the
 * user's id on the video server of its startV order: my camera's preview frames (NV21) are published
 * as JPEG pictures, at most at the order's frame rate; the pictures of the other users' streams are
 * played and handed to the screens (ANWController.sendRequestUpdateVideo).
 */
public class ANWVideo implements Camera.PreviewCallback, FLV_Logger, FLV_Handler {
    private static final String TAG = "ANWVideo";

    /** The last tile position (ANWViewManager) whose stream is played. */
    private static final int MAX_STREAM_POSITION = 4;

    private static ANWVideo instance;

    public static synchronized ANWVideo getInstance() {
        if (instance == null) {
            instance = new ANWVideo();
        }
        return instance;
    }

    /** While the video screen is hidden, the pictures of the others are not decoded. */
    public boolean onBackground = false;

    /**
     * Guards streams, connection, connectionUrl and connectionGhost; connect and release assume
     * the caller already holds it.
     */
    private final Object token = new Object();
    private FLV_Connection connection;
    private String connectionUrl;
    /** A connection closed while the network was away; closed for good after the reconnection. */
    private FLV_Connection connectionGhost;
    /**
     * Keyed by user id, so a user has at most one stream; it is a plain HashMap and is touched
     * only under token.
     */
    private final Map<String, VideoStream> streams = new HashMap<>();

    private class VideoStream {
        final String userId;
        final boolean mine;
        final long frameInterval;
        FLV_PublishStream publish;
        FLV_PlayStream play;
        FLV_Connection link;
        /**
         * Volatile because the camera callback and the reader threads read it without taking
         * token.
         */
        volatile boolean paused;
        /**
         * Starts at 0, so the first frame always passes the throttle.
         */
        long lastFrame;

        VideoStream(String userId, boolean mine, String framesPerSecond) {
            this.userId = userId;
            this.mine = mine;
            int fps = parse(framesPerSecond, 10);
            // Milliseconds between published frames: "15" gives 1000/15 = 66 ms, while "0", a
            // negative number, null or non-numeric text all fall back to 10 fps, 100 ms.
            this.frameInterval = 1000L / (fps > 0 ? fps : 10);
        }
    }

    private ANWVideo() {
    }

    public int getMaxStreamPosition() {
        return MAX_STREAM_POSITION;
    }

    /**
     * Opens the stream of a user; a stream already open is resumed.
     */
    public void StartVideo(String confRef, String userID, String protocole, String serverAddr, String tokenID,
                           String mainSpeakerBandwidth, String secondarySpeakersBandwidth, String hiddenUsersBandwidth,
                           String framesPerSecond, String width, String height) {
        // Any exception, including a failed connection or a null userID, is only logged; the map
        // entry is put last, so a failed start leaves no entry behind and a later call tries
        // again.
        try {
            synchronized (token) {
                VideoStream stream = streams.get(userID);
                // A stream already open is only unpaused; the new server, rate and other arguments
                // are ignored until that user's stream is stopped.
                if (stream != null) {
                    stream.paused = false;
                    return;
                }
                // Reuses the shared connection when the address is the same; a new address
                // replaces it, closing the old one only if no stream still uses it.
                FLV_Connection link = connect(protocole + "://" + serverAddr);
                boolean mine = userID.equals(ANWConferenceController.getInstance().getMyWebUserId());
                stream = new VideoStream(userID, mine, framesPerSecond);
                stream.link = link;
                FLV_CodecContext context = new FLV_CodecContext();
                context.mediaType = FLV_MediaType.VIDEO;
                context.codec = FLV_Codec.CODEC_NONE;
                final String id = userID;
                FLV_Handler status = new FLV_Handler() {
                    public void handler(String arg) {
                        ANWDebug.log(TAG, "Video stream " + id + ": " + arg);
                    }
                };
                // My own id publishes the camera and any other id plays; the reader thread starts
                // before the entry is stored.
                if (mine) {
                    stream.publish = link.Publish(userID, status, context, null);
                } else {
                    stream.play = link.Play(userID, status, context);
                    startPlaying(stream);
                }
                streams.put(userID, stream);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void PauseVideo(String userID) {
        synchronized (token) {
            VideoStream stream = streams.get(userID);
            if (stream != null) {
                stream.paused = true;
            }
        }
    }

    public void RefreshVideo(String userID) {
        synchronized (token) {
            VideoStream stream = streams.get(userID);
            if (stream != null) {
                stream.paused = false;
            }
        }
    }

    /**
     * Closes the stream of a user, and the connection with the last stream.
     */
    public void StopVideo(String userID) {
        synchronized (token) {
            // Removed before the release below, so release's scan no longer counts this stream
            // among the users of its connection.
            VideoStream stream = streams.remove(userID);
            if (stream == null) {
                return;
            }
            close(stream.publish);
            close(stream.play);
            // A link other than the current connection belongs to an address that has since been
            // replaced; it is closed once no remaining stream uses it.
            if (stream.link != null && stream.link != connection) {
                release(stream.link);
            }
            if (streams.isEmpty() && connection != null) {
                try {
                    // With the network up, the connection closes now. Without it, the connection
                    // is parked as the ghost, closing any ghost parked before, and it is cleared
                    // below even when closing throws, so the next StartVideo opens a fresh
                    // connection.
                    if (NetworkController.getInstance().checkConnection(false)) {
                        connection.Close();
                    } else {
                        if (connectionGhost != null) {
                            connectionGhost.Close();
                        }
                        connectionGhost = connection;
                    }
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }
                connection = null;
                connectionUrl = null;
            }
        }
    }

    public void cleanAfterReconnection() {
        synchronized (token) {
            try {
                if (connectionGhost != null) {
                    ANWDebug.log(TAG, "Close old video connection");
                    connectionGhost.Close();
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
            // Cleared even when closing fails, so the same connection is not closed here twice.
            connectionGhost = null;
        }
    }

    /**
     * A preview frame of my camera (NV21), published as JPEG unless my stream is paused or the
     * previous frame is too recent.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        VideoStream stream;
        synchronized (token) {
            // Only the lookup holds the lock; conversion and compression run outside it, so they
            // don't block StartVideo and StopVideo.
            stream = streams.get(ANWConferenceController.getInstance().getMyWebUserId());
        }
        if (stream == null || stream.publish == null || stream.paused || data == null || camera == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // With a 100 ms interval and frames every 33 ms after one published at t, the frames at
        // t+33 and t+66 are dropped and the one at t+100 goes on.
        if (now - stream.lastFrame < stream.frameInterval) {
            return;
        }
        // Set before encoding, so a frame that fails to encode still uses up its slot.
        stream.lastFrame = now;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Bitmap picture = Bitmap.createBitmap(argb(data, size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
            picture.recycle();
            stream.publish.Write(jpeg.toByteArray());
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The colours of an NV21 frame (the camera's preview format): a luma plane, then the chroma
     * pairs (V, U) of each 2x2 block.
     */
    private static int[] argb(byte[] nv21, int width, int height) {
        // Expects at least width*height*3/2 bytes: the luma plane, then one interleaved chroma row
        // for every two pixel rows.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows y and y+1 share a chroma row: for width 4 and height 2, both rows start their
            // chroma at index 8.
            int chroma = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Fixed point with 10 fractional bits, undone by clamp's shift: Y 235 with neutral
                // chroma (128) gives 219 * 1192 = 261048, and clamp returns 254 for each channel.
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                // x & ~1 rounds x down to even, so pixels x and x+1 share the V at the even offset
                // and the U after it.
                int v = (nv21[chroma + (x & ~1)] & 0xff) - 128;
                int u = (nv21[chroma + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        // 262143 has 18 bits set, so the shifted result stays within 0..255: 300000 clamps to 255
        // and any negative value to 0.
        return Math.min(Math.max(value, 0), 262143) >> 10;
    }

    private FLV_Connection connect(String url) throws Exception {
        if (connection != null && !url.equals(connectionUrl)) {
            release(connection);
            connection = null;
        }
        if (connection == null) {
            connection = new FLV_Connection(this, url, null, this);
            connectionUrl = url;
        }
        return connection;
    }

    /** Closes a connection that no open stream uses any more. */
    private void release(FLV_Connection link) {
        // A linear scan over the open streams; the caller must already have removed the stream
        // being stopped, or its own link would keep the connection open.
        for (VideoStream other : streams.values()) {
            if (other.link == link) {
                return;
            }
        }
        try {
            link.Close();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void startPlaying(final VideoStream stream) {
        // One thread per played stream, named after the user; it reads until Read or the screens
        // throw, and that exception is logged as the end of the video.
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (stream.play != null) {
                        byte[] picture = stream.play.Read();
                        // Pictures that arrive while paused or in the background are still read,
                        // then dropped without being decoded.
                        if (picture == null || picture.length == 0 || stream.paused || onBackground) {
                            continue;
                        }
                        ImageController.BitmapWithKey bitmap = ImageController.getInstance().createBitmap(picture, "video " + stream.userId);
                        if (bitmap != null) {
                            ANWController.getInstance().sendRequestUpdateVideo(stream.userId, bitmap, false);
                        }
                    }
                } catch (Exception e) {
                    ANWDebug.log(TAG, "Video of " + stream.userId + " ended: " + e);
                }
            }
        }, "VIDEO_Play_" + stream.userId).start();
    }

    private static void close(FLV_Stream stream) {
        // Null-safe and never throws, so StopVideo goes on to the connection even when closing a
        // stream fails.
        try {
            if (stream != null) {
                stream.Close();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private static int parse(String value, int otherwise) {
        try {
            // Any failure, null or text such as "12.5" included, gives the fallback.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return otherwise;
        }
    }

    @Override
    public void handler(FLV_LogLevel level, String message) {
        ANWDebug.log(TAG, "[" + level.name() + "] " + message, ANWDebug.eSeverityType.VERBOSE);
    }

    /** Status of the video connection. */
    @Override
    public void handler(String status) {
        ANWDebug.log(TAG, "Connection: " + status);
    }
}
