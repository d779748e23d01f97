/*
 * Shows a library of online reminder entries split into group tabs. Shortly after creation, a
 * background thread loads JSON from a local cache or the network and parses it into mGroups and
 * the flat mData list. The handler then builds the tab bar and shows the recommended group.
 * Choosing a tab rebuilds mDataType, the list rows, from mData, alternating single-entry rows with
 * two-entry rows. It then starts a background image load that ends in one list refresh. The static
 * instance lets the detail screen read mDataType and adpter.
 */
package com.valnerex.www.mjaclock.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒库
 * 网络差时提示加载数据失败
 *
 */
public class discoveryActivity extends AppCompatActivity {


    /**
     * Message codes sent to mhandler from worker threads: load succeeded, load failed, and images
     * ready for a list refresh.
     */
    final  int MSG_GETJSON_OK = 1;
    final  int MSG_GETJSON_ERR = 2;
    final  int MSG_REFRESH_LIST = 3;

    /**
     * Set in onCreate and cleared in onDestroy. discoveryDetailActivity reads mDataType and adpter
     * through this field, so this activity must still exist when a detail screen opens.
     */
    public static  discoveryActivity instance = null;

    /**
     * Every entry parsed from the JSON, in array order; the rows for each tab are built from this
     * list.
     */
    public
    List<discoveryItem> mData = new ArrayList<>();


    Handler mhandler = null;

    public discoveryAdpter adpter = null;
    ListView mlistviewDiscovery = null;


    /**
     * Rows shown by the list; the adapter holds this same list object, so it is cleared and
     * refilled in place rather than replaced.
     */
    public
    List<discoveryItems> mDataType = new ArrayList<>();

    /**
     * Tabs for the group bar; after formatData succeeds, the first is the recommended tab with id
     * -1.
     */
    public
    List<barItem> mGroups = new ArrayList<>();

    GridView gridView;
    discoveryBarAdpter barAdpter = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);


        instance = this;

        mlistviewDiscovery = (ListView) findViewById(R.id.listviewDiscovery);

        // Created on the UI thread, so each message handled here runs on it even when sent from
        // the loader or image threads.
        mhandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case MSG_GETJSON_OK: {

                        // InitBar must run first: ShowDataByType writes barAdpter.curType, and
                        // barAdpter is only created in InitBar.
                        InitBar();
                        // -1 表示推荐分组
                        ShowDataByType(-1);

                    }
                    break;

                    case MSG_GETJSON_ERR: {


                        T.showText(AppContext.getContext(), "加载数据失败，请稍后重试");

                    }
                    break;

                    case MSG_REFRESH_LIST:
                    {
                        // Only sent by downloadImgs, which starts after ShowDataByType has created
                        // adpter.
                        adpter.notifyDataSetChanged();
                    }
                    break;
                }

                super.handleMessage(msg);
            }

        };

        gridView = (GridView) findViewById(R.id.gv_group);

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The load starts 100 ms after onCreate. InitData then runs the download on its own thread
        // and reports back through mhandler. The one-shot timer ends its thread once the task has
        // run.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                InitData();
                t.cancel();
            }
        }, 100);


    }

    @Override
    protected void onDestroy() {
        // A later instance may already have taken the field; only this one's own reference goes.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Sizes the grid so all tabs sit in one row, one column per group. Example: 5 groups at
     * density 2 give a grid width of 5 × 64 × 2 = 640 px and columns of 60 × 2 = 120 px.
     */
    void InitBar()
    {
        int length = mGroups.size();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int gridviewWidth = (int) (length * (60 + 4) * density);
        int itemWidth = (int) (60 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(0);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(length);


        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);

        barAdpter = new discoveryBarAdpter(discoveryActivity.this, mGroups);
        gridView.setAdapter(barAdpter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap selects that tab's group id; ShowDataByType stores it in curType, and the
                // notify recolors the labels.
                barItem item =( barItem)gridView.getItemAtPosition( position);
                ShowDataByType(item.groupid);
                barAdpter.notifyDataSetChanged();
            }
        });


    }

    /**
     * Runs DownloadData off the UI thread, since it may make a network request, and posts the
     * outcome to mhandler.
     */
    void InitData()
    {
        new Thread()
        {
            @Override
            public void run() {
                super.run();
                if(DownloadData())
                {
                    mhandler.sendEmptyMessage(MSG_GETJSON_OK);
                }
                else{

                    mhandler.sendEmptyMessage(MSG_GETJSON_ERR);
                }
            }
        }.start();
    }


    /**
     * Tries three sources in turn and stops at the first whose text parses: the cached config read
     * with the arguments true and 86400, a POST to the service when the network is up, then the
     * cached config read with false and 0. Returns false only if all three fail.
     */
    boolean DownloadData()
    {


        boolean bLoadOk = false;
        String json = MainActivity.m_dbAcc.GetConfig("onlineclock", true, 86400);
        if(!baseFun.isStringEmpty(json)) {
            bLoadOk = formatData(json);
        }

        if(!bLoadOk){
            if(NeetState.isNetworkAvailable(this)){

                Map<String, String> params =  new  HashMap<>();
                // The request carries the current UTC time from timeFun.
                params.put("ttttt",String.format("%d", timeFun.getNowUTC()));
                String res = baseFun.submitPostData("https://api.clockservice.example/webService/clock/get_clock_fast.php",params,"utf-8");

                // A good reply ends in a marker after the last underscore, which is cut off before
                // parsing. Example: "[...]_loadok" becomes "[...]".
                if(res.contains("_loadok"))
                {
                    res = res.substring(0,res.lastIndexOf('_'));
                    bLoadOk = formatData(res);
                    if(bLoadOk)
                    {
                        // Only a reply that parsed is cached, so the cache never takes text that
                        // formatData rejected.
                        MainActivity.m_dbAcc.SaveConfig("onlineclock", res);
                    }

                }
            }
            if(!bLoadOk){
                json = MainActivity.m_dbAcc.GetConfig("onlineclock", false,0);
                bLoadOk = formatData(json);
            }

        }
        return  bLoadOk;

    }



    /**
     * Parses a JSON array whose first object holds a "group" array and an "items" array, refilling
     * mGroups and mData. Returns false for empty text or any JSON error; lists cleared before the
     * error can be left partly filled. Runs on the loader thread, before the handler message that
     * makes the UI read these lists.
     */
    boolean formatData(String json)
    {

        if(baseFun.isStringEmpty(json))
        {
            return false;
        }
        try {
            JSONArray result = new JSONArray(json);

            JSONObject jsonobj = result.getJSONObject(0);
            if(true)
            {
                mGroups.clear();
                // The recommended tab comes first with id -1, which the filters read as
                // "bIsCRecommended is set" rather than as a class id.
                barItem ba = new barItem();
                ba.groupid = -1;
                ba.groupname = "推荐";
                mGroups.add(ba);
                JSONArray groups = jsonobj.getJSONArray("group");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = (JSONObject) groups.opt(i);
                    ba = new barItem();
                    ba.groupname = group.getString("classname");
                    ba.groupid =   group.getInt("id");
                    mGroups.add(ba);
                }
            }



            mData.clear();
            JSONArray jarray = jsonobj.getJSONArray("items");

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobj = (JSONObject) jarray.opt(i);
                discoveryItem itItem = new  discoveryItem();

                // bIsCRecommended counts as true only when it equals 1; classid becomes iType, the
                // value that group tabs filter on.
                itItem.bIsCRecommended = jobj.getInt("bIsCRecommended")==1;
                itItem.clickNum = jobj.getLong("clickNum");
                itItem.iType = jobj.getInt("classid");
                itItem.strTitle = jobj.getString("strTitle");
                itItem.strImgSrc = jobj.getString("picurl");
                itItem.strImgSrcBig = jobj.getString("pic_big");
                itItem.clock_format = jobj.getString("clock_format");
                itItem.clock_name = jobj.getString("clock_name");
                mData.add(itItem);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }

    }

    /**
     * Returns the first index at or after nStart whose entry matches the same rule ShowDataByType
     * uses, or -1 when no match remains.
     */
    int GetNextItemIndex(int nStart,int typeindex)
    {
        for(int i=nStart;i<mData.size();i++) {
            if(typeindex==-1) {
                if (mData.get(i).bIsCRecommended) {
                    return i;
                }
            }
            else{
                if(mData.get(i).iType==typeindex)
                {
                    return i;
                }
            }
        }
        return -1;

    }

    /**
     * Rebuilds mDataType for one tab. Matching entries fill rows in turn: a row with an even index
     * holds one entry, and a row with an odd index takes that entry plus the next match. Example:
     * matches at mData 0, 2, 3, 5, 6 give rows [0], [2, 3], [5] and [6 with no second], and the
     * loop stops there.
     */
    void ShowDataByType(int typeindex)
    {

        mDataType.clear();
        int nIndex = 0;
        // Stored before the rows are built, so the bar marks the chosen tab on its next redraw.
        barAdpter.curType = typeindex;
        for(int i=0;i<mData.size();i++) {

            boolean isOK = false;
            if (typeindex == -1) {
                if (mData.get(i).bIsCRecommended) {
                    isOK = true;
                }
            } else {
                if (mData.get(i).iType == typeindex) {
                    isOK = true;
                }
            }

            if(isOK) {
                discoveryItems newItem = new  discoveryItems();
                mDataType.add(newItem);
                // index is the row's own position in mDataType; the adapter and the detail screen
                // use it to find the row again.
                newItem.index = mDataType.size()-1;
                newItem.itemOne = mData.get(i);
                newItem.itemOne.CheckIsExsit();

                // 奇数行显示两项
                if(newItem.index%2==1)
                {
                    nIndex = GetNextItemIndex(i+1,typeindex);
                    if(nIndex==-1)
                    {
                        newItem.itemTwo = null;
                        // No later match exists, so this row stays single and no further rows can
                        // be built.
                        break;
                    }
                    else{
                        newItem.itemTwo = mData.get(nIndex);
                        newItem.itemTwo.CheckIsExsit();
                        // Moves the loop past the paired entry so it does not also start a new
                        // row.
                        i = nIndex;
                    }
                }
            }
        }

        // The adapter is made once over mDataType; later tab changes reuse it and only notify.
        if(adpter==null){
            adpter = new discoveryAdpter(discoveryActivity.this, mDataType);
            mlistviewDiscovery.setAdapter(adpter);
        }
        else{
            adpter.notifyDataSetChanged();
        }
        // Images are loaded after every rebuild, for the new rows.
        downloadImgs();

    }

    /**
     * Loads the images for every row on a background thread, then asks the UI thread for one list
     * refresh. The worker goes through a copy of the rows, since a tab tap refills mDataType.
     */
    private void downloadImgs() {

        final List<discoveryItems> rows = new ArrayList<>(mDataType);
        new Thread()
        {
            @Override
            public void run() {
                super.run();
                for( discoveryItems  items: rows)
                {
                    items.itemOne.loadImg(AppContext.getContext());
                    if(items.itemTwo!=null)
                    {
                        items.itemTwo.loadImg(AppContext.getContext());
                    }
                }
                mhandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        }.start();
    }
}
