/*
 * Downloads the current user's member profile and stores it through mCurUser.SaveMemInfo. syncing
 * records the user id and avatar date, DownloadInfo posts the request and parses the reply, and on
 * success message 6 goes to the main handler. CheckUserImg fetches the small avatar on a
 * background thread using the same recorded values.
 */
package com.valnerex.www.mjaclock.sync;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncMem {

    DbAccess mDbAccess = null;
    private long mCurUserId = 0;   //现在的用户id，同步中途，判断是否切换用户了
    private long mImgDate = 0;   //用户头像的日期
    public boolean syncing(DbAccess dbAccess){
        mDbAccess = dbAccess;
        mCurUserId = mDbAccess.mCurUser.UserID;
        mImgDate = mDbAccess.mCurUser.user_header_addDate;
        // Message 6 is sent only when DownloadInfo returns true and MainActivity.mainActivity is
        // set.
        if (DownloadInfo()) {
            if(MainActivity.mainActivity!=null) MainActivity.mMainhandler.sendEmptyMessage(6);
            return  true;
        }
        return false;
    }
    private boolean DownloadInfo(){
        if(!Sync.IsUserChanged(mCurUserId,mDbAccess.mCurUser.UserID)) //判断用户是否改变了
            return false;
        Map<String, String> param=new HashMap<>();
        param.put("UserID",String.valueOf(mDbAccess.mCurUser.UserID));
        param.put("client_img_date",String.format("%d",mDbAccess.mCurUser.user_header_addDate));
        param.put("pd",mDbAccess.mCurUser.Pwd);

        long currentUtc = timeFun.getNowUTC();
        // The current time from timeFun.getNowUTC is sent under the key ttttt.
        param.put("ttttt",String.format("%d",currentUtc));
        String strRet=baseFun.submitPostData(  "https://www.sync-host.example/webService/member/getmemInfo.php",param,"utf-8");
        if(strRet.equals("") || strRet.equals("error")){
            return false;
        }else if (strRet.equals("error_login")){
            return false  ;
        }else{
            //把字符串转换为对应实体
            if(!strRet.contains("_loadok"))
                return false;
            List<String> tmpData = baseFun.decodeCString(strRet,'|');
            // Saves only if the account is unchanged since syncing began; otherwise the reply is
            // discarded but true is still returned.
            if(mCurUserId == mDbAccess.mCurUser.UserID)
                return mDbAccess.mCurUser.SaveMemInfo(tmpData);

            return true;
        }
    }
    private void CheckUserImg(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                if(baseFun.returnBitMap("http://www.sync-host.example/data/avatar/index.php?uid=" + mCurUserId
                        + "&size=small&client_img_date=" + mImgDate) != null && MainActivity.mainActivity!=null)
                    MainActivity.mMainhandler.sendEmptyMessage(6);
            }
        }.start();
    }

}
