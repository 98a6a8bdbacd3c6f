/*
 * Message dialog without a title that shows the data_integrity_tips string in place of the message
 * it was given.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velvara.bluetoothunlock.R;

public class DataIntegrityDialog extends MessageDialog {
    public DataIntegrityDialog(Context context, String message) {
        super(context, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setVisibility(View.GONE);
        // This overwrites the constructor's message, which the base onCreate has just applied.
        messageView.setText(R.string.data_integrity_tips);
    }
}
