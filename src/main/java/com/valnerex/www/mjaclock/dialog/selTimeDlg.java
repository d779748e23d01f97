/*
 * Picks a time with a selectTimeView in a dialog pinned to the bottom of the screen, at most 480
 * dp wide, with an optional rest check box. showDlg fills the view and keeps timeNo unchanged for
 * the caller to read back, so one dialog can serve several time fields. OK copies the view's time
 * into mTime before dismissing.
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
import com.valnerex.www.mjaclock.view.selectTimeView;
import com.valnerex.www.mjaclock.fun.ctrlFun;
import com.valnerex.www.mjaclock.tools.screenUtils;

/**
 * Bottom-anchored dialog choosing a time of day. On OK, mTime holds it as "HH:mm:ss" and mbIsOK
 * is true; callers read both in their dismiss listener. mtimeNo is the number given to showDlg.
 */
public class selTimeDlg extends Dialog implements View.OnClickListener {
    public boolean mbIsOK = false;
    public int mtimeNo = 0;
    /**
     * Cancel leaves this alone and showDlg never resets it, so after a cancel it still holds the
     * last time confirmed with OK, or the default.
     */
    public String mTime = "00:00:00";

    selectTimeView mViewTime = null;
    CheckBox mcb_rest = null;   //休息，仅在SetShowRest(true)后显示
    Button mbtn_ok = null;
    Button mbtn_cancel = null;
    Context mContext = null;

    public selTimeDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_sel_time);
        initWindow();

        mViewTime = (selectTimeView) findViewById(R.id.view_time);
        mcb_rest = (CheckBox) findViewById(R.id.cb_rest);

        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Only OK reads the view; a cancel leaves mbIsOK false, as showDlg set it.
                mTime = mViewTime.getTime();
                mbIsOK = true;
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * time is "HH:mm:ss", as the callers' labels show it.
     */
    public void showDlg(String time, int timeNo) {
        mtimeNo = timeNo;
        mbIsOK = false;
        show();
        // show() first so onCreate has created mViewTime before it is initialised.
        mViewTime.init(time);
    }

    /**
     * These three methods use mcb_rest, which exists only after show() has run onCreate, so they
     * must be called after showDlg.
     */
    public void SetShowRest(boolean bShow) {
        mcb_rest.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void SetRest(boolean bRest) {
        mcb_rest.setChecked(bRest);
    }

    /**
     * Returns the box's checked state even while it is hidden.
     */
    public boolean isRest() {
        return mcb_rest.isChecked();
    }

    private void initWindow() {
        Window dialogWindow = getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The screen width capped at 480 dp, the same rule dlgContent uses.
        lp.width = Math.min(screenUtils.getScreenSize(getContext()).x, ctrlFun.dp2px(getContext(), 480));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }
}
