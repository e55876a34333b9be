package com.sydabex.vision;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Another participant's client, in the test: it speaks the conference server's protocol over plain HTTPS. */
public final class SecondClient {
    private final List<String> cookies = new ArrayList<>();
    private String securityKey;
    private final StringBuilder pulled = new StringBuilder();

    public SecondClient(String name, String conference, String pin, boolean moderator) throws Exception {
        request("GET", "/anw_join.aspx", null, null);
        String answer = request("POST", "/anw_join.aspx/Login" + (moderator ? "Moderator" : "Participant")
                        + "WithMobileAndAppShareVersion", "application/json",
                "{\"webLogin\":\"" + conference + "\",\"pinCode\":\"" + pin + "\",\"name\":\"" + name + "\"}");
        Matcher key = Pattern.compile("\"SecurityKey\":\"(\\w+)\"").matcher(answer);
        if (!answer.contains("\"Logged\":true") || !key.find()) {
            throw new IllegalStateException("not logged in: " + answer);
        }
        securityKey = key.group(1);
    }

    /** Posts an action (docShare_Action.aspx) and gives the HTTP status. */
    public int action(int code, String... params) throws Exception {
        StringBuilder form = new StringBuilder("action=" + code + "&securityKey=" + securityKey);
        for (int i = 0; i < params.length; i++) {
            form.append(i == 0 ? "&param=" : "&param" + (i + 1) + "=").append(URLEncoder.encode(params[i], "UTF-8"));
        }
        return status("POST", "/docShare_Action.aspx", "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Pulls until the commands received hold the text (20 s at most); gives all received so far. */
    public String pullUntil(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!pulled.toString().contains(text) && System.currentTimeMillis() < end) {
            pulled.append(request("GET", "/action.pull?scriptset=1", null, null));
        }
        return pulled.toString();
    }

    /** Posts a frame of my screen share to its source URL, as the sharer's client does. */
    public int push(String sourceUrl, byte[] jpeg) throws Exception {
        return status("POST", sourceUrl.substring(sourceUrl.indexOf("/Push")), "image/jpeg", jpeg);
    }

    public void leave() throws Exception {
        request("POST", "/webmethods.aspx/Disconnect", "application/json", "{}");
    }

    private String request(String method, String path, String type, String body) throws Exception {
        HttpsURLConnection connection = open(method, path, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        try {
            List<String> set = connection.getHeaderFields().get("Set-Cookie");
            if (set != null) {
                for (String cookie : set) {
                    cookies.add(cookie.split(";")[0]);
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private int status(String method, String path, String type, byte[] body) throws Exception {
        HttpsURLConnection connection = open(method, path, type, body);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private HttpsURLConnection open(String method, String path, String type, byte[] body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(30000);
        if (!cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", String.join("; ", cookies));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }
}
