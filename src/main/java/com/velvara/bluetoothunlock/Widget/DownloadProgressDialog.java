/*
 * A dialog showing firmware upload progress. The constructor inflates its layout and finds its
 * views at once, so the caller can set the cancel listener, call updateProgress as the upload
 * advances and then show or dismiss the dialog.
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

/**
 * Progress of the firmware being sent to the lock, on dialog_download_progress. Like
 * ProgressDialog it builds its content in the constructor, so the cancel listener and the
 * progress can be set before it is first shown. The cancel button only calls its listener, which
 * must dismiss the dialog itself.
 */
public class DownloadProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView percentView;
    private TextView cancelButton;

    public DownloadProgressDialog(Context context) {
        // The dialog takes the trade_dialog style.
        super(context, R.style.trade_dialog);
        initViews();
    }

    private void initViews() {
        View view = View.inflate(getContext(), R.layout.dialog_download_progress, null);
        setContentView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        percentView = (TextView) view.findViewById(R.id.download_percent);
        cancelButton = (TextView) view.findViewById(R.id.download_cancel);
        // Only the cancel button closes it, so the lock is always told the upgrade stopped.
        setCancelable(false);
        // Centred, and wrap-content sizing makes the window fit its layout instead of the default
        // dialog width.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        // Replaces any listener set before; the dialog does not dismiss itself on this click.
        cancelButton.setOnClickListener(listener);
    }

    /**
     * percent runs from 0 to 100.
     */
    public void updateProgress(long percent) {
        // The cast is lossless for the 0 to 100 range.
        progressBar.setProgress((int) percent);
        // The value is the format argument of the download_progress_percent string, for example
        // 42.
        percentView.setText(getContext().getString(R.string.download_progress_percent, percent));
    }
}
