/*
 * Keeps the row view passed to the constructor and hands it back unchanged from getView.
 */
package com.velvara.bluetoothunlock.Base;

import android.view.View;

/**
 * Holds the row view of a HolderAdapter. The adapter keeps the holder in the view's tag.
 */
public class BaseViewHolder {

    private View view;

    public BaseViewHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
