/*
 * Dialog with no title bar and no buttons that shows dialog_loading under the progressbar style;
 * callers close it with dismiss.
 */
package com.velvara.bluetoothunlock.Widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.velvara.bluetoothunlock.R;

public class LoadingDialog extends Dialog {

    private LoadingBar loadingBar;

    public LoadingDialog(Context context) {
        // Defaults to the progressbar style instead of the trade_dialog style the other dialogs
        // use.
        this(context, R.style.progressbar);
    }

    public LoadingDialog(Context context, int theme) {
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
        setContentView(R.layout.dialog_loading);
        // The cast expects the view with id loading to be a LoadingBar.
        loadingBar = (LoadingBar) findViewById(R.id.loading);
    }

    @Override
    public void show() {
        super.show();
    }
}
