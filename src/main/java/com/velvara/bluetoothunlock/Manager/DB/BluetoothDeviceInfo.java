/*
 * Parcelable pair of a BluetoothDevice and an int state. The parcel constructor reads the two
 * values in the order writeToParcel writes them, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.velvara.bluetoothunlock.Manager.DB;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothDeviceInfo implements Parcelable {

    /**
     * This is a raw Creator: createFromParcel and newArray delegate to the typed helpers
     * fromParcel and newDeviceArray.
     */
    public static final Creator<BluetoothDeviceInfo> CREATOR = new Creator() {
        public BluetoothDeviceInfo fromParcel(Parcel parcel) {
            return new BluetoothDeviceInfo(parcel);
        }

        public BluetoothDeviceInfo[] newDeviceArray(int size) {
            return new BluetoothDeviceInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.newDeviceArray(size);
        }
    };
    private BluetoothDevice device;
    private int state;


    public BluetoothDeviceInfo() {
    }

    /**
     * The read order here must match writeToParcel, with the device first and the state second.
     */
    public BluetoothDeviceInfo(Parcel parcel) {
        this.device = (BluetoothDevice) parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        this.state = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.device, flags);
        parcel.writeInt(this.state);
    }
}
