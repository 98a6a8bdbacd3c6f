/*
 * Shows a centered dialog for picking a start and an end time of day, each from an hour wheel and
 * a minute wheel, and reports the pair as HH:mm strings through TimeRangeListener. The start and
 * end tabs switch which hour-and-minute layout is visible, and both layouts keep their selections
 * while hidden. setStartTime and setEndTime parse an HH:mm string into the matching wheels. On
 * confirm the four wheel values are parsed back into times, and an end earlier than the start is
 * refused with a toast; otherwise the dialog closes and the listener gets the two formatted
 * strings.
 */
package com.velvara.bluetoothunlock.KeyManage.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.WheelHourPicker;
import com.velvara.bluetoothunlock.Widget.WheelMinutePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeRangeDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private ImageView closeButton;
    private ImageView sureButton;

    private TextView startTab;
    private TextView endTab;

    private WheelHourPicker startHourPicker;
    private WheelMinutePicker startMinutePicker;
    private WheelHourPicker endHourPicker;
    private WheelMinutePicker endMinutePicker;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;

    private TimeRangeListener listener;

    public TimeRangeDialog(Context context) {
        super(context, R.style.myDialogActivity);
        this.context = context;
        initView();
    }

    private void initView() {
        @SuppressLint("InflateParams") View view = View.inflate(getContext(), R.layout.time_setting, null);
        closeButton = view.findViewById(R.id.close);
        sureButton = view.findViewById(R.id.sure);
        startTab = view.findViewById(R.id.start);
        endTab = view.findViewById(R.id.end);
        startHourPicker = view.findViewById(R.id.start_hour);
        startMinutePicker = view.findViewById(R.id.start_minute);
        endHourPicker = view.findViewById(R.id.end_hour);
        endMinutePicker = view.findViewById(R.id.end_minute);

        startTimeLayout = view.findViewById(R.id.start_time);
        endTimeLayout = view.findViewById(R.id.end_time);

        startTab.setSelected(true);
        endTab.setSelected(false);

        // All four wheels share one style: minimum width 200, three visible rows and the same
        // selected and normal text colors.
        startHourPicker.setMinimumWidth(200);
        startHourPicker.setSelectedItemTextColor(context.getResources().getColor(R.color.date_selected_color));
        startHourPicker.setVisibleItemCount(3);
        startHourPicker.setItemTextColor(context.getResources().getColor(R.color.date_color));

        startMinutePicker.setMinimumWidth(200);
        startMinutePicker.setSelectedItemTextColor(context.getResources().getColor(R.color.date_selected_color));
        startMinutePicker.setVisibleItemCount(3);
        startMinutePicker.setItemTextColor(context.getResources().getColor(R.color.date_color));

        endHourPicker.setMinimumWidth(200);
        endHourPicker.setSelectedItemTextColor(context.getResources().getColor(R.color.date_selected_color));
        endHourPicker.setVisibleItemCount(3);
        endHourPicker.setItemTextColor(context.getResources().getColor(R.color.date_color));

        endMinutePicker.setMinimumWidth(200);
        endMinutePicker.setSelectedItemTextColor(context.getResources().getColor(R.color.date_selected_color));
        endMinutePicker.setVisibleItemCount(3);
        endMinutePicker.setItemTextColor(context.getResources().getColor(R.color.date_color));

        setContentView(view);
        // Centers the window and sizes it to its content.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        startTab.setOnClickListener(this);
        endTab.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    /**
     * Marks one tab selected and swaps the white and title text colors between the two; it does
     * not change which layout is visible.
     */
    private void selectTab(boolean isStartTab) {
        if (isStartTab) {
            startTab.setSelected(true);
            endTab.setSelected(false);
            startTab.setTextColor(context.getResources().getColor(R.color.color_white));
            endTab.setTextColor(context.getResources().getColor(R.color.date_setting_title_text));
        } else {
            startTab.setSelected(false);
            endTab.setSelected(true);
            startTab.setTextColor(context.getResources().getColor(R.color.date_setting_title_text));
            endTab.setTextColor(context.getResources().getColor(R.color.color_white));
        }
    }

    public void setListener(TimeRangeListener listener) {
        this.listener = listener;
    }

    /**
     * The pattern parses in the default time zone and the Calendar reads back in the same zone, so
     * "07:45" sets hour 7 and minute 45. A string that does not parse prints the stack trace and
     * leaves both wheels unchanged.
     */
    public void setStartTime(String timeStamp) {
        SimpleDateFormat s = new SimpleDateFormat(
                "HH:mm");
        try {
            Date date = s.parse(timeStamp);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            startHourPicker.setSelectHour(c.get(Calendar.HOUR_OF_DAY));
            startMinutePicker.setSelectMinute(c.get(Calendar.MINUTE));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as setStartTime, applied to the end wheels.
     */
    public void setEndTime(String timeStamp) {
        SimpleDateFormat s = new SimpleDateFormat(
                "HH:mm");
        try {
            Date date = s.parse(timeStamp);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            endHourPicker.setSelectHour(c.get(Calendar.HOUR_OF_DAY));
            endMinutePicker.setSelectMinute(c.get(Calendar.MINUTE));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick())
            return;
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.start:
                selectTab(true);
                // Only one hour-and-minute pair is visible at a time; the hidden pair keeps its
                // values, which confirm still reads.
                startTimeLayout.setVisibility(View.VISIBLE);
                endTimeLayout.setVisibility(View.GONE);
                break;
            case R.id.end:
                selectTab(false);
                startTimeLayout.setVisibility(View.GONE);
                endTimeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.sure:
                SimpleDateFormat s = new SimpleDateFormat("HH:mm");
                try {
                    // When parsing, HH and mm accept unpadded digits, so hour 9 and minute 5 build
                    // "9:5", which parses to 09:05 on the pattern's base day. Both times fall on
                    // that same day, so their millisecond values compare as times of day.
                    Date start = s.parse(startHourPicker.getSelectHour() + ":" + startMinutePicker.getSelectMinute());
                    Date end = s.parse(endHourPicker.getSelectHour() + ":" + endMinutePicker.getSelectMinute());
                    // Only a start strictly after the end is refused, for example 18:00 to 09:30;
                    // equal times pass, and on refusal the dialog stays open.
                    if (start.getTime() > end.getTime()) {
                        Toast.makeText(context, R.string.start_time_plus_end_time, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Dismisses before notifying, and the listener gets zero-padded strings, so
                    // 9:5 comes back as "09:05".
                    dismiss();
                    if (null != listener) {
                        listener.onTimeRangeSelected(s.format(start), s.format(end));
                    }
                } catch (ParseException e) {
                    // A parse failure here only prints the stack trace; the dialog stays open and
                    // the listener is not called.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Receives start and end as HH:mm strings, with the start no later than the end.
     */
    public interface TimeRangeListener {
        void onTimeRangeSelected(String start, String end);
    }
}
