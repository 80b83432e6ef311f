/*
 * Holds the helpers both test classes use to open the share screen and find its views by resource
 * name, plus tests of the screen itself. open calls AGSManager.openShare with the title "Title"
 * and builds the activity that call started, so the game activity must already be running; view
 * then looks buttons up by id name. The tests check which channel buttons show, the image preview,
 * closing, and saving through MediaStore, whose outcome arrives later as a toast.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.performance.AGSShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The share screen, its buttons, preview, close and save. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    /** A 40x30 PNG on external storage, as a game's screenshot. */
    static String image() throws Exception {
        // The path never changes, so each call overwrites the previous screenshot and returns a
        // file 40 pixels wide and 30 high.
        File file = new File(Environment.getExternalStorageDirectory(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The game calls openShare; the screen it starts, built and shown. */
    static ActivityController<AGSShareActivity> open(Activity game, String content, String file, String url) {
        AGSManager.openShare(game, "Title", content, file, url);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(AGSShareActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the screen through create, start, resume and visible, so its views and
        // preview are ready for lookup.
        return Robolectric.buildActivity(AGSShareActivity.class, started).setup();
    }

    static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static int visibility(Activity activity, String id) {
        return view(activity, id).getVisibility();
    }

    private static Bitmap preview(Activity activity) {
        // Assumes the ImageView holds a BitmapDrawable, so the preview's pixel size can be
        // compared with the source image.
        return ((BitmapDrawable) ((ImageView) view(activity, "imgOverView")).getDrawable()).getBitmap();
    }

    /** Waits (bounded) for the save worker's toast, running the main looper meanwhile. */
    private static String nextToast() throws InterruptedException {
        // Cleared first so a toast left over from earlier steps is not mistaken for the new one.
        ShadowToast.reset();
        // Polls every 10 ms for at most 15 seconds, idling the main looper each round so a toast
        // posted from the worker gets shown; on timeout it returns null and the caller's assertion
        // fails.
        long end = System.nanoTime() + 15_000_000_000L;
        while (ShadowToast.getTextOfLatestToast() == null && System.nanoTime() < end) {
            Thread.sleep(10);
            GameHost.idleMain();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openShareShowsSwitchedOnReadyChannelsPreviewsTheImageAndCloses() throws Exception {
        // Only QQ and Weibo are configured, and the fifth flag, LINE's, is off.
        Activity game = GameHost.startGame(GameHost.meta("qq_app_id", "1001", "wb_app_key", "wb1"));
        AGSManager.setVisibleShareChannel(true, true, true, true, false, true, true);
        AGSShareActivity screen = open(game, "Hello", image(), null).get();

        assertEquals(View.VISIBLE, visibility(screen, "ibWXShare"));   // switch alone
        assertEquals(View.VISIBLE, visibility(screen, "ibQQShare"));
        assertEquals(View.VISIBLE, visibility(screen, "ibWBShare"));
        assertEquals(View.GONE, visibility(screen, "ibFBShare"));      // not ready
        assertEquals(View.GONE, visibility(screen, "ibTWShare"));
        assertEquals(View.GONE, visibility(screen, "ibNVShare"));
        assertEquals(View.GONE, visibility(screen, "ibLNShare"));      // switched off
        // The preview has the screenshot's 40x30 size rather than the placeholder's.
        assertEquals(40, preview(screen).getWidth());
        assertEquals(30, preview(screen).getHeight());

        view(screen, "ibClose").performClick();
        assertTrue(screen.isFinishing());

        // A missing file is shared as none, and the placeholder is previewed.
        Bitmap overview = BitmapFactory.decodeResource(game.getResources(),
                game.getResources().getIdentifier("egls_ass_overview", "drawable", game.getPackageName()));
        AGSShareActivity placeholder = open(game, "Hello", "/nowhere/shot.png", null).get();
        // The intent openShare started already lacks fileAddress, so the missing file is dropped
        // before the screen starts.
        assertNull(placeholder.getIntent().getStringExtra("fileAddress"));
        assertEquals(overview.getWidth(), preview(placeholder).getWidth());
        assertEquals(overview.getHeight(), preview(placeholder).getHeight());
    }

    @Test
    public void saveWritesTheImageThroughMediaStoreOnceAndFailsWithoutImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodeFile(null) is null, as on a device
        Activity game = GameHost.startGame(GameHost.meta());
        AGSShareActivity screen = open(game, "Hello", image(), null).get();
        ContentResolver resolver = screen.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // The first save writes one row, id 1, stored as JPEG although the source is PNG, and
        // keeps the 40x30 size when read back.
        view(screen, "ibSave").performClick();
        assertEquals("Image saved", nextToast());
        try (Cursor row = resolver.query(images, new String[] {"_id", "mime_type", "width"}, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(1, row.getLong(0));
            assertEquals("image/jpeg", row.getString(1));
            assertEquals(40, row.getInt(2));
        }
        try (InputStream saved = resolver.openInputStream(ContentUris.withAppendedId(images, 1))) {
            assertEquals(30, BitmapFactory.decodeStream(saved).getHeight());
        }

        // A second save on the same screen is refused at once, so idling the main looper is enough
        // before reading the toast.
        view(screen, "ibSave").performClick();
        GameHost.idleMain();
        assertEquals("The image has already been saved", ShadowToast.getTextOfLatestToast());

        // With no file the save fails and the store still holds the single earlier row.
        AGSShareActivity noImage = open(game, "Hello", null, null).get();
        view(noImage, "ibSave").performClick();
        assertEquals("The image could not be saved", nextToast());
        try (Cursor rows = resolver.query(images, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
