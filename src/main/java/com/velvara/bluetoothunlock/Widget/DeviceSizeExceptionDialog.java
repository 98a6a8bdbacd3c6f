/*
 * One-button notice dialog built from dialog_device_size_exception. onCreate removes the title
 * bar, sets the layout, centers the window at wrap-content size and wires the view with id sure to
 * dismiss. Unlike the other hint dialogs, its button id is sure, not message_sure.
 */
package com.velvara.bluetoothunlock.Widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class DeviceSizeExceptionDialog extends Dialog {

    protected TextView sureButton;

    public DeviceSizeExceptionDialog(Context context) {
        // Falls back to the trade_dialog style when no theme is passed.
        this(context, R.style.trade_dialog);
    }


    public DeviceSizeExceptionDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_size_exception);
        sureButton = (TextView) findViewById(R.id.sure);
        // The tap handler is attached only if the layout contains a sure view.
        if (sureButton != null) {
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Centers the window and shrinks it to the size of its content.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
    }
}
