/*
 * Stand-in for the conference's VoIP audio bridge, the far end of the app's FLV/RTMP VoIP connections (ShadowFLVConnection's
 * default Peer). It authenticates a call by its token, answers with the phone's stream, opens the call's leg (the stream
 * the phone plays) and walks the leg through init, ring and sendrecv as the phone asks, answers pings, takes DTMF digits
 * and hangs the leg up. The leg stream carries back what the phone publishes (an echo of the call); no audio leaves the
 * device. When a leg ends (the phone hangs up or closes the connection, or the bridge hangs up), the bridge tells the
 * conference server, as a conference's bridge does: POST https://<the call's host>/bridge.aspx/LegEnded with the leg's
 * token (the stand-in server's port: -Dstandin.server.port, 443 by default).
 */
package standin.device;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceBridge implements ShadowFLVConnection.Peer {
    private static final AtomicInteger phones = new AtomicInteger();

    /** One call: the phone's stream, the leg it plays, its state and the digits it sent. */
    public static class Leg {
        public final String phoneId, query, token, host;
        public volatile String state = "leg.state.init";
        public final List<String> digits = new ArrayList<>();

        Leg(String phoneId, String query, String token, String host) {
            this.phoneId = phoneId;
            this.query = query;
            this.token = token;
            this.host = host;
        }

        /** The stream that the phone plays: what it publishes comes back on it. */
        public String incomingStream() {
            return phoneId;
        }
    }

    /** The calls by connection. */
    private final Map<ShadowFLVConnection.Link, Leg> legs = new ConcurrentHashMap<>();

    /** The bridge that ShadowFLVConnection uses. */
    public static VoiceBridge current() {
        return ShadowFLVConnection.peer instanceof VoiceBridge ? (VoiceBridge) ShadowFLVConnection.peer : null;
    }

    /** The calls of the connections still open. */
    public List<Leg> legs() {
        legs.keySet().retainAll(ShadowFLVConnection.links.values());
        return new ArrayList<>(legs.values());
    }

    /** Whether the connection carries a call of this bridge: its streams end here, on the device. */
    public boolean calls(ShadowFLVConnection.Link link) {
        return legs.containsKey(link);
    }

    @Override
    public void onConnect(ShadowFLVConnection.Link link) {
    }

    @Override
    public void onClose(ShadowFLVConnection.Link link) {
        Leg leg = legs.remove(link);
        if (leg != null) {
            ended(leg);
        }
    }

    @Override
    public void onCall(ShadowFLVConnection.Link link, String method, String parameters, Object replyHandler) {
        Leg leg = legs.get(link);
        switch (method) {
            case "authenticateAndCall":
                authenticate(link, unquote(parameters));
                break;
            case "setWriteCodec":
                break;
            case "pushNewStream":
                if (leg != null) {
                    update(link, leg, "leg.state.init");
                }
                break;
            case "setLegStateRing":
                if (leg != null) {
                    update(link, leg, "leg.state.ring");
                }
                break;
            case "setLegStateSendRecv":
                if (leg != null) {
                    update(link, leg, "leg.state.sendrecv");
                }
                break;
            case "setLegStateHangup":
                if (leg != null) {
                    hangUp(link, leg);
                }
                break;
            case "ping":
                link.invoke("onPing", "\"pong\"");
                break;
            case "sendLegMessage":
                if (leg != null) {
                    message(leg, parameters);
                }
                break;
            default:
                link.reply(replyHandler, ShadowFLVConnection.status("error", "NetConnection.Call.Failed", "no method " + method));
                return;
        }
        link.reply(replyHandler, "null");
    }

    /** "<protocol>://<server>?token=...&...": a call without a token is refused. */
    private void authenticate(ShadowFLVConnection.Link link, String target) {
        int q = target.indexOf('?');
        String query = q >= 0 ? target.substring(q + 1) : "";
        String token = "";
        for (String pair : query.split("&")) {
            if (pair.startsWith("token=")) {
                token = pair.substring("token=".length());
            }
        }
        if (token.isEmpty()) {
            link.invoke("onAuthenticated", "[\"ERROR: no token\"]");
            return;
        }
        Leg leg = new Leg("phone-" + phones.incrementAndGet(), query, token, link.url.replaceFirst("^[^:]*://([^:/?]*).*$", "$1"));
        legs.put(link, leg);
        // The phone publishes its stream when authenticated, then plays the leg it is told of. The answer lists the phone
        // id first, then the call's token.
        link.invoke("onAuthenticated", "[\"" + leg.phoneId + "\",\"" + leg.token + "\"]");
        link.invoke("onLeg", json("incomingStream", leg.incomingStream()));
    }

    private void update(ShadowFLVConnection.Link link, Leg leg, String state) {
        leg.state = state;
        link.invoke("onLegUpdate", json("status", state));
    }

    private void message(Leg leg, String parameters) {
        try {
            JSONObject message = new JSONObject(parameters);
            if ("leg.message.type.dtmf".equals(message.optString("type"))) {
                synchronized (leg.digits) {
                    leg.digits.add(message.optString("data"));
                }
            }
        } catch (Exception e) {
            // not a message of the bridge
        }
    }

    /** Ends a call from the bridge's side, as when the conference hangs it up. */
    public void hangUp(ShadowFLVConnection.Link link, Leg leg) {
        update(link, leg, "leg.state.hangup");
        if (legs.remove(link) != null) {
            ended(leg);
        }
    }

    /** Tells the conference server, on a thread of its own, that the leg ended; a server that knows no such leg ignores it. */
    private static void ended(Leg leg) {
        Thread tell = new Thread(() -> {
            try {
                int port = Integer.getInteger("standin.server.port", 443);
                URL url = new URL("https://" + leg.host + (port == 443 ? "" : ":" + port) + "/bridge.aspx/LegEnded");
                // the bridge's own link to the server, not the phone's network
                HttpURLConnection http = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                http.setDoOutput(true);
                http.getOutputStream().write(("token=" + URLEncoder.encode(leg.token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                http.getResponseCode();
                http.disconnect();
            } catch (Exception e) {
                // no conference server runs: nobody to tell
            }
        }, "voice bridge");
        tell.setDaemon(true);
        tell.start();
    }

    public void hangUpAll() {
        for (Map.Entry<ShadowFLVConnection.Link, Leg> e : legs.entrySet()) {
            hangUp(e.getKey(), e.getValue());
        }
    }

    private static String json(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unquote(String parameters) {
        String p = parameters == null ? "" : parameters.trim();
        return p.length() >= 2 && p.startsWith("\"") && p.endsWith("\"") ? p.substring(1, p.length() - 1) : p;
    }
}
