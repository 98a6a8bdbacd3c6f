package com.velvara.bluetoothunlock.Utils;

/**
 * Implemented by the admin screens that send the quit-admin command (0x4C) to a lock.
 */
public interface PasswordCallback {

    /**
     * @param mac address of the lock to send the command to
     */
    void sendQuitAdminCommand(String mac);
}
