/*
 * Holds one device's stored settings as DeviceDatabase reads and writes them, and can be passed
 * around as a Parcelable. The parcel constructor reads fields in exactly the order writeToParcel
 * writes them. In both, lockName comes after lockIndex rather than in declaration order, and any
 * new field has to be added at the same position in both. Booleans travel as single bytes, 1 for
 * true and 0 for false, and keys travel as a string list. position and the four found-flags are
 * not in the parcel, so a bean rebuilt from one has them at 0 or false.
 */
package com.velvara.bluetoothunlock.Manager.DB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceBean implements Parcelable {
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        public DeviceBean fromParcel(Parcel parcel) {
            return new DeviceBean(parcel);
        }

        public DeviceBean[] newDeviceArray(int size) {
            return new DeviceBean[size];
        }

        @Override
        public DeviceBean createFromParcel(Parcel parcel) {
            return this.fromParcel(parcel);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return this.newDeviceArray(size);
        }
    };
    /**
     * This is the database _id, and DeviceDatabase.updateDevice and deleteDevice find the row by
     * it. A bean built by hand keeps 0 and matches no row, since AUTOINCREMENT ids start at 1.
     */
    private int id;
    private String macAddress;
    /**
     * DeviceDatabase.insertDevice stores this with a space and the lock index appended unless
     * called as simple. For example, Door at index 2 is stored as Door 2.
     */
    private String lockName;
    private int type;
    private int patternType;
    private int deviceType;
    /**
     * DeviceDatabase.addDevice assigns this as the lowest free index counting from 1, and the
     * value held here is ignored on insert.
     */
    private int lockIndex;
    private boolean encryption;
    private boolean shakeToOpen;
    private String cardId = "";
    /**
     * insertDevice always stores 0 for this, and only updateDevice writes the bean's value.
     */
    private boolean defaultKey;
    /**
     * Stored as one space-joined string, so a key containing a space comes back as several keys,
     * and empty keys are dropped on read.
     */
    private ArrayList<String> keys = new ArrayList();
    /**
     * This is the ordering value. DeviceDatabase.addDevice gives a new device one more than the
     * highest stored, and getFirstDevice and sortByKeySort sort ascending by it.
     */
    private int keySort;
    /**
     * Not stored in the database or the parcel: position is the legacy "key" prefs entry a device
     * was imported from; the flags describe how the device was found.
     */
    private int position;
    private boolean newVersion;
    private boolean imported;
    private boolean bound;
    private boolean nbDevice;

    public DeviceBean() {
    }

    protected DeviceBean(Parcel parcel) {
        this.id = parcel.readInt();
        this.macAddress = parcel.readString();
        this.type = parcel.readInt();
        this.patternType = parcel.readInt();
        this.deviceType = parcel.readInt();
        this.lockIndex = parcel.readInt();
        this.lockName = parcel.readString();
        this.encryption = parcel.readByte() != 0;
        this.shakeToOpen = parcel.readByte() != 0;
        this.cardId = parcel.readString();
        this.defaultKey = parcel.readByte() != 0;
        // This yields null if writeToParcel was given a null list, which replaces the default
        // empty list.
        this.keys = parcel.createStringArrayList();
        this.keySort = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.macAddress);
        parcel.writeInt(this.type);
        parcel.writeInt(this.patternType);
        parcel.writeInt(this.deviceType);
        parcel.writeInt(this.lockIndex);
        parcel.writeString(this.lockName);
        parcel.writeByte((byte) (this.encryption ? 1 : 0));
        parcel.writeByte((byte) (this.shakeToOpen ? 1 : 0));
        parcel.writeString(this.cardId);
        parcel.writeByte((byte) (this.defaultKey ? 1 : 0));
        parcel.writeStringList(this.keys);
        parcel.writeInt(this.keySort);
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLockName() {
        return this.lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPatternType() {
        return this.patternType;
    }

    public void setPatternType(int patternType) {
        this.patternType = patternType;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getLockIndex() {
        return this.lockIndex;
    }

    public void setLockIndex(int lockIndex) {
        this.lockIndex = lockIndex;
    }

    public boolean isEncryption() {
        return this.encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public boolean isShakeToOpen() {
        return this.shakeToOpen;
    }

    public void setShakeToOpen(boolean shakeToOpen) {
        this.shakeToOpen = shakeToOpen;
    }

    public String getCardId() {
        return this.cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public boolean isDefaultKey() {
        return this.defaultKey;
    }

    public void setDefaultKey(boolean defaultKey) {
        this.defaultKey = defaultKey;
    }

    public ArrayList<String> getKeys() {
        return this.keys;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getKeys.
     */
    public void setKeys(ArrayList<String> keys) {
        this.keys = keys;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKeySort() {
        return this.keySort;
    }

    public void setKeySort(int keySort) {
        this.keySort = keySort;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public void setNbDevice(boolean nbDevice) {
        this.nbDevice = nbDevice;
    }
}
