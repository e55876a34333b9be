/* Stand-in for the native WebRTC engine's stats callback interface (not available). */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
