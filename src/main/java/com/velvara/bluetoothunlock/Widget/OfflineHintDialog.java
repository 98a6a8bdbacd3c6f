/*
 * One-button hint dialog built from dialog_offline_hint. onCreate removes the title bar, centers
 * the window at content size and makes message_sure dismiss. The message view is kept in a
 * protected field, but this class sets no text on it.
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

public class OfflineHintDialog extends Dialog {

    protected TextView sureButton;
    protected TextView messageView;

    public OfflineHintDialog(Context context) {
        // Uses the trade_dialog style when no theme is given.
        this(context, R.style.trade_dialog);
    }


    public OfflineHintDialog(Context context, int theme) {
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
        setContentView(R.layout.dialog_offline_hint);
        sureButton = (TextView) findViewById(R.id.message_sure);
        // A layout without message_sure gets no tap handler.
        if (sureButton != null) {
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Only looked up here; the text stays whatever the layout defines until someone sets it.
        messageView = (TextView) findViewById(R.id.message);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
    }
}
