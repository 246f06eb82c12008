/*
 * Manages one SQLite file, kingDB.db, whose script table stores string values under string ids.
 * getInstance keeps one shared helper. openWriteLink or openReadLink must run before the delete,
 * insert, update and query methods, because they all use the cached db handle. closeLink clears
 * that handle so the next open call reopens it.
 */
package yeer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class SqliteHelper extends SQLiteOpenHelper {
    private final static String TAG = "kingDBHelper";
    /**
     * Cached handle shared by every data method; null before the first open call and after
     * closeLink.
     */
    private SQLiteDatabase db = null;
    public static SqliteHelper kingDB;
    public static final String DB_NAME = "kingDB.db";
    public static final String TABLE_NAME = "script";
    /**
     * Used by the one-argument constructor and when getInstance gets a version of 0 or less.
     */
    public static int DB_VERSION = 1;

    public SqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public SqliteHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    public static SqliteHelper getInstance(Context context, int version) {
        // The version only matters on the first call; later calls return the existing helper
        // whatever version they pass.
        if (kingDB == null && version > 0) {
            kingDB = new SqliteHelper(context, version);
        } else if (kingDB == null) {
            kingDB = new SqliteHelper(context);
        }
        return kingDB;
    }

    //写入
    public SQLiteDatabase openWriteLink() {
        // Reuses the cached handle while it is still open.
        if (db == null || !db.isOpen())
            db = kingDB.getWritableDatabase();
        return db;
    }

    //读取
    public SQLiteDatabase openReadLink() {
        if (db == null || !db.isOpen())
            db = kingDB.getReadableDatabase();
        return db;
    }

    //关闭
    public void closeLink() {
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the drop finds no table.
        db.execSQL("DROP TABLE IF EXISTS script;");
        db.execSQL("CREATE TABLE IF NOT EXISTS script(id VARCHAR PRIMARY KEY ,value VARCHAR NOT NULL);");
    }

    public int deleteDataByKey(String key, String dbName, String table, int version) {
        String where = "id = ?";
        // Matches the id column; returns the number of rows removed, 0 if the key is absent.
        return db.delete(table, where, new String[]{String.valueOf(key)});
    }

    public int deleteAll(String table) {
        // "1=1" matches every row, so the whole table is emptied.
        String where = "1=1";
        return db.delete(table, where, null);
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(table, null, values);
    }

    public void updateData(String key, String value, String dbName, String tableName, int version) {
        // Table names cannot be bound as parameters, so they are formatted into the SQL. Because
        // id is the primary key, replace acts as an upsert. A null value is stored as the text
        // "null".
        String sql = String.format("replace into %s (id,value) values (?,?);", tableName);
        db.execSQL(sql, new Object[]{String.valueOf(key), String.valueOf(value)});
    }

    public String findDataByKey(String key, String dbName, String tableName, int version) {
        String sql = String.format("select * from %s where id = ?;", tableName);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});
        // Returns "" when the key is absent; since id is the primary key, at most one value is
        // appended.
        String v = "";
        //游标从下标为-1的位置开始移动，moveToNext()判断是否有下一条数据
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            v += cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return v;
    }


    /**
     * Returns only the values, in query order; rows (a,"1") and (b,"x") give ["1","x"].
     */
    public JSONArray getAllData(final String dbName, String table, int version) {
        String sql = String.format("select id , value  from %s;", table);
        List datalist = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex("id"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            datalist.add(value);
        }
        JSONArray lis = (JSONArray) JSONArray.toJSON(datalist);
        cursor.close();
        return lis;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
