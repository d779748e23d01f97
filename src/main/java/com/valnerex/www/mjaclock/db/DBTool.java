/*
 * Wraps one writable SQLiteDatabase, opened through DbOpenHelper, with insert, update, delete and
 * query helpers. Each helper first checks that the database is open. When it is closed, most
 * helpers log and return 0, null or an empty list. Queries come back either as a raw Cursor, left
 * on its first row for the caller to walk and close, or as rows copied into objects or maps. The
 * copy works by matching a sample object's declared field names to result columns. The object path
 * fills fields through public setters found by reflection, via invokeSet and getSetMethod.
 */
package com.valnerex.www.mjaclock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 -----------------------------------------------------------
 -- SQLite数据库工具类
 -----------------------------------------------------------
 */
public class DBTool {

    private DbOpenHelper dbHelper;
    /**
     * Opened once in the constructor and shared by every helper until close().
     */
    private SQLiteDatabase sqliteDatabase;



    //单实例模式
    static public DBTool instance = null;
    /**
     * Builds the shared instance lazily on the first call; later calls ignore their context. After
     * close() clears instance, the next call opens a fresh database.
     */
    static public final DBTool getInstance(Context context)
    {
        if(instance == null){
            instance = new DBTool(context);
        }
        return instance;
    }

    public DBTool(Context context){
        this.dbHelper = new DbOpenHelper(context);
        // On first open, getWritableDatabase creates or upgrades the file through DbOpenHelper's
        // onCreate or onUpgrade.
        this.sqliteDatabase = dbHelper.getWritableDatabase();
    }


    /**
     * 关闭所有数据库连接
     */
    public void close(){
        // Closes the database before the helper and drops the shared instance. Afterwards every
        // helper here sees isOpen() false and returns its empty result.
        if(sqliteDatabase.isOpen())
        {
            sqliteDatabase.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        if(instance != null)
        {
            instance = null;
        }
    }


    // 执行插入sql语句
    public Long insertDataBySql(String sql, String []vals) throws Exception
    {
        Long result = 0L;
        if(sqliteDatabase.isOpen())
        {
            // Values bind as strings to the ? placeholders in order, starting at index 1. For
            // example, "insert into t(a,b) values(?,?)" with {"x","y"} binds x to 1 and y to 2.
            // executeInsert returns the new row ID, or -1 if the insert failed; 0 comes back only
            // when the database is closed.
            SQLiteStatement stat = sqliteDatabase.compileStatement(sql);
            try {
                if(vals != null)
                {
                    int i=1;
                    for(String s: vals)
                    {
                        stat.bindString(i++, s);// 这里注意了，语句中是针对?的
                    }
                }
                result = stat.executeInsert();
            } finally {
                // Closing in finally releases the compiled statement even when binding or the
                // insert throws; the exception still reaches the caller.
                stat.close();
            }
        }
        else
        {
            Log.i("info", "数据库已关闭");
        }

        return result;
    }

    // 插入数据, 返回ID
    public Long insertData(String tbName, ContentValues values){
        Long result = 0L;
        if(sqliteDatabase.isOpen()) {
            // insert returns the new row ID, or -1 on error; 0 means the database was closed.
            result = sqliteDatabase.insert(tbName, null, values);
        }
        return result;
    }

    // 执行更新sql语句
    public void updateDataBySql(String sql) throws Exception
    {
        if(sqliteDatabase.isOpen())
        {
            sqliteDatabase.execSQL(sql);
        }
        else
        {
            Log.i("info", "数据库已关闭");
        }
    }

    // 更新数据, 返回影响行数
    public int updataData(String tbName, ContentValues values, String where)
    {
        int result = 0;
        if(sqliteDatabase.isOpen()) {
            // The where clause gets no bind arguments, so any values in it must already be
            // escaped, as DbAccess does with sqlEscapeString. A null where updates every row.
            result = this.sqliteDatabase.update(tbName, values, where, null);
        }
        return result;
    }

    // 执行删除sql语句
    public void deleteDataBySql(String sql) throws Exception
    {
        if(sqliteDatabase.isOpen())
        {
            sqliteDatabase.execSQL(sql);
        }
        else
        {
            Log.i("info", "数据库已关闭");
        }
    }

    // 删除数据, 返回影响行数
    public int deleteData(String tbName, String where, String []vals)
    {
        int result = 0;
        if(sqliteDatabase.isOpen()) {
            // where may hold ? placeholders filled from vals; the result is the number of rows
            // removed.
            result = sqliteDatabase.delete(tbName, where, vals);
        }
        return result;
    }


    // 执行查询sql语句, 返回Cursor游标
    public Cursor queryData2Cursor(String sql, String[] vals){
        try {
            if (sqliteDatabase.isOpen()) {
                // The caller owns the returned cursor and must close it. It is already on the
                // first row, so loops can test isAfterLast() before reading; an empty result
                // leaves it after the last row. Any query error is swallowed and gives null.
                Cursor cursor = sqliteDatabase.rawQuery(sql, vals);
                if (cursor != null)
                    cursor.moveToFirst();
                return cursor;
            } else {
                //数据库已关闭
                return null;
            }
        }
        catch (Exception e){
            return null;
        }
    }

    // 获取最后插入的ID
    public int GetLastInsertID(String tbName){
        try {
            if (sqliteDatabase.isOpen()) {
                // last_insert_rowid() is the connection's last inserted row ID, repeated once per
                // row of tbName. With an empty table moveToFirst finds no row, getInt throws and
                // the catch returns 0.
                String sql = "select last_insert_rowid() from " + tbName;
                Cursor cursor = sqliteDatabase.rawQuery(sql, null);
                try {
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    cursor.close();
                }
            } else {
                //数据库已关闭
                return 0;
            }
        }
        catch (Exception e){
            return 0;
        }
    }

    // 执行查询sql语句, 返回List<...>
    public List<Object> queryData2Object(String sql, String [] vals, Object qrym) throws Exception
    {
        List<Object> result = new ArrayList<Object>();

        if(sqliteDatabase.isOpen()) {

            Cursor cursor = sqliteDatabase.rawQuery(sql, vals);
            try {
                // Empty results are skipped. moveToNext from the cursor's initial position -1
                // lands on row 0 first.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Each row fills a new object of qrym's class (it needs a no-argument
                        // constructor). Every declared field of qrym must name a result column. A
                        // missing column gives index -1 and the read throws out of this method.
                        qrym = qrym.getClass().newInstance();
                        Field[] fieldArray = qrym.getClass().getDeclaredFields();
                        for (int i = 0; i < fieldArray.length; i++) {
                            // Column values are read as strings, so each setter must accept a
                            // String. Any other parameter type fails inside invokeSet, which only
                            // prints the error and leaves the field unset.
                            invokeSet(qrym, fieldArray[i].getName(),
                                    cursor.getString(cursor.getColumnIndex(fieldArray[i].getName())));
                        }

                        result.add(qrym);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        else
        {
            //数据库已关闭
            Log.i("info", "数据库已关闭");
        }

        return result;

    }

    // 执行查询sql语句, 返回List<Map<.., ..>>
    public List<Map<String, Object>> queryData2Map(String sql, String [] vals, Object qrym) throws Exception
    {

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        if(sqliteDatabase.isOpen()) {

            Cursor cursor = sqliteDatabase.rawQuery(sql, vals);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Map<String, Object> map = new HashMap<String, Object>();

                        // qrym only supplies field names: each row becomes a map from field name
                        // to that column's string value, and qrym itself is never changed.
                        Field[] fieldArray = qrym.getClass().getDeclaredFields();
                        for (int i = 0; i < fieldArray.length; i++) {
                            map.put(fieldArray[i].getName(),
                                    cursor.getString(cursor.getColumnIndex(fieldArray[i].getName())));
                        }

                        result.add(map);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        else
        {
            //数据库已关闭
            Log.i("info", "数据库已关闭");
        }

        return result;
    }



    // 根据属性名获取set方法
    static public Method getSetMethod(Class objectClass, String fieldName)
    {
        try
        {
            Class[] parameterTypes = new Class[1];
            Field field = objectClass.getDeclaredField(fieldName);
            parameterTypes[0] = field.getType();
            StringBuffer sb = new StringBuffer();
            sb.append("set");
            sb.append(fieldName.substring(0,1).toUpperCase());
            sb.append(fieldName.substring(1));
            // Example: field "name" of type String looks up public setName(String). getMethod
            // finds only public methods, inherited ones included. A missing field or setter prints
            // the error and returns null.
            Method method = objectClass.getMethod(sb.toString(), parameterTypes);
            return method;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    // 反射执行方法
    static public void invokeSet(Object bean, String fieldname, Object value)
    {
        Method m = getSetMethod(bean.getClass(), fieldname);
        try {
            // A null setter makes invoke throw inside this try, so a failure at either step is
            // printed and swallowed, never passed to the caller.
            m.invoke(bean, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
