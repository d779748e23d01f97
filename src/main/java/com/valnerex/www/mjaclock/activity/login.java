/*
 * Collects an account name and password, posts them to the login URL on a worker thread, and on
 * success saves the account and tells the main screen before closing. The worker thread reports
 * back through a Handler, whose handleMessage restores the button and progress views and picks a
 * toast from the integer reply. A registration screen opened with request code 3 can return a new
 * account, and that account goes through the same ToLogin path as a normal login.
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
import android.widget.TextView;
import android.widget.Toast;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.UI.RoundImageView;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.T;

import java.util.HashMap;
import java.util.Map;

public class login extends Activity
{

    private Context mContext;
    private Button btnLogin = null;
    private EditText editUserName = null;
    private EditText editPassword = null;
    private RoundImageView roundImg = null;
    private ProgressBar progress = null;
    private Button mbtnOpenRed = null;
    private Button mBtnForgetPwd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(login.this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        btnLogin = (Button) findViewById(R.id.btn_login);
        editUserName = (EditText) findViewById(R.id.username);
        editPassword = (EditText) findViewById(R.id.password);
        roundImg = (RoundImageView) findViewById(R.id.roundImg_user);
        mbtnOpenRed = (Button)findViewById(R.id.btn_open_reg);
        progress = (ProgressBar) findViewById(R.id.progressBar) ;
        mBtnForgetPwd = (Button)findViewById(R.id.btn_forget_pwd);

        Intent intent = getIntent();
        // A non-zero login_invalid shows the invalid-login notice and prefills curusername from
        // the intent. When the extra is absent it defaults to 0, and the first stored account name
        // is prefilled instead.
        int n_invalid = intent.getIntExtra("login_invalid",0);
        if(n_invalid ==0)
        {
            String[] usernames = MainActivity.m_dbAcc.GetUserNames();
            if(usernames!= null)
            {
                editUserName.setText(usernames[0]);
                // With the name already filled in, focus moves to the password. The resize input
                // mode is set only when a name was actually put in.
                editPassword.requestFocus();
                if(!editUserName.getText().toString().equals("")){
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }

        }
        else
        {
            ((TextView)findViewById(R.id.tv_login_invalid)).setVisibility(View.VISIBLE);
            editUserName.setText(intent.getStringExtra("curusername"));
            editPassword.requestFocus();
            if(!editUserName.getText().toString().equals(""))
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        mbtnOpenRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(login.this,reg.class);
                // Request code 3 is matched in onActivityResult, which logs in with the account
                // that reg returns.
                startActivityForResult(intent,3);
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the click ends at a toast, and the button is never disabled.
                if (!NeetState.isNetworkAvailable(mContext)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_net), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                    return;
                }
                String uname = editUserName.getText().toString();
                String passw = editPassword.getText().toString();
                // Checks stop at the first empty field, so only one field gets an error marker and
                // focus at a time.
                if (uname.equals("")) {
                    editUserName.requestFocus();
                    editUserName.setError("请输入帐号");
                    return;
                } else if (passw.equals("")) {
                    editPassword.requestFocus();
                    editPassword.setError("请输入密码");
                    return;
                }
                // Swapping the avatar for the spinner and disabling the button blocks repeat
                // submissions until handleMessage turns the button back on.
                roundImg.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                btnLogin.setEnabled(false);
                // The network call runs off the main thread; its outcome reaches the views only
                // through a message to handler.
                new Thread() {
                    public void run() {

                        login();

                    }
                }.start();

            }
        });




        mBtnForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), webBroserActivity.class);
                // The forgot-password page opens in webBroserActivity, which takes the page
                // address under the url key.
                intent.putExtra("url",getString(R.string.url_find_pwd));
                startActivity(intent);
            }
        });
    }
    /**
     * Sends the name and the EncodeStr form of the password as uname and pwd, then turns the reply
     * into an int. A numeric body such as "-1" gives -1, while a non-numeric one leaves 0 because
     * the parse exception is swallowed.
     */
    private void login()
    {
        String username = editUserName.getText().toString();
        String password = baseFun.EncodeStr(editPassword.getText().toString());

        Map<String, String> params = new HashMap<String, String>();
        params.put("uname", username);
        params.put("pwd",password );

        String strRlt = baseFun.submitPostData(getString(R.string.url_login),params, "utf-8");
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
        // The same value goes in as both userid and opType: handleMessage branches on opType and
        // ToLogin reads userid. So a reply of 42 both picks the success branch and becomes the
        // saved id.
        Message msg = handler.obtainMessage();
        Bundle bd = new Bundle();
        bd.putString("username",username);
        // The password as typed, not the encoded one, is what ToLogin stores.
        bd.putString("password",editPassword.getText().toString());
        bd.putInt("userid",userid);
        bd.putInt("opType",userid);
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    /**
     * Takes a bundle with userid, username and password, built either by login() or by reg as
     * result extras. It saves these to the current user, sends message 3 to the main screen's
     * handler and closes this activity.
     */
    private void ToLogin(Bundle bd)
    {
        MainActivity.m_dbAcc.mCurUser.AddLoginfo(bd.getInt("userid"),bd.getString("username"),bd.getString("password"));
        MainActivity.mMainhandler.sendEmptyMessage(3);
        finish();
    }
    // opType: > 0 is the user id, -1 wrong credentials, 0/-2/-3 failure
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Views are restored for every reply before any branch runs. A code outside the
            // handled ones, such as -4, still re-enables the button but shows no toast.
            btnLogin.setEnabled(true);
            roundImg.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            Bundle bd = msg.getData();
            int optype = bd.getInt("opType");
            if(optype == 0){
                Toast toast = Toast.makeText(getApplicationContext(), "登陆失败，请稍候重试", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }
            else if(optype == -1){
                Toast toast = Toast.makeText(getApplicationContext(), "帐号或密码错误", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }else if(optype == -2 || optype == -3){
                Toast toast = Toast.makeText(getApplicationContext(), "登陆失败，请稍候重试。", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }
            else if(optype > 0){
                // A positive opType is the user id, so only this branch saves the account and
                // closes the screen.
                T.showText(getApplicationContext(), "登陆成功");
                ToLogin(bd);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when reg closes through its back button without setting a result, so only a
        // returned account logs in. resultCode itself is not checked.
        if(data != null)
        {
            if(requestCode == 3)
            {
                ToLogin(data.getExtras());
            }
        }
    }
}
