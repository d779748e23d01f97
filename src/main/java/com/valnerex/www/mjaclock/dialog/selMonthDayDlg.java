/*
 * Shows a dialog anchored to the bottom of the screen for picking a month and day in one of two
 * calendar types through a MonthDayView. The fields default to today's month and day with type 0.
 * showDlg() pushes them into the view, and OK copies the view's month, day and type back. mbIsOK
 * tells the caller which button closed the dialog.
 */
package com.valnerex.www.mjaclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.carbs.android.gregorianlunarcalendar.library.view.MonthDayView;

import com.valnerex.www.mjaclock.R;

import java.util.Calendar;

public class selMonthDayDlg extends Dialog implements View.OnClickListener {
    private MonthDayView monthDayView;
    Context mContext = null;

    Button mbtn_ok = null, mbtn_cancel = null;

    public boolean mbIsOK = false;
    /**
     * Either 0 or 1. OK stores 1 when the view reports getIsChinese(), and refresh() then selects
     * toLunarMode().
     */
    public int mCalType = 0;
    public int mMonth = 1;
    public int mDay = 1;

    public selMonthDayDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;


        mCalType = 0;
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 1 is added to store January as 1.
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_monthday);

        monthDayView = (MonthDayView) findViewById(R.id.calendar_view);
        // The view is first set up here from the fields as they are at creation; refresh() repeats
        // this on each showDlg().
        monthDayView.init(mMonth, mDay, mCalType == 0);

        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);

        initWindow();
    }

    public void showDlg() {
        mbIsOK = false;
        show();
        // refresh() needs monthDayView, which exists only after the first show() has run onCreate.
        refresh();
    }

    private void refresh() {

        monthDayView.init(mMonth, mDay, mCalType == 0);
        // The mode is switched explicitly after init so that the view matches mCalType.
        if (mCalType == 1) {
            monthDayView.toLunarMode();
        } else {
            monthDayView.toGregorianMode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:

                // Type, month and day are copied only on OK; cancel leaves the previous values.
                mCalType = monthDayView.getIsChinese() ? 1 : 0;
                mMonth = monthDayView.getMonth();
                mDay = monthDayView.getDay();

                mbIsOK = true;
                dismiss();
                break;
            case R.id.btn_cancel:
                mbIsOK = false;
                dismiss();
                break;
            default:
                break;

        }
    }


    /**
     * Full screen width capped at 480 dp, content height, bottom gravity.
     */
    private void initWindow() {
        Window dialogWindow = getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = getScreenWidth(getContext()) * 1;
        if (lp.width > dp2px(getContext(), 480.0f)) {
            lp.width = dp2px(getContext(), 480.0f);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
