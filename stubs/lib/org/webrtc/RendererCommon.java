/* Stand-in for the native WebRTC engine's renderer helpers (not available): scaling types, renderer events, display size. */
package org.webrtc;

import android.graphics.Point;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
    }

    /**
     * The size a video of the given aspect ratio is drawn at in a view of maxWidth x maxHeight: covering the whole view
     * (FILL) or whole and as large as fits (FIT, and BALANCED in these stand-in renderers).
     */
    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxWidth, int maxHeight) {
        if (scalingType == ScalingType.SCALE_ASPECT_FILL || videoAspectRatio <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return new Point(maxWidth, maxHeight);
        }
        int width = Math.min(maxWidth, Math.round(maxHeight * videoAspectRatio));
        return new Point(width, Math.min(maxHeight, Math.round(width / videoAspectRatio)));
    }
}
