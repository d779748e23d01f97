/*
 * Keeps the current user's clock records in step, both ways, between the local tb_clocks table and
 * an HTTP server. StartSync runs the work on a background thread that locks on the Sync instance.
 * Syncing then calls the steps in a fixed order: download server changes into m_SerInfos, load
 * locally changed rows into m_ClientInfos, flag the older copy of each GUID found on both sides,
 * write the surviving server records locally, post the surviving local ones, then clear change
 * flags and store the new sync position. The two lists and both counters are shared state that
 * Clear resets before and after each run. Before each write step, the user ID captured at the
 * start is compared with the live one, and a mismatch or any failed step ends the run with false.
 */
package com.valnerex.www.mjaclock.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.activity.Fragment_1;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.model.ClockItem;
import com.valnerex.www.mjaclock.tools.NeetState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sync {
    /**
     * Record type tags. A downloaded record's first field is compared against these, and only
     * Sync_CLOCK records are kept.
     */
    public final int Sync_GROUP = 1;
    public final int Sync_CLOCK = 2;
    /**
     * Fields per record on the wire. The download walks the token list in strides of this size,
     * and ClockToStr emits exactly 66 '|'-terminated fields per clock.
     */
    public final int iFieldNum = 66;


    /**
     * One pending change from either side. bIsConflict marks the copy that lost the timestamp
     * comparison, so it is neither written locally nor uploaded; bIsDel is set when DeleteFlag2 is
     * 1.
     */
    public class SyncData {
        public ClockItem clock = null;

        public boolean bIsConflict = false;
        public int sType=0;
        public boolean bIsDel=false;

        public SyncData() {
            clock = new ClockItem();
        }
    }


    /**
     * Base address; each request appends a script name such as GetUpdateRecord.php.
     */
    private final String mUrl = "https://www.clock-sync.example/clocksync/";


    /**
     * Filled by DownloadServerSync and LoadClientAll, then read by ClearConflict, PutServerToLocal
     * and UpLocalToServer. The contents only hold within one run, because Clear empties both lists
     * at its start and end.
     */
    private List<SyncData> m_SerInfos = new ArrayList<SyncData>();
    private List<SyncData> m_ClientInfos = new ArrayList<SyncData>();

    /**
     * Supplies the current user, the database helper and the in-memory clock list used by every
     * step; StartSync dereferences it, so it must be non-null.
     */
    DbAccess mDbAccess=null;

    public Sync(DbAccess dbAccess) {
        mDbAccess=dbAccess;
        syncCar=new SyncCar();
        mSyncMem=new SyncMem();
    }


    /**
     * Counts of non-conflicting server records applied and local records sent, reported to the UI
     * when a run finishes.
     */
    private int mDownSyncNum = 0;
    private int mUpSyncNum = 0;

    private SyncCar syncCar;
    /**
     * User ID captured when the run starts. Every request and query uses this copy, and
     * IsUserChanged compares it with the live user to detect a logout or account switch mid-run.
     */
    private long mCurUserId=0;
    private SyncMem mSyncMem=null;

    /**
     * Returns false at once when there is no network or no logged-in user; true only means the
     * thread was started. The real outcome arrives later as message 4 on Fragment_1's handler,
     * with IsOk and both counters in its bundle.
     */
    public boolean StartSync() {
        if (!NeetState.isNetworkAvailable(AppContext.getContext()))
            return false;

        if (mDbAccess.mCurUser.UserID <= 0)
            return false;

        Thread bkThread = new Thread() {
            public void run() {
                synchronized (Sync.this) { //一次只跑一个同步，后来的等前一个结束再同步
                    Clear();
                    // Captured inside the lock, so a run that waited for an earlier one uses the
                    // user current when it actually starts, not when StartSync was called.
                    mCurUserId=mDbAccess.mCurUser.UserID;
                    boolean bIsOk = Syncing();

                    if (MainActivity.mainActivity != null) {
                        Fragment_1 fg = Fragment_1.instance;
                        Message msg = fg.mhandler.obtainMessage();
                        msg.what = 4;
                        Bundle b = new Bundle();// 存放数据
                        b.putBoolean("IsOk", bIsOk);
                        b.putInt("mDownSyncNum", mDownSyncNum);
                        b.putInt("mUpSyncNum", mUpSyncNum);
                        msg.setData(b);
                        fg.mhandler.sendMessage(msg);
                    }
                    // Runs after the counters were copied into the message, so the reported
                    // numbers are not the reset ones.
                    Clear();
                }
            }
        };
        bkThread.start();
        return true;
    }

    /**
     * Stops at the first failing step and skips the rest. Only EndSync clears IsChanged and
     * advances LastSyncTimePos, so after any failure local changes stay flagged and the next run
     * sends them again. If syncCar.StartSync returns false, no request is made at all.
     */
    private boolean Syncing() {
        if (!syncCar.StartSync(mDbAccess))
        {
            return false;//同步过程中忙
        }
        //1.从服务器下载数据
        if (!DownloadServerSync())
            return false;

        //2.扫描本地数据
        if (!LoadClientAll())
            return false;

        //3.前面二个都成功了没有本地和服务器的冲突,如果发现冲突,最近时间的数据需要
        if (!ClearConflict())
            return false;

        //4.把服务器最新数据存到本地.
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        // IsUserChanged returns true only while the captured and current IDs are the same positive
        // value, so each guard stops the run after a logout or account switch, before the next
        // write.
        if (!PutServerToLocal())
            return false;

        //5.把本地最新数据存到服务器端.
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        if (!UpLocalToServer())
            return false;


        //6.结束同步,修改本地IsChanged为0
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        if (!EndSync())
            return false;

        //成功了，同步到内存中一份
        mSyncMem.syncing(mDbAccess);
        return true;
    }

    /**
     * Replaces the field separator '|' and the characters %, & and + with marker tokens, so a text
     * value can't add a field to the '|'-separated record. For example "a|b+c" becomes
     * "a#mja_vertical#b#mja_add#c".
     */
    public static String EncodeForUpdate(String szData) {
        String result = szData;
        result = result.replace("|", "#mja_vertical#");
        result = result.replace("%", "#mja_percent#");
        result = result.replace("&", "#mja_and#");
        result = result.replace("+", "#mja_add#");
        return result;
    }

    /**
     * Reverses only the '|' marker; downloaded text containing the other three markers keeps them
     * as they are. For example "x#mja_vertical#y" becomes "x|y".
     */
    public static String DecodeFromDown(String szData) {
        String result = szData;
        result = result.replace("#mja_vertical#", "|");
        return result;
    }

    private void Clear() {
        mDownSyncNum = 0;
        mUpSyncNum = 0;
        m_SerInfos.clear();
        m_ClientInfos.clear();
    }

    /**
     * Posts UserID, the stored sync position and the password to GetUpdateRecord.php. An empty or
     * "error" reply fails. "no_sync" succeeds with no records. "error_login" also sends message 7
     * to the main handler and fails. Any other reply is parsed as records.
     */
    private boolean DownloadServerSync() {
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        Map<String, String> param = new HashMap<String, String>();
        param.put("UserID", String.valueOf(mCurUserId));//当前用户
        // LastSyncTimePos holds the value EndSync saved from GetSyncTime after the last completed
        // run.
        param.put("LastSyncTime", mDbAccess.mCurUser.LastSyncTimePos);//最后同步时间
        param.put("pd", mDbAccess.mCurUser.Pwd);//密码
        String szUrl = mUrl + "GetUpdateRecord.php";
        String szResult = baseFun.submitPostData(szUrl, param, "utf-8");
        if (szResult.equals("") || szResult.equals("error")) {
            return false;
        } else if (szResult.equals("no_sync")) //无需同步
        {
            return true;
        } else if (szResult.equals("error_login")) //登录失败
        {
            if (MainActivity.mainActivity != null) {
                MainActivity.mMainhandler.sendEmptyMessage(7);
            }
            return false;
        } else {
            List<String> retVal = baseFun.decodeCString(szResult, '|');
            // Integer division drops a trailing partial record. For example, 140 tokens give 2
            // records at offsets 0 and 66, and the last 8 tokens are ignored.
            int iTotalDown = retVal.size() / iFieldNum;
            int ptr = 0;
            int index = 0;
            for (int i = 0; i < iTotalDown; i++) {
                // Each record's start is recomputed from i, so tokens a record leaves unread, and
                // whole non-clock records, never shift the next record.
                ptr = i * iFieldNum;

                index = ptr;
                SyncData temp = new SyncData();
                temp.sType = Integer.parseInt(retVal.get(index++));
                if (temp.sType == Sync_CLOCK) {


                    temp.clock.DeleteFlag2 = Integer.parseInt(retVal.get(index++));
                    // A deleted record carries only the flag, GUID, name and type. LastEditUTC and
                    // the other fields keep the values a new ClockItem starts with, and
                    // ClearConflict compares that LastEditUTC against the local edit time.
                    if (temp.clock.DeleteFlag2 == 1)
                        temp.bIsDel = true;
                    temp.clock.MY_GUID = retVal.get(index++);
                    temp.clock.clock_name = DecodeFromDown(retVal.get(index++));
                    temp.clock.clock_type = Integer.parseInt(retVal.get(index++));
                    if (!temp.bIsDel) {
                        // Live records continue with the edit time and DeskTopX. ClockToStru then
                        // reads the rest, starting 7 tokens into the record.
                        temp.clock.LastEditUTC = Long.parseLong(retVal.get(index++));
                        temp.clock.DeskTopX = Integer.parseInt(retVal.get(index++));
                        if (temp.sType == Sync_CLOCK)
                        {
                            //全部
                            ClockToStru(temp.clock, retVal, index);
                        }
                    }
                    m_SerInfos.add(temp);
                }
            }
            return true;
        }
    }

    /**
     * Reads clock fields in a fixed order starting at index. index is a copy, so the caller's
     * offset doesn't move. It advances over 56 tokens, three of them skipped, which together with
     * the 7 read by the caller leaves the last 3 of the 66 unread. This download order differs
     * from the upload order in ClockToStr, so changing one layout does not change the other.
     */
    public void ClockToStru(ClockItem clock, List<String> retVal, int index) {
        {
            //NO.1
            clock.clock_content = DecodeFromDown(retVal.get(index++));
            // Time fields arrive as GMT+8 strings and become epoch milliseconds, with "0" or ""
            // becoming 0. Date-only fields go through String2StringDate, which turns "0" into an
            // empty string.
            clock.start_time = StrToDatePos(retVal.get(index++));
            clock.stop_date = String2StringDate(retVal.get(index++));
            clock.warm_voice = retVal.get(index++);
            clock.warm_sec = Integer.parseInt(retVal.get(index++));
            clock.state = Integer.parseInt(retVal.get(index++));
            clock.appPath = DecodeFromDown(retVal.get(index++));
            clock.round_type = Integer.parseInt(retVal.get(index++));
            clock.round_days = retVal.get(index++);
            clock.interval_Miniter = Integer.parseInt(retVal.get(index++));
            clock.every_month = Integer.parseInt(retVal.get(index++));
            clock.every_day = Integer.parseInt(retVal.get(index++));
            clock.addDate = StrToDatePos(retVal.get(index++));
            clock.bringForwardWarm = Integer.parseInt(retVal.get(index++));
            clock.poffType = Integer.parseInt(retVal.get(index++));
            clock.bCalendarType = Integer.parseInt(retVal.get(index++));
            clock.stopYear = Integer.parseInt(retVal.get(index++));
            clock.stopMonth = Integer.parseInt(retVal.get(index++));
            clock.stopDay = Integer.parseInt(retVal.get(index++));
            clock.stopHours = Integer.parseInt(retVal.get(index++));
            clock.stopMinitues = Integer.parseInt(retVal.get(index++));
            //NO.2
            clock.stopSecond = Integer.parseInt(retVal.get(index++));
            // Any non-zero value is stored as 1, so these flags are always 0 or 1 after a
            // download.
            clock.DeskTopShow = Integer.parseInt(retVal.get(index++)) == 0 ? 0 : 1;
            clock.DeskTopY = Integer.parseInt(retVal.get(index++));
            clock.Desk_Top = Integer.parseInt(retVal.get(index++)) == 0 ? 0 : 1;
            clock.Desk_Lock = Integer.parseInt(retVal.get(index++)) == 0 ? 0 : 1;
            clock.Desk_Trans = Integer.parseInt(retVal.get(index++));
            clock.interval_sec = Integer.parseInt(retVal.get(index++));//相隔秒数.

            clock.stop_date1 = String2StringDate(retVal.get(index++));
            clock.stop_date2 = String2StringDate(retVal.get(index++));
            clock.stop_date3 = String2StringDate(retVal.get(index++));
            clock.stop_date4 = String2StringDate(retVal.get(index++));
            clock.stop_date5 = String2StringDate(retVal.get(index++));
            clock.stop_date6 = String2StringDate(retVal.get(index++));
            clock.stop_date7 = String2StringDate(retVal.get(index++));
            clock.interval_begin_Type = Integer.parseInt(retVal.get(index++));
            clock.run_state = Integer.parseInt(retVal.get(index++));
            clock.AppParameters = DecodeFromDown(retVal.get(index++)); //应用参数
            clock.DelayToTime = StrToDatePos(retVal.get(index++));
            clock.bTellTime = (Integer.parseInt(retVal.get(index++)) == 0 ? 0 : 1);
            clock.ValidStart = String2StringDate(retVal.get(index++));
            clock.ValidEnd = String2StringDate(retVal.get(index++));
            clock.ValidState = Integer.parseInt(retVal.get(index++));
            //NO.3
            clock.GROUP_GUID = retVal.get(index++);
            clock.Scenes = retVal.get(index++);
            clock.impLevel = Integer.parseInt(retVal.get(index++));
            clock.shift_format = retVal.get(index++);
            clock.OnDevice = Integer.parseInt(retVal.get(index++));
            clock.urls = DecodeFromDown(retVal.get(index++));
            //3个预留字段.
            index += 3;
            //NO.4
            clock.jumpType = Integer.parseInt(retVal.get(index++));
            clock.SkipTime = StrToDatePos(retVal.get(index++));
            clock.warm_voice_pc_costom = DecodeFromDown(retVal.get(index++));
            clock.warm_voice_android_costom = DecodeFromDown(retVal.get(index++));
        }
    }

    /**
     * Collects this user's rows with IsChanged=1. These include rows marked deleted through
     * DeleteFlag2, which stay in the table until EndSync removes them. The loop reads from the
     * cursor's current position without moving to the first row, so it relies on queryData2Cursor
     * returning a cursor already on its first row. Always returns true.
     */
    boolean LoadClientAll() {
        //读取本地IsChanged=1的数据
        SyncData temp = null;
        Cursor rs = mDbAccess.mDbTool.queryData2Cursor("select * from tb_clocks where IsChanged=1 and UserID="+mCurUserId,null);
        while (!rs.isAfterLast()) {
            temp = new SyncData();
            temp.sType=Sync_CLOCK;
            temp.clock.ReadToModel(rs);
            if (temp.clock.DeleteFlag2 == 1)
                temp.bIsDel = true;
            m_ClientInfos.add(temp);
            rs.moveToNext();
        }
        if(rs!=null)
            rs.close();
        return true;
    }

    //得到一个同步冲突的项
    private int GetClientPtr(int sType, String guid) {
        // Linear scan returning the index of the first local record with the same type and GUID,
        // or -1. ClearConflict calls it once per server record.
        for (int i = 0; i < m_ClientInfos.size(); i++) {
            if (m_ClientInfos.get(i).sType == sType && m_ClientInfos.get(i).clock.MY_GUID.equals(guid))
                return i;
        }
        return -1;
    }

    //清除数据冲突.
    boolean ClearConflict() {
        int i;
        SyncData serTmp = null;
        SyncData clientTmp = null;

        int k = -1;
        // For each GUID present on both sides, the copy with the older LastEditUTC is flagged and
        // later skipped. A tie goes to the local copy: server 1000 against local 1000 flags the
        // server record, so the local one is uploaded and the server one isn't written. Records
        // found on one side only are never flagged.
        for (i = 0; i < m_SerInfos.size(); i++) {
            serTmp = m_SerInfos.get(i);
            k = GetClientPtr(serTmp.sType, serTmp.clock.MY_GUID);
            clientTmp = k == -1 ? null : m_ClientInfos.get(k);
            if (clientTmp != null) {
                //如果服务器上的新,就以服务器端为准
                if (serTmp.clock.LastEditUTC > clientTmp.clock.LastEditUTC)
                    clientTmp.bIsConflict = true;
                else
                    serTmp.bIsConflict = true;
            }
        }
        return true;
    }

    //服务器最新的数据更新到本地.
    private boolean PutServerToLocal() {
        // Applies every unflagged server clock. A deletion goes to DeleteToList and DeleteFromDb;
        // anything else is upserted through AddClock with IsChanged 0, so a later LoadClientAll
        // won't pick it up to send back. mDownSyncNum counts both kinds.
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        int i = 0;
        if (m_SerInfos.size() <= 0)
            return true;
        for (i = 0; i < m_SerInfos.size(); i++) {
            SyncData ser = m_SerInfos.get(i);
            if (!ser.bIsConflict) {
                if (ser.sType == Sync_CLOCK) {
                    mDownSyncNum++;
                    if (ser.bIsDel) {
                        //加入要删除的数据库
                        mDbAccess.DeleteToList(ser.clock.MY_GUID, true);
                        //本地立刻删除
                        mDbAccess.DeleteFromDb(ser.clock.MY_GUID);
                    } else {
                        AddClock(ser.clock, 0, mCurUserId);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Upserts one clock into tb_clocks, keyed by MY_GUID and UserID, then updates the in-memory
     * list for clock types 1, 3 and 5. On update, the row's ID, OnDevice and state are read before
     * the row is overwritten. On insert those old values stay 0, and the ID comes from
     * GetLastInsertID. Always returns true.
     */
    public boolean AddClock(ClockItem clock, int IsChanged, long UserID) {

        ContentValues values = new ContentValues();
        values.put("clock_type", clock.clock_type);
        values.put("clock_name", clock.clock_name);
        values.put("clock_content", clock.clock_content);
        values.put("start_time", clock.start_time);
        values.put("stop_date", clock.stop_date);
        values.put("warm_voice", clock.warm_voice);
        values.put("warm_sec", clock.warm_sec);
        values.put("state", clock.state);
        values.put("appPath", clock.appPath);
        values.put("round_type", clock.round_type);
        values.put("round_days", clock.round_days);
        values.put("interval_Miniter", clock.interval_Miniter);
        values.put("every_month", clock.every_month);
        values.put("every_day", clock.every_day);
        values.put("addDate", clock.addDate);
        values.put("bringForwardWarm", clock.bringForwardWarm);
        values.put("poffType", clock.poffType);
        values.put("bCalendarType", clock.bCalendarType);
        values.put("stopYear", clock.stopYear);
        values.put("stopMonth", clock.stopMonth);
        values.put("stopDay", clock.stopDay);
        values.put("stopHours", clock.stopHours);
        values.put("stopMinitues", clock.stopMinitues);
        values.put("stopSecond", clock.stopSecond);
        values.put("DeskTopShow", clock.DeskTopShow);
        values.put("DeskTopX", clock.DeskTopX);
        values.put("DeskTopY", clock.DeskTopY);
        values.put("Desk_Top", clock.Desk_Top);
        values.put("Desk_Lock", clock.Desk_Lock);
        values.put("Desk_Trans", clock.Desk_Trans);
        values.put("interval_sec", clock.interval_sec);
        values.put("stop_date1", clock.stop_date1);
        values.put("stop_date2", clock.stop_date2);
        values.put("stop_date3", clock.stop_date3);
        values.put("stop_date4", clock.stop_date4);
        values.put("stop_date5", clock.stop_date5);
        values.put("stop_date6", clock.stop_date6);
        values.put("stop_date7", clock.stop_date7);
        values.put("interval_begin_Type", clock.interval_begin_Type);
        values.put("run_state", clock.run_state);
        values.put("AppParameters", clock.AppParameters);
        values.put("DelayToTime", clock.DelayToTime);
        values.put("bTellTime", clock.bTellTime);
        values.put("ValidStart", clock.ValidStart);
        values.put("ValidEnd", clock.ValidEnd);
        values.put("ValidState", clock.ValidState);
        values.put("LastEditUTC", clock.LastEditUTC);
        values.put("DeleteFlag2", clock.DeleteFlag2);

        values.put("GROUP_GUID", clock.GROUP_GUID);
        values.put("Scenes", clock.Scenes);
        values.put("impLevel", clock.impLevel);
        values.put("shift_format", clock.shift_format);
        values.put("OnDevice", clock.OnDevice);
        values.put("IsChanged", IsChanged);
        values.put("urls", clock.urls);
        values.put("jumpType", clock.jumpType);
        values.put("SkipTime", clock.SkipTime);
        values.put("warm_voice_pc_costom", clock.warm_voice_pc_costom);
        values.put("warm_voice_android_costom", clock.warm_voice_android_costom);

        //SQL中的单引号需要转义
        String szGuid = clock.MY_GUID == null ? null : clock.MY_GUID.replace("'", "''");
        // The escaped GUID, for example a''b for a'b, is used both in this lookup and in the
        // update filter below.
        Cursor rs = mDbAccess.mDbTool.queryData2Cursor("select * from tb_clocks where MY_GUID='" + szGuid + "' and UserID=" + UserID,null);
        int oldOnDevc = 0;
        int oldState = 0;
        long ClockPtr = 0;
        // The column reads happen before updataData, so oldOnDevc and oldState hold the values
        // from before this write.
        if (rs != null && rs.getCount() > 0) {
            ClockPtr = rs.getLong(rs.getColumnIndex("ID"));
            oldOnDevc = rs.getInt(rs.getColumnIndex("OnDevice"));
            oldState = rs.getInt(rs.getColumnIndex("state"));
            mDbAccess.mDbTool.updataData("tb_clocks",values,"MY_GUID='" + szGuid + "' and UserID=" + UserID);
        } else {
            // UserID and MY_GUID are added only for a new row; on update they serve as the match
            // keys and stay as stored.
            values.put("UserID", UserID);
            values.put("MY_GUID", clock.MY_GUID);
            mDbAccess.mDbTool.insertData("tb_clocks",values);
            ClockPtr = mDbAccess.mDbTool.GetLastInsertID("tb_clocks");
        }
        if (rs != null)
            rs.close();
        //对内存同步进行处理,日期的，倒记时的
        if (clock.clock_type == 1 || clock.clock_type == 3 || clock.clock_type == 5) {
            // For types 1, 3 and 5 only. When OnDevice is anything but 0 or 2, DeleteToList is
            // called only if the previous value was 0 or 2, and the method returns. When state is
            // 1, DeleteToList is called only if the old state wasn't 1. Otherwise the stored row
            // is read back by ID and passed to ModifyToList. Example: a newly inserted type-3
            // clock with OnDevice 1 has oldOnDevc 0, so DeleteToList is called.
            if (clock.OnDevice != 0 && clock.OnDevice != 2) {
                if (oldOnDevc == 0 || oldOnDevc == 2)
                    mDbAccess.DeleteToList(clock.MY_GUID,true);
                return true;
            }
            if (clock.state == 1) {
                if (oldState != 1)
                    mDbAccess.DeleteToList(clock.MY_GUID,true);
                return true;
            }
            BaseClock newClock = mDbAccess.GetOne(ClockPtr);
            if (newClock != null) {
                mDbAccess.ModifyToList(newClock,true);
            }
        }
        return true;
    }

    //把本地最新的数据更新到服务器上.
    boolean UpLocalToServer() {
        // Sends every unflagged local record. Deleted clocks go as a comma-joined GUID list to
        // up_note_del.php and live clocks as concatenated ClockToStr records to
        // up_note_modify.php, deletions first. Any reply other than "ok" fails the run, so EndSync
        // doesn't clear IsChanged and the same records are sent again next time. mUpSyncNum counts
        // every unflagged record.
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        int i = 0;
        SyncData temp = null;
        if (m_ClientInfos.size() <= 0)
            return true;
        String id = "";
        String strGroups = "";
        String szNotes = "";
        String str = "";
        for (i = 0; i < m_ClientInfos.size(); i++) {
            temp = m_ClientInfos.get(i);
            if (!temp.bIsConflict) {
                mUpSyncNum++;
                if (temp.sType == Sync_CLOCK && temp.bIsDel) {
                    // Each GUID gets a trailing comma, which is removed once before posting.
                    id += temp.clock.MY_GUID + ",";
                } else if (temp.sType == Sync_GROUP && !temp.bIsDel) {
                } else if (temp.sType == Sync_GROUP && temp.bIsDel) {
                } else //INote
                {
                    if (temp.sType == Sync_CLOCK && !temp.bIsDel) {
                        // Each record already ends with '|', so plain concatenation yields one
                        // '|'-separated stream of 66-field records.
                        szNotes += ClockToStr(temp);
                    } else if (temp.sType == Sync_GROUP) {
                        boolean bIsDel = temp.bIsDel;
                    }
                }
            }
        }
        //1.删除记事本什么的
        if (!id.equals("")) {
            if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
                return false;

            // Drops the last comma: "g1,g2," becomes "g1,g2".
            id = id.substring(0, id.length() - 1);
            String szUrl = mUrl + "up_note_del.php";
            Map<String, String> param = new HashMap<String, String>();
            param.put("UserID", String.valueOf(mCurUserId));//当前用户
            param.put("delNotesGUID", String.valueOf(id));
            param.put("pd", mDbAccess.mCurUser.Pwd);
            String szResult = baseFun.submitPostData(szUrl, param, "utf-8");
            if (!szResult.equals("ok"))
                return false;
        }

        if (!str.equals("")) {
            if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
                return false;

            String szUrl = mUrl + "up_group_modify.php";
            Map<String, String> param = new HashMap<String, String>();
            param.put("UserID", String.valueOf(mCurUserId));//当前用户
            param.put("strGroups", String.valueOf(strGroups));
            param.put("pd", mDbAccess.mCurUser.Pwd);
            String szResult = baseFun.submitPostData(szUrl, param, "utf-8");
            if (!szResult.equals("ok"))
                return false;
        }

        if (!szNotes.equals("")) {
            if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
                return false;

            String szUrl = mUrl + "up_note_modify.php";
            Map<String, String> param = new HashMap<String, String>();
            param.put("UserID", String.valueOf(mCurUserId));//当前用户
            param.put("strNotes", String.valueOf(szNotes));
            param.put("pd", mDbAccess.mCurUser.Pwd);
            String szResult = baseFun.submitPostData(szUrl, param, "utf-8");
            if (!szResult.equals("ok"))
                return false;
        }


        id = ""; //收集要处理的组的ID
        if (!id.equals("")) {
            if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
                return false;
            String szUrl = mUrl + "up_group_del.php";
            id = id.substring(0, id.length() - 1);
            Map<String, String> param = new HashMap<String, String>();
            param.put("UserID", String.valueOf(mCurUserId));//当前用户
            param.put("delGroupsGUID", String.valueOf(id));
            param.put("pd", mDbAccess.mCurUser.Pwd);
            String szResult = baseFun.submitPostData(szUrl, param, "utf-8");
            if (!szResult.equals("ok"))
                return false;
        }
        return true;
    }

    /**
     * Serializes one clock into 66 fields, each followed by '|'. Free text passes through
     * EncodeForUpdate, empty dates become "0" through DateToStr, and epoch times become GMT+8
     * strings or "0" through TimePos2GMT8String. The three reserved fields and the five trailing
     * fields are empty.
     */
    String ClockToStr(SyncData temp) {
        String result = "";
        ClockItem clock = temp.clock;
        result += clock.clock_type + "|";
        result += EncodeForUpdate(clock.clock_name) + "|";
        result += EncodeForUpdate(clock.clock_content) + "|";
        result += TimePos2GMT8String(clock.start_time) + "|";
        result += DateToStr(clock.stop_date) + "|";
        result += EncodeForUpdate(clock.warm_voice) + "|";
        result += clock.warm_sec + "|";
        result += clock.state + "|";
        result += EncodeForUpdate(clock.appPath) + "|";
        result += clock.round_type + "|";
        result += EncodeForUpdate(clock.round_days) + "|";
        result += clock.interval_Miniter + "|";
        result += clock.every_month + "|";
        result += clock.every_day + "|";
        result += TimePos2GMT8String(clock.addDate) + "|";
        result += clock.bringForwardWarm + "|";
        result += clock.poffType + "|";
        result += clock.bCalendarType + "|";
        result += clock.stopYear + "|";
        result += clock.stopMonth + "|";
        result += clock.stopDay + "|";
        result += clock.stopHours + "|";
        result += clock.stopMinitues + "|";
        //NO.2
        result += clock.stopSecond + "|";
        result += clock.DeskTopShow + "|";
        result += clock.DeskTopX + "|";
        result += clock.DeskTopY + "|";
        result += clock.Desk_Top + "|";
        result += clock.Desk_Lock + "|";
        result += clock.Desk_Trans + "|";
        result += clock.interval_sec + "|";

        result += DateToStr(clock.stop_date1) + "|";
        result += DateToStr(clock.stop_date2) + "|";
        result += DateToStr(clock.stop_date3) + "|";
        result += DateToStr(clock.stop_date4) + "|";
        result += DateToStr(clock.stop_date5) + "|";
        result += DateToStr(clock.stop_date6) + "|";
        result += DateToStr(clock.stop_date7) + "|";

        result += clock.interval_begin_Type + "|";
        result += clock.run_state + "|";
        result += EncodeForUpdate(clock.AppParameters) + "|";
        result += TimePos2GMT8String(clock.DelayToTime) + "|";
        result += clock.bTellTime + "|";


        result += DateToStr(clock.ValidStart) + "|";
        result += DateToStr(clock.ValidEnd) + "|";
        result += clock.ValidState + "|";

        // Unlike the download layout, the edit time and GUID come here, after ValidState, rather
        // than near the start.
        result += clock.LastEditUTC + "|";
        result += clock.MY_GUID + "|";
        //NO.3
        result += clock.GROUP_GUID + "|";
        result += clock.Scenes + "|";

        result += clock.impLevel + "|";
        result += clock.shift_format + "|";
        result += clock.OnDevice + "|";
        result += EncodeForUpdate(clock.urls) + "|";
        //预留  3个
        result += "|";
        result += "|";
        result += "|";



        result += clock.jumpType + "|";
        result += TimePos2GMT8String(clock.SkipTime) + "|";

        result += EncodeForUpdate(clock.warm_voice_pc_costom) + "|";
        result += EncodeForUpdate(clock.warm_voice_android_costom) + "|";


        //NO4
        result += "|||||";
        // The five trailing empty fields above bring the record to 66 separators.
        return result;
    }

    /**
     * Maps an empty date to "0", the reverse of String2StringDate.
     */
    String DateToStr(String szDate) {
        if (baseFun.isStringEmpty(szDate)) {
            return "0";
        }
        return szDate;
    }

    //转为服务器端能识别的格式，当前为GMT+8
    String TimePos2GMT8String(long TimePos) {
        // An epoch value of 0 maps to "0" rather than a formatted 1970 time, and a null from the
        // formatter also gives "0".
        if (TimePos == 0)
            return "0";
        Date temp = new Date(TimePos);
        String szResult = timeFun.ConverDateToStringGMT8(temp);
        return szResult == null ? "0" : szResult;
    }

    //返回的都是GMT+8的时间标识的.
    long StrToDatePos(String szTime) {
        // Reverse of TimePos2GMT8String: "0", "" and text the parser rejects all give 0, so this
        // method never signals an error.
        if (szTime.equals("0") || szTime.equals(""))
            return 0;
        Date Date = timeFun.ConverToDateGMT8(szTime);
        if (Date == null)
            return 0;
        return Date.getTime();
    }

    //转换时间
    String String2StringDate(String szDate) {
        // Both "0" and "" become "", so stored date strings never hold "0".
        if (szDate.equals("0"))
            return "";
        else if (szDate.equals(""))
            return "";
        return szDate;
    }

    /**
     * Finishes a run: deletes this user's rows with DeleteFlag2=1, clears IsChanged on the rest,
     * then asks GetSyncTime.php for the new position and saves it in memory and in tb_Users. The
     * local updates happen before the request, so if the request fails the flags are already
     * cleared while LastSyncTimePos keeps its old value. Any exception gives false.
     */
    boolean EndSync() {
        if (!IsUserChanged(mCurUserId, mDbAccess.mCurUser.UserID))
            return false;
        //1.把本地相应的DeleteFlag2=1的删除
        String szSql = "";
        try {
            szSql = "delete from tb_clocks where DeleteFlag2=1 and UserID=" + mCurUserId;
            mDbAccess.mDbTool.deleteDataBySql(szSql);
            //把IsChanged设成0
            szSql = "update tb_clocks set IsChanged=0 where IsChanged=1 and UserID=" + mCurUserId;
            mDbAccess.mDbTool.updateDataBySql(szSql);

            //2.从服务器端得到最新同步时间.
            String szUrl = mUrl + "GetSyncTime.php";
            Map<String, String> param = new HashMap<String, String>();
            param.put("UserID", String.valueOf(mCurUserId));//当前用户
            String szResult = baseFun.submitPostData(szUrl, param, "utf-8");
            if (!szResult.contains("_ok")) {
                return false;
            }
            // The reply is the position followed by "_ok", and the last three characters are cut
            // off, so "12345_ok" gives "12345".
            String szPos = szResult.substring(0, szResult.length() - 3);
            // Updating the in-memory user too means the next DownloadServerSync sends the new
            // position without reloading the user row.
            mDbAccess.mCurUser.LastSyncTimePos = szPos;
            //3.把时间保存到本地表中去.
            szSql = "update tb_Users set LastSyncTimePos='" + szPos.replace("'", "''") + "' where UserID = " + mCurUserId;
            mDbAccess.mDbTool.updateDataBySql(szSql);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns true when both IDs are the same positive value, meaning the user has not changed,
     * and false if either is 0 or negative. Example: (5, 5) is true; (5, 7) and (0, 0) are false.
     */
    public static boolean IsUserChanged(long userA,long userB)
    {
        if(userA<=0)
            return false;
        if(userB<=0)
            return false;

        return userA==userB;
    }

}
