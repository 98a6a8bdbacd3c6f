package com.velvara.bluetoothunlock.Manager.bluetooth;

/**
 * Declares no members; subclasses share only this type.
 */
public abstract class BaseTask {
}
