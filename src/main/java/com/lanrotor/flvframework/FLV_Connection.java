package com.lanrotor.flvframework;

import java.util.ArrayList;
import java.util.List;

public class FLV_Connection {
    private FLV_Logger _logger;
    private FLV_Handler _statusHandler;
    private List<FLV_Stream> streams = new ArrayList();
    private long nativeConnection = 0;

    static {
        // Loaded in this order so each library is present before the ones listed after it.
        // FlvFramework holds the native methods declared at the end of this class and comes last.
        System.loadLibrary("c++_shared");
        System.loadLibrary("avutil-55");
        System.loadLibrary("swresample-2");
        System.loadLibrary("swscale-4");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("postproc-54");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("avdevice-57");
        System.loadLibrary("FlvFramework");
    }

    /**
     * Open a new connection to a Flash Video content server.
     * The path passed to the resource can contain parameters as in a url string.
     *
     * @param logger       A logger that implements interface com.lanrotor.flvframework.FLV_Logger.
     * @param pServerUrl   Url to connect to as looking like the following: "rtmp://hostname[:port][/app]"
     * @param pProxy       Proxy configuration if required (can be null)
     * @param statusHandler Handler receiving connection status updates.
     */
    public FLV_Connection(FLV_Logger logger, String pServerUrl, FLV_Proxy pProxy, FLV_Handler statusHandler) throws FLV_Exception {
        _logger = logger;
        _statusHandler = statusHandler;
        // One-element arrays act as out parameters for the native call. pErrorStr[0] carries the
        // error text and may still be null when the exception is built.
        String[] pErrorStr = new String[]{null};
        long[] pConnection = new long[]{0};
        // The strings "logger" and "statusHandler" match the names of the private callback methods
        // of this class. Keep them in step if those methods are renamed. A null proxy is passed
        // through as null.
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Connect(pErrorStr, this, "logger", pServerUrl, (pProxy != null) ? (pProxy.ToNative()) : (null), "statusHandler", pConnection)) ;
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
        // Set only after ERROR_OK, so a failed constructor never leaves a handle in this object.
        nativeConnection = pConnection[0];
    }

    /**
     * Runs Close when the object is collected, in case the caller never did. Errors are dropped
     * because nothing can act on them here.
     */
    @Override
    public void finalize() {
        try {
            Close();
        }
        catch (FLV_Exception e) {
            // nothing to do here
        }
    }

    /**
     * Closes every stream first, then releases the native connection. Calling it again is
     * harmless: the list is already empty and the handle is already 0.
     */
    public void Close() throws FLV_Exception {
        Object[] localStreams;
        // Copies and clears the list under its lock, then closes the streams outside the lock. The
        // same list is handed to each stream, so the stream Close calls run without holding it.
        synchronized (streams) {
            localStreams = streams.toArray();
            streams.clear();
        }
        for (int i = 0; i < localStreams.length; i++) {
            ((FLV_Stream)localStreams[i]).Close();
        }
        if (nativeConnection != 0) {
            long toDelete = nativeConnection;
            // Cleared before the native call, so a second Close, or finalize after Close, never
            // frees the same handle twice, even when FLV_Close reports an error.
            nativeConnection = 0;
            String[] pErrorStr = new String[]{null};
            FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Close(pErrorStr, toDelete));
            if (errorCode != FLV_ErrorCode.ERROR_OK) {
                throw new FLV_Exception(errorCode, pErrorStr[0]);
            }
        }
    }

    private void logger(int priority, String text)
    {
        // The native priority is mapped to a level before the null check. Messages are dropped
        // when no logger was given.
        FLV_LogLevel level = FLV_LogLevel.getFromValue(priority);
        if (_logger != null)
        {
            _logger.handler(level, text);
        }
    }

    private void statusHandler(String data) {
        if (_statusHandler != null) {
            _statusHandler.handler(data);
        }
    }

    /**
     * @param methodName  Name of remote function to call. Command string can contain parameters as in a url string.
     * User can append on this string as he wants.
     * @param parameters  Parameters string as JSON formatted string
     * @param callReplyHandler Handler receiving the response of the call
     */
    public void Call(String methodName, String parameters, FLV_Handler callReplyHandler) throws FLV_Exception {
        String[] pErrorStr = new String[] { null };
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Call(pErrorStr, nativeConnection, methodName, parameters, callReplyHandler));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
    }


    /**
     * Register callback handler for specified server command
     *
     * @param name      Name of callback method to register. Parameter string can contain parameters as in a url string.
     *                  User can append on this string as he wants.
     * @param handler   Handler for server calls
     */
    public void AddCallbackHandler(String name, FLV_Handler handler) throws FLV_Exception {
        String[] pErrorStr = new String[]{null};
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_AddCallbackHandler(pErrorStr, nativeConnection, name, handler));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
    }

    /**
     * Remove a specific callback handler from call back handlers list by its name
     *
     * @param  name  Name of callback method to remove. Parameter string can contain parameters as in a url string.
     *               User can append on this string as he wants.
     * @param  handler   Handler for server calls
    */
    public void RemoveCallbackHandler(String name, FLV_Handler handler) throws FLV_Exception {
        String[] pErrorStr = new String[]{null};
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_RemoveCallbackHandler(pErrorStr, nativeConnection, name, handler));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
    }

    /**
     * Start publishing using an encoded media data
     *
     *@param  name Name of stream to publish to
     *@param  statusHandler  Handler receiving stream status updates
    */
    public FLV_PublishStream Publish(String name, FLV_Handler statusHandler, FLV_CodecContext videoCodecContext, FLV_CodecContext audioCodecContext) throws FLV_Exception {
        // The stream object exists before the native call because the native side receives it in
        // the call. On any failure it is closed rather than returned.
        FLV_PublishStream res = new FLV_PublishStream(streams, statusHandler);
        try {
            String[] pErrorStr = new String[]{null};
            long[] pStream = new long[]{0};
            // "statusHandler" is passed along with res as the callback name for stream status.
            // Either codec context may be null.
            FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Publish(pErrorStr, nativeConnection, res, name, "statusHandler",
                    (videoCodecContext != null) ? (videoCodecContext.ToNative()) : null,
                    (audioCodecContext != null) ? (audioCodecContext.ToNative()) : null,
                    pStream));
            if (errorCode != FLV_ErrorCode.ERROR_OK) {
                throw new FLV_Exception(errorCode, pErrorStr[0]);
            }
            // The native handle is attached only on ERROR_OK.
            res.setNativeStream(pStream[0]);

        } catch (FLV_Exception e) {
            res.Close();
            throw e;
        } catch (Exception e) {
            res.Close();
            throw new FLV_Exception(FLV_ErrorCode.ERROR_UNKNOWN, "Unhandled exception in Publish wrapper", e);
        }
        return res;
    }

    /**
     * Start playing to receive encoded media data.
     *
     * @param  name  Name of stream to play. Parameter string can contain parameters as in a url string. User can append
     *               on this string as he wants.
     */
    public FLV_PlayStream Play(String name, FLV_Handler statusHandler, FLV_CodecContext audioCodecContext) throws FLV_Exception {
        // Same construction and cleanup rules as Publish, with only an audio codec context.
        FLV_PlayStream res = new FLV_PlayStream(streams, statusHandler);
        try {
            String[] pErrorStr = new String[]{null};
            long[] pStream = new long[]{0};
            FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Play(pErrorStr, nativeConnection, res, name, "statusHandler",
                    (audioCodecContext != null) ? (audioCodecContext.ToNative()) : null,
                    pStream));
            if (errorCode != FLV_ErrorCode.ERROR_OK) {
                throw new FLV_Exception(errorCode, pErrorStr[0]);
            }
            res.setNativeStream(pStream[0]);
        }
        catch (FLV_Exception e) {
            res.Close();
            throw e;
        } catch (Exception e) {
            res.Close();
            throw new FLV_Exception(FLV_ErrorCode.ERROR_UNKNOWN, "Unhandled exception in Play wrapper", e);
        }
        return res;
    }

    /**
     * Setup received data queue threshold limits used by the native layer when dropping buffered media frames.
     *
     * @param min_frames       - Minimum number of frames in the received buffered queue.
     * @param max_frames_loss - Maximum number of frames that may be lost.
     * @param max_time_loss    - Maximum time that may be lost.
     */
    public void SetSqueezingParameters(int min_frames, int max_frames_loss, int max_time_loss) throws FLV_Exception {
        String[] pErrorStr = new String[]{null};
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_SetSqueezingParameters(pErrorStr, nativeConnection, min_frames, max_frames_loss, max_time_loss));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
    }

    /**
     * Create and initialize a loop back audio codec context.
     *
     * @return Object used to identify the initialized codec context
    */
    public static Object LoopBackInit(FLV_CodecContext inputAudioCodecContext, FLV_CodecContext outputAudioCodecContext, int encodingSPPMode) throws FLV_Exception {
        String[] pErrorStr = new String[]{null};
        long[] pLoopback = new long[]{0};
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_LoopBackInit(pErrorStr, (inputAudioCodecContext != null) ? (inputAudioCodecContext.ToNative()) : null, (outputAudioCodecContext != null) ? (outputAudioCodecContext.ToNative()) : null, encodingSPPMode, pLoopback));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
        throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
        return new Long(pLoopback[0]);
    }


    /**
     * Loop back audio stream.
     *
     * @param audioCodecData  Object used to identify codec initialized context
    */
    public static byte[] LoopBack(Object audioCodecData, byte[] input, byte inDTMF, byte outDTMF) throws FLV_Exception {
        String[] pErrorStr = new String[] { null };
        byte[][] pOuput = new byte[][] { null };
        // The handle is unboxed with a cast, so passing any object other than the one from
        // LoopBackInit throws ClassCastException. The result comes back through pOuput[0].
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_LoopBack(pErrorStr, ((Long)audioCodecData).longValue(), input, pOuput, inDTMF, outDTMF));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
        return pOuput[0];
    }

    /**
     * Release audio codec context allocated with LoopBackInit
    */
    public static void LoopBackRelease(Object audioCodecData) throws FLV_Exception {
        String[] pErrorStr = new String[] { null };
        // Same cast as LoopBack. Release each handle once.
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_LoopBackRelease(pErrorStr, ((Long)audioCodecData).longValue()));
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
    }

    private static native int FLV_Connect(String[] pErrorStr, FLV_Connection connection, String loggerFunctionName, String pServerUrl, Object[] pProxy, String statusCallbackName, long[] ppconnection);
    private static native int FLV_Call(String[] pErrorStr, long connection, String methodName, String parameters, Object callReplyHandler);
    private static native int FLV_AddCallbackHandler(String[] pErrorStr, long connection, String name, Object handler);
    private static native int FLV_RemoveCallbackHandler(String[] pErrorStr, long connection, String name, Object handler);
    private static native int FLV_Publish(String[] pErrorStr, long connection, FLV_Stream stream, String name, String statusCallbackName, int[] pVideoCodecContext, int[] pAudioCodecContext, long[] ppstream);
    private static native int FLV_Play(String[] pErrorStr, long connection, FLV_Stream stream, String name, String statusCallbackName, int[] pAudioCodecContext, long[] ppstream);
    private static native int FLV_SetSqueezingParameters(String[] pErrorStr, long connection, int min_frames, int max_frames_loss, int max_time_loss);
    private static native int FLV_LoopBackInit(String[] pErrorStr, int[] pInputAudioCodecContextRawData, int[] pOutputAudioCodecContextRawData, int encodingSPPMode, long[] ppaudioCodecData);
    private static native int FLV_LoopBack(String[] pErrorStr, long paudioCodecData, byte[] input, byte[][] pOuput, byte inDTMF, byte outDTMF);
    private static native int FLV_LoopBackRelease(String[] pErrorStr, long paudioCodecData);
    private static native int FLV_Close(String[] pErrorStr, long connection);

}
