/*
 * Stores the user's chosen content sections as name and content type rows in one SQLite table,
 * with an inner SQLiteOpenHelper that creates the table on first use. open must run before any
 * other method, because it is the only place the db field is set, and every query, insert and
 * delete goes through that field. On open, an empty table is seeded with the latest walkthroughs
 * and popular games entries. Those two sections therefore reappear after all rows are deleted and
 * the database is reopened.
 */
package com.dorvivik.gamefront.walkthroughs.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvivik.gamefront.walkthroughs.models.SettingInfo;

import java.util.ArrayList;

/**
 * Helps with creating/updating the database for users views content based on content type table 
 */
public class SettingsDB {

    private final Context context; 
    
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    
    private static final String NAME = "name";
    private static final String CONTENT_TYPE = "content_type";
    
    
    private static final String SET_DB_NAME = "SettingDB.db";
    private static final String SET_TBL_NAME = "SettingTb";

    private static final int DATABASE_VERSION = 1;
    
    /**
     * Columns are _id, name and content_type in that order, and getSetDataList reads them by
     * positions 0, 1 and 2.
     */
    private static final String CREATE_TBL = " create table "+ SET_TBL_NAME+" ("
                             + "_id integer primary key autoincrement,"
            + NAME + " text,"
            + CONTENT_TYPE + " text"
            + ") ";
        
    /**
     * Only builds the helper, so no database file is opened or created until open is called.
     */
    public SettingsDB(Context ctx){
        this.context = ctx;
        dbHelper = new DatabaseHelper(context);
    }
    
    /**
     * Open the DB
     */
    public SQLiteDatabase open() throws SQLException{
        db = dbHelper.getWritableDatabase();
        Cursor cur0 = getAll();
        // Seeds only when no row exists, using each constant as both name and content type.
        if(cur0.getCount()==0){
            insert(Globals.TYPE_LATEST_WALKTHROUGH, Globals.TYPE_LATEST_WALKTHROUGH);
            insert(Globals.TYPE_POPULAR_GAMES, Globals.TYPE_POPULAR_GAMES);
            
        }
        cur0.close();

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
    public long insert(String name,String content_type)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(NAME, name);
        initialValues.put(CONTENT_TYPE, content_type);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert(SET_TBL_NAME, null, initialValues);
    }
    
    
    /**
     * Get All the data in the DB
     */
    public Cursor query(){
        return db.query(SET_TBL_NAME, null, null, null, null, null, null);
    }
    
    public void del(int rowId){
        db.delete(SET_TBL_NAME, "_id=?", new String[] { String.valueOf(rowId) });
    }
    
    public void del(){
        db.delete(SET_TBL_NAME, null, null);
    }
    
    /**
     * Deletes every row with this exact name, so duplicate names all go at once.
     */
    public void del(String name){
        db.delete(SET_TBL_NAME, "name=?", new String[] { name });
    }
    
    public boolean hasNameInfo(String name){
        boolean flag=false;
        Cursor c = db.query(SET_TBL_NAME, null, "name=?", new String[] { name }, null, null, null);  // all columns
        // True when at least one row has this name.
        flag = c.moveToFirst();
        c.close();
   
        return flag;
    }
    
    public ArrayList<String> getSetNameList(){
        ArrayList<String> namelist=new ArrayList<String>();
        Cursor cursor=db.query(SET_TBL_NAME, new String[] {
                NAME }, null, null, null, null, null);
        cursor.moveToFirst();

        // Reading stops at the first null name, so rows after it are left out: names A, null, B
        // give just [A].
        while((!cursor.isAfterLast())&&(cursor.getString(0)!=null ) ){
            namelist.add(cursor.getString(0));
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return namelist;
    }
    
    public ArrayList<String> getSetTypeList(){
        ArrayList<String> typelist=new ArrayList<String>();
        Cursor cursor=db.query(SET_TBL_NAME, new String[] {
                CONTENT_TYPE }, null, null, null, null, null);
        cursor.moveToFirst();

        while((!cursor.isAfterLast())&&(cursor.getString(0)!=null ) ){
            typelist.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return typelist;
    }
    
    public ArrayList<SettingInfo> getSetDataList(){
        ArrayList<SettingInfo> setDataList=new ArrayList<SettingInfo>();
        Cursor csor=getAll();
        
        csor.moveToFirst();
        
        // Column 0 is the autoincrement _id, which is never null, so every row is read.
        while((!csor.isAfterLast())&&(csor.getString(0)!=null ) ){
            SettingInfo setinfo =new SettingInfo();
            setinfo.setName(csor.getString(1));
            setinfo.setConType(csor.getString(2));
            setDataList.add(setinfo);
            csor.moveToNext();
        }
        csor.close();
        
        return setDataList;
    }
    
    /**
     * The caller owns the returned cursor and must close it, as open does.
     */
    public Cursor getAll(){
        
        Cursor cur =db.query(SET_TBL_NAME, null, null, null, null, null, null);
        
        return cur;
        
    }

    /**
     * Database Helper class to help with creating/updating database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper{
        
        public DatabaseHelper(Context context){
            super(context, SET_DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TBL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Note: This will delete all tables and rebuild it
            db.execSQL("DROP TABLE IF EXISTS " + SET_TBL_NAME);
            // Rebuilds the empty table after the drop, so an upgrade loses every saved row.
            onCreate(db);

        }
   
    }

}
