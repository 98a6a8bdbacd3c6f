/*
 * Uses ConfirmDialog with its own layout and sends both callbacks straight on to the listener
 * given at construction. getLayoutId supplies the layout to ConfirmDialog.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Confirm dialog on dialog_upgrade_confirm, asking before the lock's firmware is upgraded. Both
 * callbacks forward to the construction listener, which must be non-null.
 */
public class UpgradeConfirmDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    private ConfirmListener upgradeListener;

    public UpgradeConfirmDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        // Kept here as well because onConfirm and onCancel forward to it.
        this.upgradeListener = listener;
    }

    @Override
    public void onConfirm() {
        upgradeListener.onConfirm();
    }

    @Override
    public void onCancel() {
        upgradeListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        // The layout for ConfirmDialog to inflate in place of its default one.
        return R.layout.dialog_upgrade_confirm;
    }
}
