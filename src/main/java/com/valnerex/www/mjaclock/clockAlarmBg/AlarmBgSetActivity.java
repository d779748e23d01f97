/*
 * Lets the user pick the background shown behind alarms: either random, or one image chosen from a
 * two-column list. On create, a timer thread starts a worker that loads the catalogue JSON (stored
 * config, then a network POST, then any stored copy without the first read's limits) and appends
 * custom images found on disk. Handler messages then let the UI thread build the adapter, load
 * thumbnails on another worker and scroll to the saved choice. A gallery pick goes through the
 * crop activity (request 5, then 6), and the crop is imported as a custom_ file. The static
 * StartCheckBgImg path pre-downloads catalogue images when the catalogue version changes, and
 * choices persist in the sp_mjaclock preference keys.
 */
package com.valnerex.www.mjaclock.clockAlarmBg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.PermissionCheck;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.tools.myPathUtils;
import com.valnerex.www.mjaclock.tools.screenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmBgSetActivity extends AppCompatActivity {
    /**
     * Message codes that worker threads send to mhandler so the list and adapter are only touched
     * on the UI thread.
     */
    final int MSG_GETJSON_OK = 200;
    final int MSG_GETJSON_ERR = 201;
    final int MSG_REFRESH_LIST = 202;
    final int MSG_SCROLL_TO_CUR = 203;
    Handler mhandler = null;
    Button btn_local_img = null;
    ListView mlistview_alarmbgset=null;
    Switch switch_random_warm_bg=null;

    /**
     * Created lazily by ShowData; its mStrNowSel holds the name of the selected background.
     */
    public alarmBgSetAdpter malarmBgSetAdpter = null;
    /**
     * Each alarmbgItem is one list row holding a left and a right background; after formatData,
     * row 0 holds the built-ins def_0 and def_1.
     */
    public List<alarmbgItem> mDataList = new ArrayList<alarmbgItem>();

    /**
     * Fixed name of the file the crop activity writes to; it is deleted after request 6 is
     * handled.
     */
    final String mCustomBgNameTemp = "alarm_bg_temp.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_bg_set);


        mlistview_alarmbgset = (ListView) findViewById(R.id.listview_alarmbgset);

        // Created in onCreate, so handleMessage runs on the UI thread, where the adapter and views
        // may be changed.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_REFRESH_LIST:
                        // Sent after each thumbnail loads; ShowData has already created the
                        // adapter before starting that loader.
                        malarmBgSetAdpter.notifyDataSetChanged();
                        break;
                    case MSG_GETJSON_OK: {
                        ShowData();
                    }
                    break;
                    case MSG_GETJSON_ERR:
                        T.showText(AppContext.getContext(), "加载数据失败，请稍后重试");
                        break;
                    case MSG_SCROLL_TO_CUR:
                        // Names containing def_ are built-ins and are never checked on disk; any
                        // other selection whose file is gone from the image directory falls back
                        // to def_0, which is saved with the default text color.
                        if (!malarmBgSetAdpter.mStrNowSel.contains("def_") && !fileFun.fileIsExists(myPathUtils.getAlarmBgImgPath() + malarmBgSetAdpter.mStrNowSel)) {
                            malarmBgSetAdpter.mStrNowSel = "def_0";
                            SharedPreferences.Editor eit = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE).edit();
                            eit.putString("warm_bg", "def_0");
                            eit.putInt("warm_text_color", getResources().getColor(R.color.colorAlarmText));
                            eit.commit();

                            malarmBgSetAdpter.notifyDataSetChanged();
                        }
                        scrollToSel();
                        break;
                    default:
                        break;
                }
            }
        };

        InitSwitchRandom();
        InitLocalBtn();

        // Data loads off the UI thread; results return through mhandler. The one-shot timer ends
        // its thread once the task has run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // InitData starts its own thread, so this timer thread only kicks it off.
                InitData();
                timer.cancel();
            }
        }, 100);
    }

    private void InitLocalBtn() {
        btn_local_img = (Button) findViewById(R.id.btn_local_img);
        btn_local_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 激活系统图库
                Intent pickIntent = new Intent( Intent.ACTION_PICK, null );
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                startActivityForResult( pickIntent, 5 );
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode)

        {
            case 5:
                if (resultCode == RESULT_OK)
                {
                    cropPhoto(data.getData());
                }
                break;
            case 6:
                long nUid=MainActivity.m_dbAcc.mCurUser.UserID;
                long nowUtc= timeFun.getNowUTC();
                // The custom_ prefix is what loadCustomBgToList and the version-change cleanup
                // look for; with user 12 and a UTC of 500 the name is custom_12_500.jpg.
                String strCustomName="custom_"+nUid+"_"+nowUtc+".jpg";
                String pathTo=myPathUtils.getAlarmBgImgPath()+strCustomName;
                String pathFrom=myPathUtils.getPathHeaderTempPath()+ mCustomBgNameTemp;
                if(fileFun.copyFile(pathFrom,pathTo)){
                    // AddItemToList fills the last row's free right slot or opens a new row, so
                    // the new image always lands in the last row.
                    AddItemToList(pathTo,strCustomName, getResources().getColor(R.color.colorAlarmText));

                    SharedPreferences.Editor eit = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE).edit();
                    eit.putString("warm_bg",strCustomName);
                    eit.putInt("warm_text_color",getResources().getColor(R.color.colorAlarmText));
                    eit.commit();

                    // Setting mStrNowSel before ShowData lets the scroll after the thumbnail
                    // reload find the new image.
                    malarmBgSetAdpter.mStrNowSel=strCustomName;
                    ShowData();
                    mlistview_alarmbgset.smoothScrollToPosition(mDataList.size() - 1);
                }
                // The temp file is removed whether or not the copy succeeded, so the next crop
                // starts without it.
                fileFun.DeleteFile(pathFrom);
                break;
            default:
                break;
        }
    }
    /**
     * Asks the system crop activity to cut the image to the screen's aspect ratio and size and to
     * write a JPEG to the temp path; on a 1080x1920 screen both aspect and output are 1080 by
     * 1920, and the result arrives as request 6.
     */
    public void cropPhoto(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        Point sp=screenUtils.getScreenSize(this);

        intent.setDataAndType(uri,"image/*");
        //开启剪裁
        intent.putExtra("crop", "true");
        // 裁剪宽高比
        intent.putExtra("aspectX", sp.x);
        int cclientH=sp.y;

        intent.putExtra("aspectY", cclientH);
        // 裁剪输出大小
        intent.putExtra("outputX", sp.x);
        intent.putExtra("outputY", cclientH);
        // 不返回Bitmap，裁剪结果写入下面指定的输出文件
        intent.putExtra("return-data", false);
        // This is the same path onActivityResult copies from for request 6.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + new File(myPathUtils.getPathHeaderTempPath(),  mCustomBgNameTemp).getAbsolutePath()));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 6);
    }

    /**
     * warm_bg_is_random is 1 for random and 0 for a fixed choice; the list is hidden whenever
     * random is on.
     */
    private void InitSwitchRandom() {

        switch_random_warm_bg=(Switch)findViewById(R.id.switch_random_warm_bg);
        switch_random_warm_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor eit = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE).edit();
                if(switch_random_warm_bg.isChecked()){
                    eit.putInt("warm_bg_is_random",1);
                    switch_random_warm_bg.setText("已启用随机背景");
                    switch_random_warm_bg.setTextColor(getResources().getColor(R.color.colorRed));
                    mlistview_alarmbgset.setVisibility(View.GONE);
                }else{
                    eit.putInt("warm_bg_is_random",0);
                    switch_random_warm_bg.setText("随机背景");
                    switch_random_warm_bg.setTextColor(getResources().getColor(R.color.colorBtnNor));
                    mlistview_alarmbgset.setVisibility(View.VISIBLE);
                }
                eit.commit();
            }
        });
        // A missing key reads as 1, so on first use the random mode is on and the list starts
        // hidden.
        int bIsRandomState=MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE).getInt("warm_bg_is_random",1);
        switch_random_warm_bg.setChecked(bIsRandomState==1);
        if(bIsRandomState==1){
            switch_random_warm_bg.setText("已启用随机背景");
            switch_random_warm_bg.setTextColor(getResources().getColor(R.color.colorRed));
            mlistview_alarmbgset.setVisibility(View.GONE);
        }else{
            switch_random_warm_bg.setText("随机背景");
            switch_random_warm_bg.setTextColor(getResources().getColor(R.color.colorBtnNor));
            mlistview_alarmbgset.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The first call creates and attaches the adapter, and later calls only refresh it; each call
     * restarts thumbnail loading, which ends with a scroll to the current selection.
     */
    private void ShowData() {
        if (malarmBgSetAdpter == null) {
            malarmBgSetAdpter = new alarmBgSetAdpter(AlarmBgSetActivity.this, mDataList);
            mlistview_alarmbgset.setAdapter(malarmBgSetAdpter);
        } else {
            malarmBgSetAdpter.notifyDataSetChanged();

        }
        downloadImgs();

    }

    private void downloadImgs() {
        // The worker goes through a copy of the rows, since a custom image adds to mDataList.
        final List<alarmbgItem> rows = new ArrayList<alarmbgItem>(mDataList);
        new Thread() {
            @Override
            public void run() {
                super.run();

                // Each row sends its own refresh so thumbnails appear one by one; the scroll
                // message goes once, after the last row.
                for (alarmbgItem tmp : rows) {
                    tmp.loadImg(AppContext.getContext());
                    mhandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
                mhandler.sendEmptyMessage(MSG_SCROLL_TO_CUR);
            }
        }.start();
    }

    /**
     * Scrolls to the first row whose left or right name equals the selection, and does nothing if
     * none match; item.index equals the row's list position because AddItemToList sets it to the
     * list size before appending.
     */
    void scrollToSel() {
        for (alarmbgItem item : mDataList) {
            if (item.strNameLeft.equals(malarmBgSetAdpter.mStrNowSel) || item.strNameRight.equals(malarmBgSetAdpter.mStrNowSel)) {
                mlistview_alarmbgset.smoothScrollToPosition(item.index);
                break;
            }
        }
    }

    /**
     * Custom images are only appended when the catalogue parsed; otherwise the UI thread shows a
     * load-failure toast and no adapter is built.
     */
    void InitData() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                if (loadDataToList()) {
                    loadCustomBgToList();
                    mhandler.sendEmptyMessage(MSG_GETJSON_OK);
                } else {
                    mhandler.sendEmptyMessage(MSG_GETJSON_ERR);
                }
            }
        }.start();
    }

    /**
     * Adds every regular file whose name contains custom_ from the image directory, in listFiles
     * order; it returns early if the directory does not exist.
     */
    private void loadCustomBgToList() {
        String strCustomImgDir=myPathUtils.getAlarmBgImgPath();
        File file = new File(strCustomImgDir);
        if (!file.exists()||!file.isDirectory()) {
            return;
        }

        for (File fileImg:file.listFiles()) {
            if (fileImg.getName().contains("custom_")&&fileImg.isFile()) {
                AddItemToList(strCustomImgDir+fileImg.getName(),fileImg.getName(), getResources().getColor(R.color.colorAlarmText));
            }
        }
    }

    /**
     * Packs entries two per row: with a full row [def_0|def_1], adding a.jpg opens row 1 with
     * a.jpg on the left, and b.jpg then fills its right; an empty strNameRight marks the free
     * slot.
     */
    private void AddItemToList(String strImgSrc, String strName, int textColor) {
        int posCur = mDataList.size();
        if (posCur > 0) {
            alarmbgItem tmp = mDataList.get(posCur - 1);
            if (tmp.strNameRight.equals("")) {
                tmp.strImgRightSrc = strImgSrc;
                tmp.strNameRight = strName;
                tmp.textColorRight = textColor;
                return;
            }
        }
        alarmbgItem tmp = new alarmbgItem();
        tmp.index = posCur;
        tmp.strImgLeftSrc = strImgSrc;
        tmp.strNameLeft = strName;
        tmp.textColorLeft = textColor;
        mDataList.add(tmp);
    }

    /**
     * Tries three sources in order and stops at the first that formatData accepts: the stored
     * alarmbg config read with (true, 86400), a POST to the service when a network is available,
     * and the stored config read with (false, 0).
     */
    boolean loadDataToList() {
        boolean bRslt = false;
        // From local
        String strLocalGetJson = MainActivity.m_dbAcc.GetConfig("alarmbg", true, 86400);
        if (!baseFun.isStringEmpty(strLocalGetJson)) {
            bRslt = formatData(strLocalGetJson);
        }

        if(!bRslt){
            if (NeetState.isNetworkAvailable(this)) {// Post Data
                Map<String, String> params = null;
                final String strUrl = "http://clock-service.example/webService/clock/get_clock_warn_bg.php";
                params = new HashMap<String, String>();
                params.put("ttttt", String.format("%d", timeFun.getNowUTC()));
                String strPostRet = baseFun.submitPostData(strUrl, params, "utf-8");
                // A reply counts only if it contains _loadok; the JSON is the text before the last
                // underscore, so "[...]_loadok" yields "[...]", and it is saved only after it
                // parses.
                int nFlag_loadok = strPostRet.indexOf("_loadok");
                if (nFlag_loadok > -1) {
                    String strJsonData = strPostRet.substring(0, strPostRet.lastIndexOf('_'));

                    bRslt = formatData(strJsonData);
                    if (bRslt) {
                        MainActivity.m_dbAcc.SaveConfig("alarmbg", strJsonData);
                    }
                }
            }
            if (!bRslt) {
                strLocalGetJson = MainActivity.m_dbAcc.GetConfig("alarmbg", false, 0);
                bRslt = formatData(strLocalGetJson);
            }
        }
        return bRslt;
    }

    /**
     * Returns false for empty text or malformed JSON. Otherwise it first resets mDataList to the
     * built-in row, then reads the first object of a JSON array for alarm_bg_version and items,
     * each with picurl and textColor.
     */
    private boolean formatData(String strJsonData) {
        if (baseFun.isStringEmpty(strJsonData)) {
            return false;
        }

        mDataList.clear();
        alarmbgItem tmp = new alarmbgItem();
        tmp.index=0;
        tmp.strNameLeft = "def_0";
        tmp.strNameRight = "def_1";
        tmp.textColorLeft = getResources().getColor(R.color.colorAlarmText);
        tmp.textColorRight = getResources().getColor(R.color.colorAlarmText);
        mDataList.add(tmp);

        JSONObject jsonObj_Header = null;
        try {
            jsonObj_Header = new JSONArray(strJsonData).getJSONObject(0);

            int alarm_bg_version=jsonObj_Header.getInt("alarm_bg_version");
            // 检查版本号如有变更则删除
            checkImgVersionChanged(alarm_bg_version);

            JSONArray jsonArrayItems = jsonObj_Header.getJSONArray("items");
            int nItemCount = jsonArrayItems.length();
            for (int i = 0; i < nItemCount; ++i) {
                JSONObject jsonObjItem = (JSONObject) jsonArrayItems.opt(i);
                // The name stored for a catalogue item is the file name taken from its picurl,
                // which is what MSG_SCROLL_TO_CUR looks for in the image directory.
                AddItemToList(jsonObjItem.getString("picurl"), fileFun.getFileNameByPath(jsonObjItem.getString("picurl")), Color.parseColor(jsonObjItem.getString("textColor")));
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * Compares with the stored alarm_bg_version (0 if absent); on a change it deletes every cached
     * image except the custom_ ones and stores the new version, returning whether it changed.
     */
    private static boolean checkImgVersionChanged(int alarm_bg_version) {
        SharedPreferences sp = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE);
        int oldVersion=sp.getInt("alarm_bg_version", 0);

        if(alarm_bg_version!=oldVersion){
            // 删除目录中除custom_开头的图片外的图片
            String strDirImgCache=myPathUtils.getAlarmBgImgPath();
            fileFun.deleteDirFile(strDirImgCache,"custom_");

            SharedPreferences.Editor eit = sp.edit();
            eit.putInt("alarm_bg_version",alarm_bg_version);

            eit.commit();

            return true;
        }
        return false;
    }

    /**
     * Reentry guard: calls made while a check is pending return at once.
     */
    static private boolean bDownThreadIsRunning=false;

    public static void StartCheckBgImg() {
        if(bDownThreadIsRunning){
            return;
        }
        bDownThreadIsRunning=true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check starts only after a 15 second delay.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkBgImg();
                bDownThreadIsRunning=false;
            }
        }).start();
    }


    /**
     * Gives up when there is no main activity, no storage write permission or no network, or when
     * GetConfig("alarmbg", true, 864000) already returns text; otherwise it fetches the catalogue
     * as loadDataToList does.
     */
    private static void checkBgImg() {
        if(MainActivity.mainActivity==null){
            return;
        }
        if (!PermissionCheck.hassPermission(MainActivity.getMainActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        if (!NeetState.isNetworkAvailable(MainActivity.getMainActivity())) {
            return;
        }

        String strLocalGetJson = MainActivity.m_dbAcc.GetConfig("alarmbg", true, 864000);
        if (!baseFun.isStringEmpty(strLocalGetJson)) {
            return;
        }

        // Post Data
        Map<String, String> params = null;
        final String strUrl = "http://clock-service.example/webService/clock/get_clock_warn_bg.php";
        params = new HashMap<String, String>();
        params.put("ttttt", String.format("%d", timeFun.getNowUTC()));
        String strPostRet = baseFun.submitPostData(strUrl, params, "utf-8");
        int nFlag_loadok = strPostRet.indexOf("_loadok");
        if (nFlag_loadok > -1) {
            String strJsonData = strPostRet.substring(0, strPostRet.lastIndexOf('_'));
            // The JSON is stored only when autoDownImg parsed it.
            if (autoDownImg(strJsonData)) {
                MainActivity.m_dbAcc.SaveConfig("alarmbg", strJsonData);
            }
        }
    }

    /**
     * Returns true for any JSON it can parse, even when the version is unchanged and nothing is
     * downloaded.
     */
    private static boolean autoDownImg(String strJsonData) {
        if (baseFun.isStringEmpty(strJsonData)) {
            return false;
        }

        JSONObject jsonObj_Header = null;
        try {
            jsonObj_Header = new JSONArray(strJsonData).getJSONObject(0);

            int alarm_warm_bg_version=jsonObj_Header.getInt("alarm_bg_version");
            int alarm_warm_bg_Oldversion=MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE).getInt("alarm_bg_version", 0);

            // Only a new version triggers downloading each picurl into the image directory, with a
            // 50 ms pause between files; the version is stored afterwards, so a later formatData
            // sees no change and keeps these files.
            if(alarm_warm_bg_version!=alarm_warm_bg_Oldversion){
                JSONArray jsonArrayItems = jsonObj_Header.getJSONArray("items");
                int nItemCount = jsonArrayItems.length();
                for (int i = 0; i < nItemCount; ++i) {
                    JSONObject jsonObjItem = (JSONObject) jsonArrayItems.opt(i);
                    fileFun.downloadImgAndCatch(MainActivity.getMainActivity(),jsonObjItem.getString("picurl"),    myPathUtils.getAlarmBgImgPath());
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor eit = MainActivity.getMainActivity().getSharedPreferences("sp_mjaclock", MODE_PRIVATE).edit();
                eit.putInt("alarm_bg_version",alarm_warm_bg_version);
                eit.commit();
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
