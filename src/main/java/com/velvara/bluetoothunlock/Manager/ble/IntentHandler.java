/*
 * Callback for delivered broadcast intents and integer status changes.
 */
package com.velvara.bluetoothunlock.Manager.ble;

import android.content.Intent;

public interface IntentHandler {
    void onBroadcast(Intent intent);
    void onStatusChanged(int status);
}
