package com.norlavex.socialization;

import static com.norlavex.socialization.ShareScreenTest.image;
import static com.norlavex.socialization.ShareScreenTest.open;
import static com.norlavex.socialization.ShareScreenTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.facebook.FacebookActivity;
import com.naver.glink.android.sdk.Glink;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.facebook.FacebookPortraitActivity;
import com.norlavex.socialization.performance.AGSShareActivity;
import com.norlavex.socialization.wechat.WeChatEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each share channel from its button to the game's share callback, and the Naver Cafe screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareChannelsTest {

    /**
     * Its shadow is read by started() to see the activities that the code under test starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started() {
        // Pops the oldest start not yet read, or returns null once none is left, so a test
        // checking for null relies on every earlier start having been consumed.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The game opens the share screen (every channel switched on) and the player taps a button. */
    private static ActivityController<AGSShareActivity> tap(Activity game, String button, String file, String url) {
        // All seven flags are on, so a button is hidden only if its channel lacks configuration;
        // ShareScreenTest shows the fifth flag alone hiding the LINE button.
        AGSManager.setVisibleShareChannel(true, true, true, true, true, true, true);
        ActivityController<AGSShareActivity> screen = open(game, "Hi there", file, url);
        view(screen.get(), button).performClick();
        // The controller is returned so callers can later deliver a new intent or an activity
        // result to this same screen, as the Weibo and QQ tests do.
        return screen;
    }

    private SendMessageToWX.Req weChatShare(Activity game, String button, String file, String url) {
        // The WeChat button does not send directly; it opens a dialog whose buttons pick the
        // target, btn_egls_wx_pyq giving the timeline scene and btn_egls_wx_txl the chat session
        // scene.
        tap(game, "ibWXShare", file, url);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
        // Choosing a target is expected to dismiss the dialog before WeChat is started.
        assertFalse(dialog.isShowing());
        Intent toWeChat = started();
        // Only the package is checked; the request is rebuilt from the intent's extras by the
        // SDK's Bundle constructor, so scene and message can be asserted as WeChat would read
        // them.
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        return new SendMessageToWX.Req(toWeChat.getExtras());
    }

    /** WeChat answers the share at this app's WXEntryActivity, as its SDK channel sends it. */
    private WeChatEntryActivity weChatAnswers(int errCode) {
        // Only errCode is set, so the report the game gets may depend on nothing else.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        return GameHost.weChatAnswers(resp);
    }

    @Test
    public void weChatSendsTheRequestByTargetAndTypeAndWeChatsAnswerReachesTheCallback() throws Exception {
        // With only wx_app_id in the meta-data, a share with neither file nor URL goes as text to
        // the timeline.
        Activity game = GameHost.startGame(GameHost.meta("wx_app_id", "wx123"));
        Callbacks callbacks = Callbacks.listen();
        SendMessageToWX.Req req = weChatShare(game, "btn_egls_wx_pyq", null, null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_TEXT, req.message.getType());

        // ERR_OK becomes result 0 on channel 1, and the entry activity finishes itself after
        // relaying the answer.
        WeChatEntryActivity entry = weChatAnswers(BaseResp.ErrCode.ERR_OK);
        assertEquals("1,0", callbacks.share());
        assertTrue(entry.isFinishing());

        // An image alone is sent as an image message; adding a URL turns the same share into a web
        // page message titled with openShare's title, "Title".
        req = weChatShare(game, "btn_egls_wx_txl", image(), null);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_IMAGE, req.message.getType());
        req = weChatShare(game, "btn_egls_wx_txl", image(), "https://game.test/");
        assertEquals(WXMediaMessage.IMediaObject.TYPE_URL, req.message.getType());
        assertEquals("Title", req.message.title);

        // Cancel gives 1 and each of the four listed failure codes gives 2, while ERR_BAN produces
        // no report at all.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("1,1", callbacks.share());
        for (int failure : new int[] {BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_SENT_FAILED,
                BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_UNSUPPORT}) {
            weChatAnswers(failure);
            assertEquals("1,2", callbacks.share());
        }
        weChatAnswers(BaseResp.ErrCode.ERR_BAN);
        assertNull(callbacks.share());
    }

    @Test
    public void weiboHandsTextOrImagesToWeiboAndItsAnswerComesBackAsANewIntent() throws Exception {
        // Without Weibo installed the tap only toasts once the main looper runs; had it reported
        // anything, the first read after the new intents below would not be "2,0".
        Activity game = GameHost.startGame(GameHost.meta("wb_app_key", "wb1"));
        Callbacks callbacks = Callbacks.listen();
        tap(game, "ibWBShare", null, null);
        GameHost.idleMain();
        assertEquals("Weibo is not installed", ShadowToast.getTextOfLatestToast());

        GameHost.install("com.sina.weibo");
        // Once installed, the text goes out in the weibo.text extra and the answer returns as a
        // new intent to the same share screen, which is why the controller from tap is kept.
        ActivityController<AGSShareActivity> screen = tap(game, "ibWBShare", null, null);
        Intent toWeibo = started();
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        assertEquals("Hi there", toWeibo.getStringExtra("weibo.text"));
        // Codes 0, 1 and 2 map in turn to success, cancel and failure; code 3 reports nothing, so
        // the fourth read is null.
        for (int code = 0; code <= 3; code++) {
            screen.newIntent(new Intent().putExtra("weibo.errCode", code));
        }
        assertEquals("2,0", callbacks.share());
        assertEquals("2,1", callbacks.share());
        assertEquals("2,2", callbacks.share());
        assertNull(callbacks.share());

        tap(game, "ibWBShare", image(), null);
        // An image travels as encoded bytes in the weibo.imageData extra rather than as a path.
        assertTrue(started().getByteArrayExtra("weibo.imageData").length > 0);
        tap(game, "ibWBShare", null, "https://game.test/");
        toWeibo = started(); // a link without an image goes after the text
        assertEquals("Hi there https://game.test/", toWeibo.getStringExtra("weibo.text"));
        assertNull(toWeibo.getByteArrayExtra("weibo.imageData"));
    }

    /**
     * The Facebook button starts FacebookPortraitActivity rather than the SDK, and this helper
     * builds it through setup so its creation runs and shows either the toast or the SDK dialog.
     */
    private FacebookPortraitActivity facebookShare(Activity game, String file, String url) {
        tap(game, "ibFBShare", file, url);
        Intent portrait = started();
        assertEquals(FacebookPortraitActivity.class.getName(), portrait.getComponent().getClassName());
        return Robolectric.buildActivity(FacebookPortraitActivity.class, portrait).setup().get();
    }

    @Test
    public void facebookOpensTheSdksShareDialogOrToastsWithoutTheApp() throws Exception {
        // The application ID goes into the app's meta-data before the Facebook SDK is started and
        // the game launched, the same bundle serving both.
        Bundle meta = GameHost.meta("com.facebook.sdk.ApplicationId", "1234567890");
        GameHost.setMetaData(meta);
        GameHost.startFacebookSdk();
        Activity game = GameHost.startGame(meta);
        Callbacks callbacks = Callbacks.listen();
        // Without the Facebook app the portrait activity toasts and starts nothing further.
        facebookShare(game, null, "https://game.test/");
        GameHost.idleMain();
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        GameHost.install("com.facebook.katana");
        FacebookPortraitActivity portrait = facebookShare(game, null, "https://game.test/");
        // With the app installed, the portrait activity starts the SDK's FacebookActivity for a
        // result rather than the Facebook app itself.
        IntentForResult dialog = shadowOf(portrait).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", dialog.intent.getComponent().getClassName());
        // The SDK's web share dialog, closed by the player.
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, dialog.intent).setup().get();
        GameHost.idleMain();
        ((DialogFragment) ((FragmentActivity) facebook).getSupportFragmentManager().findFragmentByTag("SingleFragment")).getDialog().cancel();
        GameHost.idleMain();
        // Robolectric does not pass results between activities, so the result FacebookActivity set
        // is handed back by hand; a cancel gives "3,1" and the portrait activity finishes.
        shadowOf(portrait).receiveResult(dialog.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals("3,1", callbacks.share());
        assertTrue(portrait.isFinishing());
    }

    @Test
    public void lineViewsTextOrImageAndReportsOrToastsWithoutTheApp() throws Exception {
        // With empty meta-data and no LINE app the tap only toasts, and no report is made.
        Activity game = GameHost.startGame(GameHost.meta());
        Callbacks callbacks = Callbacks.listen();
        tap(game, "ibLNShare", null, null);
        GameHost.idleMain();
        assertEquals("LINE is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(callbacks.share());

        GameHost.install("jp.naver.line.android");
        tap(game, "ibLNShare", null, null);
        Intent toLine = started();
        assertEquals(Intent.ACTION_VIEW, toLine.getAction());
        assertEquals("line://msg/text/Hi+there", toLine.getDataString());
        assertEquals("4,0", callbacks.share());

        String file = image();
        // With an image the URI carries the file path and the URL is dropped; with only a URL it
        // is encoded after the text, ":" and "/" becoming %3A and %2F.
        tap(game, "ibLNShare", file, "https://game.test/");
        assertEquals("line://msg/image/" + file, started().getDataString());
        assertEquals("4,0", callbacks.share());
        tap(game, "ibLNShare", null, "https://game.test/");
        assertEquals("line://msg/text/Hi+there+https%3A%2F%2Fgame.test%2F", started().getDataString());
        assertEquals("4,0", callbacks.share());
    }

    @Test
    public void twitterPostsThroughItsSdkAndItsAnswerReachesTheCallback() throws Exception {
        // A missing Twitter app is reported to the game as a failure, 5,2, where LINE only toasts.
        Activity game = GameHost.startGame(GameHost.meta("twitter_app_key", "k", "twitter_app_secret", "s"));
        Callbacks callbacks = Callbacks.listen();
        String file = image();
        tap(game, "ibTWShare", file, null);
        assertEquals("5,2", callbacks.share()); // no Twitter app

        GameHost.install("com.twitter.android");
        // With the app, the image goes as a file Uri in EXTRA_STREAM of an ACTION_SEND intent and
        // success follows immediately.
        tap(game, "ibTWShare", file, null);
        Intent toTwitter = started();
        assertEquals(Intent.ACTION_SEND, toTwitter.getAction());
        assertEquals(Uri.fromFile(new File(file)), toTwitter.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("5,0", callbacks.share());

        tap(game, "ibTWShare", null, "https://game.test/");
        // Text shares join title, content and URL with single spaces.
        assertEquals("Title Hi there https://game.test/", started().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("5,0", callbacks.share());
    }

    private Activity cafe() {
        // Every Naver screen opens Glink's CafeActivity; the extras choose which forum screen it
        // shows.
        Intent screen = started();
        assertEquals(Glink.CafeActivity.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(Glink.CafeActivity.class, screen).setup().get();
    }

    /**
     * Meta-data pairs for the Naver tests; the cafe id is given as the string "28" and is expected
     * back as the int extra 28.
     */
    private static final Object[] NAVER = {"naver_login_client_id", "id", "naver_login_client_secret", "secret",
            "naver_cafe_id", "28"};

    @Test
    public void naverCafeOpensTheWriteScreenAndAPostedArticleReachesTheCallback() throws Exception {
        Activity game = GameHost.startGame(GameHost.meta(NAVER));
        Callbacks callbacks = Callbacks.listen();
        // A plain share opens the write screen; the second child of its root layout is clicked as
        // the player posting, which is reported as 6,0.
        tap(game, "ibNVShare", null, null);
        Activity write = cafe();
        assertEquals("write", write.getIntent().getStringExtra("glink.screen"));
        ViewGroup layout = (ViewGroup) ((ViewGroup) write.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        assertEquals("6,0", callbacks.share());

        String file = image();
        tap(game, "ibNVShare", file, null);
        // An image is passed as its file Uri string in glink.imageUri, while a URL alone opens the
        // imageWrite screen.
        assertEquals(Uri.fromFile(new File(file)).toString(), cafe().getIntent().getStringExtra("glink.imageUri"));
        tap(game, "ibNVShare", null, "https://game.test/");
        assertEquals("imageWrite", cafe().getIntent().getStringExtra("glink.screen"));
    }

    @Test
    public void requestNaverCafeOpensEachForumScreen() {
        Activity game = GameHost.startGame(GameHost.meta(NAVER));
        // Types 0 to 4 index this array, each opening its screen with the cafe id, user id and
        // video recording flag; type 5 is past the end and starts nothing.
        String[] screens = {"home", "notice", "event", "menu", "profile"};
        for (int type = 0; type < screens.length; type++) {
            AGSManager.getNaverHelper().requestNaverCafe(game, type, "player7", true, false);
            Intent screen = cafe().getIntent();
            assertEquals(screens[type], screen.getStringExtra("glink.screen"));
            assertEquals(28, screen.getIntExtra("glink.cafeId", 0));
            assertEquals("player7", screen.getStringExtra("glink.gameUserId"));
            assertTrue(screen.getBooleanExtra("glink.useVideoRecord", false));
        }
        AGSManager.getNaverHelper().requestNaverCafe(game, 5, "player7", true, false);
        assertNull(started());
    }

    @Test
    public void qqStartsForResultAndTheResultReachesTheCallback() throws Exception {
        // QQ is installed from the start, so the tap goes straight to a start for result with
        // request code 10103.
        Activity game = GameHost.startGame(GameHost.meta("qq_app_id", "1001"));
        GameHost.install("com.tencent.mobileqq");
        Callbacks callbacks = Callbacks.listen();
        AGSShareActivity screen = tap(game, "ibQQShare", null, "https://game.test/").get();
        IntentForResult toQQ = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10103, toQQ.requestCode);
        Bundle params = toQQ.intent.getBundleExtra("qq.params");
        // A URL share uses req_type 1 with the URL as targetUrl.
        assertEquals(1, params.getInt("req_type"));
        assertEquals("https://game.test/", params.getString("targetUrl"));
        // The first answer comes through receiveResult, the later ones straight through
        // onActivityResult with the same request code; qq.result values complete, cancel and error
        // map to 0, 1 and 2.
        shadowOf(screen).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra("qq.result", "complete"));
        assertEquals("7,0", callbacks.share());
        shadowOf(screen).callOnActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("qq.result", "cancel"));
        assertEquals("7,1", callbacks.share());
        shadowOf(screen).callOnActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("qq.result", "error"));
        assertEquals("7,2", callbacks.share());

        String file = image();
        screen = tap(game, "ibQQShare", file, "https://game.test/").get();
        // Each tap builds a fresh share activity, so the request is read from the new screen's own
        // shadow.
        params = shadowOf(screen).getNextStartedActivityForResult().intent.getBundleExtra("qq.params");
        assertEquals(5, params.getInt("req_type")); // an image goes alone
        assertEquals(file, params.getString("imageLocalUrl"));
    }
}
