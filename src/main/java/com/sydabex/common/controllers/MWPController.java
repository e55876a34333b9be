/*
 * This singleton builds each request address by putting the stored MWP server host into an https
 * template and appending one query parameter. getShortUrl blocks until the answer comes back. The
 * dial-in and one-time-meeting checks run asynchronously and report through the callback's execute
 * or failed. The conference reference is read from SettingsController's current settings at call
 * time.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.net.Uri;

import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Calls to the management server (MWP): short links, the conference's dial-in numbers and its
 * one-time-meeting capability. Each call names the conference by its reference (weblogin).
 */
public class MWPController {

    private static final String TAG = "MWPController";
    private static final String URL_SHORT = "https://%1$s/mobile/ShortUrl.aspx";
    private static final String URL_DDI = "https://%1$s/mobile/DDIPhoneNumbers.aspx";
    private static final String URL_OTM = "https://%1$s/mobile/IsOTMCapable.aspx";

    private MWPController() {}

    public static MWPController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final MWPController INSTANCE = new MWPController();
    }

    /**
     * The template's %1$s takes the host, and appendQueryParameter adds name=value with the value
     * percent-encoded, so a link containing & or ? stays a single parameter.
     */
    private String url(Context context, String template, String name, String value) {
        return Uri.parse(String.format(template, SharedPreferencesController.getInstance().getMWPServerUrl(context))).buildUpon()
                .appendQueryParameter(name, value).build().toString();
    }

    /** Waits for the short form of a link; "" when the server gives none. Not on the main thread. */
    public String getShortUrl(Context context, String url) {
        String shortUrl = CommonUrlRequests.getInstance().get(url(context, URL_SHORT, "url", url));
        // When the request returns null the caller gets ""; otherwise surrounding whitespace, such
        // as a trailing newline, is trimmed.
        return shortUrl == null ? "" : shortUrl.trim();
    }

    /** Hands the dial-in numbers (a List of DDIPhoneNumber) to the callback. */
    public void getDDIPhoneNumberList(Context context, final Utils.Callback callback) {
        // This is read at call time, so the numbers are for whichever conference the settings hold
        // now.
        String confRef = SettingsController.getInstance().settings.confRef;
        new HttpRequestHelper().getASync(url(context, URL_DDI, "weblogin", confRef), new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                List<DDIPhoneNumber> numbers = new ArrayList<>();
                try {
                    // The body must be a JSON array of objects; a missing field becomes "", and
                    // Displayed defaults to true.
                    JSONArray list = new JSONArray(new String(responseBody, "UTF-8"));
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject number = list.getJSONObject(i);
                        numbers.add(new DDIPhoneNumber(number.optString("CountryCode"), number.optString("Country"),
                                number.optString("PhoneNumber"), number.optString("Type"), number.optString("Comment"),
                                number.optBoolean("Displayed", true)));
                    }
                } catch (Exception e) {
                    // Any parse error, even in one entry, fails the whole call, so the callback
                    // gets failed and never a partial list.
                    ANWDebug.log(TAG, e);
                    callback.failed(null, e);
                    return;
                }
                callback.execute(numbers);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                ANWDebug.log(TAG, "Dial-in numbers failed: " + statusCode, error);
                callback.failed(null, error);
            }
        });
    }

    /** Hands whether the conference can use one-time-meeting codes (a Boolean) to the callback. */
    public void isOTMCapable(Context context, final Utils.Callback callback) {
        String confRef = SettingsController.getInstance().settings.confRef;
        new HttpRequestHelper().getASync(url(context, URL_OTM, "weblogin", confRef), new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                // Boolean.valueOf is true only for "true" in any letter case, so any other body,
                // including an empty one, gives false rather than a failure. The body is decoded
                // with the default charset.
                callback.execute(Boolean.valueOf(new String(responseBody).trim()));
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                ANWDebug.log(TAG, "OTM capability failed: " + statusCode, error);
                // HTTP and network failures reach failed with a null first argument, as parse
                // errors do.
                callback.failed(null, error);
            }
        });
    }
}
