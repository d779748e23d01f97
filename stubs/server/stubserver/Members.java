/*
 * Stand-in for the member service: register and login (url_reg, url_login), member info
 * (getmemInfo.php), the avatar upload (uploadHeader.php) and the avatars it serves, goto.php
 * (signs the user in and opens a page) and the forgotten-password page (url_find_pwd).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class Members {
    static class User {
        int id;
        String name;        // the e-mail address it registered with
        String pwd;         // the password as typed
        byte[] avatar;
        long avatarDate;    // UTC seconds of the upload, 0 for none
    }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static int nextId = 10001;

    static void register() {
        StubServer.on("www.sync-host.example/webService/member/reg.php", (ex, p) -> StubServer.text(ex, reg(p.get("username"), p.get("password"))));
        StubServer.on("www.sync-host.example/webService/member/login.php", (ex, p) -> StubServer.text(ex, login(p.get("uname"), p.get("pwd"))));
        StubServer.on("www.sync-host.example/webService/member/getmemInfo.php", (ex, p) -> StubServer.text(ex, memInfo(p)));
        StubServer.on("www.sync-host.example/webService/member/findpwd.php", Members::findPwd);
        StubServer.on("www.clockapp.example/data/avatar/uploadHeader.php", Members::upload);
        StubServer.on("www.clockapp.example/data/avatar/", Members::avatar);
        StubServer.on("www.alarmclock.example/webService/goto.php", Members::gotoPage);
    }

    /** Undoes baseFun.EncodeStr: Base64, then the XOR steps in reverse order; null if it is no Base64. */
    static String decodeStr(String s) {
        if (s == null)
            return null;
        String x;
        try {
            x = new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (char k : "yxcmj".toCharArray()) {
            char[] c = x.toCharArray();
            for (int i = 0; i < c.length; i++)
                if (c[i] != k)
                    c[i] ^= k;
            x = new String(c);
        }
        return x;
    }

    static String md5hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized User byName(String name) {
        for (User u : users.values())
            if (u.name.equalsIgnoreCase(name))
                return u;
        return null;
    }

    /**
     * The user whose session credential (sync pd, upload pwd, goto p) matches: the app sends
     * EncodeStr(md5hex(md5hex(password))), see UserItem.AddLoginfo and ResetPwd. Null otherwise.
     */
    static synchronized User check(String userId, String credential) {
        User u;
        try {
            u = users.get(Integer.valueOf(userId));
        } catch (NumberFormatException e) {
            return null;
        }
        if (u == null || !md5hex(md5hex(u.pwd)).equals(decodeStr(credential)))
            return null;
        return u;
    }

    /** The new id; -4 when the address is taken, 0 when a field is missing. */
    static synchronized String reg(String name, String password) {
        String pwd = decodeStr(password);
        if (name == null || name.isEmpty() || pwd == null || pwd.isEmpty())
            return "0";
        if (byName(name) != null)
            return "-4";
        User u = new User();
        u.id = nextId++;
        u.name = name;
        u.pwd = pwd;
        users.put(u.id, u);
        return String.valueOf(u.id);
    }

    /** The id, or -1 for an unknown name or a wrong password. */
    static synchronized String login(String name, String password) {
        User u = name == null ? null : byName(name);
        if (u == null || !u.pwd.equals(decodeStr(password)))
            return "-1";
        return String.valueOf(u.id);
    }

    /**
     * UserID|cnname|payMem|sex|integral|intoo|levelName|memLevel|stars|nextIntegral|checkinDate|
     * avatar date|avatar URL|_loadok. The URL is sent only when the app's copy is older.
     */
    static synchronized String memInfo(Map<String, String> p) {
        User u = check(p.get("UserID"), p.get("pd"));
        if (u == null)
            return "error_login";
        long clientDate;
        try {
            clientDate = Long.parseLong(p.get("client_img_date"));
        } catch (NumberFormatException e) {
            clientDate = 0;
        }
        String cnname = (u.name.indexOf('@') > 0 ? u.name.substring(0, u.name.indexOf('@')) : u.name).replace("|", "#mja_vertical#");
        String url = u.avatar != null && u.avatarDate > clientDate
                ? "http://www.clockapp.example/data/avatar/" + u.id + ".jpg" : "";
        return u.id + "|" + cnname + "|0|0|0||普通会员|1|0|100||" + u.avatarDate + "|" + url + "|_loadok";
    }

    /** Multipart form: the image in part "file", UserID and pwd as text parts. */
    static void upload(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            StubServer.text(ex, "error");
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        // ISO-8859-1 keeps every byte as one char, so the image comes back out unchanged.
        String body = new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        byte[] image = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0)
                continue;
            String head = part.substring(0, end);
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int n = head.indexOf("name=\"");
            if (n < 0)
                continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            if (name.equals("file"))
                image = value.getBytes(StandardCharsets.ISO_8859_1);
            else
                p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        synchronized (Members.class) {
            User u = check(p.get("UserID"), p.get("pwd"));
            if (u == null) {
                StubServer.text(ex, "error_login");
            } else if (image == null || image.length == 0) {
                StubServer.text(ex, "error");
            } else {
                u.avatar = image;
                u.avatarDate = System.currentTimeMillis() / 1000;
                StubServer.text(ex, "ok");
            }
        }
    }

    /** GET data/avatar/<id>.jpg */
    static void avatar(HttpExchange ex, Map<String, String> p) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
        User u;
        synchronized (Members.class) {
            u = id.matches("\\d+") ? users.get(Integer.valueOf(id)) : null;
        }
        if (u == null || u.avatar == null)
            StubServer.reply(ex, 404, "text/plain", "no avatar".getBytes(StandardCharsets.UTF_8));
        else
            StubServer.reply(ex, 200, "image/jpeg", u.avatar);
    }

    /**
     * goto.php?secversion=1&u=<id>&p=<credential>&ul=<Base64 of a URL>: p and ul come URL-encoded,
     * and ul, once decoded, is standard Base64 on one line.
     */
    static void gotoPage(HttpExchange ex, Map<String, String> p) throws IOException {
        String cred = p.get("p");
        String ul = p.get("ul") == null ? null : decodeBase64(p.get("ul"));
        if (ul == null || !ul.startsWith("http")) {
            StubServer.html(ex, "<p>地址无效</p>");
        } else if (check(p.get("u"), cred) == null) {
            StubServer.html(ex, "<p>登录信息已失效，请在闹钟里重新登录。</p><p><a href=\"" + ul + "\">继续</a></p>");
        } else {
            ex.getResponseHeaders().set("Location", ul);
            StubServer.reply(ex, 302, "text/plain", new byte[0]);
        }
    }

    static String decodeBase64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** url_find_pwd: a form for the address; the posted address is looked up. */
    static void findPwd(HttpExchange ex, Map<String, String> p) throws IOException {
        String mail = p.get("mail");
        String msg = "";
        if (mail != null)
            msg = byName(mail) == null ? "<p>该帐号未注册</p>"
                    : "<p>已收到 " + mail.replace("<", "&lt;") + " 的重设请求</p>";
        StubServer.html(ex, "<h3>找回密码</h3>" + msg + "<form method=\"post\">"
                + "<p>注册邮箱：<input name=\"mail\" type=\"email\"></p><p><input type=\"submit\" value=\"提交\"></p></form>");
    }
}
