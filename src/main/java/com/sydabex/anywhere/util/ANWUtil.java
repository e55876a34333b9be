package com.sydabex.anywhere.util;

import android.webkit.URLUtil;

import com.sydabex.common.tools.Utils;

public final class ANWUtil {

    private ANWUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return Utils.isEmpty(value);
    }

    /**
     * True for an http:// or https:// address, false for a file path.
     */
    public static boolean isUrl(String value) {
        return URLUtil.isNetworkUrl(value);
    }
}
