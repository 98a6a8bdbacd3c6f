/*
 * Command that behaves like IdleCommand: split returns null whatever key is passed and never reads
 * the payload.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;

import java.util.ArrayList;

public class NullCommand extends PacketSplitter {

    public NullCommand(Context context, int commandCode, String address) {
        super(context, commandCode, address);
    }

    @Override
    public ArrayList<byte[]> split(byte[] keyBytes) {

        return null;
    }
}
