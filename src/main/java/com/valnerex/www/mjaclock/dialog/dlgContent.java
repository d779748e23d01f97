/*
 * Edits one piece of text in a dialog pinned to the bottom of the screen, and passes the result
 * back through public fields, not a callback. A caller sets strContent, calls showDlg, and reads
 * mbIsOK and strContent once the dialog has been dismissed.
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
import android.widget.EditText;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.ctrlFun;
import com.valnerex.www.mjaclock.tools.screenUtils;

/**
 * Bottom-anchored note editor. On OK, strContent holds the text and mbIsOK is true; cancel leaves
 * strContent as it was.
 */
public class dlgContent extends Dialog implements View.OnClickListener {
    /**
     * Reset to false by each showDlg, so it reflects only the most recent showing.
     */
    public boolean mbIsOK = false;
    /**
     * Holds both the text shown when the dialog opens and, after OK, the text that was entered.
     */
    public String strContent = "";

    EditText met_content = null;
    Button mbtn_ok = null;
    Button mbtn_cancel = null;

    public dlgContent(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_content);
        initWindow();

        met_content = (EditText) findViewById(R.id.et_content);
        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                strContent = met_content.getText().toString();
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

    public void showDlg() {
        mbIsOK = false;
        // show() first so onCreate has created the edit box.
        show();
        met_content.setText(strContent);
        // The cursor goes after the existing text, so typing adds to the end.
        met_content.setSelection(met_content.getText().length());
    }

    private void initWindow() {
        Window dialogWindow = getWindow();
        // Clearing the decor padding lets the content reach the edges of the window.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The screen width capped at 480 dp: on a 1080 px screen at density 3, 480 dp is 1440 px,
        // so the dialog is 1080 px wide.
        lp.width = Math.min(screenUtils.getScreenSize(getContext()).x, ctrlFun.dp2px(getContext(), 480));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        // Keeps the edit box above the soft keyboard.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
