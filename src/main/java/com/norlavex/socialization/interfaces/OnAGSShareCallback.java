/*
 * Callback that reports a share's type, result code and message; LINEHelper invokes it.
 */
package com.norlavex.socialization.interfaces;

public interface OnAGSShareCallback {

    void onShare(int shareType, int shareCode, String message);

}
