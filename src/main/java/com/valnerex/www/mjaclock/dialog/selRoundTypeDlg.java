/*
 * Bottom-anchored dialog that lets the user pick one of seven repeat types, kept as an integer
 * code from 0 to 6 in mRoundType. The radio group's listener writes the code for the checked
 * button and dismisses at once. refresh maps the code back to a checked button, and both showDlg
 * and setData run it so the group mirrors the stored code. Callers read mRoundType directly.
 */
package com.valnerex.www.mjaclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.valnerex.www.mjaclock.R;

public class selRoundTypeDlg extends Dialog {
    /**
     * Repeat code: 0 once, 1 every day, 2 weekly, 3 monthly, 4 yearly, 5 interval, 6 the
     * rType_shif button; any other value leaves the group untouched in refresh.
     */
    public int mRoundType = 0;
    private RadioGroup mGroup = null;
    Context mContext = null;

    public selRoundTypeDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_round_type);
        initWindow();

        // mGroup exists only after onCreate, which runs on the first show(); refresh dereferences
        // it, so refresh needs the dialog to have been shown once.
        mGroup = (RadioGroup) findViewById(R.id.rg_round_type);
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Reads the checked id from the group rather than checkedId; an id not in the
                // switch keeps the previous code but still dismisses.
                int id = group.getCheckedRadioButtonId();
                switch (id) {
                    case R.id.rType_once:
                        mRoundType = 0;
                        break;
                    case R.id.rType_everyday:
                        mRoundType = 1;
                        break;
                    case R.id.rType_weekly:
                        mRoundType = 2;
                        break;
                    case R.id.rType_monthly:
                        mRoundType = 3;
                        break;
                    case R.id.rType_yearly:
                        mRoundType = 4;
                        break;
                    case R.id.rType_interval:
                        mRoundType = 5;
                        break;
                    case R.id.rType_shif:
                        mRoundType = 6;
                        break;
                }
                // Any selection closes the dialog, so one tap both picks and confirms.
                dismiss();
            }
        });
    }

    public void showDlg()
    {
        show();
        // refresh comes after show() because show() triggers onCreate on the first call, and
        // onCreate creates mGroup.
        refresh();
    }

    public void setData(int nRoundType)
    {
        // An equal code returns early, so no refresh runs when nothing changed.
        if (mRoundType == nRoundType)
            return;

        mRoundType = nRoundType;

        refresh();
    }

    public void refresh()
    {
        switch (mRoundType)
        {
            case 0:
                mGroup.check(R.id.rType_once);
                break;
            case 1:
                mGroup.check(R.id.rType_everyday);
                break;
            case 2:
                mGroup.check(R.id.rType_weekly);
                break;
            case 3:
                mGroup.check(R.id.rType_monthly);
                break;
            case 4:
                mGroup.check(R.id.rType_yearly);
                break;
            case 5:
                mGroup.check(R.id.rType_interval);
                break;
            case 6:
                mGroup.check(R.id.rType_shif);
                break;
        }
    }

    private void initWindow() {
        // 去掉传统 Android Dialog 上下左右的空白
        Window win = getWindow();
        View v = win.getDecorView();
        v.setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = win.getAttributes();
        // Width is the full screen width capped at 480dp. For example, at density 2.0 the cap is
        // 960px, so a 1080px screen gets a 960px-wide dialog while a 720px screen keeps 720px.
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
        // Rounds to the nearest pixel by adding 0.5 before truncation: 480dp at density 2.625
        // gives 1260.5, which casts to 1260.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
