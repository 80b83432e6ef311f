/*
 * Wraps one writable connection that is opened when the object is built. Each insert, replace or
 * delete runs in its own transaction, so a failure rolls back only that one statement. Callers
 * create a new manager for each use, and the connection stays open until closeDB is called.
 */
package com.norlavex.socialization.onestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class OneStoreDBManager {
    private OneStoreDBHelper helper = null;
    private SQLiteDatabase db;
    
    public OneStoreDBManager(Context context) {
        helper = new OneStoreDBHelper(context);
        // getWritableDatabase runs OneStoreDBHelper.onCreate or onUpgrade when needed and throws
        // if the file cannot be opened.
        db = helper.getWritableDatabase();        
    }
    
    public void tableInsert(String tableName, String nullColumnHack, ContentValues values) {
        if(null != db) {
            db.beginTransaction();
            try {
                // SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing,
                // so a duplicate key still reaches setTransactionSuccessful.
                db.insert(tableName, nullColumnHack, values);
                db.setTransactionSuccessful();
            }catch(Exception e) {
                return;
            }finally {
                // Without the earlier setTransactionSuccessful, endTransaction rolls the statement
                // back.
                db.endTransaction();
            }            
        }
    }
    
    public void tableReplace(String tableName, String nullColumnHack, ContentValues values) {
        if(null != db) {
            db.beginTransaction();
            try {
                // replace removes any row with the same orderId and txid key, then inserts the new
                // values in a single call.
                db.replace(tableName, nullColumnHack, values);
                db.setTransactionSuccessful(); 
            }catch(Exception e) {
                e.printStackTrace();
            }finally {
                db.endTransaction(); 
            }           
        }
    }
    
    public void tableDelete(String tableName, String whereClause, String[] whereArgs) {
        if(null != db) {
            db.beginTransaction();
            try {
                // whereArgs fill the ? placeholders in whereClause in order, for example "txid=?"
                // with { txid }.
                db.delete(tableName , whereClause, whereArgs);
                db.setTransactionSuccessful(); 
            }catch(Exception e) {
                e.printStackTrace();
            }finally {
                db.endTransaction(); 
            } 
        }
    }
    
    /**
     * Returns every row with every column. The caller owns the Cursor and must close it.
     */
    public Cursor tableSelect(String tableName) {
        return db.rawQuery("SELECT * FROM " + tableName, null);        
    }
    
    public void closeDB() {
        if(null != db) {
            db.close(); 
        }                
    }
}
