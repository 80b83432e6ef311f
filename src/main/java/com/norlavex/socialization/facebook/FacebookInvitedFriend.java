/*
 * Same fields as FacebookUser; only toString differs, labelling the values as an invited friend.
 */
package com.norlavex.socialization.facebook;

public class FacebookInvitedFriend extends FacebookUser{

	@Override
	public String toString() {
		return "FacebookInvitedFriend [getUid()=" + getUid() + ", getNickName()=" + getNickName()
				+ ", getPicUrl()=" + getPicUrl() + "]";
	}
	
}
