/*
 * Shows a screen whose title is picked from the "act" extra, one of four fixed titles, and the
 * cancel button closes it.
 */
package com.valnerex.www.mjaclock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;

public class toWhiteListActivity extends AppCompatActivity {
    Button btn_cancel=null;
    TextView tv_title_name=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_white_list);

        tv_title_name=(TextView)findViewById(R.id.tv_title_name);

        ((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String act = getIntent().getStringExtra("act");

        // Each known act value sets its own title, and any other value leaves the title as set in
        // the layout.
        if (act.equals("system"))
            tv_title_name.setText("加入系统清理白名单示意图");
        else if (act.equals("360"))
            tv_title_name.setText("加入360手机卫士白名单示意图");
        else if (act.equals("guanjia"))
            tv_title_name.setText("加入腾讯管家白名单示意图");
        else if (act.equals("baidu"))
            tv_title_name.setText("加入百度管家白名单示意图");
    }
}
