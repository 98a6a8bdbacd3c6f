/*
 * Confirmation dialog on layout_gesture_off_dialog; its buttons go through ConfirmDialog to the
 * listener passed in, which has to close the dialog.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class GestureOffDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    private ConfirmListener gestureOffListener;

    public GestureOffDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.gestureOffListener = listener;
    }

    /**
     * The buttons never reach this method; they call the stored listener directly.
     */
    @Override
    public void onConfirm() {
        gestureOffListener.onConfirm();
    }

    @Override
    public void onCancel() {
        gestureOffListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_gesture_off_dialog;
    }
}
