/*
 * A page implements both: whether it can open now, and the attempt itself.
 */
package com.velvara.bluetoothunlock.Main.callback;

/**
 * A page that a shake of the phone can open a lock from.
 */
public interface ShakeTriggerable {

    boolean canOpen();

    void tryAutoOpen();
}
