/*
 * Command that, when connected, logs the payload in hex, encrypts it with the given key and splits
 * it with CommandFactory.splitIntoPackets at 14. Otherwise it returns one unencrypted frame built
 * from the payload.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

public class HeaderCommand extends PacketSplitter {

    public HeaderCommand(Context context, int commandCode, String address) {
        super(context, commandCode, address);
    }

    @Override
    public ArrayList<byte[]> split(byte[] keyBytes) {
        ArrayList<byte[]> commands = new ArrayList<>();
        if (isConnected()) {
            try {
                BleUtils.logFrameHex(getPayload());
                byte[] target = BleUtils.aesEncrypt(getPayload(), keyBytes);
                return CommandFactory.splitIntoPackets(target, 14);
            } catch (Exception e) {
                e.printStackTrace();
                // An exception in logging, encryption or splitting gives null, not an empty list.
                return null;
            }
        }

        // Plain frame: header byte, type byte, then the payload
        byte[] data = new byte[getPayload().length + 2];
        // For example, a 6-byte payload gives an 8-byte frame with the payload starting at index
        // 2.
        byte header = CommandFactory.buildHeader(getPayload(), true);
        data[0] = header;
        data[1] = this.getType();
        System.arraycopy(getPayload(), 0, data, 2, getPayload().length);
        commands.add(data);

        return commands;
    }
}
