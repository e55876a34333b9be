/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

import java.util.List;

public class FLV_PublishStream extends FLV_Stream {
    FLV_PublishStream(List<FLV_Stream> streams, FLV_Handler statusHandler) {
        super(streams, statusHandler);
    }

    /** Sends one packet of media data on the stream. */
    public void Write(byte[] data) throws FLV_Exception {
        String[] pErrorStr = new String[]{null};
        check(FLV_StreamWrite(pErrorStr, nativeStream, data), pErrorStr);
    }
}
