/*
 * Keeps lists of names in one SQLite file that holds four tables, gameId, platform, publisher and
 * genre, matching the type keys in Globals. Each instance is bound at construction to one table
 * name, and every insert, query and delete uses that table. open must be called before the other
 * methods, since it alone sets the db field. Unlike SettingsDB, nothing is seeded.
 */
package com.dorvivik.gamefront.walkthroughs.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TabSettingDB {

    private final Context context; 
    
    private DatabaseHelper dbHelper;

    private SQLiteDatabase db;
    
    private static final String VALUE_NAME = "name";
    
    private static final String DB_NAME = "TabSettingDB.db";

    private static final int DATABASE_VERSION = 1;
    
    /**
     * Must name one of the four tables created in onCreate, or the queries fail with no such
     * table.
     */
    private String tableName;            
        
    public TabSettingDB(Context ctx, String tableName){
        this.context = ctx;
        this.tableName = tableName;
        // All instances share the same file, whatever table they are given.
        dbHelper = new DatabaseHelper(context, tableName);
    }
    
    /**
     * Open the DB
     */
    public SQLiteDatabase open() throws SQLException{
        db = dbHelper.getWritableDatabase();
        return db;
    }
    
    /**
     * Close the DB
     */
    public void close(){
        dbHelper.close();

        if(db!=null)
            db.close();
    }
    
    /**
     * Insert the DB
     */
    public long insert(String name)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(VALUE_NAME, name);
        // Returns the new row id, or -1 if SQLite rejects the row.
        return db.insert(tableName, null, initialValues);
    }
            
    public ArrayList<String> GetSetNameList() {
        ArrayList<String> namelist=new ArrayList<String>();
        Cursor cursor=db.query(tableName, new String[] {
                VALUE_NAME }, null, null, null, null, null);
        cursor.moveToFirst();
        
        // Stops at the first null name, so any later rows are not returned.
        while((!cursor.isAfterLast())&&(cursor.getString(0)!=null ) ){
            namelist.add(cursor.getString(0));
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return namelist;
    }
    
    public Cursor getAll(){
        
        Cursor cur =db.query(tableName, null, null, null, null, null, null);
        
        return cur;
        
    }

    public boolean DBHasData() {
        // Counts the rows of this instance's table only; the other three tables are not checked.
        Cursor cur0 = getAll();
        boolean flag;
        if(cur0.getCount()==0)
            flag=false;
        else
            flag=true;
        cur0.close();
        return flag;
    }

    /**
     * Delete all rows of the table
     * @return true if any rows were deleted
     */
    public boolean deleteTable() {
        // Removes the rows but keeps the table, so inserts still work afterwards.
        return db.delete(tableName, null, null) > 0;
    }
    
    /**
     * Database Helper class to help with creating/updating database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper{

        private final String tableName;
        
        public DatabaseHelper(Context context, String tableName){
            super(context, DB_NAME, null, DATABASE_VERSION);
            this.tableName = tableName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All four tables are created together because onCreate runs once per database file,
            // whichever table the first opening instance was bound to.
            String TBL_gameId = 
                    " create table gameId (_id integer primary key autoincrement,name text) ";
            db.execSQL(TBL_gameId);
            String TBL_platform = 
                    " create table platform (_id integer primary key autoincrement,name text) ";
            db.execSQL(TBL_platform);
            String TBL_publisher = 
                    " create table publisher (_id integer primary key autoincrement,name text) ";
            db.execSQL(TBL_publisher);
            String TBL_genre = 
                    " create table genre (_id integer primary key autoincrement,name text) ";
            db.execSQL(TBL_genre);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Note: This drops this helper's table and recreates the tables
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);

        }
   
    }

}
