/*
 * Wraps one writable SQLite database, opened once in the constructor through IabDBHelper, and
 * offers single-statement writes and cursor-returning reads on a table the caller names. Each
 * write runs in its own transaction and logs a debug line when it succeeds. On an exception it
 * logs the message and does not throw, so callers are not told that a write failed. Reads return
 * open cursors that the caller must close. All methods share the db field, so closeDB must be the
 * last call.
 */
package com.norlavex.socialization.google.play;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.socialization.utils.AGSLogUtil;

public class IabDBManager {

    /**
     * Opened writable in the constructor and shared by every method; closeDB closes it but leaves
     * the reference set.
     */
    private SQLiteDatabase db;
    private IabDBHelper helper;

    public IabDBManager(Context context) {
        helper = new IabDBHelper(context);
        db = helper.getWritableDatabase();
    }

    public void tableInsert(String tableName, String nullColumnHack, ContentValues values) {
        if (null != db) {
            // The transaction commits only if setTransactionSuccessful is reached; an exception
            // before that makes endTransaction roll the insert back.
            db.beginTransaction();
            try {
                db.insert(tableName, nullColumnHack, values);
                db.setTransactionSuccessful();
                AGSLogUtil.printDebug("[IabDBManager - tableInsert()]");
            } catch (Exception e) {
                AGSLogUtil.printDebug("[IabDBManager - tableInsert():e = " + e.getMessage() + "]");
            } finally {
                db.endTransaction();
            }
        }
    }

    public void tableReplace(String tableName, String nullColumnHack, ContentValues values) {
        if (null != db) {
            db.beginTransaction();
            try {
                // replace deletes any row that clashes on a primary or unique key and then inserts
                // the new values, so it acts as an upsert.
                db.replace(tableName, nullColumnHack, values);
                db.setTransactionSuccessful();
                AGSLogUtil.printDebug("[IabDBManager - tableReplace()]");
            } catch (Exception e) {
                AGSLogUtil.printDebug("[IabDBManager - tableReplace():e = " + e.getMessage() + "]");
            } finally {
                db.endTransaction();
            }
        }
    }

    public void tableDelete(String tableName, String whereClause, String[] whereArgs) {
        if (null != db) {
            db.beginTransaction();
            try {
                // A null whereClause deletes every row in the table.
                db.delete(tableName, whereClause, whereArgs);
                db.setTransactionSuccessful();
                AGSLogUtil.printDebug("[IabDBManager - tableDelete()]");
            } catch (Exception e) {
                AGSLogUtil.printDebug("[IabDBManager - tableDelete():e = " + e.getMessage() + "]");
            } finally {
                db.endTransaction();
            }
        }
    }

    public Cursor tableSelectAll(String tableName) {
        // Returns every row and column; the cursor stays open until the caller closes it and needs
        // db to still be open.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        AGSLogUtil.printDebug("[IabDBManager - tableSelectAll()]");
        return cursor;
    }

    /**
     * Matches rows whose column equals the payload exactly, passed as a bound argument; the null
     * projection returns all columns.
     */
    public Cursor developerPayloadSelect(String tableName, String developerPayload) {
        // the developer payload is stored in the extra_1 column
        Cursor cursor = db.query(tableName, null, "extra_1=?", new String[]{developerPayload}, null, null, null);
        AGSLogUtil.printDebug("[IabDBManager - developerPayloadSelect()]");
        return cursor;
    }

    /**
     * Call this only when the instance is no longer needed: the field is not cleared, so later
     * calls reach a closed database.
     */
    public void closeDB() {
        if (null != db)
            db.close();
    }

}
