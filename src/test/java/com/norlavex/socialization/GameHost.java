/*
 * Stands in for a game and its device around the library. It builds meta-data bundles and writes
 * them into Robolectric's package info, writes the settings file, installs packages, and starts a
 * game activity only after reset() has forgotten every library singleton and callback. It also
 * starts the Facebook SDK as the platform would, and delivers WeChat answers through that SDK's
 * own channel so the library's entry activity receives them.
 */
package com.norlavex.socialization;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.socialization.wechat.WeChatEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * What a game and its device do around the library: the game's manifest meta-data, the settings
 * file, installed apps, and a game activity that calls AGSManager.initSDK.
 */
public final class GameHost {

    /**
     * Class names relative to com.norlavex.socialization. Each class must have a static field
     * named instance, or reset fails with an AssertionError.
     */
    private static final String[] SINGLETONS = {
            "components.AGSHelper", "alipay.AliPayHelper", "facebook.FacebookHelper", "gash.GashHelper",
            "google.games.GoogleGamesHelper", "google.play.GooglePlayHelper", "google.signin.GoogleSignInHelper",
            "line.LINEHelper", "mycard.MyCardHelper", "naver.NaverHelper", "onestore.OneStoreHelper",
            "sina.WeiBoHelper", "tencent.TencentHelper", "twitter.TwitterHelper", "wechat.WeChatHelper"};

    private GameHost() {
    }

    /** Key/value pairs as a game's manifest meta-data. */
    public static Bundle meta(Object... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs. An odd count runs past the array, and a
        // non-String key fails its cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // For example, meta("a", 1, "b", true) stores int a=1 and boolean b=true. Any other
            // value type is cast to String and fails unless it is a String or null.
            if (value instanceof Integer) {
                bundle.putInt((String) keyValues[i], (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean((String) keyValues[i], (Boolean) value);
            } else {
                bundle.putString((String) keyValues[i], (String) value);
            }
        }
        return bundle;
    }

    public static void setMetaData(Bundle meta) {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the meta-data of the app's package info in place. Later lookups such as
        // AppUtil.getAppMeta see the new bundle without a restart.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    /** Writes <external storage>/EGLS/egls.prop. */
    public static File writeSysProp(String... lines) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "EGLS");
        // The mkdirs result is ignored, so a directory that already exists is fine.
        dir.mkdirs();
        File file = new File(dir, "egls.prop");
        // Overwrites any earlier file and ends every line with a newline.
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
        return file;
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A fresh process: the library's singletons and callbacks forgotten. */
    public static void reset() {
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName("com.norlavex.socialization." + name).getDeclaredField("instance");
                field.setAccessible(true);
                // Nulls each static instance, so the next getInstance-style access builds a new
                // one.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AGSHelper.onAGSShareCallback = null;
        AGSHelper.onAGSDataSubmitCallback = null;
        // Logging starts off, as in a new process.
        AGSLogUtil.setEnable(false);
    }

    /** A fresh process whose game activity, with this meta-data, has called AGSManager.initSDK. */
    public static Activity startGame(Bundle meta) {
        // The reset must come before the meta-data and initSDK, or initSDK would reuse the
        // previous test's helpers.
        reset();
        setMetaData(meta);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AGSManager.initSDK(game);
        return game;
    }

    /**
     * What Android does for the Facebook SDK (its init provider, the INTERNET grant); its Graph host
     * is graph.facebook.test, which the tests' hosts file keeps on this machine.
     */
    public static void startFacebookSdk() {
        FacebookSdk.setFacebookDomain("facebook.test");
        // Runs the SDK's init provider as the platform does at app start.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** WeChat answers at this app's WXEntryActivity, as its SDK channel sends it; the entry built. */
    public static WeChatEntryActivity weChatAnswers(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The channel expects this token key in the bundle.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send returns false when the answer could not be delivered, which fails the test at once.
        if (!MMessageActV2.send(app, args)) {
            throw new AssertionError("WeChat's answer was not sent");
        }
        // The delivered answer is the next activity started on the application. It is built into
        // the entry activity that handles it.
        return Robolectric.buildActivity(WeChatEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    public static void idleMain() {
        // Runs every task queued on the main looper, such as callbacks posted from worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
