/*
 * Checks a fingerprint enrolled on the phone and reports the outcome to the screen that started
 * it. onResume starts a new listen on every return to the front, and onPause cancels it, so the
 * sensor is active only while the screen is visible. The authentication callback updates hintView
 * with retry text, help text or error text. A match shows a toast, sets RESULT_OK and finishes.
 * The back button finishes the screen without setting a result.
 */
package com.velvara.bluetoothunlock.Setting.Security.Fingerprint;

import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * 安全中心-验证指纹。Asks for a fingerprint enrolled on the phone. A match closes the screen with
 * RESULT_OK; a miss or a sensor message is shown and the sensor keeps listening while the screen
 * is in front. Without a sensor or an enrolled finger it only says so.
 */
public class VerifyFingerprintActivity extends BaseActivity implements View.OnClickListener {

    private TextView hintView;
    private CancellationSignal cancelSignal;

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        hintView = (TextView) findViewById(R.id.fingerprint_hint);
    }

    /**
     * Without hardware or an enrolled finger, this returns before making a CancellationSignal, so
     * cancelSignal stays null and onPause has nothing to cancel.
     */
    private void startListening() {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(this);
        if (!manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            hintView.setText(R.string.verify_fingerprint_unavailable);
            return;
        }
        hintView.setText(R.string.verify_fingerprint_hint);
        // A fresh signal is made for each listen, because a cancelled one cannot be reused on the
        // next onResume.
        cancelSignal = new CancellationSignal();
        // No crypto object, flags 0, and no handler are passed.
        manager.authenticate(null, 0, cancelSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                Toast.makeText(VerifyFingerprintActivity.this, R.string.verify_fingerprint_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match changes only the hint. The listen keeps running, so
                // the user can try again.
                hintView.setText(R.string.verify_fingerprint_retry);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                hintView.setText(helpString);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Also called after cancel in onPause, when the screen is no longer seen.
                hintView.setText(errString);
            }
        }, null);
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_fingerprint);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening starts here rather than in onCreate, so that it restarts each time the screen
        // comes back after onPause cancelled it.
        startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The signal is cleared after cancel so that a later onPause, without a listen in between,
        // does not cancel it a second time.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }
}
