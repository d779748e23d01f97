/*
 * Registers a new account. It checks an email address and a password typed twice, posts them to
 * the registration URL on a worker thread, and gets the reply back through a Handler. On success
 * it finishes with result code 3 and extras holding the new id, the name and the typed password,
 * which the login screen passes to its own ToLogin. Failures leave the screen open with a toast
 * and the register button enabled for another try.
 */
package com.valnerex.www.mjaclock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.T;

import java.util.HashMap;
import java.util.Map;

public class reg  extends Activity
{
    private ProgressBar mProgress = null;
    private Context mContext = null;
    private EditText mEditUserName;
    private EditText mEditPwd;
    private EditText meditRePwd;
    private Button mBtnReg = null;
    private Button btnBack = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(reg.this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        mProgress = (ProgressBar)findViewById(R.id.progressBar) ;
        mContext = this;
        mEditUserName = (EditText)findViewById(R.id.username);
        mEditPwd = (EditText)findViewById(R.id.password);
        meditRePwd = (EditText)findViewById(R.id.repassword);
        mBtnReg = (Button)findViewById(R.id.btn_reg);
        btnBack = (Button)findViewById(R.id.btn_cancel);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Unlike the login screen, the resize input mode is set here every time, not only when a
        // field is prefilled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mBtnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NeetState.isNetworkAvailable(mContext)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_net), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                    return;
                }
                String uname = mEditUserName.getText().toString();
                String passw = mEditPwd.getText().toString();
                String repassw = meditRePwd.getText().toString();
                // Checks stop at the first failure. The name must be non-empty and pass
                // checkIsEmail; the password must be present and 6 to 16 characters inclusive, so
                // "abc12" (5) is rejected; then the repeat must be present and equal.
                if (uname.equals("")) {
                    mEditUserName.requestFocus();
                    mEditUserName.setError("请输入邮箱地址");
                    return;
                } else if(!baseFun.checkIsEmail(uname)) {
                    mEditUserName.requestFocus();
                    mEditUserName.setError("邮箱格式不正确");
                    return;
                }
                else if (passw.equals("")) {
                    mEditPwd.requestFocus();
                    mEditPwd.setError("请输入密码");
                    return;
                }
                if(passw.length() <6 || passw.length() > 16)
                {
                    mEditPwd.requestFocus();
                    mEditPwd.setError("密码长度须为6-16位长度");
                    return ;
                }
                if (repassw.equals("")) {
                    meditRePwd.requestFocus();
                    meditRePwd.setError("请再次输入密码");
                    return;
                }

                // The comparison is exact and case-sensitive, so "Secret1" and "secret1" count as
                // a mismatch.
                if (!passw.equals(repassw)) {
                    meditRePwd.requestFocus();
                    meditRePwd.setError("两次输入密码不一致");
                    return;
                }

                // The button stays disabled while the request runs, and only handleMessage
                // re-enables it, so a second tap cannot start a parallel request.
                mBtnReg.setEnabled(false);
                mProgress.setVisibility(View.VISIBLE);
                new Thread() {
                    public void run() {
                        sendred();
                    }
                }.start();

            }
        });
    }
    /**
     * Posts under the keys username and password, unlike login's uname and pwd, with the password
     * passed through EncodeStr first. A numeric reply becomes userid, while a non-numeric one
     * leaves 0 because the parse exception is swallowed.
     */
    private void sendred()
    {
        String username = mEditUserName.getText().toString();
        String password = baseFun.EncodeStr(mEditPwd.getText().toString());

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password",password );

        String strRlt = baseFun.submitPostData(getString(R.string.url_reg),params, "utf-8");
        int userid = 0;
        if(strRlt != "")
        {
            try
            {
                userid = Integer.parseInt(strRlt);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // no response from the server
            userid = -9;
        }
        Message msg = handler.obtainMessage();
        Bundle bd = new Bundle();
        bd.putString("username",username);
        // The password as typed, as a normal login hands it to ToLogin.
        bd.putString("password",mEditPwd.getText().toString());
        // The reply is stored twice: handleMessage branches on opType, and userid travels on to
        // the login screen as the new account id.
        bd.putInt("userid",userid);
        bd.putInt("opType",userid);
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The button and spinner are restored before branching, so every outcome, success or
            // failure, leaves the form usable again.
            mBtnReg.setEnabled(true);
            mProgress.setVisibility(View.GONE);
            Bundle bd = msg.getData();
            int optype = bd.getInt("opType");
            // Any positive reply is the new account id and -4 means the name is taken. Every other
            // value, including 0 and -9, gets the generic retry toast.
            if(optype > 0)
            {
                T.showText(getApplicationContext(), "注册成功");
                Intent intent = new Intent();
                intent.putExtra("login_rlt",1);
                intent.putExtra("username",bd.getString("username"));
                intent.putExtra("password",bd.getString("password"));
                intent.putExtra("userid",bd.getInt("userid"));
                // Result code 3 mirrors the request code the login screen used. That screen checks
                // only the request code and non-null data, so these extras are what log the user
                // in.
                setResult(3,intent);
                finish();
            }else if(optype == -4)
            {
                Toast toast = Toast.makeText(getApplicationContext(), "该帐号已被注册", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }  else
            {
                Toast toast = Toast.makeText(getApplicationContext(), "注册失败，请重试", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }

        }
    };
}
