/*
 * Binds a list of UserInfo records to rows built from the item_passwords layout, with every label
 * chosen by the one credential type fixed at construction. createViewHolder inflates a row and
 * caches its three text views in a UserInfoViewHolder, and bindViewHolder casts back to that
 * holder before filling in the name, the type-specific ID line and the validity period. setData
 * swaps the whole list and asks for a full redraw.
 */
package com.velvara.bluetoothunlock.KeyManage.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseViewHolder;
import com.velvara.bluetoothunlock.Base.HolderAdapter;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

public class UserInfoAdapter extends HolderAdapter<UserInfo, BaseViewHolder> {
    // 0 password, 1 card, 2 fingerprint, 3 bluetooth
    private int type=0;
    private LayoutInflater inflater;
    /**
     * Leaves type at its default of 0, so rows made through this constructor use the password
     * labels.
     */
    public UserInfoAdapter(Context context, ArrayList list) {
        super(context, list);
        inflater = LayoutInflater.from(context);
    }
    public UserInfoAdapter(Context context, ArrayList<UserInfo> data,int type) {
        super(context, data);
        this.type = type;
        inflater = LayoutInflater.from(context);
    }


    /**
     * Always returns a UserInfoViewHolder, which the cast in bindViewHolder relies on.
     */
    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent) {
        return createUserInfoViewHolder(parent);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void bindViewHolder(BaseViewHolder holder, int position) {
        // The cast holds only because createViewHolder in this class returns a UserInfoViewHolder;
        // a different holder type would throw ClassCastException here.
        bindUserInfo((UserInfoViewHolder) holder, position);
    }

    @SuppressLint("StringFormatMatches")
    public void bindUserInfo(UserInfoViewHolder holder, int position) {
        UserInfo userInfo = items.get(position);
        // A null or empty name falls back to a tip formatted with the credential label, so a card
        // entry with no name shows the name_null_tip text built around func_card; for a type
        // outside 0 to 3 the label stays empty.
        if (userInfo.getUserName() == null || "".equals(userInfo.getUserName())){
            String typeS="";
            switch (type){
                case 0:
                    typeS = context.getResources().getString(R.string.func_password);
                    break;
                case 1:
                    typeS = context.getResources().getString(R.string.func_card);
                    break;
                case 2:
                    typeS = context.getResources().getString(R.string.func_finger);
                    break;
                case 3:
                    typeS = context.getResources().getString(R.string.func_bluetooth);
                    break;
            }

            holder.nameView.setText(context.getResources().getString(R.string.name_null_tip,typeS));
        }else{
            holder.nameView.setText(userInfo.getUserName());
        }

        String userId = userInfo.getUserId();

        // Only types 0 to 3 set this line, and each formats the user ID into its own tip string.
        switch (type){
            case 0:
                holder.passwordView.setText(context.getResources().getString(R.string.func_password_tip,userId));
                break;
            case 1:
                holder.passwordView.setText(context.getResources().getString(R.string.func_card_tip,userId));
                break;
            case 2:
                holder.passwordView.setText(context.getResources().getString(R.string.func_finger_tip,userId));
                break;
            case 3:
                holder.passwordView.setText(context.getResources().getString(R.string.func_bluetooth_tip,userId));
                break;
        }

        int periodType = userInfo.getPeriodType();
        // The week-repeat text is set first and then kept, hidden or overwritten by the checks
        // below.
        String str = BleUtils.weekRepeatText(
                context, userInfo.getValidFrom(), periodType);
        holder.periodView.setText(str);

        if(userInfo.isPeriodEnabled()){
            holder.periodView.setVisibility(View.VISIBLE);
            // An enabled period that is no longer valid shows the out-of-validity message in place
            // of the repeat text.
            if(!userInfo.isValid()){
                holder.periodView.setText(context.getResources().getString(R.string.out_of_validity));
            }
        }else {
            holder.periodView.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the list reference rather than copying into it, then redraws every row.
     */
    public void setData(ArrayList<UserInfo> arrayList){
        items = arrayList;
        notifyDataSetChanged();
    }

    public UserInfoViewHolder createUserInfoViewHolder(ViewGroup parent) {
        // Inflated with the parent for layout parameters but not attached, leaving attachment to
        // the caller.
        View rootView = inflater.inflate(R.layout.item_passwords, parent, false);
        return new UserInfoViewHolder(rootView);
    }

    class UserInfoViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextView passwordView;
        public TextView periodView;

        public UserInfoViewHolder(View convertView) {
            super(convertView);
            nameView = (TextView) convertView.findViewById(R.id.user_name);
            passwordView = (TextView) convertView.findViewById(R.id.password);
            periodView = (TextView) convertView.findViewById(R.id.period);
        }

    }
}
