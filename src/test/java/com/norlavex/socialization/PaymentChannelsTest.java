/*
 * Tests the pay helpers for each pay channel. It checks which helpers are ready for which
 * meta-data, how OneStore and MyCard post paid orders to a local https pay center, and how Gash
 * and AliPay map their results. Each start() builds a new game and a new callback listener.
 * OneStore and MyCard store each paid order as a row, delete it once the pay center's answer is
 * final, and keep it for a resend after a server error; checkUnFinishedPurchase resends rows left
 * over from an earlier game. The tests queue the pay center's answers before the requests that
 * will use them, in the order those requests are sent.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.alipay.sdk.app.PayTask;
import com.gashpoint.gpclientsdk.SdkActivity;
import com.norlavex.socialization.Callbacks.Submit;
import com.norlavex.socialization.alipay.AliPayHelper;
import com.norlavex.socialization.components.AGSGlobal.AGSOperationCode;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.mycard.MyCardConstants;
import com.norlavex.socialization.mycard.MyCardDBManager;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.onestore.OneStoreConstants;
import com.norlavex.socialization.onestore.OneStoreDBManager;
import com.norlavex.support.base.Constants.PayChannel;
import com.norlavex.support.utils.FileUtil;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import tw.com.mycard.paymentsdk.MyCardSDK;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PaymentChannelsTest {

    private Activity game;
    private Callbacks callbacks;

    @Test
    public void payHelpersAreReadyOnlyForTheirChannelWithTheirSettings() {
        for (PayChannel channel : PayChannel.values()) {
            int c = channel.ordinal();
            start("EGLS_PAY_CHANNEL", c, "EGLS_SERVER_TYPE", 0, "CHANNEL_GOOGLE_PUBLIC_KEY", "key",
                    "CHANNEL_ONESTORE_APP_ID", "OA1");
            // The lists can only be equal if PayChannel has five values and their ordinals follow
            // the helper order in ready().
            assertEquals(channel.name(), only(c), ready());
            start("EGLS_PAY_CHANNEL", c, "CHANNEL_GOOGLE_PUBLIC_KEY", "key", "CHANNEL_ONESTORE_APP_ID", "OA1");
            boolean needsServer = channel == PayChannel.GooglePlay || channel == PayChannel.MyCard
                    || channel == PayChannel.OneStore;
            assertEquals(channel + " without server type", only(needsServer ? -1 : c), ready());
            start("EGLS_PAY_CHANNEL", c, "EGLS_SERVER_TYPE", 0);
            boolean needsKey = channel == PayChannel.GooglePlay || channel == PayChannel.OneStore;
            assertEquals(channel + " without key", only(needsKey ? -1 : c), ready());
        }
        start();
        // With no pay channel in the meta-data, the helper in the first position, AliPay, is the
        // one that gets ready.
        assertEquals("EGLS (Alipay) when the channel is missing", only(PayChannel.EGLS.ordinal()), ready());
    }

    @Test
    public void oneStorePurchaseIsStoredAndPostedOverHttps() throws Exception {
        // https with server type 2, matching EGLS_SERVER_TYPE in startOneStore; try-with-resources
        // shuts the server down.
        try (PayCenter payCenter = new PayCenter(true, 2)) {
            startOneStore();
            AGSManager.getOneStoreHelper().requestPurchase(game, "egls-1", "gem");
            // With no purchase set for the sku, the buy is reported as cancelled and nothing is
            // posted.
            assertEquals(AGSOperationCode.SubmitCancel, callbacks.nextSubmit().code);

            IapPlugin.setPurchase("gem", "TX-1", "receipt-1");
            payCenter.answer(200, "success");
            AGSManager.getOneStoreHelper().requestPurchase(game, "egls-2", "gem");
            // A paid buy first reports SubmitStart; the success callback follows once the pay
            // center has answered.
            assertEquals(AGSOperationCode.SubmitStart, callbacks.nextSubmit().code);
            assertSuccess("egls-2");
            // A POST whose parameters are all in the query string: txid and receipt from the
            // purchase, appId from the meta-data, then sandbox and the order id.
            assertEquals("POST /paycenter/tstore/notify?txid=TX-1&receipt=receipt-1&appId=OA1&sandbox=false"
                    + "&orderId=egls-2 HTTP/1.1", payCenter.request().getRequestLine());
            assertEquals(0, oneStoreRows());
        }
    }

    @Test
    public void oneStorePayCenterAnswersAndResendOfStoredRows() throws Exception {
        try (PayCenter payCenter = new PayCenter(true, 2)) {
            startOneStore();
            IapPlugin.setPurchase("gem", "TX-2", "receipt-2");
            // The four answers are used in order: "TX-2" is success for egls-2, "refused" is
            // failure for egls-3, and the 500 and then "success" are the first egls-4 post and its
            // resend.
            payCenter.answer(200, "TX-2").answer(200, "refused").answer(500, "").answer(200, "success");
            AGSManager.getOneStoreHelper().requestPurchase(game, "egls-2", "gem");
            // Each buy first reports SubmitStart, which is skipped here.
            callbacks.nextSubmit();
            assertSuccess("egls-2");
            assertEquals(0, oneStoreRows());

            AGSManager.getOneStoreHelper().requestPurchase(game, "egls-3", "gem");
            callbacks.nextSubmit();
            Submit failed = callbacks.nextSubmit();
            assertEquals(AGSOperationCode.SubmitFailed, failed.code);
            // The purchase set once is reused by each buy, so the failure for egls-3 still carries
            // TX-2.
            assertEquals("TX-2", failed.values.getAsString(OneStoreConstants.FIELD_TXID));
            assertEquals(0, oneStoreRows());

            // A server error keeps the row, which is resent (one row: the loop then sleeps 60 s).
            AGSManager.getOneStoreHelper().requestPurchase(game, "egls-4", "gem");
            callbacks.nextSubmit();
            assertEquals(AGSOperationCode.SubmitAgain, callbacks.nextSubmit().code);
            assertSuccess("egls-4");
            assertEquals(0, oneStoreRows());
        }
        // A row an earlier process left is resent by the next one.
        try (PayCenter payCenter = new PayCenter(true, 2)) {
            startOneStore();
            ContentValues row = new ContentValues();
            // A row written straight into the table, with values such as txid-5, stands for what
            // an earlier process left behind.
            for (String field : new String[]{"txid", "receipt", "time", "appId", "sandbox"}) {
                row.put(field, field + "-5");
            }
            row.put(OneStoreConstants.FIELD_ORDER_ID, "egls-5");
            new OneStoreDBManager(game).tableReplace(OneStoreConstants.TABLE_NAME_INFO, null, row);
            payCenter.answer(200, "success");
            AGSManager.getOneStoreHelper().checkUnFinishedPurchase(game);
            assertSuccess("egls-5");
            // The resend sends the stored values unchanged.
            assertTrue(payCenter.request().getPath().contains("txid=txid-5&receipt=receipt-5"));
            assertEquals(0, oneStoreRows());
        }
    }

    @Test
    public void myCardPaidResultIsStoredAndSentToThePayCenter() throws Exception {
        try (PayCenter payCenter = new PayCenter(true, 3)) {
            startMyCard();
            AGSManager.getMyCardHelper().requestPurchase(game, "auth-1");
            IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            // The MyCard pay screen is started for request code 9999.
            assertEquals(9999, started.requestCode);
            assertEquals(MyCardSDK.PayActivity.class.getName(), started.intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(MyCardSDK.PayActivity.class, started.intent).setup().get();
            MyCardHelper myCard = AGSManager.getMyCardHelper();
            // Four results are refused: the screen's own result, returnCode "0", RESULT_CANCELED,
            // and a request code other than 9999. None of them stores a row.
            myCard.onActivityResult(game, 9999, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            myCard.onActivityResult(game, 9999, Activity.RESULT_OK, myCard("0", "3", "FAC-1"));
            myCard.onActivityResult(game, 9999, Activity.RESULT_CANCELED, myCard("1", "3", "FAC-1"));
            myCard.onActivityResult(game, 1, Activity.RESULT_OK, myCard("1", "3", "FAC-1"));
            for (int i = 0; i < 4; i++) {
                assertEquals(AGSOperationCode.SubmitFailed, callbacks.submit().code);
            }
            assertEquals(0, myCardRows());

            payCenter.answer(200, "success");
            // returnCode "1" with payResult "3", RESULT_OK and request 9999 is the accepted
            // combination, and it is sent as a GET with the auth code and trade sequence.
            myCard.onActivityResult(game, 9999, Activity.RESULT_OK, myCard("1", "3", "FAC-1"));
            assertSuccess("FAC-1");
            assertEquals("GET /paycenter/mycard/notify?authCode=auth-1&facTradeSeq=FAC-1 HTTP/1.1",
                    payCenter.request().getRequestLine());
            assertEquals(0, myCardRows());
        }
    }

    @Test
    public void myCardPayCenterAnswersAndResendOfStoredRows() throws Exception {
        try (PayCenter payCenter = new PayCenter(true, 3)) {
            startMyCard();
            AGSManager.getMyCardHelper().requestPurchase(game, "auth-2");
            // Unlike Google Play and OneStore, an answer that repeats the order's facTradeSeq
            // counts as a failure here.
            payCenter.answer(200, "FAC-2");
            AGSManager.getMyCardHelper().onActivityResult(game, 9999, Activity.RESULT_OK, myCard("1", "3", "FAC-2"));
            assertEquals(AGSOperationCode.SubmitFailed, callbacks.nextSubmit().code);
            assertEquals(0, myCardRows());

            // A server error keeps the row; checkUnFinishedPurchase resends it (then sleeps 5 min).
            payCenter.answer(500, "").answer(200, "success");
            AGSManager.getMyCardHelper().onActivityResult(game, 9999, Activity.RESULT_OK, myCard("1", "3", "FAC-3"));
            assertEquals(AGSOperationCode.SubmitAgain, callbacks.nextSubmit().code);
            assertSuccess("FAC-3");
            // Skips the FAC-2 request; the next two are the failed FAC-3 post and its resend, and
            // they must have the same path.
            payCenter.request();
            String path = payCenter.request().getPath();
            assertEquals(path, payCenter.request().getPath());
            assertEquals(0, myCardRows());
        }
    }

    @Test
    public void myCardResendReportsItsOwnOrderAndAFailureStartsNoSecondScan() throws Exception {
        try (PayCenter payCenter = new PayCenter(true, 3)) {
            // A row an earlier process left, whose last paid order was another one.
            startMyCard();
            // The last paid order in shared preferences is FAC-4, yet the success reports FAC-5,
            // the stored row's own order.
            FileUtil.setSPString(game, "eglsOrderId", "FAC-4");
            myCardRow("auth-5", "FAC-5");
            payCenter.answer(200, "success");
            AGSManager.getMyCardHelper().checkUnFinishedPurchase(game);
            assertSuccess("FAC-5");

            // The resend fails: the scan waits out its 5 minutes alone, leaving a pool thread for
            // the next purchase.
            startMyCard();
            myCardRow("auth-6", "FAC-6");
            // The 500 is used by the FAC-6 resend, and "success" is left for the FAC-7 post,
            // because the scan does not retry within the test.
            payCenter.answer(500, "").answer(200, "success");
            AGSManager.getMyCardHelper().checkUnFinishedPurchase(game);
            assertEquals(AGSOperationCode.SubmitAgain, callbacks.nextSubmit().code);
            // Gives the failed scan time to reach its wait before the new purchase starts.
            Thread.sleep(500);
            AGSManager.getMyCardHelper().requestPurchase(game, "auth-7");
            AGSManager.getMyCardHelper().onActivityResult(game, 9999, Activity.RESULT_OK, myCard("1", "3", "FAC-7"));
            assertSuccess("FAC-7");
        }
    }

    @Test
    public void gashSucceedsOnlyForStatusSWithCode0000() throws Exception {
        start("EGLS_PAY_CHANNEL", PayChannel.Gash.ordinal());
        AGSManager.getGashHelper().requestPurchase(game, "egls-g", "token-g");
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The Gash screen is started for request code 1, with the order as COID and the token as
        // TOKEN.
        assertEquals(1, started.requestCode);
        assertEquals("egls-g", started.intent.getStringExtra("COID"));
        assertEquals("token-g", started.intent.getStringExtra("TOKEN"));
        Activity screen = Robolectric.buildActivity(SdkActivity.class, started.intent).setup().get();
        AGSManager.getGashHelper().onActivityResult(game, 1, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // The screen's own result is refused.
        assertEquals(AGSOperationCode.SubmitFailed, callbacks.submit().code);

        assertEquals(AGSOperationCode.SubmitFailed, gash("S", "9999").code);
        assertEquals(AGSOperationCode.SubmitFailed, gash("F", "0000").code);
        // Only PAY_STATUS "S" together with PAY_RCODE "0000" succeeds, and the success reports the
        // COID as eglsOrderId.
        Submit paid = gash("S", "0000");
        assertEquals(AGSOperationCode.SubmitSuccess, paid.code);
        assertEquals("egls-g", paid.values.getAsString("eglsOrderId"));
    }

    @Test
    public void aliPayMapsResultStatusAndChecksTheApp() throws Exception {
        start("EGLS_PAY_CHANNEL", PayChannel.EGLS.ordinal());
        AliPayHelper aliPay = AGSManager.getAliPayHelper();
        BlockingQueue<Boolean> accounts = new LinkedBlockingQueue<>();
        assertFalse(aliPay.checkInstallation(game));
        aliPay.checkAccountIfExist(game, accounts::add);
        // The account check answers on another thread, so the result is polled for up to 15
        // seconds; without the app installed it is false.
        assertEquals(Boolean.FALSE, accounts.poll(15, TimeUnit.SECONDS));

        GameHost.install("com.eg.android.AlipayGphone");
        assertTrue(aliPay.checkInstallation(game));
        aliPay.checkAccountIfExist(game, accounts::add);
        assertEquals(Boolean.TRUE, accounts.poll(15, TimeUnit.SECONDS));

        PayTask.clearPaid();
        // Only the order string given to setPaid pays. A different order comes back as cancelled,
        // and an empty one as failed.
        PayTask.setPaid("order=1");
        aliPay.requestPurchase(game, "order=1");
        assertEquals(AGSOperationCode.SubmitSuccess, callbacks.nextSubmit().code);
        aliPay.requestPurchase(game, "order=2");
        assertEquals(AGSOperationCode.SubmitCancel, callbacks.nextSubmit().code);
        aliPay.requestPurchase(game, "");
        assertEquals(AGSOperationCode.SubmitFailed, callbacks.nextSubmit().code);
    }

    private void start(Object... meta) {
        // Replaces the game and the listener, so assertions only see callbacks from this start
        // onward.
        game = GameHost.startGame(GameHost.meta(meta));
        callbacks = Callbacks.listen();
    }

    private void startOneStore() {
        // Clears the purchases set so far, so that each start begins with none.
        IapPlugin.clearPurchases();
        start("EGLS_PAY_CHANNEL", PayChannel.OneStore.ordinal(), "EGLS_SERVER_TYPE", 2, "CHANNEL_ONESTORE_APP_ID", "OA1");
    }

    private void startMyCard() {
        start("EGLS_PAY_CHANNEL", PayChannel.MyCard.ordinal(), "EGLS_SERVER_TYPE", 3);
    }

    private void assertSuccess(String eglsOrderId) throws InterruptedException {
        Submit submit = callbacks.nextSubmit();
        assertEquals(AGSOperationCode.SubmitSuccess, submit.code);
        assertEquals(eglsOrderId, submit.values.getAsString("eglsOrderId"));
    }

    /** A MyCard pay screen result. */
    private static Intent myCard(String returnCode, String payResult, String facTradeSeq) throws Exception {
        // Only returnCode, payResult and facTradeSeq vary; the MyCard trade number is derived from
        // the facTradeSeq, and the other fields are fixed.
        JSONObject json = new JSONObject().put("returnCode", returnCode).put("payResult", payResult)
                .put("facTradeSeq", facTradeSeq).put("amount", "50").put("myCardTradeNO", "MC-" + facTradeSeq)
                .put("currency", "TWD").put("returnMsg", "ok");
        return new Intent().putExtra("PaySDK_Result", json.toString());
    }

    /** The Gash pay screen's answer, forwarded by the game. */
    private Submit gash(String status, String code) throws Exception {
        String result = new JSONObject().put("PAY_STATUS", status).put("PAY_RCODE", code).toString();
        // The result code is always 1, so the outcome depends only on the SDKRESULT JSON.
        AGSManager.getGashHelper().onActivityResult(game, 1, 1, new Intent().putExtra("SDKRESULT", result));
        return callbacks.submit();
    }

    private int oneStoreRows() {
        return count(new OneStoreDBManager(game).tableSelect(OneStoreConstants.TABLE_NAME_INFO));
    }

    /** A paid MyCard order stored for its resend. */
    private void myCardRow(String authCode, String facTradeSeq) {
        ContentValues row = new ContentValues();
        // Every other column holds its own name, so the row is complete. Only the auth code and
        // trade sequence vary.
        for (String field : new String[]{"amount", "myCardTradeNo", "currency", "myCardType", "promoCode", "payResult",
                "paymentType", "returnCode", "returnMsg"}) {
            row.put(field, field);
        }
        row.put(MyCardConstants.FIELD_AUTH_CODE, authCode);
        row.put(MyCardConstants.FIELD_FAC_TRADE_SEQ, facTradeSeq);
        new MyCardDBManager(game).tableReplace(MyCardConstants.TABLE_NAME_INFO, null, row);
    }

    private int myCardRows() {
        return count(new MyCardDBManager(game).tableSelect(MyCardConstants.TABLE_NAME_INFO));
    }

    private static int count(Cursor cursor) {
        // try-with-resources on the existing variable closes the cursor after it is counted.
        try (cursor) {
            return cursor.getCount();
        }
    }

    private static List<Boolean> ready() {
        // The order AliPay, GooglePlay, MyCard, OneStore, Gash must match the PayChannel ordinals
        // for only() to line up.
        return Arrays.asList(AGSManager.getAliPayHelper().isReady(), AGSManager.getGooglePlayHelper().isReady(),
                AGSManager.getMyCardHelper().isReady(), AGSManager.getOneStoreHelper().isReady(),
                AGSManager.getGashHelper().isReady());
    }

    private static List<Boolean> only(int ordinal) {
        Boolean[] ready = new Boolean[PayChannel.values().length];
        for (int i = 0; i < ready.length; i++) {
            // An ordinal of -1 marks none, so the list is all false; any other ordinal marks
            // exactly one entry.
            ready[i] = i == ordinal;
        }
        return Arrays.asList(ready);
    }
}
