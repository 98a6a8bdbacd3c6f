package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

/**
 * Builds outgoing frames for one payload. When connected, the payload is encrypted with keyBytes
 * and split. Otherwise it is sent as a single raw frame.
 */
public class EncryptCommand extends PacketSplitter {

    public EncryptCommand(Context context, int aesKeyIntent, String index) {
        super(context, aesKeyIntent, index);
    }

    @Override
    public ArrayList<byte[]> split(byte[] keyBytes) {
        ArrayList<byte[]> commands = new ArrayList<>();
        if (isConnected()) {
            try {
                byte[] target = BleUtils.aesEncrypt(getPayload(), keyBytes);
                return CommandFactory.splitIntoPackets(target, 14);
            } catch (Exception e) {
                // On failure the caller gets null, not an empty list.
                e.printStackTrace();
                return null;
            }
        }
        // When not connected, the list holds exactly one element: the payload as is, with no
        // header or type byte.
        commands.add(getPayload());
        return commands;
    }
}
