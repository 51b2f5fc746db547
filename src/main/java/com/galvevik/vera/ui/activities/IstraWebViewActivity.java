/*
 * Opens the login URL of the first configured web application in a WebView. If there is no
 * WebApplication instance or it has no entries, it shows an error toast and finishes at once. tel:
 * links inside the page go to the phone dialer instead of loading, and a JavaScript object named
 * "Vera" lets the page detect that it is running in this app. Pressing back tears down the WebView
 * before normal back handling finishes the activity.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.WebApplication;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

public class IstraWebViewActivity extends BaseActivity {
    private FrameLayout mContainer = null;
    private WebView webview = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String urlLoginSuffix = null;
        WebApplication webApp;
        // Only the first entry's urlLogin is used, and it is passed unchanged to loadUrl, so it
        // must be a complete URL.
        if (WebApplication.getInstance() != null) {
            webApp = WebApplication.getInstance();
            if (webApp.webApps.length > 0) urlLoginSuffix = webApp.webApps[0].urlLogin;
        }

        if (urlLoginSuffix == null) {
            ErrorManager.showToast(this, R.string.error_dialog_500, false);
            finish();
            // Returning before setContentView leaves mContainer and webview null for this
            // instance.
            return;
        } else {
            Logger.d("loaded web view with url WebApplication.urlLogin = " + urlLoginSuffix);
        }

        setContentView(R.layout.activity_webview);
        mContainer = findViewById(R.id.activity_webview);
        webview = findViewById(R.id.webview);
        // Both overloads are overridden: the String one is called on older Android releases and
        // the WebResourceRequest one on newer releases. Each returns true only for tel: URLs, so
        // the WebView loads everything else itself.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    openIntentDialer(url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("tel:")) {
                    openIntentDialer(url);
                    return true;
                }
                return false;
            }
        });
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        final WebSettings webSettings = webview.getSettings();
        // JavaScript must be on for page scripts to reach the "Vera" interface added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        // Page scripts can reach only methods annotated with @JavascriptInterface, here just
        // loadedByVera.
        webview.addJavascriptInterface(new WebAppInterface(), "Vera");
        webview.loadUrl(urlLoginSuffix);
    }

    @Override
    public void onBackPressed() {
        Logger.d("Back pressed!");
        // Destroys the WebView before super finishes the activity. Any error during teardown is
        // logged, and back handling still continues. Nulling webview keeps a second call from
        // touching the destroyed view.
        try {
            mContainer.removeAllViews();
            if (webview != null) {
                webview.clearHistory();
                webview.clearCache(true);
                webview.clearView();
                webview.destroy();
                webview = null;
                Logger.in("WebView destroyed!");
            }
        } catch (Throwable e) {
            Logger.w("Unexpected error destoying webview " + e.getMessage());
        }
        super.onBackPressed();
    }

    // JS interface
    private class WebAppInterface {

        WebAppInterface() {
        }

        /**
         * Page JavaScript can call Vera.loadedByVera() and get true to know it is inside the app.
         */
        @JavascriptInterface
        public boolean loadedByVera() {
            return true;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private void openIntentDialer(String url) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

}
