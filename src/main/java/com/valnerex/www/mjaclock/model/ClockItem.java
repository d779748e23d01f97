/*
 * Holds one clock entry as public fields named after database columns. ReadToModel fills every
 * field from the current row of a Cursor by column name and tidies some values as it goes.
 * getWarmVoice then picks which sound value to use from the two voice fields. Before ReadToModel
 * runs, the string fields are null and the numbers are zero.
 */
package com.valnerex.www.mjaclock.model;

import android.database.Cursor;

import com.valnerex.www.mjaclock.fun.baseFun;

public class ClockItem {
    /**
     * Only clock_type has an explicit initial value; all other fields keep Java defaults until
     * ReadToModel is called.
     */
    public long ID;
    public int clock_type=0;//闹钟类型
    public String clock_name;//名称
    public String clock_content;//内容
    public long start_time;//起始时间
    public long stop_date_once;//重复结束日期
    public String stop_date;//一次性闹钟结束日期
    public String appPath;//某个程序路径
    public int round_type;//重复类型
    public String round_days;//每周每天循环
    public String warm_voice;//提示音
    public int warm_sec;//提醒时间
    public int state;//闹钟状态
    public int interval_Miniter;//时间间隔
    public int  every_month;
    public int  every_day;
    public long addDate;//添加时间
    public int bringForwardWarm;//提前提醒
    public int poffType;

    public int bCalendarType;//历法类型（农历／公历）

    public  int  stopYear;//周期闹钟结束日期
    public  int  stopMonth;//周期闹钟结束日期
    public  int  stopDay;//周期闹钟结束日期

    public int  stopHours;//重复完成小时
    public int  stopMinitues;//重复完成分钟
    public int  stopSecond;//重复完成秒数

    public int DeskTopShow;//是否显示桌面钟
    public int DeskTopX;
    public int DeskTopY;

    public int Desk_Top;//是否总在最顶端
    public int Desk_Lock;//是否锁定桌面钟
    public int Desk_Trans; //是否透明显示

    public int interval_sec;//间隔秒数

    public  String stop_date1;
    public  String stop_date2;
    public  String stop_date3;
    public  String stop_date4;
    public  String stop_date5;
    public  String stop_date6;
    public  String stop_date7;
    public  int  interval_begin_Type;//间隔起始基础时间 0:当前时间 1：定点时间

    public  int  run_state;//运行状态

    public  String   AppParameters;//程序参数
    public  long   DelayToTime;

    public int bTellTime;
    public String ValidStart;
    public String ValidEnd;

    public int  ValidState;//手机改成：完成状态

    public long   UserID;//用户id
    public long   LastEditUTC;//最新编辑时间（UTC时间）
    public int   DeleteFlag2;//删除标记
    public  String   MY_GUID;
    public  String   GROUP_GUID;

    public String Scenes;//应用场景代码
    public int impLevel;//重要程度（最高1~9最低）
    public String shift_format;//自动跳转时间格式

    public int OnDevice;//本地还是设备
    public int  IsChanged;//数据修改状态

    public String urls;//附带网址

    public  long   SkipTime;//手动跳过时间
    public  int   jumpType;//跳过类型 0：跳过一次，1：禁用，2:其它

    /**
     * After ReadToModel, warm_voice_pc_costom may hold the value moved out of warm_voice instead
     * of its own column's value.
     */
    public String warm_voice_android_costom;//定点客户录音原始文件名
    public String warm_voice_pc_costom;//定点客户录音原始文件名

    public  void ReadToModel(Cursor cursor)
    {
        // Columns are found by name, so their order in the query does not matter, but the cursor
        // must be on a row and expose every name read here.
        ID=cursor.getLong(cursor.getColumnIndex("ID"));
        clock_type=cursor.getInt(cursor.getColumnIndex("clock_type"));
        clock_name=cursor.getString(cursor.getColumnIndex("clock_name"));
        clock_content=cursor.getString(cursor.getColumnIndex("clock_content"));
        start_time=cursor.getLong(cursor.getColumnIndex("start_time"));
        stop_date_once=cursor.getLong(cursor.getColumnIndex("stop_date_once"));
        stop_date=cursor.getString(cursor.getColumnIndex("stop_date"));
        warm_voice=cursor.getString(cursor.getColumnIndex("warm_voice"));
        warm_sec=cursor.getInt(cursor.getColumnIndex("warm_sec"));
        state=cursor.getInt(cursor.getColumnIndex("state"));
        appPath=cursor.getString(cursor.getColumnIndex("appPath"));
        // appPath, round_days, AppParameters, ValidStart, ValidEnd, shift_format and urls are
        // turned from SQL NULL into empty strings, so string methods can be called on them; the
        // other strings, such as clock_name, MY_GUID and the stop_date columns, may still be null.
        if(appPath==null) appPath="";
        round_type=cursor.getInt(cursor.getColumnIndex("round_type"));
        round_days=cursor.getString(cursor.getColumnIndex("round_days"));
        if(round_days==null) round_days="";
        interval_Miniter=cursor.getInt(cursor.getColumnIndex("interval_Miniter"));
        every_month=cursor.getInt(cursor.getColumnIndex("every_month"));
        every_day=cursor.getInt(cursor.getColumnIndex("every_day"));
        addDate=cursor.getLong(cursor.getColumnIndex("addDate"));
        bringForwardWarm=cursor.getInt(cursor.getColumnIndex("bringForwardWarm"));
        poffType=cursor.getInt(cursor.getColumnIndex("poffType"));
        bCalendarType=cursor.getInt(cursor.getColumnIndex("bCalendarType"));
        stopYear=cursor.getInt(cursor.getColumnIndex("stopYear"));
        stopMonth=cursor.getInt(cursor.getColumnIndex("stopMonth"));
        stopDay=cursor.getInt(cursor.getColumnIndex("stopDay"));
        stopHours=cursor.getInt(cursor.getColumnIndex("stopHours"));
        stopMinitues=cursor.getInt(cursor.getColumnIndex("stopMinitues"));
        stopSecond=cursor.getInt(cursor.getColumnIndex("stopSecond"));

        DeskTopShow=cursor.getInt(cursor.getColumnIndex("DeskTopShow"));
        DeskTopX=cursor.getInt(cursor.getColumnIndex("DeskTopX"));
        DeskTopY=cursor.getInt(cursor.getColumnIndex("DeskTopY"));

        Desk_Top=cursor.getInt(cursor.getColumnIndex("Desk_Top"));//是否总在最顶端
        Desk_Lock=cursor.getInt(cursor.getColumnIndex("Desk_Lock"));//是否锁定桌面钟
        Desk_Trans=cursor.getInt(cursor.getColumnIndex("Desk_Trans"));//是否透明显示

        interval_sec=cursor.getInt(cursor.getColumnIndex("interval_sec"));

        stop_date1=cursor.getString(cursor.getColumnIndex("stop_date1"));
        stop_date2=cursor.getString(cursor.getColumnIndex("stop_date2"));
        stop_date3=cursor.getString(cursor.getColumnIndex("stop_date3"));
        stop_date4=cursor.getString(cursor.getColumnIndex("stop_date4"));
        stop_date5=cursor.getString(cursor.getColumnIndex("stop_date5"));
        stop_date6=cursor.getString(cursor.getColumnIndex("stop_date6"));
        stop_date7=cursor.getString(cursor.getColumnIndex("stop_date7"));

        interval_begin_Type=cursor.getInt(cursor.getColumnIndex("interval_begin_Type"));

        run_state=cursor.getInt(cursor.getColumnIndex("run_state"));

        AppParameters=cursor.getString(cursor.getColumnIndex("AppParameters"));
        if(AppParameters==null) AppParameters="";

        DelayToTime=cursor.getLong(cursor.getColumnIndex("DelayToTime"));

        bTellTime=cursor.getInt(cursor.getColumnIndex("bTellTime"));

        ValidStart=cursor.getString(cursor.getColumnIndex("ValidStart"));
        if(ValidStart==null) ValidStart="";
        ValidEnd=cursor.getString(cursor.getColumnIndex("ValidEnd"));
        if(ValidEnd==null) ValidEnd="";

        ValidState=cursor.getInt(cursor.getColumnIndex("ValidState"));

        UserID=cursor.getLong(cursor.getColumnIndex("UserID"));
        LastEditUTC=cursor.getLong(cursor.getColumnIndex("LastEditUTC"));
        DeleteFlag2=cursor.getInt(cursor.getColumnIndex("DeleteFlag2"));

        MY_GUID=cursor.getString(cursor.getColumnIndex("MY_GUID"));
        GROUP_GUID=cursor.getString(cursor.getColumnIndex("GROUP_GUID"));

        Scenes=cursor.getString(cursor.getColumnIndex("Scenes"));
        impLevel=cursor.getInt(cursor.getColumnIndex("impLevel"));

        shift_format=cursor.getString(cursor.getColumnIndex("shift_format"));
        if(shift_format==null) shift_format="";

        OnDevice=cursor.getInt(cursor.getColumnIndex("OnDevice"));

        IsChanged=cursor.getInt(cursor.getColumnIndex("IsChanged"));

        urls=cursor.getString(cursor.getColumnIndex("urls"));
        if(urls==null) urls="";

        SkipTime=cursor.getLong(cursor.getColumnIndex("SkipTime"));
        jumpType=cursor.getInt(cursor.getColumnIndex("jumpType"));

        warm_voice_android_costom=cursor.getString(cursor.getColumnIndex("warm_voice_android_costom"));

        warm_voice_pc_costom=cursor.getString(cursor.getColumnIndex("warm_voice_pc_costom"));

        // This step must follow the reading of both voice columns: a warm_voice that
        // baseFun.IsSystemVoice rejects replaces the warm_voice_pc_costom just read, and
        // warm_voice becomes the fixed default-ringtone name.
        if( !baseFun.IsSystemVoice(warm_voice) )
        {
            warm_voice_pc_costom=warm_voice;
            warm_voice="默认铃声";
        }

    }

    //获取提示音真实路径
    public  String  getWarmVoice()
    {
        // The literal "none" means there is no Android custom recording, so warm_voice is used;
        // any other value, including an empty one, is returned as the sound to play.
        if( warm_voice_android_costom.equals("none") )
        {
            return  warm_voice;
        }

        return  warm_voice_android_costom;
    }

}
