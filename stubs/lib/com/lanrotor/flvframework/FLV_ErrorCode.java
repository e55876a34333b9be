/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

public enum FLV_ErrorCode {
    ERROR_OK,
    ERROR_UNKNOWN,
    ERROR_INVALID_PARAMETER,
    ERROR_CONNECTION,
    ERROR_CLOSED;

    /** Native values 0 to 4 map in order; any other value is ERROR_UNKNOWN. */
    static FLV_ErrorCode getFromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : ERROR_UNKNOWN;
    }
}
