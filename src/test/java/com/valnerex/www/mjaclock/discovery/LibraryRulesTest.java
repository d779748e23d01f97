/*
 * Checks the discovery screen's reminder library, both offline and online: where its list comes
 * from, how rows pair up per tab, how an item's clock_format becomes a clock, and how an added
 * item is recognised. cache() stores the local JSON library OWN as the onlineclock config with a
 * chosen age. open() starts the activity and waits for its adapter or a toast, and rows() flattens
 * the shown rows into one string. Before each test MainActivity.m_dbAcc is replaced with a new
 * DbAccess that has the last user loaded, because the cache, the inserted clocks and the added
 * check all go through it.
 */
package com.valnerex.www.mjaclock.discovery;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.model.ClockItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.*;

/** The reminder library's rules: where the list comes from, its tabs and rows, a clock_format into a clock, "already added". */
public class LibraryRulesTest extends AppTest {
    /** Items a-f: a, b, d, f in group 7; c, e in group 8; all but d recommended. */
    static final String OWN = "[{\"group\":[{\"id\":7,\"classname\":\"七\"},{\"id\":8,\"classname\":\"八\"}],\"items\":["
            + item("a", 7, 1) + "," + item("b", 7, 1) + "," + item("c", 8, 1) + ","
            + item("d", 7, 0) + "," + item("e", 8, 1) + "," + item("f", 7, 1) + "]}]";

    /**
     * Title and clock name are both t. The clock_format is empty, the same as the empty case below
     * that yields no clock.
     */
    static String item(String t, int group, int rec) {
        return "{\"bIsCRecommended\":" + rec + ",\"clickNum\":1,\"classid\":" + group + ",\"strTitle\":\"" + t
                + "\",\"picurl\":\"\",\"pic_big\":\"\",\"clock_format\":\"\",\"clock_name\":\"" + t + "\"}";
    }

    @Before
    public void db() {
        // A static field, so each test replaces whatever an earlier test left there.
        MainActivity.m_dbAcc = new DbAccess(app());
        MainActivity.m_dbAcc.mCurUser.LoadLastUser(false, true);
    }

    /** Stores the library as the config saved ageSec seconds ago. */
    static void cache(String json, long ageSec) {
        MainActivity.m_dbAcc.SaveConfig("onlineclock", json);
        ContentValues v = new ContentValues();
        // Rewritten after SaveConfig so the stored age is ageSec seconds, for example 2*86400 for
        // a copy two days old.
        v.put("lasteditutc", timeFun.getNowUTC() - ageSec);
        MainActivity.m_dbAcc.mDbTool.updataData("tb_configs", v, "datakey='onlineclock'");
    }

    static discoveryActivity open() throws Exception {
        // Counted before the activity starts, so only a toast shown during this load ends the
        // wait.
        final int toasts = ShadowToast.shownToastCount();
        final discoveryActivity a = Robolectric.buildActivity(discoveryActivity.class).setup().get();
        // A failed load sets no adapter, so waiting on a new toast as well lets the no-network
        // case return.
        waitFor("the library", () -> a.adpter != null || ShadowToast.shownToastCount() > toasts);
        return a;
    }

    /** The list's rows: titles, a pair joined by ',', rows by '|'. */
    static String rows(discoveryActivity a) {
        StringBuilder sb = new StringBuilder();
        // A row whose itemTwo is null adds only its first title, so "a|b,c|e|f" is four rows with
        // b and c sharing one.
        for (discoveryItems r : a.mDataType)
            sb.append(sb.length() == 0 ? "" : "|").append(r.itemOne.strTitle)
                    .append(r.itemTwo == null ? "" : "," + r.itemTwo.strTitle);
        return sb.toString();
    }

    @Test
    public void listFromCacheServerOrStaleCopy() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, nothing cached gives a failure toast and no adapter, while a
        // two-day-old copy is still shown.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        discoveryActivity a = open();
        assertNull(a.adpter);
        assertEquals("加载数据失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        cache(OWN, 2 * 86400);
        // The first view lists only recommended items: d is left out, a takes a row alone and the
        // rest pair up in order.
        assertEquals("a|b,c|e|f", rows(open()));

        // online: a copy younger than a day is used as it is, in its tabs
        Shadows.shadowOf(cm).setActiveNetworkInfo(net);
        cache(OWN, 10);
        a = open();
        assertEquals("a|b,c|e|f", rows(a));
        // Three tabs: a tab with group id -1 first, then the library's groups 7 and 8 in their
        // JSON order.
        assertEquals(3, a.mGroups.size());
        assertEquals(-1, a.mGroups.get(0).groupid);
        assertEquals("七", a.mGroups.get(1).groupname);
        a.ShowDataByType(7);
        // A group tab lists all of its items, recommended or not, so d appears between b and f.
        assertEquals("a|b,d|f", rows(a));
        a.ShowDataByType(8);
        assertEquals("c|e", rows(a));

        // an older one is fetched again, and the server's reply stored
        cache(OWN, 2 * 86400);
        a = open();
        // The server's reply replaces OWN, both on screen and in the saved onlineclock config.
        assertTrue(rows(a), rows(a).startsWith("每天早上七点起床"));
        assertTrue(MainActivity.m_dbAcc.GetConfig("onlineclock", false, 0).contains("每小时喝一杯水"));
    }

    /** An item of the server's library, as the activity parses it. */
    static discoveryItem served(String clockName) {
        // Posts an empty form to the library service, then drops everything from the last '_' on
        // before parsing.
        String res = baseFun.submitPostData("https://api.clockservice.example/webService/clock/get_clock_fast.php",
                new HashMap<String, String>(), "utf-8");
        // A bare instance that is never started, used only for formatData and the mData list it
        // fills.
        discoveryActivity a = new discoveryActivity();
        assertTrue(a.formatData(res.substring(0, res.lastIndexOf('_'))));
        for (discoveryItem it : a.mData)
            if (it.clock_name.equals(clockName))
                return it;
        throw new AssertionError("no " + clockName);
    }

    @Test
    public void clockFormatIntoClockAndAlreadyAdded() throws Exception {
        discoveryItem water = served("喝水");
        ClockItem c = water.GetClock();
        assertEquals("喝水", c.clock_name);
        assertEquals("该喝水了", c.clock_content);
        assertEquals(5, c.round_type);
        assertEquals(60, c.interval_Miniter);
        assertEquals(1, c.IsChanged);
        assertFalse(c.MY_GUID.startsWith("lib-"));
        StringBuilder digits = new StringBuilder();   // a GUID's last ten are random digits, 9 too
        for (int i = 0; i < 100; i++) digits.append(baseFun.CreateGuid().substring(17));
        assertTrue(digits.toString().contains("9"));
        // GetClock keeps its result, so a second call returns the same ClockItem.
        assertSame(c, water.GetClock());

        // only a live clock record (flag 2, not deleted) gives a clock
        String f = water.clock_format;
        // Three broken formats: the first field changed to 1, the second field changed from 0 to
        // 1, and an empty string. Each yields no clock and no insert.
        for (String bad : new String[]{"1" + f.substring(1), f.replaceFirst("^2\\|0\\|", "2|1|"), ""}) {
            discoveryItem it = new discoveryItem();
            it.clock_format = bad;
            it.clock_name = "坏";
            assertNull(bad, it.GetClock());
            assertFalse(it.InsertToDb());
        }

        // added: by the clock's name, as any later copy of the library sees it
        assertFalse(water.CheckIsExsit());
        assertTrue(water.InsertToDb());
        assertTrue(water.CheckIsExsit());
        assertTrue(served("喝水").CheckIsExsit());
        assertFalse(served("眼保健操").CheckIsExsit());
        // Only the one successful insert reached mlist; the broken items added nothing.
        assertEquals(1, MainActivity.m_dbAcc.mlist.size());
    }
}
