/*
 * Shows a toggle for the default key and turns each tap into a gesture flow. Switching it on
 * enables the key and opens AddGestureLockActivity or VerifyGestureActivity, depending on a stored
 * GP_STATUS flag. Switching it off asks for confirmation and then opens verification with the
 * DISABLE_GESTURE extra. onActivityResult matches the two request codes and maps the results of
 * those screens back onto the key state and the toggle.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.GestureOffDialog;

/**
 * Gesture password activity
 */
public class GestureManageActivity extends BaseActivity implements View.OnClickListener {
    private ToggleButton toggleButton;

    private static final String TAG = "GestureManageActivity";

    /**
     * Request codes that tell the two child results apart in onActivityResult; results with any
     * other code are ignored there.
     */
    private int requestAddGesture = 123;
    private int requestVerifyGesture = 54;
    /**
     * Extra that VerifyGestureActivity reads to enter disable mode, where back is allowed and one
     * wrong drawing ends with RESULT_CANCELED.
     */
    private final String disableGestureKey = "DISABLE_GESTURE";

    private  GestureOffDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_gesture);
        initViews();
    }

    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        toggleButton = (ToggleButton) findViewById(R.id.default_key_toggle);
        toggleButton.setOnClickListener(this);
        // The toggle mirrors the stored key state rather than keeping a state of its own.
        boolean enabled = CommandFactory.isDefaultKeyEnabled(this);
        toggleButton.setChecked(enabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled creation returns early, leaving the key on as onClick set it before launching;
        // any other creation result falls through and turns the key off.
        if (requestCode == requestAddGesture) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
        } else if (requestCode == requestVerifyGesture) {
            if (resultCode == RESULT_OK) {
                //verify result is ok
            } else if (resultCode == RESULT_CANCELED) {
                // A failed or abandoned verification keeps the key on and re-checks the toggle,
                // which the user's tap had unchecked.
                CommandFactory.setDefaultKeyEnabled(this, true);
                toggleButton.setChecked(true);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
        // Reached only for a creation result other than RESULT_CANCELED or for a verification with
        // RESULT_OK.
        CommandFactory.setDefaultKeyEnabled(this, false);
        toggleButton.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.default_key_toggle:
                if (!CommandFactory.isDefaultKeyEnabled(this)) {
                    // The key is enabled before either screen opens; the verification opened here
                    // reports no result back, so the key stays on whatever happens there.
                    CommandFactory.setDefaultKeyEnabled(this, true);
                    // Reads GP_STATUS from a preferences file also named GP_STATUS, defaulting to
                    // true, so with no stored value the creation screen is opened.
                    boolean is_first_gesPwd = this.getSharedPreferences("GP_STATUS", Context.MODE_PRIVATE).getBoolean("GP_STATUS", true);
                    if (is_first_gesPwd){
                        //添加手势
                        startActivityForResult(new Intent(this, AddGestureLockActivity.class),
                                requestAddGesture);
                    }else {
                        Intent intent = new Intent(this, VerifyGestureActivity.class);
                        startActivity(intent);
                    }
                    return;
                } else {
                    // The tap has already unchecked the toggle, but nothing changes in storage
                    // until the verify result arrives.
                    dialog = new GestureOffDialog(this,  new ConfirmDialog.ConfirmListener(){

                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(GestureManageActivity.this, VerifyGestureActivity.class);
                            intent.putExtra(disableGestureKey, true);
                            startActivityForResult(intent, requestVerifyGesture);
                            dialog.dismiss();
                        }
                        @Override
                        public void onCancel() {
                            // Restores the checked state that the tap removed, since the key stays
                            // enabled.
                            toggleButton.setChecked(true);
                            dialog.dismiss();
                        }
                    });
                    // Back and outside touches cannot dismiss it, so the toggle is never left
                    // unchecked without one of the listener paths running.
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
