/*
 * Loads the link held in DispatcherActivity's static uri field into the web view of the global_num
 * layout, under an action bar with an empty title. The field is read once, in onCreate, so it must
 * hold the link before this activity is created.
 */
package com.sydabex.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydabex.R;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;

/**
 * Plays a recording: the player page of the link (DispatcherActivity.uri) in a web view.
 */
public class RecordingPlayerActivity extends ActivityBase {

    private static final String TAG = RecordingPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ANWDebug.log(TAG, "onCreate(" + DispatcherActivity.uri + ")");
        setContentView(R.layout.global_num);

        // A theme without an action bar gives null here.
        if (getActionBar() != null) {
            getActionBar().setTitle("");
        }

        WebView webview = findViewById(R.id.global_num_webview);
        // A plain WebViewClient keeps the pages that the player follows inside this web view.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(DispatcherActivity.uri);
    }
}
