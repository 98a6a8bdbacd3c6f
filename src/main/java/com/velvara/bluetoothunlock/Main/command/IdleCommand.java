/*
 * Command whose split ignores the key and the connection state and returns null in every case.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;

import java.util.ArrayList;

public class IdleCommand extends PacketSplitter {

    public IdleCommand(Context context, int commandCode, String address) {
        super(context, commandCode, address);
    }

    @Override
    public ArrayList<byte[]> split(byte[] keyBytes) {
        return null;
    }
}
