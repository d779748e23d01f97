/*
 * Stand-in for the cloud sync service: clocks (www.clock-sync.example/clocksync/) and cars
 * (www.sync-host.example/clocksync/car/), kept per user with a change stamp. The sync token the
 * app holds (LastSyncTime) is the stamp GetSyncTime.php handed out; GetUpdateRecord.php returns
 * what changed after it. Record layouts: sync/Sync.java (ClockToStru, ClockToStr) and SyncCar.java.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps clocks and cars in static in-memory maps, keyed by user id and then GUID, and serves them
 * through the HTTP handlers that register binds. Each handler synchronizes on the class and
 * answers error_login when Members.check rejects the login. An upload rebuilds each clock record
 * into download field order. A deletion stores a copy of the record with DeleteFlag2 set to "1".
 * Every write takes the next value of one global counter. A download returns, as '|'-terminated
 * fields, the user's records whose counter exceeds LastSyncTime, leaving out deleted ones when
 * that token is 0. syncTime returns the current counter followed by "_ok".
 */
class SyncStore {
    /** The download record (GetUpdateRecord.php), 66 fields; "" marks reserved ones. */
    static final String[] DOWN = {"sType", "DeleteFlag2", "MY_GUID", "clock_name", "clock_type", "LastEditUTC",
            "DeskTopX", "clock_content", "start_time", "stop_date", "warm_voice", "warm_sec", "state", "appPath",
            "round_type", "round_days", "interval_Miniter", "every_month", "every_day", "addDate",
            "bringForwardWarm", "poffType", "bCalendarType", "stopYear", "stopMonth", "stopDay", "stopHours",
            "stopMinitues", "stopSecond", "DeskTopShow", "DeskTopY", "Desk_Top", "Desk_Lock", "Desk_Trans",
            "interval_sec", "stop_date1", "stop_date2", "stop_date3", "stop_date4", "stop_date5", "stop_date6",
            "stop_date7", "interval_begin_Type", "run_state", "AppParameters", "DelayToTime", "bTellTime",
            "ValidStart", "ValidEnd", "ValidState", "GROUP_GUID", "Scenes", "impLevel", "shift_format", "OnDevice",
            "urls", "", "", "", "jumpType", "SkipTime", "warm_voice_pc_costom", "warm_voice_android_costom", "", "", ""};

    /** The upload record (up_note_modify.php), 66 fields in another order. */
    static final String[] UP = {"clock_type", "clock_name", "clock_content", "start_time", "stop_date",
            "warm_voice", "warm_sec", "state", "appPath", "round_type", "round_days", "interval_Miniter",
            "every_month", "every_day", "addDate", "bringForwardWarm", "poffType", "bCalendarType", "stopYear",
            "stopMonth", "stopDay", "stopHours", "stopMinitues", "stopSecond", "DeskTopShow", "DeskTopX", "DeskTopY",
            "Desk_Top", "Desk_Lock", "Desk_Trans", "interval_sec", "stop_date1", "stop_date2", "stop_date3",
            "stop_date4", "stop_date5", "stop_date6", "stop_date7", "interval_begin_Type", "run_state",
            "AppParameters", "DelayToTime", "bTellTime", "ValidStart", "ValidEnd", "ValidState", "LastEditUTC",
            "MY_GUID", "GROUP_GUID", "Scenes", "impLevel", "shift_format", "OnDevice", "urls", "", "", "",
            "jumpType", "SkipTime", "warm_voice_pc_costom", "warm_voice_android_costom", "", "", "", "", ""};

    /** Download fields that hold text; the others are numbers or times, "0" when unset. */
    static final List<String> TEXT = Arrays.asList("MY_GUID", "clock_name", "clock_content", "stop_date", "appPath",
            "round_days", "stop_date1", "stop_date2", "stop_date3", "stop_date4", "stop_date5", "stop_date6",
            "stop_date7", "AppParameters", "ValidStart", "ValidEnd", "shift_format", "urls", "warm_voice_pc_costom", "");

    static final int CAR_FIELDS = 16;
    static final int CAR_DELETE = 8;

    static class Rec {
        String[] f;
        long stamp;
    }

    static final Map<Integer, Map<String, Rec>> clocks = new HashMap<>();
    static final Map<Integer, Map<String, Rec>> cars = new HashMap<>();
    static long stamp = 0;

    static void register() {
        String c = "www.clock-sync.example/clocksync/";
        StubServer.on(c + "GetUpdateRecord.php", (ex, p) -> download(ex, p, clocks, 1));
        StubServer.on(c + "up_note_modify.php", SyncStore::modifyClocks);
        StubServer.on(c + "up_note_del.php", SyncStore::deleteClocks);
        StubServer.on(c + "GetSyncTime.php", SyncStore::syncTime);
        String car = "www.sync-host.example/clocksync/car/";
        StubServer.on(car + "GetUpdateRecord.php", (ex, p) -> download(ex, p, cars, CAR_DELETE));
        StubServer.on(car + "up_modify.php", SyncStore::modifyCars);
    }

    static int at(String name) {
        return Arrays.asList(DOWN).indexOf(name);
    }

    /** A new clock's download record with every field set to a value the app can parse. */
    static String[] newClock() {
        String[] f = new String[DOWN.length];
        for (int i = 0; i < f.length; i++)
            f[i] = TEXT.contains(DOWN[i]) ? "" : "0";
        f[at("sType")] = "2";
        f[at("clock_type")] = "1";
        f[at("warm_voice")] = "默认铃声";
        f[at("warm_sec")] = "60";
        f[at("GROUP_GUID")] = "0";
        f[at("Scenes")] = "0";
        f[at("warm_voice_android_costom")] = "none";
        return f;
    }

    /** Records are '|'-terminated fields, one after the other. */
    static String join(String[] f) {
        StringBuilder sb = new StringBuilder();
        for (String s : f)
            sb.append(s).append('|');
        return sb.toString();
    }

    /** Like baseFun.decodeCString: split on '|', dropping only a final empty piece; then cut into records. */
    static List<String[]> split(String s, int width) {
        List<String[]> recs = new ArrayList<>();
        if (s == null)
            return recs;
        String[] all = s.split("\\|", -1);
        int n = all[all.length - 1].isEmpty() ? all.length - 1 : all.length;
        for (int i = 0; i + width <= n; i += width)
            recs.add(Arrays.copyOfRange(all, i, i + width));
        return recs;
    }

    /** Undoes Sync.EncodeForUpdate except for '|', which stays escaped in the download record. */
    static String unescape(String s) {
        return s.replace("#mja_percent#", "%").replace("#mja_and#", "&").replace("#mja_add#", "+");
    }

    static void store(Map<Integer, Map<String, Rec>> all, int user, String guid, String[] f) {
        Rec r = new Rec();
        r.f = f;
        r.stamp = ++stamp;
        all.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(guid, r);
    }

    /** Records changed after the token; deleted ones are left out for a first sync (token 0). */
    static synchronized void download(HttpExchange ex, Map<String, String> p, Map<Integer, Map<String, Rec>> all,
                                      int deleteField) throws IOException {
        Members.User u = Members.check(p.get("UserID"), p.get("pd"));
        if (u == null) {
            StubServer.text(ex, "error_login");
            return;
        }
        long since;
        try {
            since = Long.parseLong(p.get("LastSyncTime"));
        } catch (NumberFormatException e) {
            StubServer.text(ex, "error");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Rec r : all.getOrDefault(u.id, new HashMap<>()).values())
            if (r.stamp > since && !(since == 0 && r.f[deleteField].equals("1")))
                sb.append(join(r.f));
        StubServer.text(ex, sb.length() == 0 ? "no_sync" : sb.toString());
    }

    static synchronized void modifyClocks(HttpExchange ex, Map<String, String> p) throws IOException {
        Members.User u = Members.check(p.get("UserID"), p.get("pd"));
        if (u == null) {
            StubServer.text(ex, "error_login");
            return;
        }
        List<String> up = Arrays.asList(UP);
        for (String[] rec : split(p.get("strNotes"), UP.length)) {
            String[] f = new String[DOWN.length];
            for (int i = 0; i < f.length; i++)
                f[i] = DOWN[i].isEmpty() || up.indexOf(DOWN[i]) < 0 ? "" : unescape(rec[up.indexOf(DOWN[i])]);
            f[at("sType")] = "2";
            f[at("DeleteFlag2")] = "0";
            store(clocks, u.id, f[at("MY_GUID")], f);
        }
        StubServer.text(ex, "ok");
    }

    static synchronized void deleteClocks(HttpExchange ex, Map<String, String> p) throws IOException {
        Members.User u = Members.check(p.get("UserID"), p.get("pd"));
        if (u == null) {
            StubServer.text(ex, "error_login");
            return;
        }
        Map<String, Rec> mine = clocks.getOrDefault(u.id, new HashMap<>());
        for (String guid : p.getOrDefault("delNotesGUID", "").split(",")) {
            Rec r = mine.get(guid);
            if (r != null) {
                String[] f = r.f.clone();
                f[at("DeleteFlag2")] = "1";
                store(clocks, u.id, guid, f);
            }
        }
        StubServer.text(ex, "ok");
    }

    static synchronized void modifyCars(HttpExchange ex, Map<String, String> p) throws IOException {
        Members.User u = Members.check(p.get("UserID"), p.get("pd"));
        if (u == null) {
            StubServer.text(ex, "error_login");
            return;
        }
        for (String[] f : split(p.get("cars"), CAR_FIELDS)) {
            f[1] = unescape(f[1]);
            store(cars, u.id, f[0], f);
        }
        StubServer.text(ex, "ok");
    }

    /** The new token: the last stamp handed out, followed by "_ok". */
    static synchronized void syncTime(HttpExchange ex, Map<String, String> p) throws IOException {
        boolean known;
        synchronized (Members.class) {
            known = p.get("UserID") != null && p.get("UserID").matches("\\d+")
                    && Members.users.containsKey(Integer.valueOf(p.get("UserID")));
        }
        StubServer.text(ex, known ? stamp + "_ok" : "error");
    }
}
