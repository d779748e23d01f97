/*
 * Manages up to eight time-of-day slots; each slot is a row with a time label and a delete label,
 * and an add button sits below them. The code treats the visible rows as a prefix of the arrays.
 * addTimes shows the next index, reduceTimes moves the deleted time to the last visible row and
 * hides that row, and LoadData fills from index 0. Tapping a time opens a shared selTimeDlg, whose
 * dismiss handler writes the chosen time back. get8Times sorts the visible times and prefixes each
 * with a date, returning eight entries. PutTimesToCv stores these entries and CheckIsAllPassed
 * tests them against the current time.
 */
package com.valnerex.www.mjaclock.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.dialog.selTimeDlg;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class selectTimesView extends LinearLayout implements View.OnClickListener {
    /**
     * These three arrays are indexed by slot, 0–7, and kept in step.
     */
    private LinearLayout[] mlayout = new LinearLayout[8];
    private TextView[] mtv_time = new TextView[8];
    private TextView[] mtv_del = new TextView[8];
    /**
     * Created on first use in showSelTime and reused afterwards.
     */
    private selTimeDlg mSelTimeDlg = null;
    private ImageButton mimgbtn_add_times = null;
    private Context mContext = null;

    public selectTimesView(Context context) {
        super(context);
        initInternal(context);
    }

    public selectTimesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternal(context);
    }

    public selectTimesView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        initInternal(context);
    }

    private void initInternal(Context context) {
        mContext = context;

        View childView = inflate(context, R.layout.view_select_times, this);

        mlayout[0] = (LinearLayout) childView.findViewById(R.id.layout_time1);
        mlayout[0].setOnClickListener(this);
        mlayout[1] = (LinearLayout) childView.findViewById(R.id.layout_time2);
        mlayout[1].setOnClickListener(this);
        mlayout[2] = (LinearLayout) childView.findViewById(R.id.layout_time3);
        mlayout[2].setOnClickListener(this);
        mlayout[3] = (LinearLayout) childView.findViewById(R.id.layout_time4);
        mlayout[3].setOnClickListener(this);
        mlayout[4] = (LinearLayout) childView.findViewById(R.id.layout_time5);
        mlayout[4].setOnClickListener(this);
        mlayout[5] = (LinearLayout) childView.findViewById(R.id.layout_time6);
        mlayout[5].setOnClickListener(this);
        mlayout[6] = (LinearLayout) childView.findViewById(R.id.layout_time7);
        mlayout[6].setOnClickListener(this);
        mlayout[7] = (LinearLayout) childView.findViewById(R.id.layout_time8);
        mlayout[7].setOnClickListener(this);

        mtv_time[0] = (TextView) childView.findViewById(R.id.tv_time1);
        mtv_time[0].setOnClickListener(this);
        mtv_time[1] = (TextView) childView.findViewById(R.id.tv_time2);
        mtv_time[1].setOnClickListener(this);
        mtv_time[2] = (TextView) childView.findViewById(R.id.tv_time3);
        mtv_time[2].setOnClickListener(this);
        mtv_time[3] = (TextView) childView.findViewById(R.id.tv_time4);
        mtv_time[3].setOnClickListener(this);
        mtv_time[4] = (TextView) childView.findViewById(R.id.tv_time5);
        mtv_time[4].setOnClickListener(this);
        mtv_time[5] = (TextView) childView.findViewById(R.id.tv_time6);
        mtv_time[5].setOnClickListener(this);
        mtv_time[6] = (TextView) childView.findViewById(R.id.tv_time7);
        mtv_time[6].setOnClickListener(this);
        mtv_time[7] = (TextView) childView.findViewById(R.id.tv_time8);
        mtv_time[7].setOnClickListener(this);

        mtv_del[0] = (TextView) childView.findViewById(R.id.tv_del1);
        mtv_del[0].setOnClickListener(this);
        mtv_del[1] = (TextView) childView.findViewById(R.id.tv_del2);
        mtv_del[1].setOnClickListener(this);
        mtv_del[2] = (TextView) childView.findViewById(R.id.tv_del3);
        mtv_del[2].setOnClickListener(this);
        mtv_del[3] = (TextView) childView.findViewById(R.id.tv_del4);
        mtv_del[3].setOnClickListener(this);
        mtv_del[4] = (TextView) childView.findViewById(R.id.tv_del5);
        mtv_del[4].setOnClickListener(this);
        mtv_del[5] = (TextView) childView.findViewById(R.id.tv_del6);
        mtv_del[5].setOnClickListener(this);
        mtv_del[6] = (TextView) childView.findViewById(R.id.tv_del7);
        mtv_del[6].setOnClickListener(this);
        mtv_del[7] = (TextView) childView.findViewById(R.id.tv_del8);
        mtv_del[7].setOnClickListener(this);

        mimgbtn_add_times = (ImageButton) childView.findViewById(R.id.imgbtn_add_times);
        mimgbtn_add_times.setOnClickListener(this);

        // Defaults are cumulative 15-minute steps from now, with seconds at 00. For example, at
        // 10:50 the slots read 11:05, 11:20 and so on up to 12:50. HOUR_OF_DAY wraps past
        // midnight, so 23:50 gives 00:05 first.
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 8; i++) {
            cal.add(Calendar.MINUTE, 15);
            String sTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
                    ":" + String.format("%02d", cal.get(Calendar.MINUTE)) +
                    ":" + "00";
            mtv_time[i].setText(sTime);
        }
    }

    @Override
    public void onClick(View view) {
        // Delete labels map to their slot index, time labels are resolved in showSelTime, and the
        // add button shows one more row.
        switch (view.getId()) {
            case R.id.tv_del1:
                reduceTimes(0);
                break;
            case R.id.tv_del2:
                reduceTimes(1);
                break;
            case R.id.tv_del3:
                reduceTimes(2);
                break;
            case R.id.tv_del4:
                reduceTimes(3);
                break;
            case R.id.tv_del5:
                reduceTimes(4);
                break;
            case R.id.tv_del6:
                reduceTimes(5);
                break;
            case R.id.tv_del7:
                reduceTimes(6);
                break;
            case R.id.tv_del8:
                reduceTimes(7);
                break;
            case R.id.tv_time1:
            case R.id.tv_time2:
            case R.id.tv_time3:
            case R.id.tv_time4:
            case R.id.tv_time5:
            case R.id.tv_time6:
            case R.id.tv_time7:
            case R.id.tv_time8:
                showSelTime(view.getId());
                break;
            case R.id.imgbtn_add_times:
                addTimes();
                break;
        }
    }

    private int getTimesNum() {
        int iNum = 0;
        for (int i = 0; i < 8; i++) {
            if (mlayout[i].getVisibility() == View.VISIBLE) {
                iNum++;
            }
        }
        return iNum;
    }

    private void addTimes() {
        int iNum = getTimesNum();
        // With all eight rows visible there is nothing to add. Otherwise, index iNum is the first
        // hidden row under the prefix rule.
        if (iNum > 7) {
            return;
        }
        mlayout[iNum].setVisibility(VISIBLE);

        // Showing the eighth row, index 7, fills every slot, so the add button is hidden.
        if (iNum == 7) {
            mimgbtn_add_times.setVisibility(GONE);
        }
    }

    private void reduceTimes(int idx) {
        int iNum = getTimesNum();
        // At least one slot must stay, so the request is refused and a toast is shown.
        if (iNum < 2) {
            T.showText(mContext, "至少要保留一个时间点");
            return;
        }
        // A deletion frees a slot, so the add button becomes usable again.
        if (mimgbtn_add_times.getVisibility() == GONE) {
            mimgbtn_add_times.setVisibility(VISIBLE);
        }
        // Deleting the last visible row only needs to hide it.
        if (iNum == idx + 1) {
            mlayout[idx].setVisibility(GONE);
            return;
        }

        //把正在删除的时间放在最后
        String s1 = mtv_time[idx].getText().toString();
        mtv_time[idx].setText(mtv_time[iNum - 1].getText().toString());
        mtv_time[iNum - 1].setText(s1);

        //隐藏最后一项
        mlayout[iNum - 1].setVisibility(GONE);
    }

    private void sortTimes() {
        int iNum = getTimesNum();
        if (iNum < 2) {
            return;
        }
        List<String> times = new ArrayList<>();
        int i;
        for (i = 0; i < iNum; i++) {
            String s = mtv_time[i].getText().toString();
            times.add(s);
        }

        // Plain string order matches time order only because every label is zero-padded
        // "HH:mm:ss": "09:05:00" sorts before "10:00:00", whereas "9:05:00" would not.
        Collections.sort(times, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }

        });

        for (i = 0; i < iNum; i++) {
            mtv_time[i].setText(times.get(i));
        }
        times.clear();
    }

    private void showSelTime(int iresID) {
        // Translates the clicked label's id into its slot index.
        int idx = 0;
        switch (iresID) {
            case R.id.tv_time1:
                idx = 0;
                break;
            case R.id.tv_time2:
                idx = 1;
                break;
            case R.id.tv_time3:
                idx = 2;
                break;
            case R.id.tv_time4:
                idx = 3;
                break;
            case R.id.tv_time5:
                idx = 4;
                break;
            case R.id.tv_time6:
                idx = 5;
                break;
            case R.id.tv_time7:
                idx = 6;
                break;
            case R.id.tv_time8:
                idx = 7;
                break;
        }
        if (mSelTimeDlg == null) {
            mSelTimeDlg = new selTimeDlg(mContext);
            // Registered only once. When the dialog was confirmed, the flag is cleared so that a
            // later cancel leaves the row alone. mTime is then written into the row whose index
            // showDlg stored in mtimeNo.
            mSelTimeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (mSelTimeDlg.mbIsOK == true) {
                        mSelTimeDlg.mbIsOK = false;

                        mtv_time[mSelTimeDlg.mtimeNo].setText(mSelTimeDlg.mTime);
                    }
                }
            });
            mSelTimeDlg.setCancelable(true);
            mSelTimeDlg.setCanceledOnTouchOutside(true);
        }

        // The slot's current text becomes the dialog's starting value.
        String s = mtv_time[idx].getText().toString();
        mSelTimeDlg.showDlg(s, idx);
    }

    /**
     * Always returns eight entries. Visible slots come first, sorted, each as the date, a space
     * and the time, for example "D 08:00:00". Hidden slots give "".
     */
    public List<String> get8Times(String sDate) {
        sortTimes();
        List<String> times = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            if (mlayout[i].getVisibility() == View.VISIBLE) {
                times.add(sDate + " " + mtv_time[i].getText().toString());
            } else {
                times.add("");
            }
        }
        return times;
    }


    public void PutTimesToCv(ContentValues cv, Calendar cal) {
        // The first entry goes under "stop_date" and the rest under "stop_date1" to "stop_date7".
        List<String> timeslist = get8Times(timeFun.Calendar2String(cal, false));
        cv.put("stop_date", timeslist.get(0));
        for (int iloop = 1; iloop < timeslist.size(); iloop++) {
            cv.put("stop_date" + String.valueOf(iloop), timeslist.get(iloop));
        }
    }

    /**
     * A slot counts as passed unless it is more than 60 s ahead of now, so one 30 s ahead is
     * passed and one 90 s ahead is not. Empty entries are skipped, and the loop stops at the first
     * slot that is still ahead.
     */
    public boolean CheckIsAllPassed(String sDate) {
        boolean bAllPassed = true;
        Calendar cal = timeFun.getNow();
        List<String> times = get8Times(sDate);
        for (String s : times) {
            if (baseFun.isStringEmpty(s)) {
                continue;
            }
            Calendar calTime = timeFun.String2Calendar(s);
            // Integer division truncates toward zero, so a gap of 60.9 s counts as 60 and still
            // counts as passed.
            long iSec = (calTime.getTimeInMillis() - cal.getTimeInMillis()) / 1000L;
            if (iSec > 60) {
                bAllPassed = false;
                break;
            }
        }
        return bAllPassed;
    }

    /**
     * Hides every row, then fills and shows rows from index 0, one per calendar, keeping each
     * calendar's seconds. This keeps the visible rows a prefix.
     */
    public void LoadData(List<Calendar> calendarList) {
        for (int i = 0; i < mlayout.length; i++) {
            mlayout[i].setVisibility(GONE);
        }
        for (int i = 0; i < calendarList.size(); i++) {
            Calendar cal = calendarList.get(i);
            String sTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
                    ":" + String.format("%02d", cal.get(Calendar.MINUTE)) +
                    ":" + String.format("%02d", cal.get(Calendar.SECOND));
            mtv_time[i].setText(sTime);
            mlayout[i].setVisibility(VISIBLE);
        }
    }
}
