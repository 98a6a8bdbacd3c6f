/*
 * Declares what a Bluetooth link must offer to its callers: scanning, bonding and connecting by
 * address, sending raw bytes, packet lists or PacketSplitter commands, receiving replies, and
 * teardown through disconnect, release and reset. The connection state and the current device can
 * be queried.
 */
package com.velvara.bluetoothunlock.Manager.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * 蓝牙连接管理接口，连接、释放、发送、接收数据等
 */
public interface BleConnection {
    public abstract void connect(String address);

    public abstract void disconnect();

    public abstract void release();

    public abstract void startScan();

    public abstract void stopScan();

    public abstract boolean sendPackets(ArrayList<byte[]> packets);

    public abstract void queuePacket(PacketSplitter packet);

    public abstract void sendPacket(PacketSplitter packet);

    public abstract void receivePacket(PacketSplitter packet);

    public abstract void setAutoReconnect(boolean reconnect);

    public abstract boolean isConnected();

    public BluetoothDevice getDevice();

    public abstract void bond(String address);

    public abstract boolean sendBytes(byte[] payload);

    public abstract void reset();

    public boolean checkAddress(String address);
}
