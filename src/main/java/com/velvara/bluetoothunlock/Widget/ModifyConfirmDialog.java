package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Confirm dialog on modify_confirm. onConfirm and onCancel forward to the construction listener,
 * which must be non-null.
 */
public class ModifyConfirmDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {

    private ConfirmListener listener5;

    public ModifyConfirmDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        listener5 = listener;
    }

    @Override
    public void onConfirm() {
        listener5.onConfirm();
    }

    @Override
    public void onCancel() {
        listener5.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.modify_confirm;
    }
}
