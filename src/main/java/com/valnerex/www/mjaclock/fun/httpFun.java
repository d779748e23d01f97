/*
 * Posts a bitmap as a JPEG file part named fileField, after one text part for each params entry,
 * in a multipart/form-data body built by hand. The response body is read through
 * baseFun.dealResponseResult only on HTTP 200.
 */
package com.valnerex.www.mjaclock.fun;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class httpFun {
    //以multipart/form-data上传图片(JPEG)及参数，返回服务器应答；出错或非200时返回""
    public static String toUploadFile(Bitmap bmp, String fileField, String url, Map<String, String> params)
    {
        // The current time in ms makes the boundary differ from one upload to the next.
        String BOUNDARY = "----mjaclock" + System.currentTimeMillis();
        String LINE_END = "\r\n";
        try {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            // The whole image is compressed into memory at quality 100 before connecting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, jpg);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 30 s to read the response.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            //文本参数
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    // Each part starts with "--" and the boundary on its own line; a blank line
                    // separates the headers from the value, which ends with CRLF.
                    sb.append("--").append(BOUNDARY).append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sb.append("Content-Type: text/plain; charset=utf-8").append(LINE_END);
                    sb.append(LINE_END);
                    sb.append(entry.getValue()).append(LINE_END);
                    out.write(sb.toString().getBytes("utf-8"));
                }
            }
            //图片
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"head.jpg\"").append(LINE_END);
            sb.append("Content-Type: image/jpeg").append(LINE_END);
            sb.append(LINE_END);
            out.write(sb.toString().getBytes("utf-8"));
            out.write(jpg.toByteArray());
            out.write(LINE_END.getBytes());
            // The boundary followed by "--" is the closing delimiter that ends the multipart body.
            out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes());
            out.flush();
            out.close();

            // Any other status, and any exception, including one from a null bitmap, ends with the
            // empty string below, so an empty string stands for every failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                return baseFun.dealResponseResult(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
