/*
 * Carries one key's identity, state and signal readings between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor move the ten fields in one fixed order,
 * with booleans packed as single bytes. CREATOR is the entry point Android uses to rebuild an
 * instance from a parcel.
 */
package com.velvara.bluetoothunlock.Main.Beans;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyBean implements Parcelable {

  private int keyId;
  private int typeCode;
  private String name;
  private boolean enabled;
  private boolean active;
  private String address;
  private boolean paired;

  private String keyCode;
  private float signal;
  private int level;

  public KeyBean() {

  }


  public String getName() {
    return name;
  }


  public void setSignal(float signal) {
    this.signal = signal;
  }


  public void setKeyId(int keyId) {
    this.keyId = keyId;
  }

  public void setName(String name) {
    this.name = name;
  }


  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }


  public void setLevel(int level) {
    this.level = level;
  }


  public void setKeyCode(String keyCode) {
    this.keyCode = keyCode;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering a
   * field on one side without the other shifts every later read.
   */
  protected KeyBean(Parcel in) {
    keyId = in.readInt();
    typeCode = in.readInt();
    name = in.readString();
    // Any nonzero byte reads as true, and writeToParcel only ever writes 1 or 0.
    enabled = in.readByte() != 0;
    active = in.readByte() != 0;
    address = in.readString();
    paired = in.readByte() != 0;
    keyCode = in.readString();
    signal = in.readFloat();
    level = in.readInt();
  }

  public static final Creator<KeyBean> CREATOR = new Creator<KeyBean>() {

    @Override
    public KeyBean createFromParcel(Parcel in) {
      return new KeyBean(in);
    }

    @Override
    public KeyBean[] newArray(int size) {
      return new KeyBean[size];
    }
  };

  @Override
  public int describeContents() {
    // Returns 0 because no field is a file descriptor.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(keyId);
    dest.writeInt(typeCode);
    dest.writeString(name);
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeByte((byte) (active ? 1 : 0));
    dest.writeString(address);
    dest.writeByte((byte) (paired ? 1 : 0));
    dest.writeString(keyCode);
    dest.writeFloat(signal);
    dest.writeInt(level);
  }
}
