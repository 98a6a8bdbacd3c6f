/*
 * Command whose split encrypts the payload with BleUtils.aesEncrypt under the given key and cuts
 * the result with CommandFactory.splitIntoFrames at 14, without checking isConnected first.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

public class DecryptCommand extends PacketSplitter {
    public DecryptCommand(Context context, int commandCode, String address) {
        super(context, commandCode, address);
    }

    @Override
    public ArrayList<byte[]> split(byte[] keyBytes) {
        try {
            byte[] encrypted = BleUtils.aesEncrypt(getPayload(), keyBytes);
            return CommandFactory.splitIntoFrames(encrypted, 14);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Reached only after an exception in encryption or splitting, so callers get null instead
        // of a list.
        return null;
    }
}
