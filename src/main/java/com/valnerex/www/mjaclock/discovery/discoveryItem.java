/*
 * Models one downloadable clock entry from the discovery list: its display text, preview images
 * fetched on demand, a pipe-delimited clock definition parsed once into a ClockItem, and a cached
 * answer to whether a local clock with the same name exists. GetClock must produce a clock before
 * InsertToDb can add it. A successful insert marks the entry as existing, so CheckIsExsit
 * afterwards returns true without scanning the clock list.
 */
package com.valnerex.www.mjaclock.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.model.ClockItem;
import com.valnerex.www.mjaclock.sync.Sync;
import com.valnerex.www.mjaclock.tools.myPathUtils;

import java.util.List;

public class discoveryItem {
    public int iType = 0;
    public boolean bIsCRecommended = false;
    public long clickNum = 0;   //点击数
    public String strTitle = "";
    public String strImgSrc = "";
    public String strImgSrcBig = "";
    public String clock_format = "";
    public String clock_name = "";
    public int exsitFlag = -1; //-1未判断，0-不存在，1-存在

    private ClockItem mClockItem = null;//解析结果缓存

    BitmapDrawable bdImg = null;
    BitmapDrawable bdImgBig = null;
    BitmapDrawable bdForDetail = null;

    /**
     * Each preview drawable is fetched only while it is still null, so a repeated call retries
     * failed downloads and keeps the ones already loaded. bdForDetail is rebuilt from the big
     * image source on every call once bdImgBig exists.
     */
    public void loadImg( Context context)
    {
        String strDir = myPathUtils.getPathOnlineClockImgPath();
        if( bdImg == null)
        {
            Bitmap bmp = fileFun.downloadImgAndCatch( context, strImgSrc, strDir);
            if( bmp != null)
                bdImg = new BitmapDrawable(context.getResources(), bmp);
        }
        if( bdImgBig == null)
        {
            Bitmap bmp = fileFun.downloadImgAndCatch( context, strImgSrcBig, strDir);
            if( bmp != null)
                bdImgBig = new BitmapDrawable(context.getResources(), bmp);
        }
        if( bdImgBig != null)
        {
            Bitmap bmp = fileFun.downloadImgAndCatch( context, strImgSrcBig, strDir);
            if( bmp != null)
                bdForDetail = new BitmapDrawable(context.getResources(), bmp);
        }
    }

    //已解析过则直接返回缓存的闹钟
    public ClockItem GetClock()
    {
        // Only a successfully parsed, non-deleted record with flag 2 is cached. Every other
        // outcome leaves mClockItem null, so the string is parsed again on the next call.
        if( mClockItem != null) return mClockItem;

        if( clock_format.equals(""))
            return null;

        // Fields by position: 0 flag, 1 delete flag, 2 GUID, 3 encoded name, 4 type; live records
        // add 5 last-edit UTC and 6 DeskTopX, and ClockToStru reads the rest from index 7. A
        // missing field or a non-numeric value throws. For example, "1|0|g|n|3|..." returns null
        // because the flag is 1.
        List<String> store = baseFun.decodeCString(clock_format, '|');
        ClockItem newClock = new ClockItem();
        int flag = Integer.parseInt( store.get(0));
        newClock.DeleteFlag2 = Integer.parseInt( store.get(1));
        boolean bIsDel = newClock.DeleteFlag2==1;
        newClock.MY_GUID = store.get(2);
        newClock.clock_name = Sync.DecodeFromDown(store.get(3));
        newClock.clock_type = Integer.parseInt(store.get(4));

        if (!bIsDel) {
            newClock.LastEditUTC = Long.parseLong(store.get(5));
            newClock.DeskTopX = Integer.parseInt(store.get(6));

            if( flag == 2) {
                MainActivity.m_dbAcc.mSync.ClockToStru( newClock, store, 7);
                newClock.UserID = MainActivity.m_dbAcc.mCurUser.UserID;
                // The identity, owner and timestamps are replaced so the import becomes a new
                // local clock of the current user, marked as changed so the next sync uploads it.
                newClock.MY_GUID = baseFun.CreateGuid();
                newClock.LastEditUTC = timeFun.getNowUTC();
                newClock.IsChanged = 1;
                newClock.Scenes = "0";
                newClock.addDate = timeFun.getNowTimeMillis();
                newClock.start_time = timeFun.getNowTimeMillis();

                mClockItem = newClock;
                return mClockItem;
            }
        }
        return mClockItem;
    }

    public boolean InsertToDb()
    {
        ClockItem cc = GetClock();
        if( cc != null)
        {
            if( MainActivity.m_dbAcc.mSync.AddClock( mClockItem,1, mClockItem.UserID))
            {
                // Setting the flag here spares CheckIsExsit a rescan, and the sync started next
                // pushes the new record.
                exsitFlag = 1;

                MainActivity.m_dbAcc.mSync.StartSync();
                return true;
            }
        }
        return false;
    }
    public boolean CheckIsExsit()
    {
        // The result is computed once, so later changes to the clock list are not seen, and an
        // empty clock_name is stored as 0.
        if( exsitFlag != -1)
            return exsitFlag == 1;

        exsitFlag = 0;
        if( clock_name.equals(""))
            return exsitFlag == 1;

        for (BaseClock it : MainActivity.m_dbAcc.mlist) {
            // Exact, case-sensitive name comparison against the clocks held in m_dbAcc.mlist.
            if( it.mClock.clock_name.equals( clock_name)) {
                exsitFlag = 1;
                break;
            }
        }
        return exsitFlag == 1;
    }
}
