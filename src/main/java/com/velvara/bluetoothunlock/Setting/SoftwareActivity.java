/*
 * Reuses PrivacyActivity's page for the licence by overriding its two hooks, the title string and
 * the HTML asset to load.
 */
package com.velvara.bluetoothunlock.Setting;

import com.velvara.bluetoothunlock.R;

/**
 * The software licence, shown as PrivacyActivity shows the privacy policy.
 */
public class SoftwareActivity extends PrivacyActivity
{
    @Override
    protected int pageTitle()
    {
        return R.string.software_page_title;
    }

    @Override
    protected String pageAsset()
    {
        return "software.html";
    }
}
