/*
 * Runs version 3 in-app billing over the bound IInAppBillingService. startSetup must end in
 * success before launchPurchaseFlow, queryInventoryAsync or consumeAsync is called; otherwise they
 * throw IllegalStateException. Only one of these three operations may be in flight, tracked by
 * asyncOperation and cleared by flagEndAsync. A purchase ends in handleActivityResult, so the host
 * activity must forward its results there. Inventory queries and consumes run on a new thread and
 * post their listener back through a Handler created on the calling thread.
 */
package com.norlavex.socialization.google.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.norlavex.socialization.utils.AGSLogUtil;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (version 3) for one app: binds the store's billing service, buys,
 * lists the owned purchases and consumes them. Every purchase is checked against the app's public
 * key (an RSA signature over the purchase data) and refused when the check fails.
 */
public class IabHelper {

    /**
     * The service's success code; it is also the only value that IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes for local failures are negative, so they stay apart from the response
     * codes the service returns.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Every service call passes API version 3 and item type inapp, so only one-time products are
     * queried, bought or consumed.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The bind intent is pinned to the store package, so only a service in that package is matched
     * and bound.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown when an operation is asked for while another asynchronous one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    /**
     * A base64 X.509 RSA key, decoded anew by every verifyPurchase call; if it is empty, every
     * verification fails.
     */
    private final String publicKey;
    private boolean debugLog = false;
    /**
     * setupDone is true only after the service reports that billing is supported; disposed stops
     * late connections and listener posts; disposeAfterAsync postpones dispose until the running
     * operation ends; asyncOperation holds that operation's name, or null.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean disposeAfterAsync = false;
    private String asyncOperation = null;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Both are set by launchPurchaseFlow. A non-null purchaseListener means a purchase is waiting
     * for its activity result with this request code.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so that the service binding does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean getSetupDone() {
        return setupDone;
    }

    /**
     * Binds the store's billing service; the listener hears a failed result when the device has none.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A repeat call reports success at once and does not bind a second time.
        if (setupDone) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            return;
        }
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // No service answers the bind action in the store package, so billing-unavailable (3) is
        // reported at once and nothing is bound.
        if (null == services || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so a disposed helper cannot
                // become set up again.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                // If asInterface gives null, the response stays at billing-unavailable and setup
                // fails.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (null != service) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero response leaves setupDone false, so the public operations keep
                // throwing, while the service stays bound until dispose.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("startSetup", "response", response);
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // Binding is asynchronous: the listener is called from onServiceConnected, not from this
        // method.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the store for the sku's buy screen and starts it; its answer comes back through
     * handleActivityResult for requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        // The set-up check runs before the async flag is taken, so a failed check leaves no
        // operation marked as running.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
                    developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Any non-zero code ends the operation at once and goes to the listener unchanged.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are saved only once a buy intent exists, so a purchase that failed earlier
            // leaves nothing for handleActivityResult to match.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The async flag stays set while the buy screen is open and is cleared only in
            // handleActivityResult, so no other billing call can start until the host forwards the
            // result.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
        }
    }

    /**
     * Reads the buy screen's answer; false when the result is not for the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no purchase is pending, return
        // false; this also keeps a repeated result from being handled twice.
        if (requestCode != this.requestCode || null == purchaseListener) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener and the async flag are cleared before the listener runs, so the listener
        // can start a new operation.
        purchaseListener = null;
        flagEndAsync();
        if (null == data) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            return true;
        }
        // A missing RESPONSE_CODE extra is treated as success (0).
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // With RESULT_OK and response 0, the data is checked and then verified. With RESULT_OK and
        // any other response, that response is passed on. RESULT_CANCELED gives -1005 whatever the
        // response is, and any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (null == purchaseData || null == signature) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            } else if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED), null);
            } else {
                // The JSON is parsed only after the signature verifies; data that fails to parse
                // is reported as a bad response.
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK),
                            new Purchase(purchaseData, signature));
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases on a worker thread; the listener runs on the caller's looper.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventoryAsync");
        flagStartAsync("queryInventoryAsync");
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has a looper, such as the main thread; on any other thread the constructor throws.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(inventory);
                // If a dispose was requested during the query, it runs inside flagEndAsync;
                // disposed is then true and the result is dropped without a post.
                flagEndAsync();
                if (!disposed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes a purchase on a worker thread; the listener runs on the caller's looper.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consumeAsync");
        flagStartAsync("consumeAsync");
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                // This ends the operation the same way as the query above, so a pending dispose
                // here also drops the consume result.
                flagEndAsync();
                if (!disposed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Unbinds the service now, or when the running asynchronous operation ends.
     */
    public synchronized void disposeWhenFinished() {
        // While an operation is running, dispose is only flagged; flagEndAsync carries it out when
        // that operation ends.
        if (null != asyncOperation) {
            disposeAfterAsync = true;
            return;
        }
        dispose();
    }

    private synchronized void dispose() {
        // setupDone false makes later operations throw; disposed blocks a late service connection
        // and any pending listener post.
        setupDone = false;
        disposed = true;
        if (null != serviceConnection) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    private IabResult queryPurchases(Inventory inventory) {
        try {
            // A null continuation token asks the service for the first batch of owned purchases.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response);
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (null == dataList || null == signatureList) {
                return new IabResult(IABHELPER_BAD_RESPONSE);
            }
            // The two lists are read in parallel by index. An entry that fails verification is
            // logged and skipped, so the result is still success but with fewer purchases.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("queryPurchases", "unverified", dataList.get(i));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION);
        } catch (JSONException e) {
            // A verified entry whose JSON does not parse turns the whole query into a failure;
            // entries added before it stay in the inventory.
            return new IabResult(IABHELPER_BAD_RESPONSE);
        }
    }

    private IabResult consume(Purchase purchase) {
        // Without a token the service is not called, and the missing-token code (-1007) is
        // returned.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN);
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            // Whatever code the service returns is passed on unchanged.
            return new IabResult(response);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION);
        }
    }

    /**
     * The RSA (SHA1withRSA) signature of the purchase data must verify with the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Any empty input counts as a failed check, and no crypto is attempted.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any exception, such as bad base64 or an invalid key, is logged and counts as a
            // failed verification.
            logDebug("verifyPurchase", "exception", e);
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            // The exception is unchecked, so it propagates to whoever called the public operation.
            throw new IllegalStateException(operation + " before billing was set up");
        }
    }

    /**
     * Synchronized so that two threads cannot both find the flag empty and take it.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (null != asyncOperation) {
            throw new IabAsyncInProgressException(operation + " while " + asyncOperation + " runs");
        }
        asyncOperation = operation;
    }

    /**
     * Called from worker threads as well as the main thread, so it is synchronized together with
     * dispose and disposeWhenFinished.
     */
    private synchronized void flagEndAsync() {
        asyncOperation = null;
        if (disposeAfterAsync) {
            disposeAfterAsync = false;
            dispose();
        }
    }

    private void logDebug(String method, String key, Object value) {
        // Output appears only after enableDebugLogging(true).
        if (debugLog) {
            AGSLogUtil.printDebug("[IabHelper - " + method + "():" + key + " = " + value + "]");
        }
    }
}
