/*
 * Callback that delivers a result code together with an untyped payload object.
 */
package com.norlavex.socialization.interfaces;

public interface OnAGSResponseCallback {

    void onResponse(int resultCode, Object object);

}
