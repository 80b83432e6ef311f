/*
 * Drives Google Play purchases end to end under Robolectric and checks what each step leaves
 * behind. setUp registers a billing service object so that resolving and binding the store's
 * billing intent reaches it, starts a local pay center, then starts the game. Each buy goes from
 * requestPurchase through GooglePlayActivity to the store's buy screen, and the activity's result
 * is then forwarded to the helper. The tests check the submit callback, the purchases the store
 * still lists as owned, the helper's database rows and the notify requests the pay center
 * received. Work runs on worker threads and on posted main-thread tasks, so the checks wait
 * through until(), which gives up after 15 seconds.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;

import com.android.vending.billing.InAppBillingStandIn;
import com.norlavex.socialization.Callbacks.Submit;
import com.norlavex.socialization.components.AGSGlobal.AGSOperationCode;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.google.play.GooglePlayActivity;
import com.norlavex.socialization.google.play.IabDBConstants;
import com.norlavex.socialization.google.play.IabDBManager;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    /**
     * Request code shared by requestPurchase, the buy screen's answer and forward(); started()
     * asserts that every activity started for a result used it.
     */
    private static final int REQUEST = 7001;

    /**
     * JUnit builds a new instance for each test, so each test gets its own key pair. The public
     * half goes into the game's meta-data, and the private half signs the store's purchases.
     */
    private final KeyPair keys = newKeys();
    /**
     * Serves the bound billing service; setPurchase decides what the next buy returns, and owned()
     * asks it which purchases are still held.
     */
    private InAppBillingStandIn store;
    private PayCenter payCenter;
    private Activity game;
    private Callbacks callbacks;

    @Before
    public void setUp() throws Exception {
        // The device's store app hosts the billing service, as Android resolves and binds it.
        Application app = RuntimeEnvironment.getApplication();
        // The same intent is registered for resolution and for binding, so resolving it finds a
        // service and binding it connects to the store object.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        store = new InAppBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        // Plain http with server type 1, matching EGLS_SERVER_TYPE in startGame. It must be
        // created before the game starts, because it writes its address into the system properties
        // the game reads at start.
        payCenter = new PayCenter(false, 1);
        startGame();
    }

    @After
    public void tearDown() throws Exception {
        // Shuts down the mock server, so requests still queued for a later test cannot reach it.
        payCenter.close();
    }

    @Test
    public void purchaseIsVerifiedConsumedStoredAndPostedToThePayCenter() throws Exception {
        String data = storePays("gem", "GPA.1", "egls-1", keys.getPrivate());
        GooglePlayActivity activity = buy("gem", "egls-1");

        // 0 is the result this activity gives after verifying a purchase; the refusal test expects
        // 1.
        assertEquals(0, shadowOf(activity).getResultCode());
        // Before anything is forwarded, the purchase is already consumed (the store lists none)
        // and kept as one row for the post.
        assertEquals(0, owned());
        assertEquals(1, rows());
        // The answer is queued only now because forwarding the result is what posts the row; the
        // row count stays at 1 until then.
        payCenter.answer(200, "success");
        forward(activity);
        Submit submit = callbacks.nextSubmit();
        assertEquals(AGSOperationCode.SubmitSuccess, submit.code);
        assertEquals("egls-1", submit.values.getAsString("eglsOrderId"));
        RecordedRequest request = payCenter.request();
        assertEquals("POST /paycenter/google/notify HTTP/1.1", request.getRequestLine());
        String body = request.getBody().readUtf8();
        // The trailing & makes the order id match as a whole value, so a longer id such as GPA.10
        // would not pass. The raw data and the signature are both URL-encoded in the form body.
        assertTrue(body, body.contains("orderId=GPA.1&") && body.contains("data=" + URLEncoder.encode(data, "utf-8")));
        assertTrue(body, body.contains("signature=" + URLEncoder.encode(sign(data, keys.getPrivate()), "utf-8")));
        assertEquals(0, rows());
    }

    @Test
    public void payCenterAnswerDecidesTheCallbackAndTheStoredRow() throws Exception {
        // A part of the purchase data (its order id) counts as done.
        payCenter.answer(200, "GPA.2");
        // The pay center answers with the order id GPA.2 itself, and that still yields
        // SubmitSuccess and deletes the row.
        Submit submit = pay("gem", "GPA.2", "egls-2");
        assertEquals(AGSOperationCode.SubmitSuccess, submit.code);
        assertEquals("egls-2", submit.values.getAsString("eglsOrderId"));
        assertEquals(0, rows());

        // Any other 200 body, here "refused", ends in SubmitFailed, and the row is deleted as
        // well.
        payCenter.answer(200, "refused");
        assertEquals(AGSOperationCode.SubmitFailed, pay("gem", "GPA.3", "egls-3").code);
        assertEquals(0, rows());

        // A server error keeps the row; it is resent (one row: the loop then sleeps 60 s).
        payCenter.answer(500, "").answer(200, "success");
        assertEquals(AGSOperationCode.SubmitAgain, pay("gem", "GPA.4", "egls-4").code);
        assertEquals(AGSOperationCode.SubmitSuccess, callbacks.nextSubmit().code);
        // The pay center received four posts in order: GPA.2, GPA.3, the GPA.4 post that got 500,
        // and the GPA.4 resend. This loop skips the first three.
        for (int i = 0; i < 3; i++) {
            payCenter.request();
        }
        assertTrue(payCenter.request().getBody().readUtf8().contains("orderId=GPA.4&"));
        assertEquals(0, rows());
    }

    @Test
    public void purchaseForAnotherOrderOrWithABadSignatureIsRefused() throws Exception {
        // The purchase carries payload egls-other while the buy below asks for egls-5, so the
        // payload does not match.
        storePays("gem", "GPA.5", "egls-other", keys.getPrivate());
        // Signed with a fresh key whose public half the game never received, so signature checking
        // fails.
        storePays("coin", "GPA.6", "egls-6", newKeys().getPrivate());
        for (String[] order : new String[][]{{"gem", "egls-5"}, {"coin", "egls-6"}}) {
            GooglePlayActivity activity = buy(order[0], order[1]);
            assertEquals(1, shadowOf(activity).getResultCode());
            forward(activity);
            assertEquals(AGSOperationCode.SubmitFailed, callbacks.nextSubmit().code);
        }
        // Neither refused purchase is consumed, so both stay owned; none is stored or posted.
        assertEquals(2, owned());
        assertEquals(0, rows());
        assertEquals(0, payCenter.requestCount());
    }

    @Test
    public void checkUnFinishedPurchaseConsumesAndPostsAnOwnedPurchase() throws Exception {
        // The buy screen answered paid, but the game ended before that answer came back.
        String data = storePays("gem", "GPA.7", "egls-7", keys.getPrivate());
        // The buy screen is never answered here. Waiting until the store lists the purchase as
        // owned shows that the buy reached the store.
        AGSManager.getGooglePlayHelper().requestPurchase(game, "gem", "egls-7", REQUEST);
        Robolectric.buildActivity(GooglePlayActivity.class, started(game)).setup();
        until(() -> owned() == 1);

        // A new game and a new callback listener, with the same key and pay center, act as the
        // next launch; the owned purchase is still in the store.
        startGame();
        payCenter.answer(200, "success");
        AGSManager.getGooglePlayHelper().checkUnFinishedPurchase();
        until(() -> payCenter.requestCount() == 1);
        assertTrue(payCenter.request().getBody().readUtf8().contains("data=" + URLEncoder.encode(data, "utf-8")));
        assertEquals(AGSOperationCode.SubmitSuccess, callbacks.nextSubmit().code);
        assertEquals(0, owned());
        assertEquals(0, rows());
    }

    private void startGame() {
        // Standard Base64 of the X.509-encoded public key, given to the game as
        // CHANNEL_GOOGLE_PUBLIC_KEY.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        game = GameHost.startGame(GameHost.meta("EGLS_PAY_CHANNEL", 1, "EGLS_SERVER_TYPE", 1,
                "CHANNEL_GOOGLE_PUBLIC_KEY", publicKey));
        callbacks = Callbacks.listen();
    }

    /** The store will answer the next buy of sku with this purchase, signed with key; returns its data. */
    private String storePays(String sku, String googleOrderId, String payload, PrivateKey key) throws Exception {
        // The purchase token is derived from the order id, so each purchase gets its own token.
        // The package name comes from the running game.
        String data = new JSONObject().put("orderId", googleOrderId).put("packageName", game.getPackageName())
                .put("productId", sku).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", "token-" + googleOrderId).toString();
        // The signature covers this exact string, so the caller gets back the same string to
        // compare with the notify body.
        store.setPurchase(sku, data, sign(data, key));
        return data;
    }

    /** A full paid buy, forwarded to the helper; the data-submit callback heard. */
    private Submit pay(String sku, String googleOrderId, String orderId) throws Exception {
        storePays(sku, googleOrderId, orderId, keys.getPrivate());
        forward(buy(sku, orderId));
        // Returns the first submit callback after the forward; any later one, such as a resend
        // result, stays queued for the caller.
        return callbacks.nextSubmit();
    }

    /** The game buys; the store's buy screen answers; GooglePlayActivity finishes. */
    private GooglePlayActivity buy(String sku, String orderId) throws Exception {
        // The helper starts GooglePlayActivity from a worker thread, so started() waits for it
        // instead of reading it once.
        AGSManager.getGooglePlayHelper().requestPurchase(game, sku, orderId, REQUEST);
        GooglePlayActivity activity = Robolectric.buildActivity(GooglePlayActivity.class, started(game)).setup().get();
        // Runs the activity's posted main-thread work, which starts the buy screen.
        GameHost.idleMain();
        Intent screen = started(activity);
        assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
        // Answers the buy screen with RESULT_OK and hands back the intent that started it as the
        // result data.
        shadowOf(activity).callOnActivityResult(REQUEST, Activity.RESULT_OK, screen);
        // Verification, consuming and storing finish before the activity finishes, so callers can
        // check the store and the rows right away.
        until(activity::isFinishing);
        return activity;
    }

    /** The game's onActivityResult forwards GooglePlayActivity's result. */
    private void forward(GooglePlayActivity activity) {
        // Passes on the activity's recorded result code and data, as the game's own
        // onActivityResult would.
        AGSManager.getGooglePlayHelper().onActivityResult(REQUEST, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    /** The next activity started for REQUEST (the game's from a worker thread, so waited for). */
    private static Intent started(Activity activity) throws InterruptedException {
        // One-element array so that the lambda can keep the intent it found.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        until(() -> null != (next[0] = shadowOf(activity).getNextStartedActivityForResult()));
        assertEquals(REQUEST, next[0].requestCode);
        return next[0].intent;
    }

    private int owned() {
        // API version 3 with a null continuation token; the size of the returned data list counts
        // the purchases the store still holds.
        return store.getPurchases(3, game.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    private int rows() {
        // Opens the helper's database anew for each count, and try-with-resources closes the
        // cursor.
        try (Cursor cursor = new IabDBManager(game).tableSelectAll(IabDBConstants.TABLE_NAME_INFO)) {
            return cursor.getCount();
        }
    }

    /** Runs posted main-thread work until done (bounded). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Fails with "timed out" after 15 seconds. Each round runs queued main-thread tasks and
        // sleeps 10 ms so that worker threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            GameHost.idleMain();
            Thread.sleep(10);
        }
    }

    private static String sign(String data, PrivateKey key) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA and returns standard Base64, the form given to
        // setPurchase and expected in the notify body.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions become an AssertionError so that the field initializer can call
            // this method.
            throw new AssertionError(e);
        }
    }
}
