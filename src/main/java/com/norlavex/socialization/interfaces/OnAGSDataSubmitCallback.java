/*
 * Callback that receives a submitted record as column values tagged with a type code.
 */
package com.norlavex.socialization.interfaces;

import android.content.ContentValues;

public interface OnAGSDataSubmitCallback {

    void onDataSubmit(int dataSubmitType, ContentValues contentValues);

}
