/*
 * Dialog with a progress bar and a message view taken from common_progress_dialog_layout, styled
 * myDialogActivity. The content is inflated in the constructor rather than in onCreate, so the
 * views exist as soon as the object is built.
 */
package com.velvara.bluetoothunlock.Widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class ProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView messageView;

    public ProgressDialog(Context context) {
        super(context, R.style.myDialogActivity);
        initViews();
    }

    private void initViews() {
        // With a null parent the view gets its layout params from setContentView; the window is
        // then centered and sized to its content.
        View view = View.inflate(getContext(), R.layout.common_progress_dialog_layout, null);
        setContentView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        messageView = (TextView) view.findViewById(R.id.dialog_massage);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only makes the bar visible; this class neither hides it again nor sets the message text.
     */
    public void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }
}
