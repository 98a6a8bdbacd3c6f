/*
 * Base for two-button dialogs. A subclass supplies a layout id, and onCreate inflates it without a
 * title bar, centered and sized to its content. Taps on the views with ids cancel and delete go to
 * the ConfirmListener given at construction, unless BleUtils.isRapidTap reports a rapid tap. No
 * tap dismisses the dialog, so the listener has to close it.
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
import com.velvara.bluetoothunlock.Utils.BleUtils;

public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {

    protected TextView cancelButton;
    protected TextView deleteButton;
    protected ConfirmListener listener;

    /**
     * onConfirm answers the delete view and onCancel answers the cancel view.
     */
    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    public ConfirmDialog(Context context, int theme, ConfirmListener listener) {
        super(context, theme);
        this.listener = listener;
    }

    public ConfirmDialog(Context context, ConfirmListener listener) {
        this(context, R.style.trade_dialog, listener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Returning 0 picks the default delete_confirm layout.
     */
    protected abstract int getLayoutId();

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }
        if (v.getId() == R.id.cancel) {
            listener.onCancel();
        } else if (v.getId() == R.id.delete) {
            listener.onConfirm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, because a window refuses feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId() == 0 ? R.layout.delete_confirm : getLayoutId());
        deleteButton = (TextView) findViewById(R.id.delete);
        cancelButton = (TextView) findViewById(R.id.cancel);
        // A layout may lack either button; only the buttons that are found get the click handler.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
    }


}
