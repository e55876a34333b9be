package com.sydabex.vision;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Another participant's client, in the test: it speaks the conference server's protocol over HTTPS with cookies of its
 * own (not the app's, which live in the JVM's cookie handler).
 */
public final class SecondClient {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
    private final List<String> cookies = new ArrayList<>();
    private final String securityKey;
    private final StringBuilder pulled = new StringBuilder();

    public SecondClient(String name, String conference, String pin, boolean moderator) throws Exception {
        send(new Request.Builder().url(url("/anw_join.aspx")));
        String answer = send(new Request.Builder().url(url("/anw_join.aspx/Login" + (moderator ? "Moderator" : "Participant")
                + "WithMobileAndAppShareVersion")).post(RequestBody.create(MediaType.parse("application/json"),
                "{\"webLogin\":\"" + conference + "\",\"pinCode\":\"" + pin + "\",\"name\":\"" + name + "\"}")));
        Matcher key = Pattern.compile("\"SecurityKey\":\"(\\w+)\"").matcher(answer);
        if (!answer.contains("\"Logged\":true") || !key.find()) {
            throw new IllegalStateException("not logged in: " + answer);
        }
        securityKey = key.group(1);
    }

    /** Posts an action (docShare_Action.aspx) and gives the server's answer. */
    public String action(int code, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("action", String.valueOf(code)).add("securityKey", securityKey);
        for (int i = 0; i < params.length; i++) {
            form.add(i == 0 ? "param" : "param" + (i + 1), params[i]);
        }
        return send(new Request.Builder().url(url("/docShare_Action.aspx")).post(form.build()));
    }

    /** Pulls until the commands received hold the text (20 s at most); gives all received so far. */
    public String pullUntil(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!pulled.toString().contains(text) && System.currentTimeMillis() < end) {
            pulled.append(send(new Request.Builder().url(url("/action.pull?scriptset=1"))));
        }
        if (!pulled.toString().contains(text)) {
            throw new AssertionError("no " + text + " in " + pulled);
        }
        return pulled.toString();
    }

    public void leave() throws Exception {
        send(new Request.Builder().url(url("/webmethods.aspx/Disconnect")).post(RequestBody.create(MediaType.parse("application/json"), "{}")));
    }

    private static String url(String path) {
        return "https://localhost" + path;
    }

    private String send(Request.Builder request) throws Exception {
        if (!cookies.isEmpty()) {
            request.header("Cookie", String.join("; ", cookies));
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            for (String cookie : response.headers("Set-Cookie")) {
                cookies.add(cookie.split(";")[0]);
            }
            return response.body() == null ? "" : response.body().string();
        }
    }
}
