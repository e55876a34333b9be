/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

public class FLV_Exception extends Exception {
    private final FLV_ErrorCode errorCode;

    public FLV_Exception(FLV_ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public FLV_Exception(FLV_ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode + (message != null ? ": " + message : ""), cause);
        this.errorCode = errorCode;
    }

    public FLV_ErrorCode getErrorCode() {
        return errorCode;
    }
}
