// Stand-in for the Twitter SDK: the listener TwitterSDK tells whether a post was handed to the
// Twitter app (resultCode 0, message "") or not (resultCode 2, message the reason).
package com.twitter;

public interface OnTwitterPostListener {
    void onPost(int resultCode, String message);
}
