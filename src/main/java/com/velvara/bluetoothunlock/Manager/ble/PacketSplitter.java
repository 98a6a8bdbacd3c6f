/*
 * The command code, context and address are fixed at construction. Type, status, payload, name and
 * the connected flag start at Java defaults (0, null, false) until their setters run. The getters
 * return whatever was last set.
 */
package com.velvara.bluetoothunlock.Manager.ble;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the state for one outgoing message. Subclasses decide how split cuts a payload into
 * packets, and can read the command code fixed at construction.
 */
public abstract class PacketSplitter {
    /**
     * This field is protected, so subclasses can assign it directly instead of calling setName.
     */
    protected String name;

    private byte type;
    private byte status;
    private byte[] payload;
    private Context context;
    private String address;
    private int commandCode;
    private boolean connected;

    public PacketSplitter(Context context, int commandCode, String address) {
        this.commandCode = commandCode;
        this.context = context;
        this.address = address;
    }

    /**
     * The payload to cut comes in as an argument, so the result does not depend on the value
     * stored through setPayload.
     */
    public abstract ArrayList<byte[]> split(byte[] payload);

    public void setType(byte type) {
        this.type = type;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getCommandCode() {
        return commandCode;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getType() {
        return type;
    }

    public byte getStatus() {
        return status;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
