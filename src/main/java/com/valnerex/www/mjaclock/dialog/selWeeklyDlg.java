/*
 * Bottom-anchored dialog for choosing the weekdays of a weekly repeat, stored in mWeeks as
 * comma-terminated day codes from 1 to 7. showDlg clears mbIsOK and ticks the boxes from mWeeks.
 * OK writes the ticked boxes back to mWeeks and sets mbIsOK, while cancel leaves mWeeks as it was.
 * Callers read both fields after the dialog is dismissed.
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
import android.widget.CheckBox;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.tools.T;

public class selWeeklyDlg extends Dialog implements View.OnClickListener {
    Context mContext = null;
    CheckBox mcb_week1 = null;
    CheckBox mcb_week2 = null;
    CheckBox mcb_week3 = null;
    CheckBox mcb_week4 = null;
    CheckBox mcb_week5 = null;
    CheckBox mcb_week6 = null;
    CheckBox mcb_week7 = null;
    Button mbtn_ok = null;
    Button mbtn_cancel = null;

    /**
     * The default selects codes 2 to 6. Every code is a single digit, which lets refresh test
     * membership with contains.
     */
    public String mWeeks = "2,3,4,5,6,";
    /**
     * True only after OK with at least one day ticked; cancel, the back key or a touch outside
     * leaves it false because showDlg reset it.
     */
    public boolean mbIsOK = false;

    public selWeeklyDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_weekly);

        mcb_week1 = (CheckBox) findViewById(R.id.cb_week1);
        mcb_week2 = (CheckBox) findViewById(R.id.cb_week2);
        mcb_week3 = (CheckBox) findViewById(R.id.cb_week3);
        mcb_week4 = (CheckBox) findViewById(R.id.cb_week4);
        mcb_week5 = (CheckBox) findViewById(R.id.cb_week5);
        mcb_week6 = (CheckBox) findViewById(R.id.cb_week6);
        mcb_week7 = (CheckBox) findViewById(R.id.cb_week7);

        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);

        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);

        initWindow();
    }

    public void showDlg()
    {
        mbIsOK = false;

        show();
        // refresh follows show() because the check boxes are looked up only in onCreate, which the
        // first show() runs.
        refresh();
    }

    private void refresh()
    {
        // Boxes 1 to 6 map to codes 2 to 7, and box 7 maps to code 1.
        mcb_week1.setChecked(mWeeks.contains("2"));
        mcb_week2.setChecked(mWeeks.contains("3"));
        mcb_week3.setChecked(mWeeks.contains("4"));
        mcb_week4.setChecked(mWeeks.contains("5"));
        mcb_week5.setChecked(mWeeks.contains("6"));
        mcb_week6.setChecked(mWeeks.contains("7"));
        mcb_week7.setChecked(mWeeks.contains("1"));
    }

    private String getWeeks()
    {
        String ws = "";

        // Codes are written in ascending order, so ticking boxes 1 and 7 gives "1,2,".
        if (mcb_week7.isChecked())
            ws += "1,";
        if (mcb_week1.isChecked())
            ws += "2,";
        if (mcb_week2.isChecked())
            ws += "3,";
        if (mcb_week3.isChecked())
            ws += "4,";
        if (mcb_week4.isChecked())
            ws += "5,";
        if (mcb_week5.isChecked())
            ws += "6,";
        if (mcb_week6.isChecked())
            ws += "7,";

        return ws;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String ws = getWeeks();
                // The == test holds when no box is ticked because ws is then still the same ""
                // literal; any ticked box makes a new string. With nothing ticked, a toast is
                // shown and the dialog stays open.
                if (ws == "") {
                    T.showText(mContext.getApplicationContext(), "请至少选择一天");
                    return;
                }

                mWeeks = ws;
                mbIsOK = true;
                this.dismiss();
                break;
            case R.id.btn_cancel:
                mbIsOK = false;
                this.dismiss();
                break;
        }
    }

    private void initWindow() {
        // 去掉传统 Android Dialog 上下左右的空白
        Window win = getWindow();
        View v = win.getDecorView();
        v.setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = win.getAttributes();
        // The width is the full screen width capped at 480dp, converted by dp2px.
        lp.width = 1 * getScreenWidth(getContext());
        if (lp.width > dp2px(getContext(), 480))
            lp.width = dp2px(getContext(), 480);

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Anchors the dialog to the screen bottom with its height fitted to its content.
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
    }

    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return wm.getDefaultDisplay().getWidth();
    }

    private int dp2px(Context context, float dpVal) {
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
