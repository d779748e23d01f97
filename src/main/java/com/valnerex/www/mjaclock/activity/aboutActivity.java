/*
 * Shows the about layout with a label of the version name read through UpdateManager, and closes
 * the screen when its cancel button is tapped; the title bar colour is set before the layout.
 */
package com.valnerex.www.mjaclock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.update.UpdateManager;

/**
 * About screen: the app's information and its version. The same layout is the clock list's
 * footer.
 */
public class aboutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(aboutActivity.this, false);
        setContentView(R.layout.activity_about);

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText("当前版本 " + new UpdateManager(this).getVersionName(this));

        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            default:
                break;
        }
    }
}
