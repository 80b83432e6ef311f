package com.norlavex.socialization;

import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;

import com.norlavex.socialization.components.AGSGlobal.AGSOperationCode;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.interfaces.OnAGSDataSubmitCallback;
import com.norlavex.socialization.interfaces.OnAGSShareCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's share and data-submit callbacks, recording what they hear (from any thread).
 */
public final class Callbacks implements OnAGSShareCallback, OnAGSDataSubmitCallback {

    /** One data-submit callback. */
    public static final class Submit {
        public final AGSOperationCode code;
        public final ContentValues values;

        Submit(AGSOperationCode code, ContentValues values) {
            this.code = code;
            this.values = values;
        }
    }

    /**
     * Blocking queues, because callbacks may arrive on threads other than the test's.
     */
    private final BlockingQueue<String> shares = new LinkedBlockingQueue<>();
    private final BlockingQueue<Submit> submits = new LinkedBlockingQueue<>();

    /** Sets both callbacks as a game does. */
    public static Callbacks listen() {
        Callbacks callbacks = new Callbacks();
        AGSManager.setOnAGSShareCallback(callbacks);
        AGSHelper.getInstance().setOnAGSDataSubmitCallback(callbacks);
        return callbacks;
    }

    @Override
    public void onShare(int shareType, int shareCode, String message) {
        // Only type and code are kept; the message is dropped.
        shares.add(shareType + "," + shareCode);
    }

    @Override
    public void onDataSubmit(int dataSubmitType, ContentValues contentValues) {
        // The int is an AGSOperationCode ordinal. An out-of-range value throws on the calling
        // thread, and nothing is recorded.
        submits.add(new Submit(AGSOperationCode.values()[dataSubmitType], contentValues));
    }

    /** The next share callback as "channel,code", or null when none came. */
    public String share() {
        // Does not wait, so it only sees shares already delivered.
        return shares.poll();
    }

    /** Waits (bounded) for the next data-submit callback. */
    public Submit nextSubmit() throws InterruptedException {
        // Fails the test after 15 seconds instead of hanging.
        Submit submit = submits.poll(15, TimeUnit.SECONDS);
        assertNotNull("no data-submit callback", submit);
        return submit;
    }

    /** The next data-submit callback if one already came. */
    public Submit submit() {
        return submits.poll();
    }
}
