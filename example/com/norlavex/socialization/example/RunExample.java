/*
 * Runs the example game end to end in a Robolectric test. GameHost is loaded with app meta-data, a
 * started Facebook SDK and two installed packages. A 64 by 64 PNG is then written to the app's
 * files directory and its path is passed to the game's share(). The Intent that share() starts is
 * used to build the share activity. The test prints the content descriptions of its visible image
 * buttons and clicks the ibLNShare and ibTWShare buttons by resource name.
 */
package com.norlavex.socialization.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norlavex.socialization.GameHost;
import com.norlavex.socialization.performance.AGSShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the example game under Robolectric, the host here, which does what Android would: the game's
 * manifest meta-data, the Facebook SDK's start and the apps installed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        GameHost.reset();
        // meta() takes alternating key and value strings; these are the keys the helpers read from
        // the app meta-data, for example wx_app_id in WeChatHelper.checkState.
        GameHost.setMetaData(GameHost.meta("wx_app_id", "wx0example", "wb_app_key", "wb-example", "qq_app_id", "100000",
                "com.facebook.sdk.ApplicationId", "1234567890", "twitter_app_key", "tw-key", "twitter_app_secret", "tw-secret",
                "naver_login_client_id", "nv-id", "naver_login_client_secret", "nv-secret", "naver_cafe_id", "28290"));
        Application app = RuntimeEnvironment.getApplication();
        GameHost.startFacebookSdk();
        GameHost.install("jp.naver.line.android");
        GameHost.install("com.twitter.android");

        // share() takes a file path rather than a bitmap, so the image has to exist on disk first.
        File image = new File(app.getFilesDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // setup() carries the activity through create, start and resume, so onCreate has already
        // run, and initialised the library, before share() is called.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        game.share(image.getAbsolutePath());
        // Robolectric records the started Intent instead of launching it, so the share activity is
        // built by hand from that same Intent to get the same extras.
        Intent started = shadowOf(game).getNextStartedActivity();
        AGSShareActivity share = Robolectric.buildActivity(AGSShareActivity.class, started).setup().get();

        ViewGroup root = share.findViewById(android.R.id.content);
        StringBuilder shown = new StringBuilder();
        collectButtons(root, shown);
        System.out.println("share screen buttons:" + shown);

        System.out.println("tapping LINE and Twitter:");
        tap(share, "ibLNShare");
        tap(share, "ibTWShare");
    }

    private static void tap(AGSShareActivity share, String idName) {
        // The id is looked up by name at run time, so the test does not need the library's R
        // class; getIdentifier returns 0 when the name is unknown.
        share.findViewById(share.getResources().getIdentifier(idName, "id", share.getPackageName())).performClick();
    }

    private static void collectButtons(View view, StringBuilder shown) {
        // A visible ImageButton is recorded. An invisible one falls to the else branch and is
        // skipped, because ImageButton is not a ViewGroup. A hidden container is still searched,
        // so a visible button inside it is listed.
        if (view instanceof ImageButton && view.getVisibility() == View.VISIBLE) {
            shown.append(' ').append(view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
