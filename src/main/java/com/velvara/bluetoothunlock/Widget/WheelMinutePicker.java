/*
 * Wheel that lists the minutes 0 to 59 and tracks the selected one, starting at the current
 * minute. The list keeps each minute at its own index, so a minute is used directly as the wheel
 * position when setting the wheel and when reading a pick back.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelMinutePicker extends WheelPicker {

    private List<Integer> minutes = new ArrayList<>();
    private Calendar calendar = Calendar.getInstance();
    private int selectedMinute = calendar.get(Calendar.MINUTE);

    public WheelMinutePicker(Context context) {
        this(context, null);
    }

    public WheelMinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The fields are initialized once super returns, so the list and the starting minute exist
        // before this runs.
        fillMinutes();

        applySelection();

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                // Converts the picked position back through the list, so position 30 gives minute
                // 30.
                selectedMinute = minutes.get(position);
            }
        });
    }

    private void fillMinutes() {
        for (int i = 0; i <= 59; i++) {
            minutes.add(i);
        }
        setData(minutes);
    }

    private void applySelection() {
        setSelectedItemPosition(selectedMinute);
    }

    public int getSelectMinute() {
        return selectedMinute;
    }

    /**
     * minute has to be from 0 to 59, because it is passed on unchanged as the item position.
     */
    public void setSelectMinute(int minute) {
        this.selectedMinute = minute;
        applySelection();
    }
}
