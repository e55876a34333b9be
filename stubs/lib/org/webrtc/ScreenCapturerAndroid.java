/* Stand-in for the native WebRTC engine's screen capturer over a MediaProjection (not available): a screencast capturer
 * of frames of one plain colour; it opens no projection of its own. */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends PlainColorCapturer {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(true, 0xFFD8A03A);
    }
}
