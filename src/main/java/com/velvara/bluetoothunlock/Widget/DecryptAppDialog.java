package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Confirm dialog on layout_decrypt_app_dialog. onConfirm and onCancel forward to the construction
 * listener, which must be non-null.
 */
public class DecryptAppDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    public DecryptAppDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.listener3 = listener;
    }

    private ConfirmListener listener3;

    @Override
    public void onConfirm() {
        listener3.onConfirm();
    }

    @Override
    public void onCancel() {
        listener3.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_decrypt_app_dialog;
    }
}
