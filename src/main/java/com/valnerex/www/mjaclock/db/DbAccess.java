/*
 * Keeps the current user's alarms in the in-memory list mlist, loaded from tb_clocks and sorted,
 * and mirrors list changes onto system alarms. It also reads car restriction rows, user names and
 * key/value settings through its own DBTool. loadClocks rebuilds mlist from the database, while
 * AddToList, ModifyToList and DeleteToList edit only the list, by GUID, without re-sorting.
 * Database deletion is layered: DeleteToRecle sets state=1 and Delete sets DeleteFlag2=1, so
 * either row drops out of the next loadClocks, while DeleteFromDb removes the row. Config values
 * live in tb_configs, keyed by datakey, with a lasteditutc timestamp.
 */
package com.valnerex.www.mjaclock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valnerex.www.mjaclock.carLimit.CarItem;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.model.UserItem;
import com.valnerex.www.mjaclock.sync.Sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 -----------------------------------------------------------
 -- 数据表访问
 -----------------------------------------------------------
 */
public class DbAccess {
    // 所有闹铃列表
    public  List<BaseClock> mlist = new ArrayList<>();
    public Context mContext = null;
    public DBTool mDbTool = null;
    public UserItem mCurUser = null;
    public Sync mSync = null;

    public DbAccess(Context context)
    {
        mContext = context;
        // mDbTool is always null here, so each DbAccess opens its own DBTool rather than the
        // shared getInstance one. It also builds the user and sync objects with a reference back
        // to itself.
        if(mDbTool == null)
        {
            mDbTool = new DBTool(context);
            mCurUser = new UserItem(this);
            mSync = new Sync(this);
        }
    }
    //重新计算并设置所有闹铃
    public void  ReCallAndSetAllAlarm()
    {
        // For each clock the next time is recalculated before its alarm is reset.
        for(BaseClock iClock : mlist)
        {
            iClock.CalNextTime();
            iClock.resetAlarm();
        }
    }
    //启用/禁用所有闹铃
    public void OpenAllAlarm(boolean isOpen)
    {
        if(isOpen)
        {
            for(BaseClock iClock : mlist)
            {
                iClock.resetAlarm();
            }
        }
        else
        {
            for(BaseClock iClock : mlist)
            {
                // Cancels by ID cast to int, so IDs beyond the int range are truncated before the
                // cancel.
                baseFun.cancelAlarm((int)iClock.mClock.ID);
            }
        }
    }

    //判断是否被限行，0未限行；1已被限行；2 即将被限行
    public int IsCarLimit()
    {
        int result = 0;
        //有无车辆数据
        String sql = "select * from tb_car_limit where is_delete=0 and   user_id=" + mCurUser.UserID;
        Cursor cursor = mDbTool.queryData2Cursor(sql, null);
        if (cursor != null) {
            // A car result of 1 wins and stops the scan; otherwise any 2 is kept. Example: cars
            // checking 2, 0, 1 give 2, then 1 with a break, so 1 is returned; 0, 2, 0 gives 2. The
            // loop can start with isAfterLast because queryData2Cursor already moved to the first
            // row.
            while (!cursor.isAfterLast()) {
                CarItem item = new CarItem();
                item.ReadToModel(cursor);
                //0 不会被限行；1已被直接限行；2即将被限行
                int iRet = item.CheckLimit();
                if(iRet == 1)
                {
                    result = iRet;
                    break;
                }
                else if(iRet ==2)
                {
                    result = iRet;
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    //------------------------------
    //获取车牌限行参数列表
    //------------------------------
    public List<CarItem> GetCarList(){
        List<CarItem> retList  = new ArrayList<>();
        String sql = "select * from tb_car_limit where is_delete=0 and user_id=" + mCurUser.UserID;
        Cursor cursor = mDbTool.queryData2Cursor(sql, null);;
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                CarItem item = new CarItem();
                item.ReadToModel(cursor);
                retList.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return retList;
    }

    //获取单个车辆
    public CarItem GetCarOne(long ID)
    {
        CarItem result = null;
        String sql = "select * from tb_car_limit where ID = " + ID;
        Cursor cursor = mDbTool.queryData2Cursor(sql, null);;
        // Reads only the first row. The result is null when the ID has no row or the query failed.
        if (cursor != null && cursor.getCount() > 0) {
            result  = new CarItem();
            result.ReadToModel(cursor);
        }
        if (cursor != null)
            cursor.close();
        return result;
    }


    //从数据库加载动作列表
    public void loadClocks()
    {
        mlist.clear();
        // Loads only clock types 1, 3 and 5. It skips rows flagged DeleteFlag2, rows in the
        // recycle bin (state 1) and rows whose OnDevice is not 0 or 2. After sortClocks the SQL
        // order by LastEditUTC matters only for ties, because Collections.sort is stable.
        String sql = "select * from tb_clocks where UserID=" + mCurUser.UserID + " and clock_type in(1,3,5) and DeleteFlag2=0 and (state=0 or state=2) and (OnDevice=0 or OnDevice=2) order by LastEditUTC desc";

        Cursor cursor = mDbTool.queryData2Cursor(sql, null);
        if(cursor != null)
        {
            while(! cursor.isAfterLast())
            {
                BaseClock iClock = new BaseClock(this);
                iClock.InitData(cursor);
                iClock.CheckIsLost();
                mlist.add(iClock);
                cursor.moveToNext();
            }
            cursor.close();
        }
        sortClocks();
    }

    //排序，先按运行状态，再按下次运行时间小前大后
    public void sortClocks()
    {

        if(mlist ==null || mlist.size() <2) return;

        Collections.sort(mlist, new Comparator<BaseClock>() {
            @Override
            public int compare(BaseClock clockOne, BaseClock clockTwo) {

                // Lower run_state sorts first. Within the same state the earlier next run time
                // comes first, compared in whole minutes. Example: next times of 120000 ms and
                // 179999 ms both give 2 minutes, so the pair ties and keeps its existing order.
                long state = clockOne.mClock.run_state - clockTwo.mClock.run_state;
                //先按状态排序；同状态再按下次运行时间
                if (state == 0) {

                    long a = clockOne.GetNextTime()/1000/60;
                    long b = clockTwo.GetNextTime()/1000/60;
                    return (int)(a - b);
                } else {
                    return (int) state;
                }
            }
        });
    }


    //获取内存表中所有动作
    public List<BaseClock >  findAll()
    {
        // Returns mlist itself, so callers see later changes, and their own edits change this
        // cache.
        return mlist;
    }

    //获取单个闹铃
    public BaseClock GetOne(long ID)
    {
        BaseClock result = null;
        // Reads straight from the database, not from mlist, and returns a new object even if the
        // clock is already in the list.
        String sql = "select * from tb_clocks where ID = " + ID;
        Cursor cursor = mDbTool.queryData2Cursor(sql, null);;
        if (cursor != null && cursor.getCount() > 0) {
            result  = new BaseClock(this);
            result.InitData(cursor);
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    //-----------------逻辑删除到回收站,state=1
    public boolean DeleteToRecle(String myguid)
    {
        ContentValues valu = new ContentValues();
        // state 1 puts the clock in the recycle bin, which loadClocks excludes. IsChanged and
        // LastEditUTC are set with it and DelayToTime is cleared. The result is true if at least
        // one row with this GUID was updated.
        valu.put("state", 1);
        valu.put("IsChanged", 1);
        valu.put("LastEditUTC",  timeFun.getNowUTC());
        valu.put("DelayToTime", 0);
        int iSeffAff = mDbTool.updataData("tb_clocks", valu, "MY_GUID=" + DatabaseUtils.sqlEscapeString(myguid));
        return iSeffAff != 0;
    }

    //-----------------逻辑删除,DeleteFlag2
    public boolean Delete(long ID)
    {
        ContentValues valu = new ContentValues();
        // DeleteFlag2 hides the row from loadClocks while keeping it in the table.
        valu.put("DeleteFlag2", 1);
        valu.put("IsChanged", 1);
        valu.put("DelayToTime", 0);
        valu.put("LastEditUTC",  timeFun.getNowUTC());
        int iSeffAff = mDbTool.updataData("tb_clocks", valu, "ID=" + ID);
        return iSeffAff != 0;
    }

    //--------删除闹铃数据表,正式删除
    public boolean  DeleteFromDb(String MY_GUID)
    {
        boolean result = false;
        try
        {
            // The deleted-row count is ignored: true means only that no exception was thrown, even
            // if no row matched.
            mDbTool.deleteData("tb_clocks", "MY_GUID = ?", new String[]{MY_GUID});
            result = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    //获取用户列表
    public String[] GetUserNames()
    {
        // IsLogin desc puts logged-in users first. With no users the method returns null, not an
        // empty array.
        String sql = "Select * from tb_Users order by IsLogin desc";
        Cursor cursor = mDbTool.queryData2Cursor(sql, null);

        if(cursor != null && cursor.getCount()>0)
        {
            String[] arr = new String[cursor.getCount()];
            int i = 0;
            while(!cursor.isAfterLast()) {
                arr[i] = cursor.getString(cursor.getColumnIndex("UName"));
                i++;
                cursor.moveToNext();
            }
            cursor.close();
            return arr;
        }
        if(cursor != null )cursor.close();
        return null;
    }

    //闹铃管理
    //-------------------获取动作
    private BaseClock GetClockAt(int col)
    {
        // An out-of-range index gives null instead of throwing.
        if(col <0 || col >= mlist.size()) return null;
        return  mlist.get(col);
    }
    //-------------------根据ID获取动作
    public BaseClock GetClockByID(long ID)
    {
        if(mlist ==null ) return null;
        for(int i=0; i < mlist.size(); i++)
        {
            if(mlist.get(i).mClock.ID == ID)
            {
                return mlist.get(i);
            }
        }
        return null;
    }
    //------------------根据Guid获取动作索引号，未找到返回-1
    public int GetIndexByGuid(String stgGuid)
    {
        if(mlist ==null ) return -1;
        for(int i=0; i < mlist.size(); i++)
        {
            if(mlist.get(i).mClock.MY_GUID.equals( stgGuid))
            {
                return i;
            }
        }
        return -1;
    }

    //------添加
    public void AddToList(BaseClock clock, boolean fromSync)
    {
        if(clock == null) return;
        // A new clock goes to the front without re-sorting. Its alarm is armed here only when it
        // came from sync.
        mlist.add(0, clock);
        if(fromSync)
        {
            clock.resetAlarm();
        }

    }

    //-----修改
    public void ModifyToList(BaseClock clock, boolean fromSync)
    {
        // Matches by GUID, not ID: an unknown GUID is added at the front, and a known one is
        // replaced at the same index.
        int iPos = GetIndexByGuid(clock.mClock.MY_GUID);
        if(iPos == -1)
        {
            //添加
            AddToList(clock, fromSync);
        }
        else
        {
            //替换原有
            mlist.set(iPos, clock);
            if(fromSync)
            {
                clock.resetAlarm();
            }

        }
    }
    //-----删除
    public void DeleteToList(String MyGuid, boolean inResetAlarm)
    {
        int iPos = GetIndexByGuid(MyGuid);
        if(iPos != -1)
        {
            BaseClock node = GetClockAt(iPos);
            //取消闹铃
            if(inResetAlarm && node.mClock.run_state == 0)
            {
                baseFun.cancelAlarm((int)node.mClock.ID);
            }
            mlist.remove(iPos);
        }
    }

//config配置相关 开始
//---------------------------------------------
//  配置数据管理
//---------------------------------------------
//InForceRead=false,只读缓存数据，不存在返回空串。 InForceRead=true ，检查超时，超时返回空串;否则返回 inMaxSeconds 范围内的数据
public String  GetConfig(String sDataKey, boolean InForceRead, int inMaxSeconds)
{

    // Returns "" when the key is missing, the value is empty, or the entry is out of range. With
    // InForceRead, age is now minus lasteditutc and must satisfy 0 < age < inMaxSeconds. For
    // example, saved at 100, now 103 and inMaxSeconds 5 gives age 3, so the value is returned.
    String sql = "select * from tb_configs where datakey=?";
    // If several rows share a key, only the first is read. The key is bound as an argument, so it
    // needs no escaping.
    Cursor cursor = mDbTool.queryData2Cursor(sql, new String[]{sDataKey});

    if (cursor != null && cursor.getCount() > 0) {
        if(InForceRead){
            long iLastEditUTC = cursor.getLong(cursor.getColumnIndex("lasteditutc"));
            //是否超时
            long iNowUTC = timeFun.getNowUTC();
            long dUTC = iNowUTC - iLastEditUTC;
            // The lower bound is strict. A value saved in the current second has age 0 and counts
            // as expired, and so does one whose lasteditutc lies in the future.
            if(dUTC > 0 && dUTC < inMaxSeconds) {
                String sDataValue = cursor.getString(cursor.getColumnIndex("datavalue"));
                if (!baseFun.isStringEmpty(sDataValue)) {
                    cursor.close();
                    return sDataValue;
                }
            }
        } else {
            String sDataValue = cursor.getString(cursor.getColumnIndex("datavalue"));
            if (!baseFun.isStringEmpty(sDataValue)) {
                cursor.close();
                return sDataValue;
            }
        }
    }
    if (cursor != null)
        cursor.close();
    return "";
}

//保存数据
public boolean SaveConfig(String strKey, String strValue)
{

     String sql1 = "select * from tb_configs where datakey=?";
     Cursor cursor = mDbTool.queryData2Cursor(sql1, new String[]{strKey});

     // Existence is checked first because tb_configs has no unique constraint on datakey, so a
     // plain insert would add duplicates.
     boolean inUser = (cursor != null && cursor.getCount() > 0) ? true  : false;
     if (cursor != null)
         cursor.close();

     ContentValues values = new ContentValues();
     //几列数据
     values.put("datakey", strKey);
     values.put("datavalue", strValue);
     values.put("lasteditutc",  timeFun.getNowUTC());

     //存在，修改;不存在添加
     if(inUser)
     {
         // Updates every row with this key, escaped because updataData takes no bind arguments.
         // The result is false if no row changed.
         int iRet = mDbTool.updataData("tb_configs", values, "datakey=" + DatabaseUtils.sqlEscapeString(strKey));
         return iRet == 0 ? false : true;
     }
     else
     {
         long iID = mDbTool.insertData("tb_configs", values);
         // The result is false only when insertData returned 0, which happens when the database is
         // closed.
         return iID == 0 ? false : true;
     }
}
//-------config配置相关  结束
}
