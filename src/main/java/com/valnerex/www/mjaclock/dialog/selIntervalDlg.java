/*
 * Shows a dialog anchored to the bottom of the screen for picking a repeat interval in seconds
 * through a selectTimeView, along with a two-way start mode held in is_intval_restart. The caller
 * sets mTotalSec and is_intval_restart, calls showDlg(), and after dismissal reads mbIsOK,
 * mTotalSec and is_intval_restart. OK refuses intervals under 30 seconds. getDesctip() turns
 * mTotalSec into a text of days, hours, minutes and seconds.
 */
package com.valnerex.www.mjaclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.view.selectTimeView;

public class selIntervalDlg extends Dialog implements View.OnClickListener {
    TextView tv_intvel_start = null;

    /**
     * True when the first start-mode item is chosen and false for the second. It changes as soon
     * as an item is picked, even if this dialog is later cancelled.
     */
    public boolean is_intval_restart = false;
    /**
     * Interval in seconds, default 30. Only OK writes it, and only with a value of at least 30.
     */
    public long mTotalSec = 30;
    public boolean mbIsOK = false;

    selectTimeView mViewTime = null;
    Button mbtn_ok = null;
    Button mbtn_cancel = null;
    Context mContext = null;


    public selIntervalDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_interval);
        initWindow();

        mViewTime = (selectTimeView) findViewById(R.id.view_time);
        mViewTime.showDay(999);

        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);

        tv_intvel_start = (TextView) findViewById(R.id.tv_intvel_start);
        // The whole start-mode row takes the click, not just its text view.
        findViewById(R.id.layout_start).setOnClickListener(this);
        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_start:
                //选择时间的模式
                String[] items = new String[]{"当前时间", "原时间"};
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                // Preselects item 0 when is_intval_restart is true, else item 1.
                alertBuilder.setSingleChoiceItems(items, is_intval_restart ? 0 : 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The flag and its label change here, on selection, not on OK.
                                if (which == 0) {
                                    is_intval_restart = true;
                                    tv_intvel_start.setText("当前时间");
                                }
                                else if (which == 1) {
                                    is_intval_restart = false;
                                    tv_intvel_start.setText("原时间");

                                }
                                dialog.dismiss();
                            }
                        });

                alertBuilder.show();
                break;
            case R.id.btn_ok:
                long sec = mViewTime.getTotalSec();
                // Below 30 seconds the dialog stays open and mTotalSec keeps its old value.
                if (sec < 30) {
                    T.showText(mContext, "最小间隔为30秒");
                    return;
                }
                mTotalSec = sec;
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

    public void showDlg() {
        mbIsOK = false;
        show();
        // init runs after show() because the first show() runs onCreate, which looks up mViewTime.
        mViewTime.init(mTotalSec);
    }


    /**
     * Splits mTotalSec into days, hours, minutes and seconds and appends only the nonzero parts
     * after the prefix. For example, 90061 s gives 1 day, 1 hour, 1 minute and 1 second. With 0 it
     * returns the prefix alone.
     */
    public String getDesctip() {
        long sec = mTotalSec;

        long day = sec / (24 * 3600);
        long hour = sec % (24 * 3600) / 3600;
        long minute = sec % 3600 / 60;
        long second = sec % 60;

        String desc = "每隔";
        if (day > 0)
            desc += day + "天";
        if (hour > 0)
            desc += hour + "小时";
        if (minute > 0)
            desc += minute + "分钟";
        if (second > 0)
            desc += second + "秒";

        return desc;
    }

    /**
     * Uses the same sizing as the other dialogs: full screen width capped at 480 dp, content
     * height, bottom gravity.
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

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before truncating.
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
