/*
 * Shows a bundled help page in a WebView and exposes the device language to that page's
 * JavaScript. initViews loads the local HTML asset and keeps link navigation inside the same
 * WebView. It also turns on JavaScript and registers LanguageBridge under the name language, so
 * page scripts can call language.languageIsEn(). The back button is the only click this activity
 * handles itself.
 */
package com.velvara.bluetoothunlock.Setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;

import java.util.Locale;

public class HelpActivity extends Activity implements View.OnClickListener
{
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews()
    {
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.help);
        webView.loadUrl("file:///android_asset/help/help.html");
        // Returning true after loading the URL here keeps every link inside this WebView instead
        // of handing it to another app.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                webView.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);

        // Page scripts reach this object through the global name language, and only its methods
        // marked @JavascriptInterface are visible to them.
        webView.addJavascriptInterface(new LanguageBridge(), "language");
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are dropped whenever BleUtils.isRapidTap() returns true.
        if(BleUtils.isRapidTap()){
            return;
        }
        switch (v.getId())
        {
	        case R.id.back:
                this.finish();
                break;
	        default:break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initViews();
    }

    private static class LanguageBridge {
        private static final String TAG = "HelpActivity$a";

        /**
         * Called from the page's JavaScript rather than from the UI thread, and returns the
         * default locale's language code, for example "en" for an English default locale.
         */
        @JavascriptInterface
        public String languageIsEn() {
            String lang = Locale.getDefault().getLanguage();
            Logger.log(TAG, "language: " + lang);
            return lang;
        }
    }
}
