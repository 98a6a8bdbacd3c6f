package com.velvara.bluetoothunlock.Widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ByteLengthLimitWatcherTest {

    @Test
    public void dropsTheInsertedCharactersThatReachTheLimit() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new ByteLengthLimitWatcher(edit, null, 5));
        edit.setText("abc");
        edit.getText().append("de");
        assertEquals("abcd", edit.getText().toString());
    }
}
