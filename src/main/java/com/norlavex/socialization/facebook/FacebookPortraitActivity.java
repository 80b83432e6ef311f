/*
 * Activity that reads title, text, image and URL extras from its intent and passes them straight
 * to FacebookHelper.requestShare with itself as host, so the helper can finish it when sharing
 * ends. It forwards activity results to the helper, where the share dialog's CallbackManager
 * receives them.
 */
package com.norlavex.socialization.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.norlavex.socialization.components.AGSHelper;

/**
 * 透明的Activity的处理，提供分享功能
 */
public class FacebookPortraitActivity extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("contentTitle");
		String content = getIntent().getStringExtra("contentText");
		String content_address = getIntent().getStringExtra("contentImage");
		String content_url = getIntent().getStringExtra("contentUrl");
		//发起分享
		AGSHelper.getInstance().getFacebookHelper().requestShare(this, title, content, content_address, content_url);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Zero enter and exit animations switch screens with no visible transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AGSHelper.getInstance().getFacebookHelper().onActivityResult(requestCode, resultCode, data);
	}
}
