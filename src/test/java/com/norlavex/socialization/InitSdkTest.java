package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.components.AGSTools;
import com.norlavex.socialization.utils.AGSLogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {

    @Test
    public void initSdkCreatesAndLoadsThePropFilesAndChecksEachChannel() throws Exception {
        GameHost.writeSysProp("OpenGodModeForGoodGuy=true", "PassportPolicyForServerType1=127.0.0.1:8080");
        Activity game = GameHost.startGame(GameHost.meta(
                "wx_app_id", "wx123", "qq_app_id", "1001", "EGLS_PAY_CHANNEL", 1, "EGLS_SERVER_TYPE", 1,
                "CHANNEL_GOOGLE_PUBLIC_KEY", "key"));

        File eglsDir = new File(Environment.getExternalStorageDirectory(), "EGLS");
        File player = new File(new File(eglsDir, AGSTools.enCode(game.getPackageName())), "player.prop");
        assertTrue(player.isFile());
        assertEquals(AGSHelper.getInstance().getGamePropFile(), player);
        assertEquals("127.0.0.1:8080", AGSHelper.getInstance().getSysPropData().get("PassportPolicyForServerType1"));
        assertTrue(AGSLogUtil.isEnable);

        assertTrue(AGSManager.getWeChatHelper().isReady());
        assertTrue(AGSHelper.getInstance().getTencentHelper().isReady());
        assertTrue(AGSManager.getGooglePlayHelper().isReady());
        assertTrue(AGSHelper.getInstance().getLINEHelper().isReady());
        assertFalse(AGSHelper.getInstance().getWeiBoHelper().isReady());
        assertFalse(AGSManager.getFacebookHelper().isReady());
        assertFalse(AGSManager.getAliPayHelper().isReady());
        assertFalse(AGSManager.getMyCardHelper().isReady());
    }
}
