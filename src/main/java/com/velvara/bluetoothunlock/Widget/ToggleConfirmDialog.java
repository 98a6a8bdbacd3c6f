/*
 * Confirmation dialog on the default delete_confirm layout that also carries a checked flag for
 * the caller.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

public class ToggleConfirmDialog extends ConfirmDialog implements ConfirmDialog.ConfirmListener {
    public ToggleConfirmDialog(Context context, ConfirmListener listener) {
        super(context, listener);
        this.toggleListener = listener;
    }

    private ConfirmListener toggleListener;
    /**
     * Only stored and returned here; nothing in this class shows it or changes it when a button is
     * tapped.
     */
    private boolean checked;

    @Override
    public void onConfirm() {
        toggleListener.onConfirm();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void onCancel() {
        toggleListener.onCancel();
    }

    @Override
    protected int getLayoutId() {
        // Zero makes ConfirmDialog fall back to delete_confirm.
        return 0;
    }

    public boolean isChecked() {
        return checked;
    }
}
