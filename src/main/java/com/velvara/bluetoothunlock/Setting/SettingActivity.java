/*
 * Settings menu that opens the security center, help, about, privacy and software screens, each
 * from its own row with its own listener. The privacy and software rows are hidden unless
 * isChineseLocale() reports a Chinese UI language, though their listeners are still attached. The
 * activity's onClick handles only the back button, and onOptionsItemSelected closes the screen
 * with RESULT_OK when the action bar home item is picked. Every row click is ignored whenever
 * BleUtils.isRapidTap() returns true.
 */
package com.velvara.bluetoothunlock.Setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * 设置页面。
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener
{

    private static final String TAG = SettingActivity.class.getSimpleName();
    private RelativeLayout securityLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout aboutLayout;

    // 初始化控件
    private void initViews()
    {

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        securityLayout = (RelativeLayout) findViewById(R.id.go_to_security);
        securityLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BleUtils.isRapidTap())
                {
                    return;
                }
                // Opens the security center, which in turn leads to fingerprint and gesture
                // management.
                Intent intent = new Intent(SettingActivity.this, SecurityCenterActivity.class);
                SettingActivity.this.startActivity(intent);
            }
        });

        helpLayout = (RelativeLayout) findViewById(R.id.go_to_help);
        helpLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BleUtils.isRapidTap())
                {
                    return;
                }
                Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
                SettingActivity.this.startActivity(intent);
            }
        });

        aboutLayout = (RelativeLayout) findViewById(R.id.go_to_about);
        aboutLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BleUtils.isRapidTap())
                {
                    return;
                }
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                SettingActivity.this.startActivity(intent);
            }
        });

        RelativeLayout privacy = (RelativeLayout) findViewById(R.id.privacy);
        // A row set to GONE takes no space and cannot be tapped, so the listener below only
        // matters when the row is shown.
        if (!isChineseLocale()) {
            privacy.setVisibility(View.GONE);
        }
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleUtils.isRapidTap()) {
                    return;
                }

                Intent intent = new Intent(SettingActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout software = (RelativeLayout) findViewById(R.id.software_allow);
        // Follows the same locale rule as the privacy row, so both rows show or hide together.
        if (!isChineseLocale()) {
            software.setVisibility(View.GONE);
        }
        software.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleUtils.isRapidTap()) {
                    return;
                }

                Intent intent = new Intent(SettingActivity.this, SoftwareActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the language of the resources' configuration locale, not Locale.getDefault(); for
     * example "zh" gives true and "en" gives false. Because the check uses endsWith, any language
     * code ending in zh also counts.
     */
    private boolean isChineseLocale() {
        Configuration config = this.getResources().getConfiguration();
        String language = config.locale.getLanguage();
        if (language.endsWith("zh")) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (BleUtils.isRapidTap())
        {
            return;
        }
        // Only the back button uses this listener, since the rows have their own.
        switch (v.getId())
        {
            case R.id.back:
                SettingActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        BleUtils.setStatusBarColor(this, R.color.color_white);


        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Picking home sets RESULT_OK for the caller and finishes, then still passes the item
            // to super and returns super's result.
            case android.R.id.home:
            {
                setResult(RESULT_OK);
                finish();
            }
            break;
            default:
                break;

        }
        // Items other than home fall straight through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
