package com.sydabex.common.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Utils {

    public interface Callback {
        void execute(Object result);

        void failed(Object result, Throwable e);
    }

    public interface CallbackWithParam {
        void execute(Object result, Object param);

        void failed(Object result, Throwable e);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * A matcher of the pattern on the input, not yet run; null when the input is null or the
     * pattern is not valid.
     */
    public static Matcher regexPattern(String pattern, CharSequence input) {
        if (pattern == null || input == null) {
            return null;
        }
        try {
            return Pattern.compile(pattern).matcher(input);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    /** Drops the line breaks and tabs of a pulled text, so each command stands on one line. */
    public static String cleanData(String data) {
        return data == null ? "" : data.replaceAll("[\\r\\n\\t]", "");
    }

    /** A PIN for display: its digits in groups of four, joined by non-breaking spaces. */
    public static String formatPinCode(String pin) {
        return group(pin, 4);
    }

    /** A pairing code for display: its digits, without the closing '#', in groups of three. */
    public static String formatPairingCode(String code) {
        return group(code, 3);
    }

    private static String group(String code, int size) {
        if (code == null) {
            return "";
        }
        String digits = code.replaceAll("[^0-9]", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i += size) {
            if (i > 0) {
                grouped.append('\u00A0');
            }
            grouped.append(digits, i, Math.min(digits.length(), i + size));
        }
        return grouped.toString();
    }
}
