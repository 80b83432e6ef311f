/*
 * Creates the SQLite file that keeps purchases awaiting server confirmation, with one table whose
 * columns come from IabDBConstants. SQLiteOpenHelper calls onCreate on the first open and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.norlavex.socialization.google.play;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class IabDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "info_gms.db";
    /**
     * Raising this number makes onUpgrade drop and rebuild the table, discarding any rows not yet
     * sent.
     */
    private static final int DATABASE_VERSION = 4;

    IabDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, IabDBConstants.TABLE_NAME_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            dropTable(db, IabDBConstants.TABLE_NAME_INFO);
            createTable(db, IabDBConstants.TABLE_NAME_INFO);
        }
    }

    /**
     * IF NOT EXISTS makes a repeat call on an existing table do nothing.
     */
    private void createTable(SQLiteDatabase db, String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(tableName);
        sql.append("(");
        sql.append(IabDBConstants.FIELD_APP_ID);
        sql.append(" VARCHAR NOT NULL, ");
        sql.append(IabDBConstants.FIELD_ORDER_ID);
        sql.append(" VARCHAR, ");
        sql.append(IabDBConstants.FIELD_SIGNATURE);
        sql.append(" VARCHAR, ");
        sql.append(IabDBConstants.FIELD_DATA);
        sql.append(" VARCHAR, ");
        sql.append(IabDBConstants.FIELD_PURCHASE_TIME);
        sql.append(" VARCHAR, ");
        // extra_1 is NOT NULL and the primary key, so each row needs a present, distinct developer
        // payload; appId is the other required column.
        sql.append(IabDBConstants.FIELD_EXTRA_1);
        sql.append(" VARCHAR NOT NULL, ");
        sql.append(IabDBConstants.FIELD_EXTRA_2);
        sql.append(" TEXT, ");
        sql.append(IabDBConstants.FIELD_EXTRA_3);
        sql.append(" TEXT, ");
        sql.append(IabDBConstants.FIELD_EXTRA_4);
        sql.append(" TEXT, ");
        sql.append(IabDBConstants.FIELD_EXTRA_5);
        sql.append(" TEXT, ");
        sql.append("PRIMARY KEY (");
        sql.append(IabDBConstants.FIELD_EXTRA_1);
        sql.append("))");
        db.execSQL(sql.toString());
    }

    private void dropTable(SQLiteDatabase db, String tableName) {
        // IF EXISTS lets the drop succeed when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

}
