/*
 * Lists the user's cars from MainActivity.m_dbAcc.GetCarList. It starts AddCarActivity with
 * request code 1, either to add a car or, on a row click, for the car carrying that row's ID. When
 * that screen returns result code 1, the list is reloaded, a sync is started and
 * MainActivity.getCarLimitType is called with forcing set to true.
 */
package com.valnerex.www.mjaclock.carLimit;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.baseFun;

public class CarLimitActivity extends AppCompatActivity implements View.OnClickListener{
    ListView listView;
    CarAdpter carAdpter=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_limit);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.tv_add_recommand).setOnClickListener(this);
        listView=(ListView)findViewById(R.id.listview_car);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CarItem mTempCar=(CarItem)carAdpter.getItem(position);
                if(mTempCar!=null) {
                    Intent intent=new Intent();
                    intent.setClass(view.getContext(), AddCarActivity.class);
                    // The database ID is the only extra. The add button starts the same screen
                    // without it, which is the only difference between the two requests made here.
                    intent.putExtra("ID", mTempCar.ID);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // A newly created activity has no adapter yet, so this branch builds one. The else branch
        // reloads data into an existing adapter.
        if(carAdpter==null){
            carAdpter=new CarAdpter(this,MainActivity.m_dbAcc.GetCarList());
            listView.setAdapter(carAdpter);
        }else{
            carAdpter.SetDate(MainActivity.m_dbAcc.GetCarList());
            carAdpter.notifyDataSetChanged();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_add_recommand:
                Intent intent=new Intent();
                intent.setClass(this, AddCarActivity.class);
                startActivityForResult(intent,1);
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
       // Only the result code is checked, not requestCode. SetDate empties the previous list in
       // place before adopting the new one, and notifyDataSetChanged then redraws the rows.
       if(resultCode==1){
           carAdpter.SetDate(MainActivity.m_dbAcc.GetCarList());
           carAdpter.notifyDataSetChanged();
           MainActivity.m_dbAcc.mSync.StartSync();
           MainActivity.getCarLimitType(MainActivity.m_dbAcc.mContext,true);
       }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
