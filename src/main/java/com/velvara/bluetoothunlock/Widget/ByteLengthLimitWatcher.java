/*
 * Wraps another TextWatcher and trims newly typed or pasted characters so that an EditText's text
 * stays under a UTF-8 byte limit. Each callback is passed on to the delegate when one is set.
 * onTextChanged first checks the inserted span. If the text is too long, it drops characters from
 * the end of that span and writes the shorter text back to the field.
 */
package com.velvara.bluetoothunlock.Widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

/**
 * 限制字段长度，不超过 某个 字节数
 */
public class ByteLengthLimitWatcher implements TextWatcher {

    private EditText editText;
    private TextWatcher delegate;
    private int maxBytes;


    public ByteLengthLimitWatcher(EditText editText, TextWatcher watcher, int length) {
        this.editText = editText;
        this.delegate = watcher;
        // A zero or negative length turns the limit off, because trimming only runs when maxBytes
        // is above zero.
        maxBytes = length <= 0 ? 0 : length;

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (delegate != null) {
            delegate.afterTextChanged(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (delegate != null) {
            delegate.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            s.toString();
            if (count > 0) {

                try {
                    if (maxBytes > 0) {
                        // check is how many inserted characters are kept. Example with a limit of
                        // 10: inserting "你好吗" after "abc" gives 12 bytes; keeping 2 gives "abc你好"
                        // at 9 bytes, so the field becomes that and the cursor goes to 5.
                        int check = count;

                        // drop inserted characters from the end until the text fits
                        while (true) {
                            String header = s.toString().substring(0, start + check);
                            String last = s.toString().substring(start + count);
                            String result = header + last;
                            // The result has to be strictly below maxBytes, so a limit of 10
                            // allows at most 9 bytes.
                            if (result.getBytes("utf-8").length >= maxBytes) {
                                check--;
                                // The two chars of an emoji go together, so no half of one is kept.
                                if (check > 0 && Character.isHighSurrogate(s.charAt(start + check - 1))) {
                                    check--;
                                }
                                if (check >= 0) {
                                    continue;
                                }
                            }

                            if (!result.equals(s.toString())) {
                                // setText calls this watcher again with the trimmed text, which
                                // now fits and is left unchanged.
                                editText.setText(result);
                                editText.setSelection(check + start);
                            }

                            break;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        if (delegate != null) {
            // The delegate gets the original change arguments even when the text was trimmed.
            delegate.onTextChanged(s, start, before, count);
        }

    }
}
