/*
 * Confirmation dialog on the modify_confirm layout; button taps go through ConfirmDialog to the
 * listener passed in, which must close the dialog.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class ModifyConfirmDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {

    private ConfirmListener modifyListener;

    public ModifyConfirmDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        modifyListener = listener;
    }

    /**
     * Not reached by the buttons, which call the stored listener directly.
     */
    @Override
    public void onConfirm() {
        modifyListener.onConfirm();
    }

    @Override
    public void onCancel() {
        modifyListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.modify_confirm;
    }
}
