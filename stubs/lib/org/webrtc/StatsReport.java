/* Stand-in for the native WebRTC engine's legacy stats report (not available): a typed list of named values. */
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String type;
    public final Value[] values;

    StatsReport(String type, Value... values) {
        this.type = type;
        this.values = values;
    }
}
