/*
 * Lets the user pick either a long-term validity or a time-limited one for a key, and returns the
 * choice to the calling activity as result extras. The incoming intent sets the starting mode:
 * operation 1, or a user whose getValidFrom() is 0, opens in long-term mode with a default
 * one-week range; otherwise the passed UserInfo fills the date range, time text and weekday
 * toggles. The visibility of longPeriodSelect serves as the shared mode flag: the two layout
 * clicks set it, and checkWeekSelected and saveResult read it. The date and time rows open dialogs
 * whose listeners write back into periodTv and timeTv, and saveResult later parses that text.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.KeyManage.dialog.DateRangeDialog;
import com.velvara.bluetoothunlock.KeyManage.dialog.TimeRangeDialog;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ValidPeriodManageActivity extends BaseActivity  implements View.OnClickListener{
   
    private static final String TAG = ValidPeriodManageActivity.class.getSimpleName();
    private LinearLayout timePeriodLl;
    private RelativeLayout timePeriodLayout;
    private ImageView timePeriodSelect;
    private RelativeLayout longPeriodLayout;
    private ImageView longPeriodSelect;
    private RelativeLayout timePeriodSettingLayout;
    private TextView periodTv;

    private RelativeLayout timeSettingLayout;
    private TextView timeTv;

    private TextView sundayTv;
    private TextView mondayTv;
    private TextView tuesdayTv;
    private TextView wednesdayTv;
    private TextView thursdayTv;
    private TextView fridayTv;
    private TextView saturdayTv;

    /**
     * Built from the time_period_format resource and used for every date written to periodTv, so
     * saveResult and the date-row click can parse that text back with the same pattern.
     */
    private SimpleDateFormat df;

    private DateRangeDialog datePeriodDialog;
    private TimeRangeDialog timeRangeDialog;

    /**
     * Mode from the intent extra key_operation, 1 by default; only the value 2 makes initData read
     * key_user_info.
     */
    private int operation = 1;
    private UserInfo userInfo;

    private int flag = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valid_period);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        // initData must run before initViews, because initViews reads operation, userInfo and df.
        initData();
        initViews();
    }

    private void initData() {
        if (null != getIntent()) {
            operation = getIntent().getIntExtra("key_operation", 1);
            // For any value other than 2, userInfo stays null.
            if (operation == 2) {
                userInfo = getIntent().getParcelableExtra("key_user_info");
            }
        }
        df = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
    }

    private void showUserInfo(UserInfo userInfo) {
        SimpleDateFormat timeSimpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Both dates must match yyyy-MM-dd HH:mm:ss; if either parse throws, nothing after it
            // runs, so the text views and day toggles keep their earlier state.
            Date startDate = timeSimpleFormat.parse(userInfo.getStartDate());
            Date endDate = timeSimpleFormat.parse(userInfo.getEndDate());
            periodTv.setText(df.format(startDate) + '-' + df.format(endDate));
            // The time row joins getPassword() and getRemark() with '~', the same separator the
            // time-row click splits on.
            timeTv.setText(userInfo.getPassword() + '~' +userInfo.getRemark());
            sundayTv.setSelected(false);
            mondayTv.setSelected(false);
            tuesdayTv.setSelected(false);
            wednesdayTv.setSelected(false);
            thursdayTv.setSelected(false);
            fridayTv.setSelected(false);
            saturdayTv.setSelected(false);
            // weekday bits as 8 binary digits, the last digit is Sunday
            String str = String.format("%08d", Integer.parseInt(Integer.toBinaryString(userInfo.getPeriodType())));
            StringBuilder allchar = new StringBuilder();
            // Index i maps to case 8 - i, so i = 7 is Sunday and i = 1 is Saturday, and index 0,
            // the highest bit, is never read. For 01000001 only Sunday and Saturday end up
            // selected.
            for (int i = 7; i > 0; i--) {
                char achar = str.charAt(i);
                int aNum = Integer.parseInt(achar+"");

                switch (8 - i) {
                    case 1:
                        if (aNum == 1) {
                            sundayTv.setSelected(true);
                        }
                        break;
                    case 2:
                        if (aNum == 1) {
                            mondayTv.setSelected(true);
                        }
                        break;
                    case 3:
                        if (aNum == 1) {
                            tuesdayTv.setSelected(true);
                        }
                        break;
                    case 4:
                        if (aNum == 1) {
                            wednesdayTv.setSelected(true);
                        }

                        break;
                    case 5:
                        if (aNum == 1){
                            thursdayTv.setSelected(true);
                        }
                        break;
                    case 6:
                        if (aNum == 1){
                            fridayTv.setSelected(true);
                        }

                        break;
                    case 7:
                        if (aNum == 1){
                            saturdayTv.setSelected(true);
                        }
                        break;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showTimeRange(String startTime, String endTime) {
        timeTv.setText(startTime +"~"+endTime);
    }

    /**
     * Shows two df-formatted dates joined by '-' and then recomputes the weekday toggles, so any
     * manual day choices are overwritten whenever a new range is shown.
     */
    private void showDateRange(Date startDate, Date endDate) {
        String time1 = df.format(startDate);
        String time2 = df.format(endDate);
        periodTv.setText(time1 + '-' + time2);
        updateWeekSelection(startDate, endDate);
    }


    private void initViews() {
        ImageView backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        timePeriodLl = findViewById(R.id.time_period_ll);
        longPeriodLayout = findViewById(R.id.long_period_layout);
        timePeriodLayout = findViewById(R.id.time_period_layout);
        timePeriodSelect = findViewById(R.id.time_period_select);
        longPeriodSelect = findViewById(R.id.long_period_select);

        timePeriodSettingLayout = findViewById(R.id.time_period_setting_layout);
        periodTv = findViewById(R.id.period_tv);

        timeSettingLayout = findViewById(R.id.time_setting_layout);
        timeTv = findViewById(R.id.time_tv);

        sundayTv = findViewById(R.id.sunday_tv);
        mondayTv = findViewById(R.id.monday_tv);
        tuesdayTv = findViewById(R.id.tuesday_tv);
        wednesdayTv = findViewById(R.id.wednesday_tv);
        thursdayTv = findViewById(R.id.thursday_tv);
        fridayTv = findViewById(R.id.friday_tv);
        saturdayTv = findViewById(R.id.saturday_tv);
        // Short-circuit order matters here: for operation 1, userInfo may be null, and
        // getValidFrom() is only reached when operation is not 1.
        if (operation == 1 || userInfo.getValidFrom() == 0) {
            longPeriodSelect.setVisibility(View.VISIBLE);
            timePeriodSelect.setImageDrawable(getResources().getDrawable(R.drawable.common_list_down_n));
            timePeriodLl.setVisibility(View.GONE);
            // Long-term mode still fills in a default range, so the time-limited row has text to
            // parse if the user switches to it.
            setDefaultPeriod();

        } else {
            timePeriodLl.setVisibility(View.VISIBLE);
            longPeriodSelect.setVisibility(View.GONE);
            timePeriodSelect.setVisibility(View.VISIBLE);
            timePeriodSelect.setImageDrawable(getResources().getDrawable(R.drawable.common_body_list_ok_n));
            showUserInfo(userInfo);
        }

        timePeriodSettingLayout.setOnClickListener(this);
        timeSettingLayout.setOnClickListener(this);

        timePeriodLayout.setOnClickListener(this);
        longPeriodLayout.setOnClickListener(this);
        timePeriodLayout.setOnClickListener(this);

        sundayTv.setOnClickListener(this);
        mondayTv.setOnClickListener(this);
        tuesdayTv.setOnClickListener(this);
        wednesdayTv.setOnClickListener(this);
        thursdayTv.setOnClickListener(this);
        fridayTv.setOnClickListener(this);
        saturdayTv.setOnClickListener(this);
        // The dialogs are created last because their listeners call showDateRange and
        // showTimeRange, which need the views found above.
        initDialogs();
    }


    /**
     * Clears all seven toggles, then steps through the range one day at a time and selects each
     * step's weekday in the default Calendar and time zone. Example: Monday 10:00 to Wednesday
     * 10:00 visits Monday, Tuesday and Wednesday, and any span of six days or more selects every
     * day.
     */
    private void updateWeekSelection(Date startDate, Date endDate){
        sundayTv.setSelected(false);
        mondayTv.setSelected(false);
        tuesdayTv.setSelected(false);
        wednesdayTv.setSelected(false);
        thursdayTv.setSelected(false);
        fridayTv.setSelected(false);
        saturdayTv.setSelected(false);
        // Both bounds are shifted by the same 1 ms, so the number of steps is the whole-day span
        // plus one.
        for(long time = startDate.getTime() + 1L; time <= endDate.getTime() + 1L; time += 24*60*60*1000L){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            switch(day){
                case Calendar.SUNDAY:
                    sundayTv.setSelected(true);
                    break;
                case Calendar.MONDAY:
                    mondayTv.setSelected(true);
                    break;
                case Calendar.TUESDAY:
                    tuesdayTv.setSelected(true);
                    break;
                case Calendar.WEDNESDAY:
                    wednesdayTv.setSelected(true);
                    break;
                case Calendar.THURSDAY:
                    thursdayTv.setSelected(true);
                    break;
                case Calendar.FRIDAY:
                    fridayTv.setSelected(true);
                    break;
                case Calendar.SATURDAY:
                    saturdayTv.setSelected(true);
                    break;
            }

        }
    }


    /**
     * The call to showDateRange recomputes the toggles, but a seven-day span visits eight days, so
     * every day stays selected.
     */
    private void setDefaultPeriod() {
        sundayTv.setSelected(true);
        mondayTv.setSelected(true);
        tuesdayTv.setSelected(true);
        wednesdayTv.setSelected(true);
        thursdayTv.setSelected(true);
        fridayTv.setSelected(true);
        saturdayTv.setSelected(true);
        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + 7*24*60*60*1000L);
        showDateRange(startDate, endDate);
    }


    /**
     * Each dialog is created once and reused for every click on its row.
     */
    private void initDialogs(){
        datePeriodDialog = new DateRangeDialog(this);
        timeRangeDialog = new TimeRangeDialog(this);
        datePeriodDialog.setListener(new DateRangeDialog.DateRangeListener() {
            @Override
            public void onDateRangeSelected(Date startDate, Date endDate) {
                showDateRange(startDate, endDate);
            }
        });
        timeRangeDialog.setListener(new TimeRangeDialog.TimeRangeListener() {
            @Override
            public void onTimeRangeSelected(String startTime, String endTime) {
                showTimeRange(startTime, endTime);
            }
        });
    }


    /**
     * Blocks leaving only in time-limited mode when no weekday is selected, showing a toast; in
     * long-term mode it passes whatever the toggles hold.
     */
    private boolean checkWeekSelected(){
        if (longPeriodSelect.getVisibility() != View.VISIBLE && !sundayTv.isSelected() && !mondayTv.isSelected() && !tuesdayTv.isSelected() && !wednesdayTv.isSelected() && !thursdayTv.isSelected() && !fridayTv.isSelected() && !saturdayTv.isSelected()){
            Toast.makeText(this, R.string.error_weekday_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Long-term mode sends only key_period_type 0. Time-limited mode sends 1, the raw period and
     * time texts, a weekday list and a flag for whether the period has already ended.
     */
    private void saveResult() {
        Intent result = new Intent();
        if (longPeriodSelect.getVisibility() == View.VISIBLE) {
            result.putExtra("key_period_type", 0);
        } else {
            result.putExtra("key_period_type", 1);
            result.putExtra("key_validity_period", periodTv.getText().toString().trim());
            result.putExtra("key_validity_time", timeTv.getText().toString().trim());
            // Days are numbered as in Calendar.DAY_OF_WEEK, Sunday 1 to Saturday 7, each followed
            // by a space; Sunday and Saturday alone give "1 7 " with a trailing space.
            StringBuilder sb = new StringBuilder();
            if (sundayTv.isSelected()) {
                sb.append("1").append(" ");
            }
            if (mondayTv.isSelected()) {
                sb.append("2").append(" ");
            }
            if (tuesdayTv.isSelected()) {
                sb.append("3").append(" ");
            }
            if (wednesdayTv.isSelected()) {
                sb.append("4").append(" ");
            }
            if (thursdayTv.isSelected()) {
                sb.append("5").append(" ");
            }
            if (fridayTv.isSelected()) {
                sb.append("6").append(" ");
            }
            if (saturdayTv.isSelected()) {
                sb.append("7").append(" ");
            }
            // If splitting or parsing the period text throws, the catch skips
            // key_is_in_valid_period and key_validity_week, but the extras already put above are
            // still sent.
            long now = System.currentTimeMillis();
            try {
                String periodV = periodTv.getText().toString().trim();
                // Splitting on '-' assumes time_period_format contains no '-' of its own.
                // Otherwise dates[1] is not the end date and parsing fails.
                String dates[] = periodV.split("-");
                SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
                Date aDate = df.parse(dates[0]);
                Date bDate = df.parse(dates[1]);
                aDate.getTime();
                long bLong = bDate.getTime();
                // 86,399,000 ms is 23:59:59. The result counts as valid until that long after the
                // parsed end date, the end of its last day.
                if (now > bLong + 86399000L){
                    result.putExtra("key_is_in_valid_period", false);
                } else {
                    result.putExtra("key_is_in_valid_period", true);
                }
                result.putExtra("key_validity_week", sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs in both modes and even after a parse failure, so the caller receives RESULT_OK
        // whenever saveResult is reached.
        setResult(Activity.RESULT_OK, result);
    }
    @Override
    public void onBackPressed(){
        // While the week check fails, the back key is swallowed and the user stays on this screen
        // until a day is picked or long-term mode is chosen.
        if (checkWeekSelected()){
            saveResult();
            finish();
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Uses the same guard and save as the back key; super is still called whatever the
            // check returns.
            if (checkWeekSelected()){
                saveResult();
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View v) {
        // Taps that BleUtils.isRapidTap() judges too quick are dropped before any case runs,
        // including the day toggles.
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                if (checkWeekSelected()){
                    saveResult();
                    finish();
                }
                break;
            // Switching modes only changes visibility; the range, time and day toggles keep their
            // values, so switching back restores them.
            case R.id.time_period_layout:
                timePeriodLl.setVisibility(View.VISIBLE);
                longPeriodSelect.setVisibility(View.GONE);
                timePeriodSelect.setVisibility(View.VISIBLE);
                timePeriodSelect.setImageDrawable(getResources().getDrawable(R.drawable.common_body_list_ok_n));
                break;
            case R.id.long_period_layout:
                timePeriodLl.setVisibility(View.INVISIBLE);
                longPeriodSelect.setVisibility(View.VISIBLE);
                timePeriodSelect.setImageDrawable(getResources().getDrawable(R.drawable.common_list_down_n));
                break;
            // Seeds the dialog with the dates currently shown; if the text cannot be split or
            // parsed, the catch prints the trace and the dialog is not shown.
            case R.id.time_period_setting_layout:
                try {
                    String periodV = periodTv.getText().toString().trim();
                    String dates[] = periodV.split("-");
                    SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
                    Date startDate = df.parse(dates[0]);
                    Date endDate = df.parse(dates[1]);
                    datePeriodDialog.setStartDate(startDate);
                    datePeriodDialog.setEndDate(endDate);
                    datePeriodDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Expects start and end times separated by '~'; text without '~' makes timeS[1] throw,
            // and the dialog stays closed.
            case R.id.time_setting_layout:
                try {
                    String timeV = timeTv.getText().toString().trim();
                    String timeS[] = timeV.split("~");
                    timeRangeDialog.setStartTime(timeS[0]);
                    timeRangeDialog.setEndTime(timeS[1]);
                    timeRangeDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Each day flips independently, and the choice holds until showDateRange applies a new
            // range and recomputes all seven toggles.
            case R.id.sunday_tv:
                sundayTv.setSelected(!sundayTv.isSelected());
                break;
            case R.id.monday_tv:
                mondayTv.setSelected(!mondayTv.isSelected());
                break;
            case R.id.tuesday_tv:
                tuesdayTv.setSelected(!tuesdayTv.isSelected());
                break;
            case R.id.wednesday_tv:
                wednesdayTv.setSelected(!wednesdayTv.isSelected());
                break;
            case R.id.thursday_tv:
                thursdayTv.setSelected(!thursdayTv.isSelected());
                break;
            case R.id.friday_tv:
                fridayTv.setSelected(!fridayTv.isSelected());
                break;
            case R.id.saturday_tv:
                saturdayTv.setSelected(!saturdayTv.isSelected());
                break;
        }


    }
}
