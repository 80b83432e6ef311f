/*
 * Tests what initSDK does at game start. It creates and loads the prop files under external
 * storage, turns logging on from the system prop, sets each channel helper ready or not from the
 * meta-data, and logs each helper's checkState result. The log is reset before each test so that
 * logs() only sees that test's lines.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.components.AGSTools;
import com.norlavex.socialization.utils.AGSLogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {

    @Before
    public void clearLog() {
        ShadowLog.reset();
    }

    @Test
    public void initSdkCreatesAndLoadsThePropFilesAndChecksEachChannel() throws Exception {
        // Written before the game starts so that initSDK reads it. The passport value is read back
        // below, and the god-mode flag turns logging on.
        GameHost.writeSysProp("OpenGodModeForGoodGuy=true", "PassportPolicyForServerType1=127.0.0.1:8080");
        Activity game = GameHost.startGame(GameHost.meta(
                "wx_app_id", "wx123", "qq_app_id", "1001", "EGLS_PAY_CHANNEL", 1, "EGLS_SERVER_TYPE", 1,
                "CHANNEL_GOOGLE_PUBLIC_KEY", "key"));

        File eglsDir = new File(Environment.getExternalStorageDirectory(), "EGLS");
        // The per-game directory name is AGSTools.enCode of the package name, and player.prop lies
        // under it.
        File player = new File(new File(eglsDir, AGSTools.enCode(game.getPackageName())), "player.prop");
        assertTrue(player.isFile());
        assertEquals(AGSHelper.getInstance().getGamePropFile(), player);
        assertEquals("127.0.0.1:8080", AGSHelper.getInstance().getSysPropData().get("PassportPolicyForServerType1"));
        assertTrue(AGSLogUtil.isEnable);

        // Helpers whose settings are in the meta-data are ready; the others listed after them are
        // not.
        assertTrue(AGSManager.getWeChatHelper().isReady());
        assertTrue(AGSHelper.getInstance().getTencentHelper().isReady());
        assertTrue(AGSManager.getGooglePlayHelper().isReady());
        assertTrue(AGSHelper.getInstance().getLINEHelper().isReady());
        assertFalse(AGSHelper.getInstance().getWeiBoHelper().isReady());
        assertFalse(AGSManager.getFacebookHelper().isReady());
        assertFalse(AGSManager.getAliPayHelper().isReady());
        assertFalse(AGSManager.getMyCardHelper().isReady());
    }

    @Test
    public void logsOnlyWhileEnabledAndTheSettingOnlySwitchesItOn() throws Exception {
        GameHost.startGame(GameHost.meta());
        assertFalse(AGSLogUtil.isEnable);
        // While logging is off, nothing is written under the SDK's tag.
        AGSLogUtil.printDebug("hidden");
        assertTrue(logs().isEmpty());

        AGSLogUtil.setEnable(true);
        AGSLogUtil.printDebug("shown");
        AGSLogUtil.printError("failed");
        List<String> logs = logs();
        assertEquals(2, logs.size());
        // Each entry is the priority number, a colon and the message, in the order logged.
        assertEquals(Log.DEBUG + ":shown", logs.get(0));
        assertEquals(Log.ERROR + ":failed", logs.get(1));

        // A false value leaves logging as the game set it.
        GameHost.writeSysProp("OpenGodModeForGoodGuy=false");
        // A second initSDK on a plain activity reads the false flag, yet logging stays on.
        AGSManager.initSDK(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(AGSLogUtil.isEnable);
    }

    @Test
    public void checkStateReportsTheFirstMissingSetting() throws Exception {
        GameHost.writeSysProp("OpenGodModeForGoodGuy=true");
        GameHost.startGame(GameHost.meta("twitter_app_key", "key", "naver_login_client_id", "id"));
        // Twitter and Naver get only their first setting and log result code 2; WeChat gets none
        // of its settings and logs 1.
        assertTrue(logs().contains(Log.DEBUG + ":[TwitterHelper - checkState():resultCode = 2]"));
        assertTrue(logs().contains(Log.DEBUG + ":[NaverHelper - checkState():resultCode = 2]"));
        assertTrue(logs().contains(Log.DEBUG + ":[WeChatHelper - checkState():resultCode = 1]"));

        GameHost.startGame(GameHost.meta("naver_login_client_id", "id", "naver_login_client_secret", "secret",
                "twitter_app_key", "key", "twitter_app_secret", "secret"));
        // With both Naver settings given, Naver still fails its check with code 3 and is not
        // ready, while Twitter with both settings is ready.
        assertTrue(logs().contains(Log.DEBUG + ":[NaverHelper - checkState():resultCode = 3]"));
        assertFalse(AGSManager.getNaverHelper().isReady());
        assertTrue(AGSHelper.getInstance().getTwitterHelper().isReady());
    }

    private static List<String> logs() {
        // Keeps only entries under AGSLogUtil.TAG, as "type:message", so other libraries' logs are
        // ignored.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AGSLogUtil.TAG)) {
            lines.add(item.type + ":" + item.msg);
        }
        return lines;
    }
}
