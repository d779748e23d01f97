/*
 * Static helpers for files and bitmaps on local storage and for app resources, with no state
 * shared between calls. downloadImgAndCatch ties several of them together: it takes the file name
 * from the part of the path after the last slash and tries the cached copy in img_root through
 * getDiskBitmap. If that copy is missing, it fetches the image over the network and replaces the
 * cached file using DeleteFile and then SavaImage. Several helpers catch exceptions and signal
 * failure through a false or null result, or silently in the void ones.
 */
package com.valnerex.www.mjaclock.fun;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.PermissionCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class fileFun {

    //检查文件是否存在
    public  static  boolean  fileIsExists(String strFile)
    {
        try
        {
            // A null path throws a NullPointerException here, which the catch turns into false; an
            // existing directory also gives true, since only existence is checked.
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    //保存图片
    public static void SavaImage(Bitmap bitmap, String saveUrl, String filename) {
        File file = new File(saveUrl);
        if (!file.exists()) {
            // mkdir creates only the last directory level; if a parent is absent the stream below
            // throws, and the catch prints the exception.
            file.mkdir();//新建文件夹
        }
        try {
            FileOutputStream out = new FileOutputStream(saveUrl + "/" + filename);
            // The image is always written as JPEG at quality 100, whatever extension the file name
            // carries.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();//关闭输出流
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //获取图片不放大
    public static Bitmap getDiskBitmap(String pathString)
    {
        Bitmap bitmap = null;
        try
        {
            File file = new File(pathString);
            if(file.exists())
            {
                // decodeFile gives null for content it cannot decode, so a null result covers a
                // missing file, an unreadable file or one that is not an image.
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e)
        {
            return null;
        }

        return bitmap;
    }

    //从资源的getBitmapDrawable图片资源等比例缩放图片大小
    public static BitmapDrawable getResAllShowBitmapDrawable(Context context, int id)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;

        //获取资源图片
        options.inSampleSize = 2;
        InputStream is = context.getResources().openRawResource(id);
        Bitmap  bitmap = BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }
    //获取图片不放大
    public static BitmapDrawable getResAllShowBitmapDrawable(Context context, String resPath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;

        //获取资源图片
        options.inSampleSize = 1;
        // The file is decoded at full size; a missing or undecodable file gives a drawable
        // wrapping null.
        Bitmap  bitmap = getDiskBitmap(resPath);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    //从资源的getDrawable图片资源
    public static Drawable getResDrawable(Context context, int res)
    {
        Drawable defaultPhotoDrawable = ContextCompat.getDrawable(context, res);
        // Bounds must be set before the drawable is drawn or passed to setCompoundDrawables; here
        // they match its minimum width and height.
        defaultPhotoDrawable.setBounds(0, 0, defaultPhotoDrawable.getMinimumWidth(), defaultPhotoDrawable.getMinimumHeight()); // 设置边界
        return defaultPhotoDrawable;
    }


    //删除文件
    public static void DeleteFile(String szPath)
    {
        try {

            File mfile = new File(szPath);
            if (mfile.exists()) {
                // Callers get no signal whether the file was actually removed.
                mfile.delete();
            }
        } catch (Exception e) {

            return;
        }
    }

    //从网络路径中解析出文件名
    public  static  String getFileNameByPath(String urlpath)
    {
        // Takes everything after the last slash: "a/b/pic.jpg" gives "pic.jpg", "a/b/" gives an
        // empty string, and a path with no slash gives null.
        int  startid=urlpath.lastIndexOf("/");
        int  endid=urlpath.length();
        if(startid==-1 || endid==-1)
        {
            return  null;
        }
        String filename=urlpath.substring(startid+1,endid);
        return  filename;
    }

    //下载图片，并保存（参数：img_root:储存图片文件夹）
    public  static  Bitmap downloadImgAndCatch(Context context,String strpath,String img_root)
    {
        Bitmap  bitmapurl=null;
        // An empty path returns null before any disk or network access.
        if(strpath.equals(""))
        {
            return  null;
        }
        String  filename=fileFun.getFileNameByPath(strpath);

        // The disk cache is read only when the storage-permission check passes and a file name was
        // found.
        if(PermissionCheck.hassPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && filename!=null)
        {
            //从SD卡中加载到位图中
            bitmapurl=fileFun.getDiskBitmap(img_root+"/"+filename);
            if(bitmapurl!=null)//从硬盘中加载成功
            {
                return  bitmapurl;
            }
        }


        String  imgurl=strpath;
        // contains is used rather than startsWith, so a scheme anywhere in the string counts; any
        // other path is treated as relative and gets the fixed site root prepended.
        if (!imgurl.contains("http://") && !imgurl.contains("https://"))
        {
            imgurl="http://www.clockapp.example/"+imgurl;
        }
        try {
            // With no network the method falls through and returns null, because bitmapurl is
            // still null after the failed cache lookup.
            if( NeetState.isNetworkAvailable(context) )
            {
                URL url = new URL(imgurl);
                // openStream blocks; on Android's main thread it throws
                // NetworkOnMainThreadException, which the catch below turns into null.
                InputStream is = url.openStream();
                bitmapurl = BitmapFactory.decodeStream(is);
                is.close();

                 //下载保存加载成功
                if(bitmapurl!=null && PermissionCheck.hassPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && filename!=null)
                {
                    // The old cached file is removed before the fresh download is written under
                    // the same name.
                    DeleteFile(img_root+"/"+filename);
                    SavaImage(bitmapurl, img_root,filename);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return bitmapurl;
    }

    //删除目录中名称不包含关键字的文件（关键字为空时删除全部文件）
    public static void deleteDirFile(String dirPath,String keywords){
        File dir=new File(dirPath);
        if(!dir.exists()||!dir.isDirectory()){
            return;
        }
        // Only plain files at the top level are removed; subdirectories and their contents stay.
        for(File file:dir.listFiles()){
            // A non-empty keyword spares matching names: with "keep", "keep_a.jpg" stays and
            // "b.jpg" is deleted, while an empty keyword deletes every file.
            if(!keywords.equals("") && file.getName().contains(keywords)){
                continue;
            }
            if(file.isFile()){
                file.delete();
            }
        }
    }

    //对源文件进行拷贝
    public static boolean copyFile(String srcFileName,String destFileName)
    {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File srcFile = new File(srcFileName);
            // Returns false without touching the destination if the source is missing, not a
            // regular file, or not readable.
            if(!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead())
            {
                return false;
            }
            fileInputStream = new FileInputStream(srcFileName);
            // The destination is created or truncated, so an existing file is overwritten.
            fileOutputStream = new FileOutputStream(destFileName);
            byte[] buffer = new byte[1024];
            int byteread = 0;
            while((byteread = fileInputStream.read(buffer))!=-1)
            {
                // Only byteread bytes are written, so a final chunk shorter than 1024 is not
                // padded.
                fileOutputStream.write(buffer,0,byteread);
            }
            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        }catch (Exception ex)
        {
            ex.printStackTrace();
            // Both streams are closed if they were opened; a partly written destination file is
            // left in place.
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }
}
