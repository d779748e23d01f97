/*
 * Shows a dialog anchored to the bottom of the screen for three extra settings: a device type from
 * a radio group, an importance level from base.g_arrImpLevelName, and, when bShowContent is set
 * before creation, a note edited in a separate dlgContent dialog. The caller sets the public
 * fields and calls showDlg() to push them into the views. On OK, updatedata() reads the views back
 * into the same fields. Cancel only dismisses and no result flag is kept. The importance index
 * travels through the label text and is recovered by matching that text against the name array.
 */
package com.valnerex.www.mjaclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.base;

public class selOrtherParaDlg extends Dialog implements View.OnClickListener {
    /**
     * showDlg() checks a button only for 0, 1 or 2.
     */
    public int miDevType = 0;//0 全部 1 只有PC 2 只有手机
    /**
     * Index into base.g_arrImpLevelName.
     */
    public int miImpLevel = 0;

    Button mbtn_cancel = null;
    Button mbtn_ok = null;
    Context mContext = null;

    //设备情况
    RadioGroup mrg_device = null;
    //紧急程度
    LinearLayout mlayout_implevel = null;
    TextView mtv_implevel = null;

    //备注信息内容
    public boolean bShowContent = false;
    public String strContent = "";
    LinearLayout layout_content = null;
    TextView tv_content = null;
    private dlgContent mdlgContent = null;//备注信息对话框

    public selOrtherParaDlg(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_orther_para);
        initWindow();

        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);
        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_ok.setOnClickListener(this);

        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        // When false, tv_content and mdlgContent stay null, and each later use of them in this
        // class runs only under bShowContent.
        if (bShowContent) {
            layout_content.setOnClickListener(this);
            tv_content = (TextView) findViewById(R.id.tv_content);
            InitContent();//准备备注信息的编辑对话框
        } else {
            layout_content.setVisibility(View.GONE);
        }

        //设备情况
        mrg_device = (RadioGroup) findViewById(R.id.rg_device);
        // Each case does nothing; the selection is read only in updatedata().
        mrg_device.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_devall:
                        break;
                    case R.id.rb_devpc:
                        break;
                    case R.id.rb_devmobile:
                        break;
                }
            }
        });

        //紧急程度
        mlayout_implevel = (LinearLayout) findViewById(R.id.layout_implevel);
        mlayout_implevel.setOnClickListener(this);
        mtv_implevel = (TextView) findViewById(R.id.tv_implevel);
    }


    private void updatedata() {
        // An unchecked group returns -1, which matches no case, so miDevType is left unchanged.
        switch (mrg_device.getCheckedRadioButtonId()) {
            case R.id.rb_devall:
                miDevType = 0;
                break;
            case R.id.rb_devpc:
                miDevType = 1;
                break;
            case R.id.rb_devmobile:
                miDevType = 2;
                break;
        }

        String strSel = mtv_implevel.getText().toString();
        // The level index is found by matching the label text against the names; if none matches,
        // miImpLevel keeps its value.
        for (int i = 0; i < base.g_arrImpLevelName.length; i++) {
            if (strSel.equals(base.g_arrImpLevelName[i])) {
                miImpLevel = i;
                break;
            }
        }
        // The note is taken from the label, which the note dialog's dismiss listener updates when
        // that dialog ends with OK.
        if (bShowContent) {
            strContent = tv_content.getText().toString();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_ok:
                updatedata();

                dismiss();
                break;


            case R.id.layout_content://更新备注
                // This row gets a click listener only when bShowContent was true at creation,
                // which is also the only case in which mdlgContent is built.
                mdlgContent.showDlg();

                break;
            case R.id.layout_implevel://设置重要级别
                String strSel = mtv_implevel.getText().toString();
                // Stays 0 when the label matches no name, so the chooser then preselects the first
                // level.
                int indexSel = 0;
                for (int i = 0; i < base.g_arrImpLevelName.length; i++) {//找到对应的优先级
                    if (strSel.equals(base.g_arrImpLevelName[i])) {
                        indexSel = i;
                        break;
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("设置重要性级别");
                builder.setSingleChoiceItems(base.g_arrImpLevelName, indexSel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Only the label changes here; miImpLevel is taken from it on OK.
                                mtv_implevel.setText(base.getImplvName(i));
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the note dialog only once. Its dismiss listener copies the edited text into
     * tv_content only if that dialog reports mbIsOK.
     */
    private void InitContent() {
        if (mdlgContent == null) {
            mdlgContent = new dlgContent(getContext());
            mdlgContent.setCancelable(true);
            mdlgContent.setCanceledOnTouchOutside(true);
            mdlgContent.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (mdlgContent.mbIsOK) {
                        tv_content.setText(mdlgContent.strContent);
                    }
                }
            });
            // Shows the note held at creation; showDlg() sets it again on each call.
            tv_content.setText(strContent);
        }
    }

    public void showDlg() {

        // show() comes first because the first call runs onCreate, which looks up the views used
        // below.
        show();

        if (miDevType == 0) {
            mrg_device.check(R.id.rb_devall);
        } else if (miDevType == 1) {
            mrg_device.check(R.id.rb_devpc);
        } else if (miDevType == 2) {
            mrg_device.check(R.id.rb_devmobile);
        }

        mtv_implevel.setText(base.getImplvName(miImpLevel));

        if (bShowContent) {
            tv_content.setText(strContent);
            // Also passes the note to the editor so that it opens with the current text.
            mdlgContent.strContent = strContent;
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
