package com.velvara.bluetoothunlock.Manager.bluetooth;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;

/**
 * Common type of the per-lock-type managers. The bodies here do nothing; ThirdLockManager overrides
 * all three, OldDeviceManager none.
 */
public abstract class BaseTask {

    /**
     * Handles a decrypted common reply (inner command 0x80).
     */
    public void parseDecryptCommonData(byte[] result) {
    }

    /**
     * Splits and sends one outgoing command.
     */
    public void dispatchCommand(PacketSplitter command) {
    }

    /**
     * The raw frame that asks a new lock for its origin key, or null.
     */
    public byte[] getOriginKeyCmd() {
        return null;
    }
}
