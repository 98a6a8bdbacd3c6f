/*
 * Wheel that lists the hours 0 to 23 and tracks the chosen one, starting at the current hour. Each
 * hour sits at its own index in the list, so the hour is also the wheel position, both when the
 * wheel is set and when a selection is read back.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelHourPicker extends WheelPicker {

    private List<Integer> hours = new ArrayList<>();
    private Calendar calendar = Calendar.getInstance();
    private int selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

    public WheelHourPicker(Context context) {
        this(context, null);
    }

    public WheelHourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Field initializers have already run after super returns, so the list and the starting
        // hour are ready here.
        fillHours();

        applySelection();

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                // The wheel position maps back through the list, and position 5 gives hour 5.
                selectedHour = hours.get(position);
            }
        });
    }

    private void fillHours() {
        for (int i = 0; i <= 23; i++) {
            hours.add(i);
        }
        setData(hours);
    }

    private void applySelection() {
        setSelectedItemPosition(selectedHour);
    }

    public int getSelectHour() {
        return selectedHour;
    }

    /**
     * hour must be from 0 to 23, because it is used directly as the item position.
     */
    public void setSelectHour(int hour) {
        this.selectedHour = hour;
        applySelection();
    }
}
