/*
 * Wires the library into a game activity. onCreate starts AGSManager and registers a share
 * callback and a data-submit callback, each of which prints what it receives. share() opens the
 * share screen. The lifecycle overrides pass activity results, new intents and destruction on to
 * the library's helpers. Sign-in and payment answers that arrive in onActivityResult reach the
 * library only because this activity forwards them, and Weibo answers come back to onResponse.
 */
package com.norlavex.socialization.example;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.interfaces.OnAGSDataSubmitCallback;
import com.norlavex.socialization.interfaces.OnAGSShareCallback;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

/**
 * A game's part: initialise the library, listen to its callbacks, forward results and new intents,
 * and open the share screen.
 */
public class ExampleGameActivity extends Activity implements IWeiboHandler.Response {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AGSManager.initSDK(this);
        AGSManager.setOnAGSShareCallback(new OnAGSShareCallback() {
            @Override
            public void onShare(int shareType, int shareCode, String message) {
                System.out.println("share callback: channel " + shareType + ", code " + shareCode + ", message '" + message + "'");
            }
        });
        AGSHelper.getInstance().setOnAGSDataSubmitCallback(new OnAGSDataSubmitCallback() {
            @Override
            public void onDataSubmit(int dataSubmitType, ContentValues contentValues) {
                // dataSubmitType is used as an index into AGSOperationCode.values(), so any value
                // outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException in the
                // callback.
                System.out.println("data-submit callback: " + AGSGlobal.AGSOperationCode.values()[dataSubmitType] + " " + contentValues);
            }
        });
        // All seven flags are passed as true; RunExample prints which of the share screen's image
        // buttons end up visible.
        AGSManager.setVisibleShareChannel(true, true, true, true, true, true, true);
    }

    /** The game's share button. */
    public void share(String imageFile) {
        // The title, text, image path and link are handed to the library, which starts the share
        // screen by Intent; RunExample picks up that Intent.
        AGSManager.openShare(this, "My score", "I scored 9000 points!", imageFile, "https://example.com/game");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to all five helpers in turn, so a result meant for any one of
        // them reaches it; only the last two also receive the activity.
        AGSManager.getFacebookHelper().onActivityResult(requestCode, resultCode, data);
        AGSManager.getGoogleGamesHelper().onActivityResult(requestCode, resultCode, data);
        AGSManager.getGooglePlayHelper().onActivityResult(requestCode, resultCode, data);
        AGSManager.getMyCardHelper().onActivityResult(this, requestCode, resultCode, data);
        AGSManager.getGashHelper().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing this activity as the handler is what routes Weibo's answer to onResponse below.
        AGSHelper.getInstance().getWeiBoHelper().onNewIntent(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        System.out.println("weibo answer: " + baseResp.errCode);
    }

    @Override
    protected void onDestroy() {
        // The library is released before the activity's own teardown runs.
        AGSManager.onDestory();
        super.onDestroy();
    }
}
