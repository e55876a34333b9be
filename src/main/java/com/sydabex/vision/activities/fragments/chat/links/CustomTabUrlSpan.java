/*
 * Replaces URLSpan's tap handling: it sends an ACTION_VIEW intent for the span's URL through the
 * stored context, and logs instead of crashing when no app can open it.
 */
package com.sydabex.vision.activities.fragments.chat.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.sydabex.common.util.ANWDebug;

/**
 * A link of a chat message: a tap opens it in the browser of the phone.
 */
public class CustomTabUrlSpan extends URLSpan {
    private static final String TAG = CustomTabUrlSpan.class.getSimpleName();
    private final Context mContext;

    public CustomTabUrlSpan(String url, Context context) {
        super(url);
        mContext = context;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
        // Starting an activity from a context that is not an activity, such as the application
        // context, fails without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ANWDebug.log(TAG, e);
        }
    }
}
