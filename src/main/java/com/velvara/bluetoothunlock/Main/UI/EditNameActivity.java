/*
 * Lets the user rename a key and stores the new name on the matching device record. onCreate lays
 * out the screen, then initData loads the key passed in the intent and prefills its name, and the
 * complete button stays disabled until the text changes. Saving writes the name to the KeyBean and
 * to the database row found by the key's MAC address, and returns it to the caller under "name".
 * Leaving with unsaved edits first asks through a confirm dialog.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Widget.ByteLengthLimitWatcher;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.ModifyConfirmDialog;

public class EditNameActivity extends BaseActivity implements View.OnClickListener {
  private EditText nameEdit;
  private TextView completeView;
  private ImageView backView;
  private KeyBean keyBean;
  private ModifyConfirmDialog confirmDialog;

  private final int maxLength = 32;

  private void initViews() {
    nameEdit = (EditText) findViewById(R.id.edit_name);
    nameEdit.addTextChangedListener(new ByteLengthLimitWatcher(nameEdit, null, 17));
    completeView = (TextView) findViewById(R.id.edit_complete);
    backView = (ImageView) findViewById(R.id.back);
    // Starts disabled, and only an edit made after initData prefills the name enables it; back
    // uses this to tell whether anything changed.
    completeView.setEnabled(false);
    completeView.setOnClickListener(this);
    backView.setOnClickListener(this);
    InputMethodManager inputManager = (InputMethodManager) getSystemService(
        Context.INPUT_METHOD_SERVICE);
    inputManager.showSoftInput(nameEdit, 0);
    nameEdit.requestFocus();
  }

  private void initData() {
    if (getIntent() != null) {
      // The intent must carry a KeyBean under "key" whose name is set, since both are used right
      // away.
      keyBean = getIntent().getParcelableExtra("key");
      // The prefill happens before the watcher below is added, so loading the current name does
      // not count as an edit.
      nameEdit.setText(keyBean.getName());
      nameEdit.setSelection(keyBean.getName().length());
    }
    nameEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        Logger.debug("EditNameActivity", "afterTextChanged");
        completeView.setTextColor(getResources().getColor(R.color.complete_enable));
        completeView.setEnabled(true);
      }
    });
  }

  private void showExitDialog() {
    confirmDialog = new ModifyConfirmDialog(this, new ConfirmDialog.ConfirmListener() {

      @Override
      public void onConfirm() {
        // Finishes only if saveName accepted the name, so an empty name keeps the screen open.
        dismissDialog();
        if (saveName()) {
          finish();
        }
      }

      @Override
      public void onCancel() {
        confirmDialog.dismiss();
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    confirmDialog.show();
  }

  private void dismissDialog() {
    if (confirmDialog != null && confirmDialog.isShowing()) {
      confirmDialog.dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_name);
    BleUtils.setStatusBarColor(this, R.color.color_white);
    initViews();
    initData();
  }

  /**
   * Returns false only for an empty name, after a toast. Otherwise it returns true even when the
   * database update fails, and in that case the result is RESULT_CANCELED rather than RESULT_OK
   * with the name.
   */
  private boolean saveName() {
    String name = nameEdit.getText().toString();
    if (name == null || name.equals("")) {
      Toast.makeText(this, R.string.name_cannot_be_null, Toast.LENGTH_SHORT).show();
    }
    if (name.getBytes().length == 0) {
      return false;
    }
    keyBean.setName(name);
    // Relies on the database holding a device with this key's address.
    DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
    device.setLockName(name);
    if (DeviceDatabase.getInstance().updateDevice(device)) {
      Intent intent = new Intent();
      intent.putExtra("name", name);
      setResult(RESULT_OK, intent);
    } else {
      setResult(RESULT_CANCELED);
    }
    return true;
  }

  @Override
  public void onClick(View v) {
    if (BleUtils.isRapidTap()) {
      return;
    }
    // Cases that break fall through to finish below, while those that return leave the activity
    // open.
    switch (v.getId()) {
      case R.id.save:
        dismissDialog();
        if (saveName()) {
          break;
        }
        return;
      case R.id.cancel_save:
        dismissDialog();
        setResult(RESULT_CANCELED);
        break;
      case R.id.back:
        // An enabled complete button means the text was edited, so back asks before discarding
        // instead of closing.
        if (completeView.isEnabled() == true) {
          showExitDialog();
          return;
        }
        dismissDialog();
        setResult(RESULT_CANCELED);
        break;
      case R.id.edit_complete:
        dismissDialog();
        if (saveName()) {
          break;
        }
        return;
      default:
        return;
    }
    finish();
  }

}
