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
    private byte[] message = new byte[0];

    public EncryptCommand(Context context, int commandCode, String address) {
        super(context, commandCode, address);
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

    /**
     * appendByte and appendData grow a message whose first byte is the inner command and the rest
     * its data. After each call the payload is that message as an inner frame
     * (CommandFactory.buildFrame).
     */
    public void appendByte(byte value) {
        appendData(new byte[]{value});
    }

    public void appendData(String data) {
        appendData(data.getBytes());
    }

    public void appendData(byte[] data) {
        byte[] grown = new byte[message.length + data.length];
        System.arraycopy(message, 0, grown, 0, message.length);
        System.arraycopy(data, 0, grown, message.length, data.length);
        message = grown;
        byte[] body = new byte[message.length - 1];
        System.arraycopy(message, 1, body, 0, body.length);
        setPayload(CommandFactory.buildFrame(message[0], body));
    }

    /**
     * The single write that split gives when not connected: the payload as is.
     */
    public byte[] toBytes() {
        return getPayload();
    }
}
