/*
 * Shows an About screen with a back button and the app's version name, read from the package
 * manager when the screen is created. onCreate sets the layout and status bar color before
 * initViews, since initViews looks up its views in that layout and then fills in the version text.
 */
package com.velvara.bluetoothunlock.Setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

public class AboutActivity extends BaseActivity
{
    private static final String TAG = AboutActivity.class.getSimpleName();
    private ImageView backButton;
    private TextView versionText;

    // 初始化控件
    private void initViews()
    {

        backButton = (ImageView) findViewById(R.id.back);
        // Finishing returns the user to whichever screen started this one.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AboutActivity.this.finish();
            }
        });

        versionText = (TextView) findViewById(R.id.app_version);
        showVersionName();
    }

    private void showVersionName()
    {
        PackageInfo packageInfo;
        try
        {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label joins the app_version string, a literal "V" and the installed versionName,
            // so a versionName of x.y makes the text end in "Vx.y".
            String showVersion = getString(R.string.app_version) + "V" + packageInfo.versionName;
            versionText.setText(showVersion);
        }
        catch (PackageManager.NameNotFoundException e)//这个异常不应该发生，万一发生了至少能避免崩溃
        {
            // The text view is left as the layout set it, and the screen still opens.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_layout);

        BleUtils.setStatusBarColor(this, R.color.color_white);

        initViews();

        getIntent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
