/*
 * Lets the user enter a schedule title and text plus a start and end date and time, then sends it
 * as a new schedule entry. onCreate takes the institute and student IDs from the launching intent
 * or from saved state, sets both dates to today with times 9:00 and 17:00, and wires four picker
 * buttons. Their listeners keep the int fields and the on-screen labels in step. The save button
 * reads the labels back, turns AM/PM text into 24-hour "HH:mm", and calls DBHandler.AddSchedule on
 * a background thread. The activity closes only on a reply starting with "ok".
 */
package com.lorriza.leadersenggj.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorriza.leadersenggj.DBHandler;
import com.lorriza.leadersenggj.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddScheduleActivity extends Activity {
    /**
     * Stays -1 when the intent carries no "InstituteID" extra.
     */
    int myInstituteID = -1;
    String multiStudentID = "";
    /**
     * Start date and time; the month is zero-based as Calendar returns it, and 1 is added only
     * when it is formatted for display.
     */
    int syear, smonth, sday,shour,sminute;
    /**
     * End date and time, held in the same form as the start fields.
     */
    int eyear, emonth, eday,ehour,eminute;
    SnsProgress mSnsProgress = null;
    DatePickerDialog.OnDateSetListener dateSetListener1;
    DatePickerDialog.OnDateSetListener dateSetListener2;
    TimePickerDialog.OnTimeSetListener timeSetListener1;
    TimePickerDialog.OnTimeSetListener timeSetListener2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);
        //最初に起動された場合
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                //intentの値を取得
                myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
                // getStringExtra returns null when the extra is absent, so this can replace the
                // empty default with null.
                multiStudentID = intent.getStringExtra("MultiStudentID");
            }
        } else { //復帰時
            //保存されていた値を取得
            myInstituteID = savedInstanceState.getInt("InstituteID", -1);
            multiStudentID = savedInstanceState.getString("MultiStudentID");
        }

        // 現在の日時を取得
        GregorianCalendar curCal = new GregorianCalendar();
        syear = curCal.get(Calendar.YEAR);
        smonth = curCal.get(Calendar.MONTH);
        sday = curCal.get(Calendar.DAY_OF_MONTH);
        // Default start is 9:00, which shows as "AM 09:00".
        shour = 9;
        sminute = 0;
        eyear = curCal.get(Calendar.YEAR);
        emonth = curCal.get(Calendar.MONTH);
        eday = curCal.get(Calendar.DAY_OF_MONTH);
        ehour = 17;
        eminute = 0;
        TextView tv=(TextView)findViewById(R.id.Schedulestartday);
        // Labels use zero-padded yyyy-MM-dd; for example, month index 2 and day 5 give "-03-05".
        // Later code depends on this fixed-width form.
        tv.setText(String.format("%d-%02d-%02d",syear,smonth+1,sday));
        dateSetListener1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                syear = year;
                smonth = month;
                sday = day;
                TextView tv=(TextView)findViewById(R.id.Schedulestartday);
                tv.setText(String.format("%d-%02d-%02d",year,month+1,day));


                // A plain string comparison orders these labels correctly only because the year
                // has four digits and the month and day are zero-padded. If the new start date
                // falls after the end date, the end date is moved up to match. Only dates are
                // compared, never times.
                if(((TextView)findViewById(R.id.Schedulestartday)).getText().toString().compareTo((((TextView)findViewById(R.id.Scheduleendday)).getText().toString()))>0) {
                    ((TextView)findViewById(R.id.Scheduleendday)).setText(String.format("%d-%02d-%02d",year,month+1,day));
                    eyear = year;
                    emonth = month;
                    eday = day;
                }

            }
        };
        Button bt1st=(Button)findViewById(R.id.btnSchedulestartday);
        bt1st.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on the currently stored start date; the month stays zero-based,
                // as DatePickerDialog expects.
                DatePickerDialog dDpd=new DatePickerDialog(AddScheduleActivity.this, dateSetListener1, syear,smonth,sday);
                dDpd.show();
            }
        });
        TextView tvst=(TextView)findViewById(R.id.Schedulestarttime);
        tvst.setText(String.format("AM %02d:%02d",shour,sminute));
        timeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
            // 時刻設定時のイベントを処理するための実装
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                shour = hourOfDay;
                sminute = minute;
                // Hours above 12 lose 12 and get a "PM" prefix, so 13:30 shows "PM 01:30". Hour 12
                // shows "AM 12:xx" and hour 0 shows "AM 00:xx". The save handler parses this text
                // back.
                if(hourOfDay>12){
                    TextView tvst2=(TextView)findViewById(R.id.Schedulestarttime);
                    tvst2.setText(String.format("PM %02d:%02d",hourOfDay-12,minute));
                }
                else {
                    TextView tvst2 = (TextView) findViewById(R.id.Schedulestarttime);
                    tvst2.setText(String.format("AM %02d:%02d", hourOfDay, minute));
                }
            }
        };
        Button bstimest=(Button)findViewById(R.id.btnSchedulstarttime);
        bstimest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        AddScheduleActivity.this,timeSetListener1,shour,sminute,true);
                timePickerDialog.show();
            }
        });
        TextView tv2=(TextView)findViewById(R.id.Scheduleendday);
        tv2.setText(String.format("%d-%02d-%02d",eyear,emonth+1,eday));
        dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                eyear = year;
                emonth = month;
                eday = day;
                TextView tv2=(TextView)findViewById(R.id.Scheduleendday);
                tv2.setText(String.format("%d-%02d-%02d",year,month+1,day));


                // This mirrors the start listener: if the new end date falls before the start
                // date, the start date is moved back to match the end.
                if(((TextView)findViewById(R.id.Schedulestartday)).getText().toString().compareTo((((TextView)findViewById(R.id.Scheduleendday)).getText().toString()))>0) {
                    ((TextView)findViewById(R.id.Schedulestartday)).setText(String.format("%d-%02d-%02d",year,month+1,day));
                    syear = year;
                    smonth = month;
                    sday = day;
                }

            }
        };
        Button bt2=(Button)findViewById(R.id.btnScheduleendday);
        bt2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dDpd2=new DatePickerDialog(AddScheduleActivity.this, dateSetListener2, eyear,emonth,eday);
                dDpd2.show();
            }
        });
        TextView tvet=(TextView)findViewById(R.id.Scheduleendtime);
        // ehour is 17 here, so the label starts as "PM 05:00".
        tvet.setText(String.format("PM %02d:%02d",ehour-12,eminute));
        timeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
            // 時刻設定時のイベントを処理するための実装
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                ehour = hourOfDay;
                eminute = minute;
                if(hourOfDay>12) {
                    TextView tvst2=(TextView)findViewById(R.id.Scheduleendtime);
                    tvst2.setText(String.format("PM %02d:%02d",hourOfDay-12,minute));
                }
                else
                {
                    TextView tvst2=(TextView)findViewById(R.id.Scheduleendtime);
                    tvst2.setText(String.format("AM %02d:%02d",hourOfDay,minute));
                }

            }
        };
        Button bstimeet=(Button)findViewById(R.id.btnScheduleendtime);
        bstimeet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        AddScheduleActivity.this,timeSetListener2,ehour,eminute,true);
                timePickerDialog.show();
            }
        });

        Button bt=(Button)findViewById(R.id.btnSchedulsetting);
        // ボタンへのクリック時の処理を記述
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The progress indicator starts before the worker thread. Both result branches
                // stop it on the UI thread.
                mSnsProgress = new SnsProgress(AddScheduleActivity.this);
                mSnsProgress.start();
                new Thread(new Runnable() {
                    public void run() {
                        LinedEditText etitle=(LinedEditText)findViewById(R.id.scheduletitle);
                        LinedEditText etext=(LinedEditText)findViewById(R.id.scheduletext);

                        String _title =etitle.getText().toString();
                        try{
                            // Title and text are URL-encoded for the request. If the exception is
                            // thrown, the catch ignores it and the unencoded text is sent.
                            _title= URLEncoder.encode(_title,"UTF-8");
                        }
                        catch (UnsupportedEncodingException e){}
                        String _text =etext.getText().toString();
                        try{
                            _text= URLEncoder.encode(_text,"UTF-8");
                        }
                        catch (UnsupportedEncodingException e){}
                        String _startday=((TextView)findViewById(R.id.Schedulestartday)).getText().toString();
                        String starttime=((TextView)findViewById(R.id.Schedulestarttime)).getText().toString();
                        // This reverses the label format. "PM 05:00" becomes "05:00" after
                        // dropping "PM ", the leading zero sends "5" to parseInt, and 12+5 gives
                        // "17:00". "PM 10:15" takes the two-digit branch and gives "22:15".
                        if(starttime.startsWith("PM")){
                            String subtime=starttime.substring(3);
                            if(subtime.startsWith("0")){
                                starttime=String.valueOf(12+Integer.parseInt(subtime.substring(1,2)))+subtime.substring(2);
                            }
                            else{
                                starttime=String.valueOf(12+Integer.parseInt(subtime.substring(0,2)))+subtime.substring(2);
                            }
                        }
                        else{
                            // AM labels only lose their "AM " prefix, so "AM 09:00" becomes
                            // "09:00" and the hour is left as shown.
                            starttime=starttime.substring(3);
                        }
                        String _endday=((TextView)findViewById(R.id.Scheduleendday)).getText().toString();
                        String endtime=((TextView)findViewById(R.id.Scheduleendtime)).getText().toString();
                        // The end time is converted the same way, so "PM 05:00" is sent as
                        // "17:00".
                        if(endtime.startsWith("PM")){
                            String subendtime=endtime.substring(3);
                            if(subendtime.startsWith("0")){
                                endtime=String.valueOf(12+Integer.parseInt(subendtime.substring(1,2)))+subendtime.substring(2);
                            }
                            else{
                                endtime=String.valueOf(12+Integer.parseInt(subendtime.substring(0,2)))+subendtime.substring(2);
                            }
                        }
                        else{
                            endtime=endtime.substring(3);
                        }
                        // Dates go out exactly as displayed (yyyy-MM-dd) and times as converted
                        // above. The IDs come from onCreate, and result is only tested for an "ok"
                        // prefix.
                        String result=DBHandler.AddSchedule("http://app-db.example", multiStudentID, myInstituteID, _title, _text, _startday, starttime, _endday, endtime);

                        // On success the activity finishes and returns to the previous screen.
                        if (result.startsWith("ok")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mSnsProgress.stop();
                                    Toast.makeText(AddScheduleActivity.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
                                    AddScheduleActivity.this.finish();
                                }
                            });
                        } else {
                            // On failure the screen stays open with its entries intact so the user
                            // can try again.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mSnsProgress.stop();
                                    Toast.makeText(AddScheduleActivity.this, getResources().getString(R.string.savefail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }).start();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the two IDs are saved. The picked dates and times are not, so on recreation
        // onCreate resets them to today, 9:00 to 17:00.
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the screen is recreated.
        outState.putInt("InstituteID", myInstituteID);
        outState.putString("MultiStudentID", multiStudentID);
    }
}
