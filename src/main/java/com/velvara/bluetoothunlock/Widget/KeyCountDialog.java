/*
 * Confirmation dialog on layout_key_count_dialog; the base class sends button taps to the listener
 * passed in, which has to dismiss the dialog.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class KeyCountDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    public KeyCountDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.keyCountListener = listener;
    }

    private ConfirmListener keyCountListener;

    /**
     * Button taps skip this method and call the stored listener directly.
     */
    @Override
    public void onConfirm() {
        keyCountListener.onConfirm();
    }

    @Override
    public void onCancel() {
        keyCountListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_key_count_dialog;
    }
}
