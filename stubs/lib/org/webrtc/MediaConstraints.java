/* Stand-in for the native WebRTC engine's media constraints (not available): mandatory and optional key/value pairs. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The value of a key, mandatory pairs first; null when absent. */
    String get(String key) {
        List<KeyValuePair> pairs = new ArrayList<>(mandatory);
        pairs.addAll(optional);
        for (KeyValuePair pair : pairs) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }
        return null;
    }
}
