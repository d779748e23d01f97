/*
 * Two-way sync of the current user's car-restriction rows (tb_car_limit) with the server.
 * StartSync records the user id, then Syncing runs fixed steps in order: download changed server
 * records, load locally changed rows, flag the older side of each guid changed on both sides,
 * write surviving server records into the local table, post surviving local rows, then purge
 * deleted rows and clear change flags. The two SyncData lists and the download counter are shared
 * between the steps and reset before and after each run. Any step that returns false stops the
 * chain, and most steps first recheck the user.
 */
package com.valnerex.www.mjaclock.sync;

import android.database.Cursor;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.carLimit.CarItem;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.baseFun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncCar {
    /**
     * Base address; each request appends a script name to it.
     */
    private final String mUrl = "https://www.sync-host.example/clocksync/car/";
    /**
     * Counts server records applied locally; EndSync reloads the car limit type only when this is
     * above zero.
     */
    private int mDownSyncNum = 0; //下载同步到本地的数量
    /**
     * Filled by DownloadServerSync and read by ClearConflict and PutServerToLocal.
     */
    private List<SyncData> m_SerInfos = new ArrayList<>(); //服务器信息
    /**
     * Rows with is_changed=1 for this user, filled by LoadClientAll and sent by UpLocalToServer.
     */
    private List<SyncData> m_ClientInfos = new ArrayList<>(); //本地变化信息

    DbAccess mDbAccess;
    /**
     * Recorded in StartSync; later steps pass it with mDbAccess.mCurUser.UserID to
     * Sync.IsUserChanged and stop when that returns false, so data of two accounts is not mixed in
     * one run.
     */
    private long mCurUserId = 0; //现在的用户id，同步中途，判断是否切换用户了

    /**
     * Returns true only when every step in Syncing succeeds. The lists are cleared before and
     * after the run, so a failed run leaves nothing behind for the next one.
     */
    public boolean StartSync(DbAccess dbAccess){
        Clear();
        mDbAccess = dbAccess;
        mCurUserId = mDbAccess.mCurUser.UserID;
        boolean bRet = Syncing();
        Clear();
        return bRet;
    }
    private void Clear(){
        mDownSyncNum = 0;
        m_SerInfos.clear();
        m_ClientInfos.clear();
    }
    /**
     * The order matters: conflicts can only be flagged once both lists exist, and EndSync clears
     * is_changed only after the upload has been accepted, so a failed upload leaves the rows
     * marked for the next run.
     */
    public boolean Syncing(){
        if (!DownloadServerSync()) return false; //下载服务
        if(!LoadClientAll()) return false; //本地变化的表格
        if(!ClearConflict()) return false; //删除冲突的行
        if(!PutServerToLocal()) return false; //服务器写入本地
        if(!UpLocalToServer()) return false; //本地变化写入服务器
        if(!EndSync()) return  false;
        return true;
    }


    /**
     * Posts the user id, the stored LastSyncTimePos and the password. An empty reply or "error"
     * fails, "no_sync" succeeds with an empty list, and "error_login" sends message 7 to the main
     * handler and fails.
     */
    private boolean DownloadServerSync(){
        //下载服务器数据
        if(!Sync.IsUserChanged(mCurUserId ,mDbAccess.mCurUser.UserID))return false; //判断用户是否改变了
        Map<String, String> param=new HashMap<>();
        param.put("UserID", String.valueOf(mCurUserId)); //用户id
        param.put("LastSyncTime", mDbAccess.mCurUser.LastSyncTimePos); //本地记录同步时间
        param.put("pd",mDbAccess.mCurUser.Pwd);
        String strRet=baseFun.submitPostData(  mUrl+"GetUpdateRecord.php", param, "utf-8");
        if(strRet.equals("") || strRet.equals("error")){
            return false;
        }else if (strRet.equals("no_sync")) return true; //没有要同步的 直接返回
        else if (strRet.equals("error_login")) {
            if (MainActivity.mainActivity != null) MainActivity.mMainhandler.sendEmptyMessage(7); //登录失败，同 Sync
            return false;
        }
        //获取到的字符串
        List<String> datas = baseFun.decodeCString(strRet,'|');
        int nEL;
        SyncData tmpTable;
        int nDataIndex=0;
        // Each server record fills 16 slots of the decoded list, and integer division drops a
        // trailing partial record: 35 items give 2 records and the last 3 items are ignored.
        int nMaxCount = datas.size()/16; //服务器中数据的个数
        for (nEL = 0;nEL<nMaxCount;nEL++){
            // Restarts at the record's first slot, so only the first nine fields are read and
            // slots 9 to 15 are skipped. Integer.parseInt throws NumberFormatException on a
            // non-numeric field.
            nDataIndex = nEL * 16;
            tmpTable = new SyncData();
            tmpTable.carItem.my_guid = datas.get(nDataIndex++);
            // The plate text goes through Sync.DecodeFromDown, the counterpart of
            // Sync.EncodeForUpdate used on upload.
            tmpTable.carItem.license_plate_number = Sync.DecodeFromDown(datas.get(nDataIndex++));
            tmpTable.carItem.warn_type = Integer.parseInt(datas.get(nDataIndex++));
            tmpTable.carItem.warn_weekdays = datas.get(nDataIndex++);
            tmpTable.carItem.warn_dan_shuang = Integer.parseInt(datas.get(nDataIndex++));
            tmpTable.carItem.is_jump_holiday= Integer.parseInt(datas.get(nDataIndex++));
            tmpTable.carItem.is_jump_weekday = Integer.parseInt(datas.get(nDataIndex++));
            tmpTable.carItem.last_edit_utc = Integer.parseInt(datas.get(nDataIndex++));
            tmpTable.carItem.is_delete= Integer.parseInt(datas.get(nDataIndex++));
            tmpTable.bIsConflict = false;
            m_SerInfos.add(tmpTable);
        }
        return true;
    }

    /**
     * Collects every locally changed row of this user into m_ClientInfos; it always returns true.
     */
    private boolean LoadClientAll(){
        String sql = "select * from tb_car_limit where is_changed=1 and user_id=" + mCurUserId;
        Cursor c =  mDbAccess.mDbTool.queryData2Cursor(sql,null);
        SyncData tmpData;
        while (!c.isAfterLast()){
            tmpData = new SyncData();
            tmpData.bIsConflict = false;
            tmpData.carItem.ReadToModel(c);
            m_ClientInfos.add(tmpData);
            c.moveToNext();
        }
        if(c != null)c.close();
        return true;
    }

    /**
     * Linear search by guid; returns -1 when the server record has no matching local change.
     */
    private int GetClientPtr(String strGuid){
        for(int i=0;i<m_ClientInfos.size();i++){
            if(m_ClientInfos.get(i).carItem.my_guid.equals(strGuid)){
                return i;
            }
        }
        return -1;
    }
    /**
     * For each guid changed on both sides, the older edit is flagged and skipped later. Ties go to
     * the local row: with both at last_edit_utc 1000, the server record is flagged and the local
     * one is uploaded. Guids changed on only one side are never flagged.
     */
    private boolean ClearConflict(){
        SyncData tmpClientData;
        SyncData tmpSerData;
        int nClientPtr;
        for (int i = 0;i<m_SerInfos.size();i++){
            tmpSerData = m_SerInfos.get(i);
            nClientPtr = GetClientPtr(tmpSerData.carItem.my_guid);
            tmpClientData = (nClientPtr == -1) ? null : m_ClientInfos.get(nClientPtr);
            if (tmpClientData != null){
                if (tmpSerData.carItem.last_edit_utc > tmpClientData.carItem.last_edit_utc){
                    tmpClientData.bIsConflict = true;
                }else tmpSerData.bIsConflict = true;
            }
        }
        return true;
    }
    /**
     * Applies each unflagged server record. is_delete=1 deletes by guid; otherwise an existing row
     * for this guid and user is updated and a missing one is inserted. Every applied record,
     * deletions included, increments mDownSyncNum.
     */
    private boolean PutServerToLocal(){
        if(!Sync.IsUserChanged(mCurUserId,mDbAccess.mCurUser.UserID)) return false; //判断用户是否改变了
        if(m_SerInfos.size() <= 0) return true;
        SyncData tmpSerData;
        for (int i = 0;i<m_SerInfos.size();i++){
            tmpSerData = m_SerInfos.get(i);
            if(!tmpSerData.bIsConflict){
                mDownSyncNum++;
                if(tmpSerData.carItem.is_delete == 1){
                    tmpSerData.carItem.DeleteToDB(mDbAccess,tmpSerData.carItem.my_guid);
                }else
                {
                    //判断本地该数据是不是存在
                    String strSql = "select * from tb_car_limit where my_guid='"
                            + tmpSerData.carItem.my_guid.replace("'", "''")
                            + "' and user_id=" + mCurUserId;
                    // Single quotes in the guid were doubled so the guid stays inside the SQL
                    // string literal.
                    Cursor c = mDbAccess.mDbTool.queryData2Cursor(strSql,null);
                    if(c!=null && c.getCount()>0){
                        tmpSerData.carItem.UpdateToToDB(mDbAccess,false);
                    }else
                    {
                        tmpSerData.carItem.AddToDB(mDbAccess,false);
                    }
                    if(c != null)c.close();
                }
            }
        }
        return true;
    }
    /**
     * Joins the unflagged local rows, including ones with is_delete=1, into one pipe-separated
     * string and posts it. It succeeds only when the reply is exactly "ok". If every local row was
     * flagged, the string is empty and nothing is sent.
     */
    private boolean UpLocalToServer(){
        if(!Sync.IsUserChanged(mCurUserId,mDbAccess.mCurUser.UserID)) return false; //判断用户是否改变了
        if(m_ClientInfos.size() <= 0) return  true;
        SyncData tmpData;
        StringBuilder sb = new StringBuilder("");
        for (int i = 0;i < m_ClientInfos.size();i++){
            tmpData = m_ClientInfos.get(i);
            if(!tmpData.bIsConflict){
                sb.append(tmpData.carItem.my_guid);
                sb.append("|");
                sb.append(Sync.EncodeForUpdate(tmpData.carItem.license_plate_number));
                sb.append("|");
                sb.append(String.valueOf(tmpData.carItem.warn_type));
                sb.append("|");
                sb.append(tmpData.carItem.warn_weekdays);
                sb.append("|");
                sb.append(String.valueOf(tmpData.carItem.warn_dan_shuang));
                sb.append("|");
                sb.append(String.valueOf(tmpData.carItem.is_jump_holiday));
                sb.append("|");
                sb.append(String.valueOf(tmpData.carItem.is_jump_weekday));
                sb.append("|");
                sb.append(String.valueOf(tmpData.carItem.last_edit_utc));
                sb.append("|");
                sb.append(String.valueOf(tmpData.carItem.is_delete));
                sb.append("|");
                // Nine fields plus this padding make 16 pipe-terminated slots per record, the same
                // width the download parser steps by.
                sb.append("|||||||");
            }
        }
        String strSend = sb.toString();
        if(strSend.equals("")){
            return true;
        }
        Map<String, String> param=new HashMap<>();
        param.put("UserID", String.valueOf(mCurUserId));
        param.put("cars",strSend);
        param.put("pd",mDbAccess.mCurUser.Pwd);
        //传送数据
        String strRet = baseFun.submitPostData(  mUrl + "up_modify.php",param,"utf-8");
        if(strRet.equals("ok")){
            return true;
        }
        return false;
    }
    /**
     * Runs only after the upload succeeded. Reloads the car limit type when server data was
     * applied, removes local rows marked deleted (already sent to the server), and clears
     * is_changed so the same edits are not sent again. Any database exception makes the run fail.
     */
    private boolean EndSync(){
        if(!Sync.IsUserChanged(mCurUserId,mDbAccess.mCurUser.UserID)) return false; //判断用户是否改变了
        if (mDownSyncNum > 0)MainActivity.getCarLimitType(mDbAccess.mContext,true);
        try {
            String sql = "delete from tb_car_limit where is_delete=1 and user_id=" + mCurUserId;
            mDbAccess.mDbTool.deleteDataBySql(sql);
            sql = "update tb_car_limit set is_changed=0 where is_changed=1 and user_id=" + mCurUserId;
            mDbAccess.mDbTool.updateDataBySql(sql);
        }catch (Exception ex){
            return false;
        }
        return true;
    }
    /**
     * Wraps one CarItem with the flag set by ClearConflict; flagged entries are skipped by both
     * write steps.
     */
    public class SyncData {
        public CarItem carItem = null;
        public boolean bIsConflict = false;
        public boolean bIsDel = false;
        public SyncData(){
            carItem = new CarItem();
        }
    }
}
