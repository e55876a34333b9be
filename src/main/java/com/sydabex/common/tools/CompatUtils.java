/*
 * Converts density-independent pixels to whole screen pixels, rounded to the nearest, using the
 * context's display density.
 */
package com.sydabex.common.tools;

import android.content.Context;
import android.util.TypedValue;

public class CompatUtils {

    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
