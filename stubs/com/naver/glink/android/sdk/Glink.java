// Stand-in for the Naver Cafe (Glink) SDK. The cafe server is not here, so each start* call opens
// the nested CafeActivity (an explicit intent) with the extras "glink.cafeId" (int), "glink.screen"
// ("home", "notice", "event", "menu", "profile", "write", "imageWrite"), "glink.gameUserId",
// "glink.imageUri" (imageWrite only), "glink.useVideoRecord" and "glink.useScreenshot" (booleans).
// Nothing starts before init. CafeActivity shows a TextView naming the cafe and screen; on the
// write screens it also shows a "Post" button that reports the article to the listener set with
// setOnPostedArticleListener (type 0 text, 1 image; menuId and articleId both the next value of a
// counter kept here) and finishes.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Glink {

    public interface OnPostedArticleListener {
        void onPostedArticle(int type, int menuId, int articleId);
    }

    private static final String EXTRA_CAFE_ID = "glink.cafeId";
    private static final String EXTRA_SCREEN = "glink.screen";
    private static final String EXTRA_GAME_USER_ID = "glink.gameUserId";
    private static final String EXTRA_IMAGE_URI = "glink.imageUri";
    private static final String EXTRA_USE_VIDEO_RECORD = "glink.useVideoRecord";
    private static final String EXTRA_USE_SCREENSHOT = "glink.useScreenshot";

    private static boolean initialized = false;
    private static int cafeId;
    private static String gameUserId;
    private static boolean useVideoRecord;
    private static boolean useScreenshot;
    private static OnPostedArticleListener onPostedArticleListener;
    private static int articleCounter = 0;

    private Glink() {
    }

    /**
     * clientId and clientSecret are ignored in this stub, while the real SDK uses them for the
     * Naver login its cafe screens need.
     */
    public static void init(Activity activity, String clientId, String clientSecret, int id) {
        cafeId = id;
        initialized = true;
    }

    public static void syncGameUserId(Activity activity, String userId) {
        gameUserId = userId;
    }

    public static void setUseVideoRecord(Activity activity, boolean use) {
        useVideoRecord = use;
    }

    public static void setUseScreenshot(Activity activity, boolean use) {
        useScreenshot = use;
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener listener) {
        onPostedArticleListener = listener;
    }

    public static void startHome(Activity activity) {
        start(activity, "home", null);
    }

    public static void startNotice(Activity activity) {
        start(activity, "notice", null);
    }

    public static void startEvent(Activity activity) {
        start(activity, "event", null);
    }

    public static void startMenu(Activity activity) {
        start(activity, "menu", null);
    }

    public static void startProfile(Activity activity) {
        start(activity, "profile", null);
    }

    public static void startWrite(Activity activity) {
        start(activity, "write", null);
    }

    public static void startImageWrite(Activity activity, String imageUri) {
        start(activity, "imageWrite", imageUri);
    }

    private static void start(Activity activity, String screen, String imageUri) {
        if (!initialized || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, CafeActivity.class);
        intent.putExtra(EXTRA_CAFE_ID, cafeId);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_GAME_USER_ID, gameUserId);
        if (imageUri != null) {
            intent.putExtra(EXTRA_IMAGE_URI, imageUri);
        }
        intent.putExtra(EXTRA_USE_VIDEO_RECORD, useVideoRecord);
        intent.putExtra(EXTRA_USE_SCREENSHOT, useScreenshot);
        activity.startActivity(intent);
    }

    private static void postArticle(int type) {
        int id;
        synchronized (Glink.class) {
            id = ++articleCounter;
        }
        if (onPostedArticleListener != null) {
            onPostedArticleListener.onPostedArticle(type, id, id);
        }
    }

    public static class CafeActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            final String screen = intent.getStringExtra(EXTRA_SCREEN);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Naver Cafe " + intent.getIntExtra(EXTRA_CAFE_ID, 0) + ": " + screen);
            layout.addView(title);
            if ("write".equals(screen) || "imageWrite".equals(screen)) {
                Button post = new Button(this);
                post.setText("Post");
                post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postArticle("imageWrite".equals(screen) ? 1 : 0);
                        finish();
                    }
                });
                layout.addView(post);
            }
            setContentView(layout);
        }
    }
}
