/*
 * Turns web addresses, emails, phone numbers and map addresses in a chat message's TextView into
 * links and colors them by message origin. getTransformation runs Linkify on the view itself, then
 * walks the resulting URLSpans and swaps each one for a CustomTabUrlSpan over the same range,
 * adding a ForegroundColorSpan picked from the origin given to the constructor. The context passed
 * in is used both for building the replacement spans and for resolving color resources.
 */
package com.sydabex.vision.activities.fragments.chat.links;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.models.chat.VisionChatMessage;

/**
 * Linkify the text and color them according to the message type : MessageOrigin.OUT or MessageOrigin.IN
 *
 * Override from TransformationMethod
 */
public class LinkTransformationMethod implements TransformationMethod {
    private Context context;
    /**
     * Picks the link color: OUT selects whiteLanrotor, while IN, null or any other value selects
     * darkGreyLanrotor.
     */
    private VisionChatMessage.MessageOrigin origin;

    public LinkTransformationMethod(Context context, VisionChatMessage.MessageOrigin origin) {
        this.context = context;
        this.origin = origin;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            // Linkify rewrites the TextView's own text, so the spans below are read from
            // textView.getText() rather than from source.
            Linkify.addLinks(textView, Linkify.ALL);

            if (textView.getText() != null && textView.getText() instanceof Spannable) {
                Spannable text = (Spannable) textView.getText();
                URLSpan[] urls = text.getSpans(0, textView.length(), URLSpan.class);
                for (int i = urls.length - 1; i >= 0; i--) {
                    URLSpan span = urls[i];
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    String url = span.getURL();
                    // The Linkify span is removed first so the range carries only the
                    // CustomTabUrlSpan, which keeps the same URL and bounds.
                    text.removeSpan(span);
                    text.setSpan(new CustomTabUrlSpan(url,context), start, end, 0);
                    if (origin == VisionChatMessage.MessageOrigin.OUT) {
                        // Context.getColor exists only from API 23 (M); older devices go through
                        // Resources.getColor instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            text.setSpan(new ForegroundColorSpan(context.getColor(R.color.whiteLanrotor)), start, end, 0);
                        } else  {
                            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.whiteLanrotor)), start, end, 0);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            text.setSpan(new ForegroundColorSpan(context.getColor(R.color.darkGreyLanrotor)), start, end, 0);
                        } else {
                            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.darkGreyLanrotor)), start, end, 0);
                        }

                    }
                }
                return text;
            }
        }
        // Reached when the view is not a TextView or its text is not Spannable, leaving the text
        // unchanged.
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // Don't care about the focus
    }
}
