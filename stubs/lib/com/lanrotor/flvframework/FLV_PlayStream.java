/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

import java.util.List;

public class FLV_PlayStream extends FLV_Stream {
    FLV_PlayStream(List<FLV_Stream> streams, FLV_Handler statusHandler) {
        super(streams, statusHandler);
    }

    /** Waits for the next packet of media data on the stream. */
    public byte[] Read() throws FLV_Exception {
        String[] pErrorStr = new String[]{null};
        byte[][] pData = new byte[][]{null};
        check(FLV_StreamRead(pErrorStr, nativeStream, pData), pErrorStr);
        return pData[0];
    }
}
