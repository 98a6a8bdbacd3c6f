/*
 * Callback with a hook for a boolean state change and a boolean check on an address.
 */
package com.velvara.bluetoothunlock.Main.callback;

public interface Callback {

    void onStateChanged(boolean selected);

    boolean verify(String address);
}
