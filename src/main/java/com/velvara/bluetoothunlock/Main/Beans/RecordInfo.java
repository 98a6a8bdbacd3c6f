/*
 * Plain carrier for one record, with getters and setters and no checks on any field. date and
 * dateStamp are set separately, so nothing here keeps the text and the millisecond value in step;
 * whoever fills the object must set both from the same time. Being Serializable, a whole
 * RecordInfo can be put into an Intent extra or a Bundle.
 */
package com.velvara.bluetoothunlock.Main.Beans;

import java.io.Serializable;

/**
 * One open-lock record read from a lock. date is "yyyy-MM-dd HH:mm:ss", dateStamp the same time in
 * milliseconds.
 */
public class RecordInfo implements Serializable {

    private byte type;
    private String date;
    private long dateStamp;
    private String unLockID;
    private String recordName;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(long dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getUnLockID() {
        return unLockID;
    }

    public void setUnLockID(String unLockID) {
        this.unLockID = unLockID;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }
}
