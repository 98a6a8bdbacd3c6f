/*
 * Confirmation dialog on layout_ble_open_dialog; taps on its buttons reach the listener passed in
 * through ConfirmDialog, and that listener has to dismiss the dialog.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class BleOpenDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    public BleOpenDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.bleOpenListener = listener;
    }
    private ConfirmListener bleOpenListener;

    /**
     * Runs only when called directly, because the buttons call the stored listener and not this
     * method.
     */
    @Override
    public void onConfirm() {
        bleOpenListener.onConfirm();
    }

    @Override
    public void onCancel() {
        bleOpenListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_ble_open_dialog;
    }
}
