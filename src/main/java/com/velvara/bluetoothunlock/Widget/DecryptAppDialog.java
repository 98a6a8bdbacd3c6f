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
        this.decryptListener = listener;
    }

    private ConfirmListener decryptListener;

    @Override
    public void onConfirm() {
        decryptListener.onConfirm();
    }

    @Override
    public void onCancel() {
        decryptListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_decrypt_app_dialog;
    }
}
