/*
 * Shows a full-screen, JavaScript-enabled web page whose address is the string last saved under
 * Constants.Url. A plain WebViewClient keeps followed links inside this activity.
 */
package com.ixvonex.jigsaw.permissionmanager.xc;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // keep the page's links inside this activity
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The url is read each time the activity is created, so whatever was saved before it was
        // started is the page that loads.
        webView.loadUrl(SharedPreferencesUtil.getString(this, Constants.Url, ""));
    }
}
