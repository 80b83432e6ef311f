/*
 * Creates and versions the info_mcd.db SQLite file, which holds the one MyCard table.
 * SQLiteOpenHelper calls onCreate the first time the database is opened and onUpgrade when the
 * stored version is below DATABASE_VERSION. An upgrade drops the table and creates it again, so a
 * version bump loses every stored row.
 */
package com.norlavex.socialization.mycard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MyCardDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "info_mcd.db";
    /**
     * Lowering this value makes SQLiteOpenHelper call onDowngrade instead, and its default
     * implementation throws.
     */
    private static final int DATABASE_VERSION = 4;

    MyCardDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this method only for a higher version, so the guard holds
        // whenever the framework calls it.
        if (newVersion > oldVersion) {
            dropTable(db, MyCardConstants.TABLE_NAME_INFO);
            createTable(db);
        }
    }

    private void createTable(SQLiteDatabase db) {

        // IF NOT EXISTS lets this run without error when the table exists; because of the
        // composite key, a second row with the same authCode and myCardTradeNo fails on insert and
        // overwrites on replace.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MyCardConstants.TABLE_NAME_INFO + "("
                + MyCardConstants.FIELD_AUTH_CODE + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_AMOUNT + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_MYCARD_TRADE_NO + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_FAC_TRADE_SEQ + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_CURRENCY + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_MYCARD_TYPE + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_PROMO_CODE + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_PAY_RESULT + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_PAYMENT_TYPE + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_RETURN_CODE + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_RETURN_MSG + " VARCHAR NOT NULL, "
                + MyCardConstants.FIELD_EXTRA_1 + " TEXT, "
                + MyCardConstants.FIELD_EXTRA_2 + " TEXT, "
                + MyCardConstants.FIELD_EXTRA_3 + " TEXT, "
                + MyCardConstants.FIELD_EXTRA_4 + " TEXT, "
                + MyCardConstants.FIELD_EXTRA_5 + " TEXT, "
                + "PRIMARY KEY (" + MyCardConstants.FIELD_AUTH_CODE + ","
                + MyCardConstants.FIELD_MYCARD_TRADE_NO + "))");

    }

    private void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

}
