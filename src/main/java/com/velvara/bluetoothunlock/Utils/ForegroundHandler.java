package com.velvara.bluetoothunlock.Utils;

/**
 * Implemented by a screen that wants to know when the app comes back to the foreground.
 */
public interface ForegroundHandler {

    /**
     * @param mac address of the lock the connection manager last used
     */
    void onForeground(String mac);
}
