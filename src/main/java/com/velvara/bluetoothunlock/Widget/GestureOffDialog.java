package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Confirm dialog on layout_gesture_off_dialog. Both callbacks forward to the construction
 * listener, which must be non-null.
 */
public class GestureOffDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    private ConfirmListener listener6;

    public GestureOffDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.listener6 = listener;
    }

    @Override
    public void onConfirm() {
        listener6.onConfirm();
    }

    @Override
    public void onCancel() {
        listener6.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_gesture_off_dialog;
    }
}
