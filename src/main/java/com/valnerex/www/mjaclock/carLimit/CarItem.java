/*
 * Models one vehicle restriction rule and maps it to and from rows of tb_car_limit. Every write is
 * keyed by a guid plus the current user's UserID from DbAccess. CheckLimit asks _CheckLimitDay
 * about today and then tomorrow. That helper first exempts weekends and holidays when their flags
 * are 1, then applies either the weekday list or the odd/even day rule, as chosen by warn_type.
 * Writes marked as sync set is_changed and stamp last_edit_utc with the current time.
 */
package com.valnerex.www.mjaclock.carLimit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;

import java.util.Calendar;

public class CarItem {
    public long ID=0;
    /**
     * Each new instance gets its own value from baseFun.CreateGuid, and ReadToModel replaces it
     * with the stored one.
     */
    public String my_guid= baseFun.CreateGuid();
    public String license_plate_number="";
    public int warn_type=0;//0，按星期1. 按奇数偶数
    /**
     * Holds Calendar.DAY_OF_WEEK numbers as text, and a day is restricted when its number appears
     * anywhere in the string. For example, Monday is 2 and Friday is 6, so "26" restricts both.
     */
    public String warn_weekdays ="";
    public int warn_dan_shuang=0; //按奇数偶数 0表示奇数，1表示偶数
    public int is_jump_weekday =1;
    public int is_jump_holiday =1;
    public long last_edit_utc=0;
    public int is_delete=0;
    public void ReadToModel(Cursor c) {
        ID=c.getLong(c.getColumnIndex("ID"));
        my_guid=c.getString(c.getColumnIndex("my_guid"));
        license_plate_number=c.getString(c.getColumnIndex("license_plate_number"));
        warn_type =c.getInt(c.getColumnIndex("warn_type"));
        warn_weekdays=c.getString(c.getColumnIndex("warn_weekdays"));
        warn_dan_shuang=c.getInt(c.getColumnIndex("warn_dan_shuang"));
        is_jump_holiday =c.getInt(c.getColumnIndex("is_jump_holiday"));
        is_jump_weekday =c.getInt(c.getColumnIndex("is_jump_weekday"));
        last_edit_utc=c.getLong(c.getColumnIndex("last_edit_utc"));
        is_delete=c.getInt(c.getColumnIndex("is_delete"));
    }
    /**
     * Soft delete of the row named by the guid argument, not by this object's my_guid. The row is
     * flagged is_delete and is_changed with a fresh timestamp. True means updataData returned more
     * than zero.
     */
    public boolean DeleteToReclye(DbAccess dba,String guid) {
        ContentValues values = new ContentValues();
        values.put("is_changed",1);
        values.put("last_edit_utc", timeFun.getNowUTC());
        values.put("is_delete",1);
        return dba.mDbTool.updataData("tb_car_limit", values, "my_guid=" + DatabaseUtils.sqlEscapeString(guid) + " and user_id="+dba.mCurUser.UserID) > 0;
    }
    /**
     * Removes the row outright and sets no sync flag. False comes only from an exception thrown
     * during the delete.
     */
    public boolean DeleteToDB(DbAccess dba,String guid){
        try {
            dba.mDbTool.deleteDataBySql("delete from tb_car_limit where my_guid = " + DatabaseUtils.sqlEscapeString(guid) + " and user_id="+dba.mCurUser.UserID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public boolean UpdateToToDB(DbAccess dba,boolean is_sync) {
        ContentValues values = new ContentValues();
        values.put("license_plate_number", license_plate_number);
        values.put("warn_type", warn_type);
        values.put("warn_weekdays", warn_weekdays);
        values.put("warn_dan_shuang", warn_dan_shuang);
        values.put("is_jump_holiday", is_jump_holiday);
        values.put("is_jump_weekday", is_jump_weekday);
        values.put("last_edit_utc", last_edit_utc);
        // ContentValues keeps the last put for each key, so a synced write replaces the copied
        // last_edit_utc with the current time.
        if(is_sync) {
            values.put("is_changed",1);
            values.put("last_edit_utc", timeFun.getNowUTC());
        }
        // Only the current user's row carrying this object's my_guid is targeted. The value from
        // updataData is not looked at, and true is returned.
        dba.mDbTool.updataData("tb_car_limit", values, "my_guid=" + DatabaseUtils.sqlEscapeString(my_guid) + " and user_id="+dba.mCurUser.UserID);
        return true;
    }
    public boolean AddToDB(DbAccess dba,boolean is_sync) {
        ContentValues values = new ContentValues();
        values.put("my_guid",my_guid);
        values.put("license_plate_number", license_plate_number);
        values.put("warn_type", warn_type);
        values.put("warn_weekdays", warn_weekdays);
        values.put("warn_dan_shuang", warn_dan_shuang);
        values.put("is_jump_holiday", is_jump_holiday);
        values.put("is_jump_weekday", is_jump_weekday);
        values.put("last_edit_utc", last_edit_utc);
        values.put("is_delete", is_delete);
        values.put("user_id", dba.mCurUser.UserID);
        if(is_sync) {
            values.put("is_changed",1);
            values.put("last_edit_utc", timeFun.getNowUTC());
        }
        return (dba.mDbTool.insertData("tb_car_limit", values) > 0);
    }
    private boolean _CheckLimitDay(Calendar calendar){
        int dw=calendar.get(Calendar.DAY_OF_WEEK);
        int limitFlag=0;
        // Both exemptions are checked before any rule. With is_jump_weekday at 1, a Saturday is
        // never restricted, whatever warn_weekdays holds.
        if(is_jump_weekday==1) {//周末不限行
            if (dw == Calendar.SATURDAY || dw == Calendar.SUNDAY)
                return  false;
        }
        if(is_jump_holiday==1) {//节假日不限行
            if (1==timeFun.CheckHoliday(calendar))
                return  false;
        }
        if(warn_type==0) {
            if(warn_weekdays.contains(String.valueOf(dw)))
                limitFlag=1;
        }else{
            // Odd/even mode uses the day of the month. With warn_dan_shuang 0 the 15th is
            // restricted (15 % 2 == 1); with 1 the 16th is.
            int dm=calendar.get(Calendar.DAY_OF_MONTH);
            if(warn_dan_shuang==0){
                if(dm % 2==1) limitFlag=1;
            }else{
                if(dm % 2==0) limitFlag=1;
            }
        }
        if(limitFlag==1){
            //限行了
            return true;
        }else{
            //可以上路
            return false;
        }
    }
    //今明不限行 ――0
    //今日限行 —――1
    //明日限行————2
    public int CheckLimit(){
        Calendar calendar= timeFun.getNow();
        if(this._CheckLimitDay(calendar))
            return 1;
        // Calendar.add rolls over month ends, so after the 31st the next check sees day 1, which
        // counts as odd.
        calendar.add(Calendar.DATE, 1);
        if(this._CheckLimitDay(calendar))
            return 2;
        return 0;
    }
}
