/*
 * Holds a card type and a card number and passes them between Android components as a Parcelable.
 * The parcel carries the int type first and then the number string. A new instance starts with
 * type 0 and an empty number.
 */
package com.velvara.bluetoothunlock.KeyManage.Bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CardNumInfo implements Parcelable {

    private int cardType = 0;
    private String cardNumber = "";

    public CardNumInfo() {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Reordering only one side would
     * misread the parcel.
     */
    protected CardNumInfo(Parcel in) {
        cardType = in.readInt();
        cardNumber = in.readString();
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cardType);
        dest.writeString(cardNumber);

    }

    public static final Creator<CardNumInfo> CREATOR = new Creator<CardNumInfo>() {
        @Override
        public CardNumInfo createFromParcel(Parcel in) {
            return new CardNumInfo(in);
        }

        @Override
        public CardNumInfo[] newArray(int size) {
            return new CardNumInfo[size];
        }
    };
}
