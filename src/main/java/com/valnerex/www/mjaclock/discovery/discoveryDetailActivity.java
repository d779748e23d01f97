/*
 * Shows one entry of the discovery list: its title, its clock content and stop time when it has a
 * clock, a detail image, and an add button. The entry is found through discoveryActivity.instance,
 * using the row index and tile number from the intent, so that activity must still exist. Adding
 * inserts the entry and refreshes the list behind this screen.
 */
package com.valnerex.www.mjaclock.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;

public class discoveryDetailActivity extends AppCompatActivity implements View.OnClickListener {

    TextView clock_name=null;
    TextView tv_clock_time=null;
    TextView tv_content=null;
    TextView tv_add_clock=null;
    ImageView img =null;

    discoveryItem item = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery_detail);

        clock_name = (TextView) findViewById(R.id.clock_name);
        tv_clock_time = (TextView) findViewById(R.id.tv_clock_time);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_add_clock = (TextView) findViewById(R.id.tv_add_clock);
        tv_add_clock.setOnClickListener(this);
        img = (ImageView) findViewById(R.id.img);

        Intent intent = getIntent();
        // Missing extras default to row 0 and the first tile.
        int index = intent.getIntExtra("index",0);
        int first_or_two = intent.getIntExtra("first_or_two",1);
        discoveryItems items =  discoveryActivity.instance.mDataType.get(index);

        if(first_or_two==1){
            item = items.itemOne;
        }
        else if(first_or_two==2){
            item = items.itemTwo;
        }

        clock_name.setText(item.strTitle);
        // A record without a clock (deleted, or in another format) shows its title alone.
        if (item.GetClock() != null) {
            tv_content.setText(item.GetClock().clock_content);

            // A BaseClock on the main database is given this entry's clock and formatted before
            // its stop time is read for display.
            final BaseClock clock = new BaseClock(MainActivity.m_dbAcc);
            clock.mClock = item.GetClock();
            clock.FormatData();

            tv_clock_time.setText(clock.GetStopTime());
        }

        // The detail image appears only if it has already been loaded.
        if(item.bdForDetail!=null)
        {
            img.setImageDrawable(item.bdForDetail);
        }

        // An entry that is already stored shows the added state straight away.
        if(item.CheckIsExsit())
        {
            tv_add_clock.setText("已添加过此提醒");
            tv_add_clock.setBackgroundColor(ContextCompat.getColor(this,R.color.colorDiscoverBtnOk));
        }


        Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_add_clock :
                // Inserts only when the entry is not stored yet; a failed insert leaves the button
                // unchanged.
                if(!item.CheckIsExsit())
                {
                    if(item.InsertToDb())
                    {
                        tv_add_clock.setText("添加成功");
                        tv_add_clock.setBackgroundColor(ContextCompat.getColor(this,R.color.colorDiscoverBtnOk));
                        // Refresh the list behind this screen, while it still exists, so the row's
                        // button shows the added state.
                        if (discoveryActivity.instance != null)
                            discoveryActivity.instance.adpter.notifyDataSetChanged();
                    }
                }

                break;
        }
    }
}
