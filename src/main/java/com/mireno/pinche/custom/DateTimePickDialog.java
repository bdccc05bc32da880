/*
 * Lets the user pick a date and time on five wheels, keeps the choice in the select fields, and
 * mirrors it into the title as yyyy-MM-dd HH:mm after every change. onCreate inflates the layout
 * and binds views and listeners, then fills the wheels and starts them on the current date and
 * time. The day wheel shares one list that the four day setters rebuild, so its length follows the
 * month and, for February, the selected year. Pressing Yes closes the dialog and copies the title
 * text into the TextView given to the constructor, while No only closes it.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mireno.pinche.R;
import com.mireno.pinche.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 自定义的时间选择Dialog
 *
 */
public class DateTimePickDialog extends Dialog implements View.OnClickListener{
    /**
     * Doubles as the display of the picked value, and onClick copies its text out.
     */
    private TextView txtDialogTitle;
    /**
     * Receives the result when Yes is pressed. Only the three-argument constructor sets it, and
     * onClick calls setText on it.
     */
    private TextView txtShow;
    private Button btnNo;
    private Button btnYes;

    private PickerView pvYear;
    private PickerView pvMonth;
    private PickerView pvDay;
    private PickerView pvHour;
    private PickerView pvMinute;

    /**
     * The month is kept 1-based, as it is shown, while Calendar.MONTH is 0-based, hence the + 1 in
     * initData.
     */
    private int selectYear,selectMonth,selectDay,selectHour,selectMinute;

    private List<String> data_year = new ArrayList<String>();
    private List<String> data_month = new ArrayList<String>();
    /**
     * Shared by the day setters and the listeners, which read its size to clamp the selected day.
     */
    private List<String> data_day = new ArrayList<String>();
    private List<String> data_hour = new ArrayList<String>();
    private List<String> data_minute = new ArrayList<String>();

    public DateTimePickDialog(Context context) {
        super(context);
    }

    public DateTimePickDialog(Context context, int theme,TextView txtShow) {
        super(context, theme);
        this.txtShow = txtShow;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pick_date);

        initView();
        initData();
    }

    /**
     * Each day setter clears the shared list in place, refills it with zero-padded days from 01 up
     * to its count, and hands it to the day wheel.
     */
    private void setThirtyFirstDay(){
        data_day.clear();
        for(int i = 1; i < 32; i++) data_day.add(i < 10 ? "0" + i : "" + i);
        pvDay.setData(data_day);
    }

    private void setThirtiethDay(){
        data_day.clear();
        for(int i = 1; i < 31; i++) data_day.add(i < 10 ? "0" + i : "" + i);
        pvDay.setData(data_day);
    }

    private void setTwentyNinthDay(){
        data_day.clear();
        for(int i = 1; i < 30; i++) data_day.add(i < 10 ? "0" + i : "" + i);
        pvDay.setData(data_day);
    }

    private void setTwentyEighthDay(){
        data_day.clear();
        for(int i = 1; i < 29; i++) data_day.add(i < 10 ? "0" + i : "" + i);
        pvDay.setData(data_day);
    }

    private void initData(){
        // The year list runs from 1 to 2199, so year Y sits at index Y - 1, and a year past 2199
        // has no entry.
        for(int i = 1; i < 2200; i++){
            data_year.add("" + i);
            if(isLeapYear(i)){
                setTwentyNinthDay();
            }else{
                setTwentyEighthDay();
            }
        }
        // Each day setter call replaces the one before it. The last to run is for month 12, so the
        // day list has 31 entries here; it is set for the current month below.
        for(int i = 1; i < 13; i++) {
            // Month labels are zero-padded 01 to 12, the same strings the month listener parses
            // back to 1 to 12.
            data_month.add(i < 10 ? "0" + i : "" + i);
            if (i == 1 || i == 3 || i == 5 || i == 7 || i == 8 || i == 10 || i == 12)
                setThirtyFirstDay();
            else if (i == 4 || i == 6 || i == 9 || i == 11)
                setThirtiethDay();
        }
        for(int i = 0; i < 24; i++) data_hour.add(i < 10 ? "0" + i : "" + i);
        for(int i = 0; i < 60; i++) data_minute.add(i < 10 ? "0" + i : "" + i);

        pvYear.setData(data_year);
        pvMonth.setData(data_month);
        pvHour.setData(data_hour);
        pvMinute.setData(data_minute);

        Calendar calendar = Calendar.getInstance();
        selectYear = calendar.get(Calendar.YEAR);
        selectMonth = calendar.get(Calendar.MONTH) + 1;
        selectDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectMinute = calendar.get(Calendar.MINUTE);
        // Months with 31 days need no change here because the month loop already left 31 entries.
        // For February, a year divisible by 400 gets 29 days, and a year divisible by 100 but not
        // by 400 gets 28.
        if (selectMonth == 4 || selectMonth == 6 || selectMonth == 9 || selectMonth == 11) {
            setThirtiethDay();
        } else if (isLeapYear(selectYear) && selectMonth == 2) {
            setTwentyNinthDay();
        } else if (selectMonth == 2) {
            setTwentyEighthDay();
        }

        // Indexes are one less than the value because the year, month and day lists start at 1.
        pvYear.setSelected(selectYear - 1);
        pvMonth.setSelected((selectMonth - 1));
        pvDay.setSelected((selectDay - 1));
        // hour and minute lists start at 0, so the value is also the index
        pvHour.setSelected(selectHour);
        pvMinute.setSelected(selectMinute);

        // Months, days, hours and minutes below 10 get a leading zero, so 9:05 on the 3rd of July
        // shows as 07-03 09:05 after the year.
        txtDialogTitle.setText(selectYear + "-" + (selectMonth < 10 ? "0" + selectMonth : selectMonth) + "-"
                + (selectDay < 10 ? "0" + selectDay : selectDay) + " " +
                (selectHour < 10 ? "0" + selectHour : selectHour) + ":" +
                (selectMinute < 10 ? "0" + selectMinute : selectMinute));
    }

    private void initView(){
        txtDialogTitle = (TextView) findViewById(R.id.txtDialogTitle);

        pvYear = (PickerView) findViewById(R.id.pvYear);
        pvMonth = (PickerView) findViewById(R.id.pvMonth);
        pvDay = (PickerView) findViewById(R.id.pvDay);
        pvHour = (PickerView) findViewById(R.id.pvHour);
        pvMinute = (PickerView) findViewById(R.id.pvMinute);

        btnNo =(Button)findViewById(R.id.btnNo);
        btnYes = (Button)findViewById(R.id.btnYes);

        // Both buttons go to onClick below, which tells them apart by view id.
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        /**
         * 添加各个滚动选择器的选择监听事件
         */
        pvYear.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // Integer.parseInt reads zero-padded labels such as "08" as decimal 8.
                selectYear = Integer.parseInt(text);
                // A year change only affects February, where the day list becomes 29 or 28
                // entries and a selected day past its end moves to its last day. Other months
                // keep their list.
                if(isLeapYear(selectYear) && selectMonth == 2){
                    setTwentyNinthDay();
                }else if(selectMonth == 2){
                    setTwentyEighthDay();
                }
                if(selectDay > data_day.size()) selectDay = data_day.size();
                txtDialogTitle.setText(selectYear + "-" + (selectMonth < 10 ? "0" + selectMonth : selectMonth) + "-"
                        + (selectDay < 10 ? "0" + selectDay : selectDay) + " " +
                        (selectHour < 10 ? "0" + selectHour : selectHour) + ":" +
                        (selectMinute < 10 ? "0" + selectMinute : selectMinute));
            }
        });

        pvMonth.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectMonth = Integer.parseInt(text);
                // Each month change rebuilds the day list: 31 days for these months, 30 for April,
                // June, September and November, and February follows the selected year's leap
                // rule. A selected day past the end of the new list moves to its last day, as the
                // wheel does.
                if (selectMonth == 1 || selectMonth == 3 || selectMonth == 5 || selectMonth == 7 || selectMonth == 8 || selectMonth == 10 || selectMonth == 12) {
                    setThirtyFirstDay();
                } else if (selectMonth == 4 || selectMonth == 6 || selectMonth == 9 || selectMonth == 11) {
                    setThirtiethDay();
                } else {
                    if (isLeapYear(selectYear) && selectMonth == 2) {
                        setTwentyNinthDay();
                    } else {
                        setTwentyEighthDay();
                    }
                }
                if (selectDay > data_day.size()) selectDay = data_day.size();
                txtDialogTitle.setText(selectYear + "-"
                        + (selectMonth < 10 ? "0" + selectMonth : selectMonth)
                        + "-" + (selectDay < 10 ? "0" + selectDay : selectDay)
                        + " " +(selectHour < 10 ? "0" + selectHour : selectHour)
                        + ":" + (selectMinute < 10 ? "0" + selectMinute : selectMinute));
            }
        });

        // Day, hour and minute changes only update the stored value and the title; the day list
        // stays as it is.
        pvDay.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectDay = Integer.parseInt(text);
                txtDialogTitle.setText(selectYear + "-" + (selectMonth < 10 ? "0" + selectMonth : selectMonth) + "-"
                        + (selectDay < 10 ? "0" + selectDay : selectDay) + " " +
                        (selectHour < 10 ? "0" + selectHour : selectHour) + ":" +
                        (selectMinute < 10 ? "0" + selectMinute : selectMinute));
            }
        });

        pvHour.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectHour = Integer.parseInt(text);
                txtDialogTitle.setText(selectYear + "-" + (selectMonth < 10 ? "0" + selectMonth : selectMonth) + "-"
                        + (selectDay < 10 ? "0" + selectDay : selectDay) + " " +
                        (selectHour < 10 ? "0" + selectHour : selectHour) + ":" +
                        (selectMinute < 10 ? "0" + selectMinute : selectMinute));
            }
        });

        pvMinute.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectMinute = Integer.parseInt(text);
                txtDialogTitle.setText(selectYear + "-" + (selectMonth < 10 ? "0" + selectMonth : selectMonth) + "-"
                        + (selectDay < 10 ? "0" + selectDay : selectDay) + " " +
                        (selectHour < 10 ? "0" + selectHour : selectHour) + ":" +
                        (selectMinute < 10 ? "0" + selectMinute : selectMinute));
            }
        });

    }

    private Boolean isLeapYear(int year)
    {
        // Applies the Gregorian rule: a year is a leap year if it is divisible by 4 but not by
        // 100, or if it is divisible by 400. So 8 and 400 are leap years, but 100 is not.
        return ((year % 4 == 0 && year % 100 != 0)|| (year % 400 == 0)) ? true: false;
    }

    @Override
    public void onClick(View view) {
        // Both buttons dismiss first. Yes then copies the title text, so the target gets the value
        // exactly as last shown, including a day clamped by a month or year change.
        switch (view.getId()) {
            case R.id.btnNo:
                dismiss();
                break;
            case R.id.btnYes:
                dismiss();
                txtShow.setText(txtDialogTitle.getText().toString());
                break;
            default:
                break;
        }
    }
}
