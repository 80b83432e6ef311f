/*
 * Robolectric tests of WeChat sign-in. Each test starts a game activity through GameHost, marks
 * the package com.tencent.mm installed, and calls requestLogin on the helper from AGSManager. The
 * tests then check the intent the game started. They feed SendAuth responses back through
 * GameHost.weChatAnswers and read what the callback recorded in a queue. The last test shows that,
 * without the wx_app_id meta entry, no intent goes out and no callback is kept.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    /**
     * JUnit makes a new test instance for each test, so this queue starts empty every time; poll
     * gives null when no callback method ran.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Each outcome becomes one string, e.g. onError(-4, "refused") gives "error -4 refused".
     */
    private final WeChatHelper.WeChatSignInCallback callback = new WeChatHelper.WeChatSignInCallback() {
        @Override
        public void onSuccess(String code) {
            heard.add("success " + code);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onError(int errCode, String errStr) {
            heard.add("error " + errCode + " " + errStr);
        }
    };

    private Activity startWeChatGame() {
        Activity game = GameHost.startGame(GameHost.meta("wx_app_id", "wx123"));
        GameHost.install("com.tencent.mm");
        return game;
    }

    /** WeChat answers the login at this app's WXEntryActivity, as its SDK channel sends it. */
    private String weChatAnswers(Activity game, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // Only ERR_OK leaves errStr null; any other code carries "refused", which the error
        // assertions expect.
        resp.errStr = errCode == BaseResp.ErrCode.ERR_OK ? null : "refused";
        resp.code = code;
        // The activity that receives the response must finish itself after handling it.
        assertTrue(GameHost.weChatAnswers(resp).isFinishing());
        return heard.poll();
    }

    @Test
    public void weChatSignInSendsAnAuthRequestAndTheCodeReachesTheCallback() {
        Activity game = startWeChatGame();
        AGSManager.getWeChatHelper().requestLogin(game, callback);
        Intent toWeChat = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, toWeChat.getIntExtra("_wxapi_command_type", 0));
        assertEquals("snsapi_userinfo", new SendAuth.Req(toWeChat.getExtras()).scope);

        assertEquals("success C0DE", weChatAnswers(game, BaseResp.ErrCode.ERR_OK, "C0DE"));
    }

    @Test
    public void aCancelledOrRefusedSignInIsToldApart() {
        Activity game = startWeChatGame();
        AGSManager.getWeChatHelper().requestLogin(game, callback);
        assertEquals("cancel", weChatAnswers(game, BaseResp.ErrCode.ERR_USER_CANCEL, null));
        // ERR_AUTH_DENIED is -4, as the expected string shows; one requestLogin serves all three
        // answers here, so the callback is still reached after a cancel and after an error.
        assertEquals("error -4 refused", weChatAnswers(game, BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertNull(weChatAnswers(game, -99, null)); // a code WeChat does not document
    }

    @Test
    public void withoutTheAppIdNothingIsSent() {
        // The static field outlives a single test, so it is cleared here; the null check at the
        // end then shows requestLogin stored nothing.
        WeChatHelper.weChatSignInCallback = null; // a fresh process
        Activity game = GameHost.startGame(GameHost.meta());
        GameHost.install("com.tencent.mm");
        AGSManager.getWeChatHelper().requestLogin(game, callback);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(WeChatHelper.weChatSignInCallback);
    }
}
