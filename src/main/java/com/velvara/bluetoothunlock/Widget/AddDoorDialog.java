/*
 * Reuses the message dialog for a door-adding step: after the base views exist, it hides the title
 * and relabels the confirm button with add_door_next.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velvara.bluetoothunlock.R;

public class AddDoorDialog extends MessageDialog {

    public AddDoorDialog(Context context, String message) {
        super(context, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first, because it is what looks up titleView and sureButton.
        super.onCreate(savedInstanceState);
        titleView.setVisibility(View.GONE);
        sureButton.setText(R.string.add_door_next);
    }
}
