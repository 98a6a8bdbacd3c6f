/*
 * Security center menu with two rows, fingerprint and gesture, each opening its own management
 * screen, plus a back button that closes this one. The two rows use their own anonymous listeners,
 * while the activity's onClick handles only back. onCreate sets the layout before initViews
 * because initViews looks up its views in that layout.
 */
package com.velvara.bluetoothunlock.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.Fingerprint.FingerprintManageActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.GestureManageActivity;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * 安全中心页面。
 */
public class SecurityCenterActivity extends BaseActivity implements View.OnClickListener
{

    private static final String TAG = SecurityCenterActivity.class.getSimpleName();
    private RelativeLayout gestureLayout;
    private RelativeLayout fingerprintLayout;

    // 初始化控件
    private void initViews()
    {

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        fingerprintLayout = (RelativeLayout) findViewById(R.id.setting_fingerprint);
        fingerprintLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores the tap when BleUtils.isRapidTap() returns true; the gesture row and the
                // back button apply the same check.
                if (BleUtils.isRapidTap())
                {
                    return;
                }
                // No extras are passed, because FingerprintManageActivity reads its state from
                // preferences and the device database.
                Intent intent = new Intent(SecurityCenterActivity.this, FingerprintManageActivity.class);
                SecurityCenterActivity.this.startActivity(intent);
            }
        });

        gestureLayout = (RelativeLayout) findViewById(R.id.setting_gesture);
        gestureLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BleUtils.isRapidTap())
                {
                    return;
                }

                // Opens gesture management with no extras, following the same pattern as the
                // fingerprint row.
                Intent intent = new Intent(SecurityCenterActivity.this, GestureManageActivity.class);
                SecurityCenterActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if (BleUtils.isRapidTap())
        {
            return;
        }
        // Only the back button is routed to this listener, so the rows never reach the default
        // branch.
        switch (v.getId())
        {
            case R.id.back:
                SecurityCenterActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_center);

        BleUtils.setStatusBarColor(this, R.color.color_white);


        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
