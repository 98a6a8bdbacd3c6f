/*
 * When connected, split encrypts the payload with the key and returns
 * CommandFactory.splitIntoPackets at 14. When not connected, it returns a one-element list holding
 * a header byte, the type byte and the payload.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

/**
 * Builds frames like HeaderCommand without the logging. The password only rides along with the
 * command, and split does not read it.
 */
public class NamedCommand extends PacketSplitter {
    /**
     * This field does not affect framing and stays null until setPassword is called.
     */
    private String password;

    public NamedCommand(Context context, int commandCode, String address) {
        super(context, commandCode, address);
    }

    @Override
    public ArrayList<byte[]> split(byte[] bytes) {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        if (isConnected()) {
            try {
                byte[] aesEncrypt = BleUtils.aesEncrypt(getPayload(), bytes);
                return CommandFactory.splitIntoPackets(aesEncrypt, 14);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while encrypting or splitting is printed and turns into null.
                return null;
            }
        }
        byte[] data = new byte[getPayload().length + 2];
        // The header is computed from the payload and the flag alone, so the type byte written
        // next does not affect it.
        data[0] = CommandFactory.buildHeader(getPayload(), true);
        data[1] = this.getType();
        System.arraycopy(getPayload(), 0, data, 2, getPayload().length);
        arrayList.add(data);
        return arrayList;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }


}
