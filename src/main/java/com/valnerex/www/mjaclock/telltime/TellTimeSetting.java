/*
 * Screen for choosing which of the 48 half-hour slots announce the time, behind a master switch.
 * Settings live in the sp_mjaclock SharedPreferences, keyed by slot text such as "08:30" plus
 * is_telltime_open. loadData fills mData from them, and saveData writes the whole list back after
 * every change. The activity binds to telltimeService so that switching a slot on plays a preview
 * through Tray, then stops playback and unbinds on destroy.
 */
package com.valnerex.www.mjaclock.telltime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Switch;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;

import java.util.ArrayList;
import java.util.List;

public class TellTimeSetting extends AppCompatActivity implements View.OnClickListener {
    /**
     * One entry per slot in time order, shared with the adapter and written back by saveData.
     */
    public List<telltimeitem> mData = null;
    temltimeAdpter mAdpter = null;
    GridView mgview_telltime = null;
    Switch switch_telltime = null;

    Button mbtn_cancel = null;
    Button mbtn_save = null;

    //service 连接状态
    telltimeService tellService= null;
    /**
     * Set by tell_connection. Binding completes after onCreate, so the service is used only while
     * this is true.
     */
    boolean bound = false;
    private ServiceConnection tell_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // We've bound to telltimeService, cast the IBinder and get telltimeService instance
            telltimeService.MyBinder binder = (telltimeService.MyBinder) iBinder;
            tellService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tell_time_setting);
        mbtn_save = (Button)findViewById(R.id.btn_save);
        mbtn_save.setOnClickListener(this);
        mbtn_cancel = (Button)findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);
        switch_telltime = (Switch) findViewById(R.id.switch_telltime);
        switch_telltime.setOnClickListener(this);
        mgview_telltime = (GridView)findViewById(R.id.gview_telltime);
        // Toggles the tapped slot and recolours its text through the holder in the view tag
        // instead of reloading the adapter. It plays a preview only if the service is bound and
        // saves at once.
        mgview_telltime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                telltimeitem model =  (telltimeitem) mgview_telltime.getItemAtPosition(i);
                telltimeHolder holder = (telltimeHolder) view.getTag();
                model.bIsOpen = !model.bIsOpen;
                if(model.bIsOpen ){
                    holder.time.setTextColor(ContextCompat.getColor(AppContext.getContext(),R.color.colorTellSel));
                    if(bound)
                        tellService.Tray(model.time);
                }else{
                    holder.time.setTextColor(ContextCompat.getColor(AppContext.getContext(),R.color.colorTellNor));
                }
                saveData();
            }
        });
        // loadData sets the switch and the grid visibility, so it must follow the findViewById
        // calls, and the adapter is built from the mData it fills.
        loadData();
        mAdpter = new temltimeAdpter(this,mData);
        mgview_telltime.setAdapter(mAdpter);
        Intent telltimeIntent = new Intent(this, telltimeService.class);
        // BIND_AUTO_CREATE creates the service if needed; onDestroy unbinds only if the connection
        // came up.
        bindService(telltimeIntent, tell_connection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Rebuilds mData. The master switch defaults to on. Whole hours 08:00–12:00 and 14:00–21:00
     * default to on, which is 13 slots, and all other slots default to off. For i = 8 it adds
     * "08:00" (on) and "08:30" (off); for i = 13 both are off. Stored values override these
     * defaults.
     */
    private void loadData(){
        if(mData == null)mData = new ArrayList<>();
        mData.clear();

        SharedPreferences spData = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        boolean bopen = spData.getBoolean("is_telltime_open",true);
        switch_telltime.setChecked(bopen);
        if(bopen){
            mgview_telltime.setVisibility(View.VISIBLE);
        }else
        {
            mgview_telltime.setVisibility(View.GONE);
        }

        telltimeitem model = null;
        boolean bDefIsOpen = false;
        for(int i=0;i<24;i++){
            bDefIsOpen = false;
            model = new telltimeitem();
            if((i>=8 && i <= 12) || (i >= 14 && i <= 21)){
                bDefIsOpen = true;
            }
            model.time = String.format("%02d:00",i);
            model.bIsOpen = spData.getBoolean(model.time,bDefIsOpen);
            mData.add(model);

            model = new telltimeitem();
            model.time = String.format("%02d:30",i);
            model.bIsOpen = spData.getBoolean(model.time,false);
            mData.add(model);
        }

    }
    private void saveData(){
        SharedPreferences spData = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spData.edit();
        editor.putBoolean("is_telltime_open",switch_telltime.isChecked());
        for(int i=0;i<mData.size();i++){
            editor.putBoolean(mData.get(i).time,mData.get(i).bIsOpen);
        }
        // commit writes synchronously, so the values are stored before this returns.
        editor.commit();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                saveData();
                break;
            // Hiding the grid only changes its visibility; slot values stay stored and are saved
            // with the new switch state.
            case R.id.switch_telltime:
                if(switch_telltime.isChecked()){
                    mgview_telltime.setVisibility(View.VISIBLE);
                }else
                {
                    mgview_telltime.setVisibility(View.GONE);
                }
                saveData();
                break;
            // Cancel only closes the screen; each toggle was already saved when it was made.
            case R.id.btn_cancel:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // bound is reset before playback stops and the service is unbound, so these run only while
        // the connection is still up.
        if(bound){
            bound = false;
            tellService.StopMusic();
            unbindService(tell_connection);
        }
        super.onDestroy();
    }
}
