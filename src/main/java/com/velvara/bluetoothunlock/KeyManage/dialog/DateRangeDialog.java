/*
 * Shows a centered dialog with two wheel date pickers, one for the start and one for the end of a
 * range, and reports the chosen pair through DateRangeListener. The start and end tabs switch
 * which picker is visible, while both keep their selections. setStartDate and setEndDate preset
 * the wheels. The confirm button checks both dates against today and against each other before
 * dismissing and calling the listener, and a failed check only shows a toast and leaves the dialog
 * open. Every click first passes the BleUtils.isRapidClick guard.
 */
package com.velvara.bluetoothunlock.KeyManage.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private ImageView closeButton;
    private ImageView sureButton;

    private TextView startTab;
    private TextView endTab;

    private WheelDatePicker startDatePicker;
    private WheelDatePicker endDatePicker;

    private DateRangeListener listener;

    public DateRangeDialog(Context context) {
        super(context, R.style.myDialogActivity);
        this.context = context;
        prepare();
        initView();
    }

    private void prepare() {
    }

    /**
     * Swaps the selected state and text colors of the two tabs; onClick pairs it with showing the
     * matching picker.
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

    private void initView() {
        @SuppressLint("InflateParams")
        View view = View.inflate(getContext(), R.layout.date_setting, null);
        closeButton = view.findViewById(R.id.close);
        sureButton = view.findViewById(R.id.sure);
        startTab = view.findViewById(R.id.start);
        endTab = view.findViewById(R.id.end);
        startDatePicker = view.findViewById(R.id.start_date_picker);
        endDatePicker = view.findViewById(R.id.end_date_picker);
        startTab.setSelected(true);
        endTab.setSelected(false);

        // Both pickers are styled alike, with minimum width 200, three visible rows and the same
        // selected and normal text colors.
        startDatePicker.setMinimumWidth(200);
        startDatePicker.setSelectedItemTextColor(context.getResources().getColor(R.color.date_selected_color));
        startDatePicker.setVisibleItemCount(3);
        startDatePicker.setItemTextColor(context.getResources().getColor(R.color.date_color));

        endDatePicker.setMinimumWidth(200);
        endDatePicker.setSelectedItemTextColor(context.getResources().getColor(R.color.date_selected_color));
        endDatePicker.setVisibleItemCount(3);

        endDatePicker.setItemTextColor(context.getResources().getColor(R.color.date_color));

        setContentView(view);
        // Centers the window and sizes it to its content.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        startTab.setOnClickListener(this);
        endTab.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    public void setListener(DateRangeListener listener) {
        this.listener = listener;
    }

    /**
     * Calendar.MONTH is zero-based, hence the + 1 for the picker: a date in March gives 2, and the
     * picker is set to month 3.
     */
    public void setStartDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        startDatePicker.setYear(c.get(Calendar.YEAR));
        startDatePicker.setMonth(c.get(Calendar.MONTH) + 1);
        startDatePicker.setSelectedDay(c.get(Calendar.DAY_OF_MONTH));
    }

    public void setEndDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        endDatePicker.setYear(c.get(Calendar.YEAR));
        endDatePicker.setMonth(c.get(Calendar.MONTH) + 1);
        endDatePicker.setSelectedDay(c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        // A click that BleUtils reports as too rapid is dropped entirely, close included.
        if (BleUtils.isRapidClick())
            return;
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.start:
                selectTab(true);
                // Only one picker is visible at a time; the hidden one keeps its selection, which
                // the confirm check still reads.
                startDatePicker.setVisibility(View.VISIBLE);
                endDatePicker.setVisibility(View.GONE);
                break;
            case R.id.end:
                selectTab(false);
                startDatePicker.setVisibility(View.GONE);
                endDatePicker.setVisibility(View.VISIBLE);
                break;
            case R.id.sure:
                Calendar c = Calendar.getInstance();
                // Today's date taken through a picker so it compares like the selected dates
                WheelDatePicker wheelMonthDatePicker = new WheelDatePicker(getContext());
                wheelMonthDatePicker.setYear(c.get(Calendar.YEAR));
                wheelMonthDatePicker.setMonth(c.get(Calendar.MONTH)+1);
                wheelMonthDatePicker.setSelectedDay(c.get(Calendar.DAY_OF_MONTH));

                long todayL = wheelMonthDatePicker.getCurrentDate().getTime();
                // Both selected dates must be today or later: if either the start or the end is
                // yesterday, the toast shows and the dialog stays open.
                if (startDatePicker.getCurrentDate().getTime() < todayL || endDatePicker.getCurrentDate().getTime() < todayL) {
                    Toast.makeText(context, R.string.error_time_is_too_early, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Equal dates pass, giving a one-day range; the dialog is dismissed before the
                // listener runs, and a start after the end only shows a toast.
                if (startDatePicker.getCurrentDate().getTime() <= endDatePicker.getCurrentDate().getTime()) {
                    dismiss();
                    if (null != listener) {
                        listener.onDateRangeSelected(startDatePicker.getCurrentDate(), endDatePicker.getCurrentDate());
                    }
                } else {
                    Toast.makeText(context, R.string.start_date_plus_end_date, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Receives the start and end dates as the pickers return them, with the start no later than
     * the end and neither before today.
     */
    public interface DateRangeListener {
        void onDateRangeSelected(Date start, Date end);
    }
}
