/*
 * Shows a dialog anchored to the bottom of the screen where the user ticks days 1 to 31 of a
 * month, plus a cb_lunner box that, when ticked, clears and hides day 31 and stores calendar type
 * 1. Callers set mDaysOfMonth and mCalType, call showDlg(), and after dismissal read mbIsOK,
 * mDaysOfMonth and mCalType. onCreate builds the 31 day boxes once. refresh() maps the comma list
 * onto them, and OK turns the ticks back into a list through getDays(). mDaysOfMonth and mCalType
 * are written back only on OK.
 */
package com.valnerex.www.mjaclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.tools.T;

import java.util.Calendar;

public class selDaysOfMonthDlg extends Dialog implements View.OnClickListener {

    Context mContext = null;
    public CheckBox mcb_lunner = null;
    private GridLayout mgl_months = null;
    Button mbtn_ok = null, mbtn_cancel = null;
    /**
     * One box per day: index i holds day i+1. The boxes are filled in onCreate, so the array holds
     * nulls until the dialog is first created.
     */
    private CheckBox[] mcbDay = new CheckBox[31];

    public boolean mbIsOK = false;
    /**
     * Comma-separated day numbers. The default is today's day alone, e.g. "17". After OK it takes
     * getDays() output, which has a trailing comma, e.g. "1,15,".
     */
    public String mDaysOfMonth = "";
    /**
     * Either 0 or 1. OK writes 1 when cb_lunner is ticked, and refresh() ticks cb_lunner only when
     * this is 1.
     */
    public int mCalType = 0;

    public selDaysOfMonthDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;

        mCalType = 0;
        mDaysOfMonth = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_daysofmonth);

        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);

        mcb_lunner = (CheckBox) findViewById(R.id.cb_lunner);
        mcb_lunner.setOnClickListener(this);

        mgl_months = (GridLayout) findViewById(R.id.gl_months);
        // Boxes are added in day order, so the grid places them in that order across whatever
        // column count the layout sets; each view id equals its day number.
        for (int i = 0; i < 31; i++) {
            CheckBox cb = new CheckBox(mContext);
            cb.setId(i + 1);
            cb.setText(String.valueOf(i + 1));
            // From API 21, each box gets weight 1 in its row and column with zero width, so the
            // columns share the grid width equally instead of sizing to their text.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
                params.width = 0;
                cb.setLayoutParams(params);
            }

            mgl_months.addView(cb);

            mcbDay[i] = cb;
        }

        initWindow();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_lunner://农历
                // Ticking the box unticks and hides day 31. Unticking shows day 31 again but
                // leaves it unticked. refresh() applies the same rule.
                if (mcb_lunner.isChecked()) {
                    mcbDay[30].setChecked(false);
                    mcbDay[30].setVisibility(View.GONE);
                } else {
                    mcbDay[30].setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_ok:
                String str = getDays();
                // With no box ticked, getDays() returns its initial empty string. The dialog then
                // stays open and every field keeps its old value.
                if (str == "") {
                    T.showText(mContext.getApplicationContext(), "请至少选择一天");
                    return;
                }
                mbIsOK = true;
                mDaysOfMonth = str;
                mCalType = mcb_lunner.isChecked() ? 1 : 0;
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
     * Order matters: the first show() runs onCreate, which creates the boxes that refresh() then
     * sets from the fields.
     */
    public void showDlg() {
        mbIsOK = false;
        show();
        refresh();
    }

    private void refresh() {
        // Wrapping the list in commas lets each day be matched as ",N," so 1 is not found inside
        // 11. For example, "1,15," becomes ",1,15,," which contains ",1," and ",15," but not
        // ",5,".
        String sel = "," + mDaysOfMonth + ",";
        //设置选中
        for (int i = 0; i < 31; i++) {
            mcbDay[i].setChecked(sel.contains("," + String.valueOf(i + 1) + ","));
        }

        // This runs after the day ticks so that, with type 1, a stored day 31 is unticked and
        // hidden again.
        mcb_lunner.setChecked(mCalType == 1);
        if (mcb_lunner.isChecked()) {
            mcbDay[30].setChecked(false);
            mcbDay[30].setVisibility(View.GONE);
        } else {
            mcbDay[30].setVisibility(View.VISIBLE);
        }

        mbIsOK = false;
    }

    /**
     * Builds the list in day order with a comma after each day, so days 3 and 20 give "3,20,".
     * With nothing ticked it returns the empty string.
     */
    private String getDays() {
        String str = "";
        for (int i = 0; i < 31; i++) {
            if (mcbDay[i].isChecked()) {
                str += String.valueOf(i + 1) + ",";
            }

        }
        return str;
    }

    /**
     * Sets the window to the full screen width, capped at 480 dp, with no decor padding, content
     * height and bottom gravity. For example, a 1080 px screen at density 3 keeps 1080, which is
     * under the 1440 px cap.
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
     * Converts dp to px by the display density, rounding to nearest by adding 0.5 before
     * truncating. For example, 480 dp at density 2.75 gives 1320 + 0.5, which truncates to 1320.
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
