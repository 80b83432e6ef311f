/*
 * Names the local purchase table and its columns, shared by the helper that creates the table and
 * the code that stores, reads and deletes purchase rows.
 */
package com.norlavex.socialization.google.play;

public class IabDBConstants {

    public static final String TABLE_NAME_INFO = "GooglePlay";
    public static final String FIELD_APP_ID = "appId";
    public static final String FIELD_ORDER_ID = "orderId";
    public static final String FIELD_SIGNATURE = "signature";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_PURCHASE_TIME = "purchaseTime";
    public static final String FIELD_DEVELOPER_PAYLOAD = "developerPayload";

    /**
     * The five extra columns are generic; extra_1 holds the developer payload and is the table's
     * primary key.
     */
    public static final String FIELD_EXTRA_1 = "extra_1";
    public static final String FIELD_EXTRA_2 = "extra_2";
    public static final String FIELD_EXTRA_3 = "extra_3";
    public static final String FIELD_EXTRA_4 = "extra_4";
    public static final String FIELD_EXTRA_5 = "extra_5";

}
