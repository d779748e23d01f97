/*
 * Static helpers shared across the app: exact wall-clock alarms that broadcast to AlarmReceiver,
 * random digit strings and GUIDs, and date conversions in one fixed "yyyy-MM-dd HH:mm:ss" pattern.
 * It also covers splitting delimited strings, blocking image downloads and form-encoded POST
 * requests, weekday and ringtone names, string hashing and encoding, and status-bar styling. The
 * AlarmManager is looked up lazily and cached in the static manager field that every alarm method
 * uses. Scheduling and cancelling match pending intents by the action "alarm_now", AlarmReceiver
 * and the request code, so cancelAlarm must get the same reqCode that setAlarm used.
 */
package com.valnerex.www.mjaclock.fun;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.view.View;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.service.AlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class baseFun extends base {
    public static AlarmManager manager = null;
    /**
     * reqCode doubles as the pending-intent request code, so each id has its own alarm. Calling
     * again with the same id updates the extras through FLAG_UPDATE_CURRENT and replaces the
     * earlier alarm. time is in wall-clock milliseconds, and RTC_WAKEUP wakes the device.
     */
    public static void setAlarm(int reqCode, long time,String alarmText){
        Context context = AppContext.getContext();

        Intent intent = new Intent(context, AlarmReceiver.class); // 创建Intent对象
        intent.setAction("alarm_now");
        intent.putExtra("id", reqCode);
        intent.putExtra("alarmtime", time);
        PendingIntent pi = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if( manager == null)
            manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat, set may be deferred and batched by the system, so setExact is used to fire
        // at the given moment.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact( AlarmManager.RTC_WAKEUP, time, pi);
        else
            manager.set( AlarmManager.RTC_WAKEUP, time, pi);
    }
    public static void cancelAlarm( int reqCode)
    {
        Context context = AppContext.getContext();

        Intent intent = new Intent(context, AlarmReceiver.class); // 创建Intent对象
        intent.setAction("alarm_now");
        intent.putExtra("id", reqCode);
        // Extras are not part of pending-intent matching, so this intent matches the one setAlarm
        // built for the same reqCode even without the alarm time.
        PendingIntent pi = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if( manager == null)
            manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        manager.cancel(pi);
    }

    public static void SetStrongWarn( int id, boolean bStrong, long systemTime) {
        Context context = AppContext.getContext();

        if( manager == null)
            manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class); // 创建Intent对象
        intent.setAction("alarm_strong");
        intent.putExtra("id", id);
        intent.putExtra("alarmtime", systemTime);
        // The request code is fixed rather than taken from id, so at most one strong warning is
        // pending at a time. A new call replaces the previous one's extras and time, and
        // cancelling removes it whatever id it carried.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0x7FFFFFF5, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if( bStrong)
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                manager.setExact( AlarmManager.RTC_WAKEUP, systemTime, pi);
            else
                manager.set( AlarmManager.RTC_WAKEUP, systemTime, pi);
        }
        else
        {
            //先关掉
            manager.cancel(pi);
        }
    }

    /**
     * Builds count decimal digits, each from 0 to 9, so leading zeros are possible. A count of 0
     * or less gives "".
     */
    public  static String getRandom(int count) {
        Random num = new Random();
        if (count == 0) {
            return "";
        }
        // 累加count个数字
        String a = "";
        for (int i = 0; i < count; i++) {
            a += num.nextInt(10);
        }
        return a;
    }

    public static String CreateGuid() {
        // The result is "apk", then 14 timestamp digits, then 10 random digits: 27 characters. Two
        // calls in the same second differ only in the random tail.
        return "apk" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + getRandom(10);
    }

    /**
     * The result lies from floor inclusive to ceil exclusive; for example, floor 3 and ceil 7 give
     * 3 to 6. If ceil is not above floor, 0 is returned.
     */
    public static int getRandNum(int floor, int ceil) {
        if( ceil >floor) {
            Random random = new Random();
            int rand = random.nextInt(ceil - floor) + floor;
            return rand;
        }
        else return 0;
    }

    /**
     * strFrom must be in "yyyy-MM-dd HH:mm:ss" and is re-rendered with the pattern strTo; for
     * example, "HH:mm" keeps only hour and minute. On any parse or pattern failure the input is
     * returned unchanged.
     */
    public static String FormarDate(String strFrom, String strTo) {
        String strRet = strFrom;
        try{
            SimpleDateFormat fromFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
            Date toDate = fromFormat.parse(strFrom);
            SimpleDateFormat sdfFormat = new SimpleDateFormat( strTo);
            strRet = sdfFormat.format(toDate);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return strRet;
    }

    public static String GetNowTimeStr()
    {
        SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdfFormat.format( new Date());
    }
    public static long DateToLong( Date date){
        if( date == null)
            return 0;
        else
            return date.getTime();
    }

    public static long GetNowIimeLong()
    {
        Date dt = new Date();
        return dt.getTime();
    }
    public static Date GetNowDate(){
        return new Date();
    }
    public static Date LongTimeToDate( long lcTime)
    {
        // Zero or negative times map to null, mirroring DateToLong, which maps null back to 0.
        if(lcTime <= 0)
            return null;

        return new Date( lcTime);
    }

    public static String LongTimeToDateStr( long lctime)
    {
        Date dt = new Date( lctime);
        return ConverDateToString( dt );
    }

    public static Date ConverStrToDate(String strTime)
    {
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // Any parse failure, including a null string, returns null.
            date = simple.parse(strTime);
        } catch (Exception e) {
            return null;
        }
        return date;
    }
    public static String ConverDateToString(Date date) {
        String str;
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A null date makes format throw, which is caught, so null is returned.
            str = simple.format(date);
        } catch (Exception e) {
            return null;
        }
        return str;
    }

    /**
     * Splits on every delimiter, keeping empty fields in the middle but dropping a trailing empty
     * one. Trace "a|b||c|": "a", then "b", then "" from the double bar, then "c"; the final
     * remainder is empty and is not added, giving four entries. An empty body gives an empty list.
     */
    public static List<String> decodeCString(String body, char delimiter) {
        List<String> list = new ArrayList<String>();
        int i = body.indexOf(delimiter);
        while (i >= 0) {
            list.add(body.substring(0, i));
            body = body.substring(i + 1);
            i = body.indexOf(delimiter);
        }
        if (!body.equals(""))
            list.add(body);
        return list;
    }

    public static boolean checkIsEmail(String strEmail)
    {
        return Pattern.compile("^[A-Za-z0-9][\\w\\._]*[a-zA-Z0-9]+@[A-Za-z0-9-_]+\\.([A-Za-z]{2,4})").matcher(strEmail).matches();
    }
    /**
     * A blocking download decoded straight from the stream. An IOException or an undecodable body
     * yields null, and the connection is disconnected in every case.
     */
    public static Bitmap returnBitMap(String strUrl) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }

    //返回处理结果
    static public String dealResponseResult(InputStream inputStream) {
        String resultData = null;// 存储处理结果
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            // Reads in 1 KB chunks until the end of the stream; on a read error the bytes gathered
            // so far are kept.
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decoded with the platform default charset.
        resultData = new String(byteArrayOutputStream.toByteArray());
        return resultData;
    }
    static public StringBuffer getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();

        try {


            //追加字符串
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Produces "k1=v1&k2=v2" with only the values URL-encoded using encode, then
                // removes the trailing "&". With an empty map the removal throws; the exception is
                // caught and printed, and an empty buffer is returned.
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);  //删除最后的一个
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    static public String submitPostData(String strUrlPath, Map<String, String> params, String encode) {
        // These two keys are written into the caller's map, so that map is changed and they go out
        // with every request.
        params.put( "secversion", "1");
        params.put( "api_version", "2");
        // The body bytes use the platform default charset; the values themselves are already
        // percent-encoded.
        byte[] data = getRequestData(params, encode).toString().getBytes();//获得请求体
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(strUrlPath).openConnection();
            httpURLConnection.setConnectTimeout(3000);//设置连接超时时间
            httpURLConnection.setDoInput(true);//打开输入流，以便从服务器获取数据
            httpURLConnection.setDoOutput(true);//打开输出流，以便向服务器提交数据
            httpURLConnection.setRequestMethod("POST");//设置以Post方式提交数据
            httpURLConnection.setUseCaches(false);//使用Post方式不能使用缓存

//Post请求的参数
            //设置请求体的类型是文本类型
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置请求体的长度
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            //获得输出流，向服务器写入数据
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(data);
            outputStream.close();

            int response = httpURLConnection.getResponseCode();//获得服务器的响应码
            // Only HTTP 200 returns the body; any other status, or an IOException, falls through
            // to "".
            if(response == HttpURLConnection.HTTP_OK) {
                InputStream inptStream = httpURLConnection.getInputStream();
                return dealResponseResult(inptStream);//处理服务器的响应结果
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        return "";
    }

    /**
     * Day codes are the digits 1 to 7, with 1 for Sunday and 2 for Monday. Names are output Monday
     * first, each followed by the separator, and the last separator is removed. For example, "12"
     * gives the Monday name, the separator, then the Sunday name. If no digit matches, the result
     * is "".
     */
    public static String weeksToName(String weeks)
    {
        StringBuilder sb = new StringBuilder();
        if( weeks.contains( "2"))
            sb.append("周一、");
        if( weeks.contains( "3"))
            sb.append("周二、");
        if( weeks.contains( "4"))
            sb.append("周三、");
        if( weeks.contains( "5"))
            sb.append("周四、");
        if( weeks.contains( "6"))
            sb.append("周五、");
        if( weeks.contains( "7"))
            sb.append("周六、");
        if( weeks.contains( "1"))
            sb.append("周日、");

        if( sb.length() > 1)
            sb.deleteCharAt( sb.length()-1);
        return sb.toString();
    }

    static public boolean isStringEmpty(String strSrc)
    {
        return (strSrc == null ||  (strSrc != null && "".equals(strSrc)));
    }

    /**
     * XORs each character with cPass, except characters equal to cPass, which stay as they are, so
     * no character becomes zero.
     */
    static public String XOStr(String str, char cPass)
    {
        char[] strOut = str.toCharArray();

        for (int i=0; i <strOut.length;++i)
        {
            if( strOut[i] != cPass)
                strOut[i] = (char)((int)strOut[i] ^ (int)cPass);
        }
        return new String(strOut);
    }

    static public  String EncodeStr( String src)
    {
        // Applies XOStr with five keys in turn, then Base64-encodes the platform-default bytes;
        // the DEFAULT flag adds line breaks to the output.
        String strOut = XOStr( src, 'j');
        strOut = XOStr( strOut, 'm');
        strOut = XOStr( strOut, 'c');
        strOut = XOStr( strOut, 'x');
        strOut = XOStr( strOut, 'y');
        strOut = android.util.Base64.encodeToString(strOut.getBytes(),android.util.Base64.DEFAULT);
        return strOut;
    }


    public static String stringToMD5(String strSrc) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(strSrc.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder strRet = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero so each byte prints as two hex digits; for
            // example, byte 0x0a prints "0a", and the digest is always 32 characters.
            if ((b & 0xFF) < 0x10)
                strRet.append("0");
            strRet.append(Integer.toHexString(b & 0xFF));
        }
        return strRet.toString();
    }

    public static CharSequence String2Html(String data) {
        // FROM_HTML_MODE_LEGACY keeps the older behaviour of the one-argument form used below
        // Android N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(data, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(data);
        }
    }

    /**
     * Built-in ringtone names and the empty string count as system sounds; anything else is
     * treated as a file path.
     */
    public static boolean IsSystemVoice( String path){
        if( path.equals( "默认提示音") ||
                path.equals( "默认铃声")||
                path.equals( "随机播放") ||
                path.equals( "铃声1") ||
                path.equals( "铃声2")||
                path.equals( "铃声3")||
                path.equals( "铃声4")||
                path.equals( "铃声5")||
                path.equals( "铃声6"))
            return true;
        else {
            if (path.isEmpty())
                return true;
        }
        return false;
    }
    /**
     * System sound names are returned as they are. For files, the metadata title is preferred,
     * then the file name. A missing file gives a fixed message, and any metadata error returns the
     * path.
     */
    public static String musicPath2Name( String clock_voice)
    {
        if( IsSystemVoice( clock_voice))
            return clock_voice;

        if( !fileFun.fileIsExists(clock_voice))
            return "音乐不存在";
        try
        {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource( clock_voice);
            String name = media.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE);
            media.release();
            if( baseFun.isStringEmpty( name))
                name = fileFun.getFileNameByPath( clock_voice);
            return name;
        }catch(Exception err)
        {
            return clock_voice;
        }
    }
    public static void  setTitlebarColor(Activity activity, boolean bSetBar){
        // Acts from Android M only. LIGHT_STATUS_BAR draws dark status-bar icons, and bSetBar adds
        // LAYOUT_FULLSCREEN so the content lays out under the status bar. Older versions are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( bSetBar)
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            else
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
