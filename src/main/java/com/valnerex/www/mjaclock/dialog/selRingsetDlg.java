/*
 * Shows a dialog anchored to the bottom of the screen that sets how long an alarm rings, stored in
 * miWarmSec. The values -1, 60 and 0 mark three fixed radio choices, and any other value is a
 * custom length in seconds typed into an edit field. showDlg() maps miWarmSec onto a radio button,
 * and the group listener shows the matching message and the edit field only for the custom choice.
 * OK runs updatedata() to map the checked button back. Cancel only dismisses and no result flag is
 * kept, so callers read miWarmSec after dismissal.
 */
package com.valnerex.www.mjaclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.tools.T;

public class selRingsetDlg extends Dialog implements View.OnClickListener {


    /**
     * The default of 60 corresponds to the rb_onemin choice.
     */
    public int miWarmSec = 60;

    TextView mtv_msg = null;

    EditText medit_comtom_min = null;
    RadioGroup mrg_ring_set = null;

    Button mbtn_cancel = null;
    Button mbtn_ok = null;
    Context mContext = null;

    public selRingsetDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_ringset);
        initWindow();

        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);
        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_ok.setOnClickListener(this);

        medit_comtom_min = (EditText) findViewById(R.id.edit_comtom_min);
        // Plain number input with neither the signed nor the decimal flag.
        medit_comtom_min.setInputType(InputType.TYPE_CLASS_NUMBER);

        mtv_msg = (TextView) findViewById(R.id.tv_msg);

        mrg_ring_set = (RadioGroup) findViewById(R.id.rg_ring_set);
        mrg_ring_set.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // Each choice sets its own message; only the custom choice shows the edit field.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_silence:
                        medit_comtom_min.setVisibility(View.GONE);
                        mtv_msg.setText("静音震动2分钟");
                        break;
                    case R.id.rb_onemin:
                        medit_comtom_min.setVisibility(View.GONE);
                        mtv_msg.setText("响铃1分钟");
                        break;
                    case R.id.rb_always:
                        medit_comtom_min.setVisibility(View.GONE);
                        mtv_msg.setText("持续响铃，每隔2分钟响铃2分钟");
                        break;
                    case R.id.rb_custom:
                        medit_comtom_min.setVisibility(View.VISIBLE);
                        mtv_msg.setText("请输入响铃时长(秒)：");
                        break;
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_ok:
                try {
                    updatedata();
                } catch (NumberFormatException e) {
                    // An empty or too large custom length keeps the dialog open.
                    T.showText(mContext, "请输入响铃时长(秒)");
                    return;
                }

                dismiss();
                break;

            default:
                break;
        }
    }

    private void updatedata() {
        // With no button checked the id is -1, which matches no case, so miWarmSec is left
        // unchanged.
        switch (mrg_ring_set.getCheckedRadioButtonId()) {
            case R.id.rb_silence:
                miWarmSec = -1;
                break;
            case R.id.rb_onemin:
                miWarmSec = 60;
                break;
            case R.id.rb_always:
                miWarmSec = 0;
                break;
            case R.id.rb_custom:
                // parseInt throws on empty text or on a value above Integer.MAX_VALUE before the
                // assignment, so miWarmSec keeps its old value. A typed 60 or 0 is stored as is,
                // and showDlg() later shows it as the one-minute or continuous choice.
                miWarmSec = Integer.parseInt(medit_comtom_min.getText().toString());
                break;
        }
    }

    public void showDlg() {
        show();
        // The field is hidden first and only the custom branch shows it again. check() also fires
        // the group listener when the selection changes.
        medit_comtom_min.setVisibility(View.GONE);

        if (miWarmSec == -1) {
            mrg_ring_set.check(R.id.rb_silence);
        } else if (miWarmSec == 0) {
            mrg_ring_set.check(R.id.rb_always);
        } else if (miWarmSec == 60) {
            mrg_ring_set.check(R.id.rb_onemin);
        } else {//自定义
            medit_comtom_min.setVisibility(View.VISIBLE);
            // The value is filled in before check() so the field already holds it when the custom
            // button is selected.
            medit_comtom_min.setText(String.format("%d", miWarmSec));
            mrg_ring_set.check(R.id.rb_custom);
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
