/*
 * Holds the signed-in user's profile in memory and keeps it in step with the tb_Users table
 * through DbAccess. AddLoginfo and LoadLastUser fill the fields, and AddLoginfo leaves exactly one
 * row with IsLogin = 1. Logout and ClearUInfo empty the fields, while SaveMemInfo and
 * SaveCurUserImg write server-supplied profile data and the avatar back to the row. ResetPwd
 * builds m_strLoginPar from UserID and the stored password, and genMemUrl depends on it having
 * run. Signing in and out also switches all alarms off or on and reloads clocks through DbAccess,
 * so the user and the alarm state change together.
 */
package com.valnerex.www.mjaclock.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class UserItem {
	public  long UserID;
	public  String UName;
	public  String Pwd;
	public  String LastSyncTimePos;
	public Bitmap user_header=null;
	/**
	 * Date stored with the avatar; ReadToModel sets it to 0 when the row has no avatar blob.
	 */
	public  long user_header_addDate;

	public  String cnname;
	public  int sex;
	public  long integral,nextIntegral;
	public  String checkinDate;
	public  String intoo;
	public  String levelName;
	public  int stars;
	public  int payMem;
	public  int memLevel;

	/**
	 * Prefix used by genMemUrl; it is empty until ResetPwd runs with a positive UserID, and
	 * ClearUInfo empties it again.
	 */
	String m_strLoginPar = "";
	
	DbAccess mDbAccess = null;
	public UserItem(DbAccess Acc)
	{
		this.mDbAccess = Acc;
		ClearUInfo();
	}
	
	/**
	 * Copies the row the cursor currently points at; the caller must already have positioned it on
	 * a row, and the caller closes it.
	 */
	public void ReadToModel(Cursor cursor)
	{
		UserID=cursor.getInt(cursor.getColumnIndex("UserID"));
		Pwd = cursor.getString(cursor.getColumnIndex("Pwd"));
		LastSyncTimePos = cursor.getString(cursor.getColumnIndex("LastSyncTimePos"));
		UName=cursor.getString(cursor.getColumnIndex("UName"));
		
		cnname=cursor.getString(cursor.getColumnIndex("cnname"));
		sex=cursor.getInt(cursor.getColumnIndex("sex"));
		integral=cursor.getLong(cursor.getColumnIndex("integral"));
		nextIntegral=cursor.getLong(cursor.getColumnIndex("nextIntegral"));
		checkinDate=cursor.getString(cursor.getColumnIndex("checkinDate"));
		intoo=cursor.getString(cursor.getColumnIndex("intoo"));
		levelName=cursor.getString(cursor.getColumnIndex("levelName"));
		stars=cursor.getInt(cursor.getColumnIndex("stars"));
		payMem=cursor.getInt(cursor.getColumnIndex("payMem"));
		memLevel=cursor.getInt(cursor.getColumnIndex("memLevel"));	
		
		
		// getColumnIndexOrThrow fails if the column is absent, unlike the other reads. A null blob
		// means there is no avatar, so the date is zeroed too.
		byte[] blobImg=cursor.getBlob(cursor.getColumnIndexOrThrow("user_header"));
		if(blobImg==null)
		{
			user_header=null;
			user_header_addDate=0;
		}
		else
		{
		    // decodeByteArray can return null for bytes it cannot decode, so user_header may stay
		    // null even when a blob exists.
		    this.user_header = BitmapFactory.decodeByteArray(blobImg, 0, blobImg.length, null);
		    this.user_header_addDate=cursor.getLong(cursor.getColumnIndex("user_header_addDate"));
		   

		}

	}
	
	public void Logout(){
		ContentValues values = new ContentValues();
		values.put("IsLogin", 0);
		// This runs before ClearUInfo, because ClearUInfo zeroes the UserID that this WHERE clause
		// needs.
		mDbAccess.mDbTool.updataData("tb_Users", values, "UserID=" + this.UserID);

		mDbAccess.OpenAllAlarm(false);
		
		this.ClearUInfo();
		mDbAccess.loadClocks();
	
	}
	
	/**
	 * The in-memory avatar is replaced even when no row exists for UserID; the table is written
	 * only when the row is found.
	 */
	public void SaveCurUserImg(Bitmap bitmap)
	{
			this.user_header=bitmap;
	   	 	Cursor cursor = mDbAccess.mDbTool.queryData2Cursor("select * from tb_Users where "+ "UserID = " + this.UserID, null);
	   	 	if (cursor!=null)
	   	 	{
	   	 		if(cursor.getCount()>0)
	   	 		{
	   	 	        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	   	 	        // PNG is lossless, so the quality argument 100 does not change the bytes.
	   	 	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
	    	 	        byte[] fileimg2=baos.toByteArray();  		   
					 ContentValues values = new ContentValues();
					 values.put("user_header", fileimg2);
					 // The stored date is the current UTC time, not any date sent by the server.
					 values.put("user_header_addDate", timeFun.getNowUTC());
					 mDbAccess.mDbTool.updataData("tb_Users", values, "UserID = " + this.UserID);	   	 			
	   	 		}
	   	 		
	   	 		cursor.close();
	   	 	}
	     
	}
	/**
	 * Clears first so that, if no row has IsLogin = 1, the object is left empty rather than
	 * holding the previous user. Always returns true; loadClock and setAll only choose whether
	 * clocks are reloaded and alarms re-enabled.
	 */
	public boolean LoadLastUser(boolean setAll,boolean loadClock) {
	
		
		this.ClearUInfo();

		Cursor cursor = mDbAccess.mDbTool.queryData2Cursor("select * from tb_Users where IsLogin = 1", null);
		if (cursor!=null)
		{
			if(cursor.getCount()>0)
			{
				ReadToModel(cursor) ;     
				// The table holds the double-MD5 value, so encoding it here gives the same
				// in-memory Pwd and m_strLoginPar that AddLoginfo produced.
				this.ResetPwd(this.Pwd);        
			}
			
			cursor.close();
		}
	
   	 	if(loadClock)
   	 	{
   	 		mDbAccess.loadClocks();	
   	 	}
   	 
 	    if(setAll)
 	    {
 	    	mDbAccess.OpenAllAlarm(true);	 		
 	    }

		return true;
	}

	/**
	 * Leaves user_header_addDate and the database untouched.
	 */
	public void ClearUInfo() {
		m_strLoginPar = "";
		UserID=0;//当前用户id 
		LastSyncTimePos = "0";//上次同步数据到云端时间点
		Pwd="";//当前用户密码

		this.user_header=null;
		UName="";
		cnname = "";
		sex=0;
		integral = 0;
		nextIntegral=0;
		checkinDate = "";
		intoo = "";
		levelName = "";
		stars = 0;
		payMem = 0;
		memLevel = 0;
						
	}
	
	/**
	 * Alarms are switched off at the start and on again at the end, so they stay off while the
	 * signed-in user is being switched.
	 */
	public void AddLoginfo(int ID, String Name, String Pwd)
	{
		
		mDbAccess.OpenAllAlarm(false);

		// The parameter shadows the field; from here on it holds the hashed value, and that value
		// is what goes into the table.
		Pwd= baseFun.stringToMD5(baseFun.stringToMD5(Pwd));//md5两次
		Cursor cursor = mDbAccess.mDbTool.queryData2Cursor("select * from tb_Users where UserID=?",
				new String[]{String.valueOf(ID)});

		// For an existing row, its profile is loaded and then name, password and IsLogin are
		// updated. Otherwise a new row with empty profile values is inserted, and any insert
		// exception is discarded.
		if (cursor!=null && cursor.getCount()>0)
		{
				ReadToModel(cursor);
				this.UserID =ID;   
			    this.UName =Name;  
				cursor.close();
				
				 ContentValues values = new ContentValues();
				 
				 values.put("UName", Name);
				 values.put("Pwd", Pwd);
				 values.put("UserID", ID);
				 values.put("IsLogin", 1);
				 mDbAccess.mDbTool.updataData("tb_Users", values, "UserID=" + ID);
		}else
		{
				this.UserID =ID;   
			    this.UName =Name;  
			    this.LastSyncTimePos ="0";
				if (cursor!=null)
					cursor.close();
				
				 ContentValues values = new ContentValues();
				 values.put("UName", Name);
				 values.put("Pwd", Pwd);
				 values.put("UserID", ID);
				 values.put("IsLogin", 1);
				 values.put("LastSyncTimePos", 0);
				 values.put("user_header_addDate", 0);
				 
				 values.put("cnname", "");
				 values.put("sex", 0);
				 values.put("integral", 0);
				 values.put("nextIntegral", 0);
				 values.put("checkinDate", "");
				 values.put("intoo", "");
				 values.put("levelName", "");
				 values.put("stars", 0);
				 values.put("payMem", 0);
				 values.put("memLevel", 0);
				 
				 try{
				 mDbAccess.mDbTool.insertData("tb_Users", values);
				 }catch(Exception e){}
		}
		
		ResetPwd(Pwd);
		
		ContentValues values = new ContentValues();
		values.put("IsLogin", 0);
		// Clears IsLogin on every other row, so LoadLastUser can only find this user.
		mDbAccess.mDbTool.updataData("tb_Users", values, "UserID<>" + ID);
		 
		// Runs before the reload, so clocks saved while no one was signed in (UserID 0) already
		// belong to this user.
		ChangeToUsers(ID);
		mDbAccess.loadClocks();
		
		mDbAccess.OpenAllAlarm(true);
	}
	
	
	/**
	 * Does nothing when UserID is 0 or less, which leaves Pwd and m_strLoginPar as they were. The
	 * format ends with an empty ul= parameter that genMemUrl fills in.
	 */
	public void ResetPwd(String Pwd)
	{
		if(this.UserID>0)
		{
			this.Pwd=baseFun.EncodeStr(Pwd);
			String format="https://www.alarmclock.example/webService/goto.php?secversion=1&u=%d&p=%s&ul=";
			m_strLoginPar =String.format(format, this.UserID, Uri.encode(this.Pwd));
		}
	}

	/**
	 * Returns strURL unchanged when there is no login prefix. Otherwise the URL bytes (platform
	 * default charset) are Base64-encoded without line breaks, URI-encoded and appended after ul=.
	 * For example, "ab" becomes YWI= and then YWI%3D.
	 */
	public String genMemUrl(String strURL)
	{
		String ret=strURL;
		if(m_strLoginPar.equals(""))return ret;
		String strEn = Uri.encode(Base64.encodeToString(strURL.getBytes(), Base64.NO_WRAP));

		ret=m_strLoginPar+strEn;
		return ret;
	}
	
	/**
	 * Moves every clock row with UserID 0 to ID and flags it as changed.
	 */
	private void ChangeToUsers(int ID) {//把IsChanged设成1
		
		ContentValues values = new ContentValues();
		values.put("UserID", ID);
		values.put("IsChanged", 1);
		mDbAccess.mDbTool.updataData("tb_clocks", values, "UserID=" + 0);
	}

	/**
	 * msg needs at least 13 entries: 0 user id, 1 cnname, 2 payMem, 3 sex, 4 integral, 5 intoo, 6
	 * levelName, 7 memLevel, 8 stars, 9 nextIntegral, 10 checkinDate, 11 avatar date, 12 avatar
	 * URL. Returns false without changes when the id differs from UserID, and a non-numeric field
	 * throws NumberFormatException.
	 */
	public boolean SaveMemInfo(List<String> msg) {

		int nUID=Integer.parseInt(msg.get(0));
		if(this.UserID!=nUID)return false;
		
		this.cnname=msg.get(1);
		this.payMem=Integer.parseInt(msg.get(2));
		this.sex=Integer.parseInt(msg.get(3));
		this.integral=Long.parseLong(msg.get(4));
		this.intoo=msg.get(5);
		this.levelName=msg.get(6);
		this.memLevel=Integer.parseInt(msg.get(7));
		this.stars=Integer.parseInt(msg.get(8));
		this.nextIntegral=Long.parseLong(msg.get(9));
		this.checkinDate=msg.get(10);
		// In these two texts, the token #mja_vertical# is turned back into a '|' character.
		this.cnname=this.cnname.replace("#mja_vertical#", "|");
		this.intoo=this.intoo.replace("#mja_vertical#", "|");
		
		
	
		 ContentValues values = new ContentValues();

		 values.put("cnname", this.cnname);
		 values.put("sex",this.sex );
		 values.put("integral", this.integral);
		 values.put("nextIntegral", this.nextIntegral);
		 values.put("intoo", this.intoo);
		 values.put("checkinDate", this.checkinDate);
		 values.put("levelName", this.levelName);
		 values.put("stars", this.stars);
		 values.put("payMem", this.payMem);
		 values.put("memLevel", this.memLevel);
		 
		 String imgurl=msg.get(12);
		 if(!imgurl.trim().equals("") && imgurl.contains("http://"))
		 {
			 if(imgurl.contains(".jpg"))
			 {
				 Bitmap bitmap=baseFun.returnBitMap(imgurl);
				 if(bitmap!=null)
				 {
					 this.user_header_addDate=Long.parseLong(msg.get(11) ) ;
					 this.user_header=bitmap;
					 this.SaveCurUserImg(bitmap);
					 // SaveCurUserImg has just stored the current time; this value from msg[11]
					 // overwrites it in the update below.
					 values.put("user_header_addDate", this.user_header_addDate);

				 }

			 }
		 }
			mDbAccess.mDbTool.updataData("tb_Users", values, "UserID=" + this.UserID);
		return true;
	}

}
