/*
 * Shows one bundled HTML page with a back button and a title. onCreate sets the shared
 * document-page layout and the white status bar, and then initViews fills the title and loads the
 * page from the app's assets. pageTitle and pageAsset are protected, so a subclass can show
 * another asset with the same layout by overriding them.
 */
package com.velvara.bluetoothunlock.Setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * The privacy policy, a page of the app's assets shown in a WebView as HelpActivity shows help.
 */
public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Must run after setContentView, because the findViewById calls here need the layout to be
     * inflated.
     */
    private void initViews()
    {
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.page_title);
        titleView.setText(pageTitle());

        WebView webView = (WebView) findViewById(R.id.page_web);
        // The path is built from pageAsset, so the page shown is whatever file name it returns
        // under the assets folder.
        webView.loadUrl("file:///android_asset/" + pageAsset());
    }

    protected int pageTitle()
    {
        return R.string.privacy_page_title;
    }

    protected String pageAsset()
    {
        return "privacy.html";
    }

    @Override
    public void onClick(View v)
    {
        // A tap that BleUtils counts as too soon after the last one is dropped, so a double tap
        // cannot finish the screen twice.
        if (BleUtils.isRapidTap()) {
            return;
        }
        if (v.getId() == R.id.back)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set before initViews, which looks up views inside it.
        setContentView(R.layout.activity_document_page);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initViews();
    }
}
