/*
 * Displays the link saved in DispatcherActivity.uri in a WebView under an empty action bar title,
 * so it shows content only if the dispatcher stored a link earlier in this process.
 */
package com.sydabex.activities;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydabex.R;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;

/**
 * The Class GlobalNumActivity is to show the global number.
 */
public class GlobalNumActivity extends ActivityBase {


    private static final String TAG = GlobalNumActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ANWDebug.log(TAG, "onCreate(" + savedInstanceState + ", " + DispatcherActivity.uri + ")");
        setContentView(R.layout.global_num);

        if(this.getActionBar() != null) {
            this.getActionBar().setTitle("");
        }

        final WebView webview = (WebView)findViewById(R.id.global_num_webview);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setUseWideViewPort(true);
        // Scale 1 with a wide viewport starts the page zoomed fully out; built-in zoom lets the
        // user enlarge it.
        webview.setInitialScale(1);
        webview.getSettings().setBuiltInZoomControls(true);
        // Mixed-content mode exists only from Lollipop onward; compatibility mode lets some http
        // content load inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(DispatcherActivity.uri);
    }
}
