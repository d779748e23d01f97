/*
 * Creates and migrates the app's SQLite file db.db at schema version 7. A fresh install creates
 * tb_clocks and tb_Users, then runs the same step methods an upgrade uses. Both paths therefore
 * end with tb_configs, the added tb_clocks columns, tb_local_music and tb_car_limit. onUpgrade
 * runs each step above the old version in ascending order. The column steps check for existing
 * columns first, while the table steps create their tables without checking.
 */
package com.valnerex.www.mjaclock.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnerex.www.mjaclock.fun.baseFun;

/**
 -----------------------------------------------------------
 -- 数据库基础创建
 -----------------------------------------------------------
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    //数据库名称
    private static String name = "db.db";
    //版本号
    private static int version = 7;

    /**
     * Passing version 7 makes SQLiteOpenHelper, on first open, call onCreate for a new file or
     * onUpgrade when the stored version is lower.
     */
    public DbOpenHelper(Context context)
    {
        //CursorFactory设置为null,使用默认值
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sliteDatabase) {

        sliteDatabase.execSQL("create table tb_clocks( ID integer primary key autoincrement, clock_type integer, clock_name text, clock_content text, start_time integer, stop_date_once integer, stop_date varchar(50), warm_voice text,warm_sec integer, " +
                "state integer default 0, appPath text, round_type integer, round_days varchar(100), interval_Miniter integer," +
                "every_month integer, every_day integer, addDate integer, bringForwardWarm integer default 0, poffType integer default 1, bCalendarType integer default 0," +
                "stopYear integer default 0, stopMonth integer default 0, stopDay integer default 0, stopHours integer default 0, stopMinitues integer default 0, stopSecond integer default 0," +
                "DeskTopShow integer default 0, DeskTopX integer default -1, DeskTopY integer default -1, Desk_Top integer default 0, Desk_Lock integer default 0, Desk_Trans integer default 204,interval_sec integer default 0, " +
                "stop_date1 varchar(50), stop_date2 varchar(50), stop_date3 varchar(50), stop_date4 varchar(50), stop_date5 varchar(50), stop_date6 varchar(50), stop_date7 varchar(50), " +
                "interval_begin_Type integer default 0, run_state integer default 0, AppParameters varchar(30), DelayToTime integer, bTellTime integer default 0," +
                "ValidStart varchar(50), ValidEnd varchar(50), ValidState integer default 0, " +
                "UserID integer default 0, LastEditUTC integer default 0, DeleteFlag2 integer default 0," +
                "MY_GUID varchar(50) not null, GROUP_GUID varchar(50) not null, Scenes varchar(255), impLevel integer default 0, shift_format text," +
                "OnDevice integer default 0, IsChanged integer default 0, urls text)");
        sliteDatabase.execSQL("create table tb_Users( ID integer primary key autoincrement, UName varchar(200) not null, Pwd varchar(40) not null, UserID integer default 0, IsLogin integer default 0, LastSyncTimePos varchar(200) not null, " +
                "user_header blob, user_header_addDate int default 0,cnname nvarchar(200), sex integer default 0, " +
                "integral integer default 0, nextIntegral integer default 0, checkinDate varchar(60)," +
                "intoo text, levelName nvarchar(100), stars integer default 0, payMem integer default 0, memLevel integer default 0)");

        // These steps run in the same order as in onUpgrade, so new and upgraded databases end up
        // with the same tables and columns.
        addConfig(sliteDatabase);
        updateTo5(sliteDatabase);
        updateTo6(sliteDatabase);
        updateTo7(sliteDatabase);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each check stands alone, so an old database picks up every later step. From version 4 it
        // runs updateTo5, updateTo6 and updateTo7; from 2 it also gets addConfig, which versions 3
        // and 4 skip.
        if (oldVersion <= 2)
            addConfig(db);
        if (oldVersion < 5)
            updateTo5(db);
        if (oldVersion < 6)
            updateTo6(db);
        if (oldVersion < 7)
            updateTo7(db);

    }

    //创建配置表
    private void addConfig(SQLiteDatabase db) {
        db.execSQL("create table tb_configs( ID integer primary key autoincrement, datakey text, datavalue text, lasteditutc integer default 0)");
    }

    //添加字段 SkipTime、jumpType
    private void updateTo5(SQLiteDatabase db) {
        // Adding a column only when it is missing lets this step run after onCreate, or on a
        // partly upgraded table, without failing on a duplicate column.
        if(! checkColumnExist1(db, "tb_clocks", "SkipTime"))
        {
            db.execSQL("ALTER TABLE tb_clocks add SkipTime integer default 0");
            db.execSQL("update tb_clocks set SkipTime = 0");
        }

        if(! checkColumnExist1(db, "tb_clocks", "jumpType"))
        {
            db.execSQL("ALTER TABLE tb_clocks add jumpType integer default 0");
            db.execSQL("update tb_clocks set jumpType = 0");
        }
    }

    //自定义提醒声音字段及本地音乐表
    private void updateTo6(SQLiteDatabase db) {

        //提醒声音方案
        if(! checkColumnExist1(db, "tb_clocks", "warm_voice_android_costom"))
        {
            // Only the android column is checked; both columns are added together under that one
            // check.
            db.execSQL("ALTER TABLE tb_clocks add warm_voice_android_costom text default 'none'");
            db.execSQL("ALTER TABLE tb_clocks add warm_voice_pc_costom text default 'none'");
            db.execSQL("update tb_clocks set warm_voice_android_costom = 'none', warm_voice_pc_costom='none'");

            //非系统声音改为默认铃声，原声音保存到 warm_voice_pc_costom
            try {

                // Any error while moving voices is swallowed, leaving the new columns in place and
                // keeping the rows updated so far.
                String sql = "select * from tb_clocks";
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String oldVoice = cursor.getString(cursor.getColumnIndex("warm_voice"));
                        int id = cursor.getInt(cursor.getColumnIndex("ID"));
                        // A non-system voice moves into warm_voice_pc_costom and warm_voice gets
                        // the default ringtone name. The old value is bound as an argument, so
                        // quotes in it cause no trouble.
                        if(!baseFun.IsSystemVoice(oldVoice)) {
                            db.execSQL("update tb_clocks set warm_voice='默认铃声', warm_voice_pc_costom = ?"
                                    + " where ID=" + id, new Object[]{oldVoice});
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            catch (Exception exp)
            {
            }
        }

        //本地音乐表
        db.execSQL("create table tb_local_music( id integer primary key autoincrement, music_path text, music_name text)");
    }

    private void updateTo7(SQLiteDatabase db)
    {
        //车辆限行表
        db.execSQL("create table tb_car_limit( ID integer primary key autoincrement, license_plate_number varchar(50) not null, warn_type integer default 0, warn_weekdays varchar(50) not null,"
                + " warn_dan_shuang integer default 0, is_changed int default 0,is_jump_holiday integer default 0, is_jump_weekday integer default 0,"
                + " user_id integer default 0, my_guid varchar(50) not null,"
                + " last_edit_utc integer default 0, is_delete integer default 0)");
    }


    //检查字段是否存在
    private boolean checkColumnExist1(SQLiteDatabase db, String tableName, String column) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still exposes the table's column names, and
            // getColumnIndex gives -1 for a missing one. Any error, such as a missing table,
            // yields false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            result = null != cursor && -1 != cursor.getColumnIndex(column);
        } catch (Exception e) {
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
