/*
 * One-button hint dialog. onCreate drops the title bar, inflates dialog_decrypt_app_hint, centers
 * the window at its content size and makes the message_sure view close the dialog. It takes no
 * callback, so a caller that needs to know about the close relies on Dialog's own dismiss
 * listener.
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

public class DecryptAppHintDialog extends Dialog {

    protected TextView sureButton;

    /**
     * Uses the trade_dialog style unless a theme is given.
     */
    public DecryptAppHintDialog(Context context) {
        this(context, R.style.trade_dialog);
    }


    public DecryptAppHintDialog(Context context, int theme) {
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
        setContentView(R.layout.dialog_decrypt_app_hint);
        sureButton = (TextView) findViewById(R.id.message_sure);
        // If the layout has no message_sure view, no tap handler is attached.
        if (sureButton != null) {
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Centers the window and sizes it to its content.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
    }
}
