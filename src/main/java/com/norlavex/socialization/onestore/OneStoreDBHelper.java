/*
 * Owns the on-device SQLite file that holds purchase records still waiting to be reported.
 * onCreate builds the single table. onUpgrade drops the table and rebuilds it whenever the stored
 * version is lower than DATABASE_VERSION. OneStoreDBManager triggers either callback when it opens
 * the file through getWritableDatabase.
 */
package com.norlavex.socialization.onestore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OneStoreDBHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "info_ost.db";
    /**
     * Raising this number makes an installed copy with a lower stored version drop and recreate
     * the table on its next open, so any receipt rows still waiting are discarded rather than
     * migrated.
     */
    private final static int DATABASE_VERSION = 4;
    
    public OneStoreDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            this.dropTable(db, OneStoreConstants.TABLE_NAME_INFO);
            this.createTable(db);
        }
    }
    
    /**
     * IF NOT EXISTS makes a repeat call harmless. The composite key on orderId and txid lets
     * tableReplace overwrite the row for the same purchase instead of adding a second one.
     */
    private void createTable(SQLiteDatabase db) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS " + OneStoreConstants.TABLE_NAME_INFO + "("
                + OneStoreConstants.FIELD_TXID + " VARCHAR NOT NULL, "
                + OneStoreConstants.FIELD_RECEIPT + " VARCHAR NOT NULL, "
                + OneStoreConstants.FIELD_TIME+ " VARCHAR NOT NULL, "
                + OneStoreConstants.FIELD_ORDER_ID + " VARCHAR NOT NULL, "
                + OneStoreConstants.FIELD_APP_ID + " VARCHAR NOT NULL, "
                + OneStoreConstants.FIELD_SANDBOX + " VARCHAR NOT NULL, "
                + OneStoreConstants.FIELD_EXTRA_1 + "TEXT, "
                + OneStoreConstants.FIELD_EXTRA_2 + "TEXT, "
                + OneStoreConstants.FIELD_EXTRA_3 + "TEXT, "
                + OneStoreConstants.FIELD_EXTRA_4 + "TEXT, "
                + OneStoreConstants.FIELD_EXTRA_5 + "TEXT, "
                + "PRIMARY KEY ("+OneStoreConstants.FIELD_ORDER_ID+","+OneStoreConstants.FIELD_TXID+")" 
            + ")");
    }
    
    /**
     * Used by onUpgrade before createTable, so the rebuilt table starts empty.
     */
    private void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
    
}
