/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

import java.util.List;

public abstract class FLV_Stream {
    private final List<FLV_Stream> streams;
    private final FLV_Handler _statusHandler;
    protected long nativeStream = 0;

    /** Joins the connection's shared stream list; Close leaves it. */
    FLV_Stream(List<FLV_Stream> streams, FLV_Handler statusHandler) {
        this.streams = streams;
        _statusHandler = statusHandler;
        synchronized (streams) {
            streams.add(this);
        }
    }

    void setNativeStream(long stream) {
        nativeStream = stream;
    }

    public void Close() throws FLV_Exception {
        synchronized (streams) {
            streams.remove(this);
        }
        if (nativeStream != 0) {
            long toDelete = nativeStream;
            nativeStream = 0;
            String[] pErrorStr = new String[]{null};
            check(FLV_StreamClose(pErrorStr, toDelete), pErrorStr);
        }
    }

    /** Called by the native side, by name, with the stream's status as JSON. */
    private void statusHandler(String data) {
        if (_statusHandler != null) {
            _statusHandler.handler(data);
        }
    }

    static void check(int error, String[] pErrorStr) throws FLV_Exception {
        FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(error);
        if (errorCode != FLV_ErrorCode.ERROR_OK) {
            throw new FLV_Exception(errorCode, pErrorStr[0]);
        }
    }

    static native int FLV_StreamClose(String[] pErrorStr, long stream);
    static native int FLV_StreamWrite(String[] pErrorStr, long stream, byte[] data);
    static native int FLV_StreamRead(String[] pErrorStr, long stream, byte[][] pData);
}
