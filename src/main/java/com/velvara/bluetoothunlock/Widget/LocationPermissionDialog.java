/*
 * Confirmation dialog on dialog_location_permission; the base class routes button taps to the
 * given listener, which must dismiss the dialog itself.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class LocationPermissionDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener{
    public LocationPermissionDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.locationListener=listener;
    }
    private ConfirmListener locationListener;

    /**
     * Runs only when called directly; the buttons invoke the stored listener instead.
     */
    @Override
    public void onConfirm() {
        locationListener.onConfirm();
    }

    @Override
    public void onCancel() {
        locationListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_location_permission;
    }
}
