/*
 * Runs insert, replace and delete on the MyCard database, each in its own transaction, over one
 * writable connection opened in the constructor, and offers a select of all rows. Failures are not
 * passed on: insert drops the exception silently, and replace and delete print the stack trace.
 * Callers therefore cannot tell whether a write took effect.
 */
package com.norlavex.socialization.mycard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyCardDBManager {

    private SQLiteDatabase db;
    private MyCardDBHelper helper;

    public MyCardDBManager(Context context) {
        helper = new MyCardDBHelper(context);
        db = helper.getWritableDatabase();
    }

    public void tableInsert(String tableName, String nullColumnHack, ContentValues values) {
        if (null != db) {
            db.beginTransaction();
            try {
                db.insert(tableName, nullColumnHack, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // insert failures are silently ignored
            } finally {
                db.endTransaction();
            }
        }
    }

    public void tableReplace(String tableName, String nullColumnHack, ContentValues values) {
        if (null != db) {
            db.beginTransaction();
            try {
                // Because of the authCode and myCardTradeNo key, this overwrites an existing
                // record for the same pair instead of failing.
                db.replace(tableName, nullColumnHack, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void tableDelete(String tableName, String whereClause, String[] whereArgs) {
        if (null != db) {
            db.beginTransaction();
            try {
                // A null whereClause removes all rows.
                db.delete(tableName, whereClause, whereArgs);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public Cursor tableSelect(String tableName) {
        // The caller must close the returned cursor, and db must still be open.
        return db.rawQuery("SELECT * FROM " + tableName, null);
    }

    public void closeDB() {
        if (null != db)
            db.close();
    }

}
