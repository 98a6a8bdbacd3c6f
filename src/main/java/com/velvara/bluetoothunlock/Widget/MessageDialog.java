/*
 * One-button message dialog. The text given at construction is shown in the message view when
 * onCreate runs, and a tap on message_sure calls the optional OnSureListener and then dismisses.
 * The sure, message and title views are protected and are set in onCreate, so subclasses adjust
 * them after calling super.onCreate, as AddDoorDialog and DataIntegrityDialog do.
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

public class MessageDialog extends Dialog {

    protected TextView sureButton;
    protected TextView messageView;
    protected TextView titleView;
    private OnSureListener sureListener;
    /**
     * The message is kept until onCreate, because the views do not exist before then.
     */
    private String message;

    public interface OnSureListener {
        void onSure();
    }


    public MessageDialog(Context context, int theme, String message) {
        super(context, theme);
        this.message = message;
    }

    public MessageDialog(Context context, String message) {
        this(context, R.style.trade_dialog, message);
    }

    /**
     * Can be set before or after show, since the tap reads the field at click time; null means the
     * tap only dismisses.
     */
    public void setSureListener(OnSureListener listener) {
        this.sureListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_key_num);
        sureButton = (TextView) findViewById(R.id.message_sure);
        if (sureButton != null) {
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    if (sureListener!=null){
                        sureListener.onSure();
                    }
                    dismiss();
                }
            });
        }
        messageView = (TextView) findViewById(R.id.message);
        // dialog_key_num must contain a view with id message for this line to work.
        messageView.setText(message);
        titleView = (TextView) findViewById(R.id.title);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
    }
}
