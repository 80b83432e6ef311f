/*
 * Friend variant of FacebookUser whose only addition is a toString listing uid, nickname and
 * picture URL.
 */
package com.norlavex.socialization.facebook;

public class FacebookUserFriend extends FacebookUser {
	
    @Override
    public String toString() {
        return "FacebookUserFriend [getUid()="
                + getUid() + ", getNickName()=" + getNickName()
                + ", getPicUrl()=" + getPicUrl() + "]";
    }
    

}
