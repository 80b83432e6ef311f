/*
 * Names the local SQLite table and its column keys. OneStoreDBHelper uses them to build the
 * schema, and OneStoreHelper uses them to fill ContentValues and to build the notify query string.
 */
package com.norlavex.socialization.onestore;

public class OneStoreConstants {
    public static final String TABLE_NAME_INFO = "OneStore";
    
    // table field
    public static final String FIELD_TXID = "txid";
    public static final String FIELD_RECEIPT = "receipt";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_APP_ID = "appId";
    /**
     * orderId and txid together form the table's primary key, so a replace with the same pair
     * overwrites the earlier row.
     */
    public static final String FIELD_ORDER_ID = "orderId";
    public static final String FIELD_SANDBOX = "sandbox"; // true or false
    
    public static final String FIELD_EXTRA_1 = "extra_1";
    public static final String FIELD_EXTRA_2 = "extra_2";
    public static final String FIELD_EXTRA_3 = "extra_3";
    public static final String FIELD_EXTRA_4 = "extra_4";
    public static final String FIELD_EXTRA_5 = "extra_5";
}
