/*
 * Maps native log priorities onto Java log levels: getFromValue turns 1 through 5 into ERROR,
 * WARNING, INFO, VERBOSE and DEBUG, and any other number, such as 0 or 9, into DEBUG.
 */
package com.lanrotor.flvframework;

public enum FLV_LogLevel {
    /**< Error conditions. */
    ERROR,

    /**< Warning conditions. */
    WARNING,

    /**< Informational. */
    INFO,

    /**< Detailed. */
    VERBOSE,

    /**< Debug Informational. */
    DEBUG;


    static FLV_LogLevel getFromValue(int value){
        switch(value) {
            case 1: return FLV_LogLevel.ERROR;
            case 2: return FLV_LogLevel.WARNING;
            case 3: return FLV_LogLevel.INFO;
            case 4: return FLV_LogLevel.VERBOSE;
            case 5: return FLV_LogLevel.DEBUG;
            default: return FLV_LogLevel.DEBUG;
        }
    }

}
