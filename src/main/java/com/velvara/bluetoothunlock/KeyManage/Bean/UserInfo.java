/*
 * Carries one user record as a Parcelable so it can travel in intents and bundles. The record
 * holds ids, name, MAC address, key type, validity numbers and date strings, password, remark and
 * repeat-period settings. The parcel constructor and writeToParcel form a pair: they must read and
 * write the same fields in the same order and with the same widths. The two list-state flags stay
 * out of the parcel, so they come back false on the receiving side. Some strings start empty and
 * others start null, and keyType starts at 1 only for objects made with the no-argument
 * constructor.
 */
package com.velvara.bluetoothunlock.KeyManage.Bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {

    private int authority;
    private int slot;
    private String userId = "";
    private String userName = "";
    private String macAddress = "";

    /**
     * The default of 1 holds only for the no-argument constructor. An object rebuilt from a parcel
     * takes whatever value was written.
     */
    private int keyType = 1;
    private int validTo;
    private int validFrom;
    private String startDate;
    private String endDate;
    private String password;

    private String remark;
    private int periodType;
    private boolean periodEnabled;
    
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Written as the final byte of the parcel, so a new field must be appended after it on both
     * the write side and the read side.
     */
    private boolean valid;
    /**
     * List selection state only; not written to the parcel.
     */
    private boolean checked;
    /**
     * Like checked, this flag is not parceled, so a copy made through CREATOR comes back with
     * false.
     */
    private boolean selected;


    public UserInfo(){

    }

    /**
     * Mirrors writeToParcel field for field. The order is: the five leading values, then keyType,
     * the two validity ints, the start date, end date and password strings, remark, periodType and
     * two flag bytes. A mismatch in order or type shifts every later read.
     */
    protected UserInfo(Parcel in) {
        authority = in.readInt();
        slot = in.readInt();
        userId = in.readString();
        userName = in.readString();
        macAddress = in.readString();
        keyType = in.readInt();
        validTo = in.readInt();
        validFrom = in.readInt();
        startDate = in.readString();
        endDate = in.readString();
        password = in.readString();
        remark = in.readString();
        periodType = in.readInt();
        // Booleans travel as single bytes. Any nonzero byte reads as true, and writeToParcel emits
        // only 1 or 0.
        periodEnabled = in.readByte() != 0;
        valid = in.readByte() != 0;
    }

    /**
     * Used by Parcel and intent extras to rebuild objects. newArray only allocates an array of
     * nulls of the given size.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPeriodEnabled(boolean periodEnabled) {
        this.periodEnabled = periodEnabled;
    }

    public String getUserName() {
        return userName;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRemark() {
        return remark;
    }

    public void setValidFrom(int validFrom) {
        this.validFrom = validFrom;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setValidTo(int validTo) {
        this.validTo = validTo;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public int getValidFrom() {
        return validFrom;
    }

    public boolean isPeriodEnabled() {
        return periodEnabled;
    }

    /**
     * Parcel writes a null string such as an unset startDate or remark and reads it back as null,
     * so the round trip keeps it null rather than empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(authority);
        dest.writeInt(slot);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(macAddress);
        dest.writeInt(keyType);
        dest.writeInt(validTo);
        dest.writeInt(validFrom);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(password);
        dest.writeString(remark);
        dest.writeInt(periodType);
        dest.writeByte((byte) (periodEnabled ? 1 : 0));
        dest.writeByte((byte) (valid ? 1 : 0));
    }
}
