/*
 * Shows year, month and day wheels and writes into the title view the age that the picked date
 * would give today, updating it as the wheels move. On creation it fills the wheels with years
 * from 1 to the current year, months 1 to 12 and days 1 to 31. It then starts them from a stored
 * age or, when none is stored, from today's date. The shared layout's hour, minute and note views
 * are hidden, and the Yes and No buttons report to the hosting activity instead of to this dialog.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.PersonalInfoActivity;
import com.mireno.pinche.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 自定义的时间选择Dialog
 *
 */
public class DatePickDialog extends Dialog implements View.OnClickListener{
    public TextView txtDialogTitle;
    private TextView txtShow;
    private TextView txtMark;
    private Button btnNo;
    private Button btnYes;

    private PickerView pvYear;
    private PickerView pvMonth;
    private PickerView pvDay;
    private PickerView pvHour;
    private PickerView pvMinute;

    private int currentYear,currentMonth,currentDay;
    private int selectYear,selectMonth,selectDay;

    /**
     * Set only by the themed constructor. That constructor casts its context to
     * PersonalInfoActivity, which fails with a ClassCastException for any other context.
     */
    private PersonalInfoActivity context;

    public DatePickDialog(Context context) {
        super(context);
    }

    public DatePickDialog(Context context, int theme) {
        super(context, theme);
        this.context = (PersonalInfoActivity) context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pick_date);

        initView();
        initData();
    }

    private void initData(){
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        selectYear = currentYear;
        selectMonth = currentMonth;
        selectDay = currentDay;

        List<String> data_year = new ArrayList<String>();
        List<String> data_month = new ArrayList<String>();
        List<String> data_day = new ArrayList<String>();

        // Position i in the year list holds year i + 1, which is why the selections below subtract
        // one.
        for(int i = 1; i <= selectYear; i++) data_year.add("" + i);
        // Month and day labels are zero-padded, and Integer.parseInt in the listeners reads "08"
        // back as decimal 8.
        for(int i = 1; i < 13; i++) data_month.add(i < 10 ? "0" + i : "" + i);
        for(int i = 1; i < 32; i++) data_day.add(i < 10 ? "0" + i : "" + i);
        pvYear.setData(data_year);
        pvMonth.setData(data_month);
        pvDay.setData(data_day);

        String age = TXShareFileUtil.getInstance().getString("user_age","0");

        // The "0" fallback, returned when the key is absent, starts the wheels on today. Otherwise
        // the year moves back by the stored age: with a current year of 100 and an age of 30,
        // index 69 is selected, which holds year 70. A stored age that is not a number makes
        // parseInt throw NumberFormatException.
        if(age.equals("0")){
            pvYear.setSelected((selectYear - 1));
            pvMonth.setSelected((selectMonth - 1));
            pvDay.setSelected((selectDay - 1));
            getAge(selectYear, selectMonth, selectDay);
        }else{
            pvYear.setSelected(currentYear - Integer.parseInt(age)-1);
            pvMonth.setSelected((selectMonth - 1));
            pvDay.setSelected((selectDay - 1));
            getAge(currentYear - Integer.parseInt(age), selectMonth, selectDay);
        }

    }

    private void initView(){
        txtDialogTitle = (TextView) findViewById(R.id.txtDialogTitle);
        txtMark = (TextView)findViewById(R.id.txtMark);

        pvYear = (PickerView) findViewById(R.id.pvYear);
        pvMonth = (PickerView) findViewById(R.id.pvMonth);
        pvDay = (PickerView) findViewById(R.id.pvDay);
        pvHour = (PickerView) findViewById(R.id.pvHour);
        pvMinute = (PickerView) findViewById(R.id.pvMinute);

        btnNo =(Button)findViewById(R.id.btnNo);
        btnYes = (Button)findViewById(R.id.btnYes);

        pvHour.setVisibility(View.GONE);
        pvMinute.setVisibility(View.GONE);
        txtMark.setVisibility(View.GONE);

        // Clicks on Yes and No go to the activity's onClick, so the activity decides what each
        // button does.
        btnYes.setOnClickListener(context);
        btnNo.setOnClickListener(context);

        /**
         * 添加各个滚动选择器的选择监听事件
         */
        pvYear.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectYear = Integer.parseInt(text);
                getAge(selectYear, selectMonth, selectDay);
            }
        });

        pvMonth.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectMonth = Integer.parseInt(text);
                getAge(selectYear, selectMonth, selectDay);
            }
        });

        pvDay.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectDay = Integer.parseInt(text);
                getAge(selectYear, selectMonth, selectDay);
            }
        });
    }

    private void getAge(int selectYear, int selectMonth, int selectDay){
        // The full year difference counts only once the picked month and day have been reached
        // this year; otherwise it is one less, floored at zero. With today at year 100, month 6,
        // day 10, a pick of year 70, month 6, day 10 shows 30, while day 11 shows 29.
        if(selectMonth < currentMonth || (selectMonth == currentMonth && selectDay <= currentDay)){
            txtDialogTitle.setText(currentYear - selectYear + "");
        }else{
            txtDialogTitle.setText(currentYear - selectYear - 1 < 0 ? 0 + "" : currentYear - selectYear - 1 + "");
        }
    }

    /**
     * 判断是否为闰年
     */
    private boolean isLeapOrNonleap(int year){
        boolean isLeapYear = false;
        if((year % 4 == 0 && year % 100 != 0)	|| (year % 4 == 0 && year % 100 == 0)){
            isLeapYear = true;
        }
        return isLeapYear;
    }
    @Override
    public void onClick(View view) {
        view.getId();
    }
}
