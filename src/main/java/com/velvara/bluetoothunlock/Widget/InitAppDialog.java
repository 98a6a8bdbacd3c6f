/*
 * Confirmation dialog on layout_init_app_dialog; the base class sends its button taps to the given
 * listener, which is responsible for dismissing.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class InitAppDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    public InitAppDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.initAppListener = listener;
    }

    private ConfirmListener initAppListener;

    /**
     * Reached only when called directly; button taps call the stored listener instead.
     */
    @Override
    public void onConfirm() {
        initAppListener.onConfirm();
    }

    @Override
    public void onCancel() {
        initAppListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_init_app_dialog;
    }
}
