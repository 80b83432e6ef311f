package com.norlavex.socialization;

import com.norlavex.socialization.components.AGSGlobal;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The pay center, on 127.0.0.1, with egls.prop pointing the server type at it. Over https it uses a
 * certificate that the test trusts.
 */
public final class PayCenter implements Closeable {

    /**
     * One server per instance. Queued answers are served in order, one per request.
     */
    private final MockWebServer server = new MockWebServer();

    /** Starts it; call before the game's initSDK, which reads egls.prop. */
    public PayCenter(boolean https, int serverType) throws IOException {
        if (https) {
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
            // false: https is served directly, not through a proxy tunnel.
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            // This sets the JVM-wide default for HttpsURLConnection to trust only this
            // certificate. It stays set after close().
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        }
        // Port 0 picks a free port. The prop line is written after start because the port is
        // unknown until then.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        GameHost.writeSysProp(AGSGlobal.SDK_PROP_NAME_PASSPORT_POLICY + serverType + "=127.0.0.1:" + server.getPort());
    }

    /** Queues the pay center's next answer. */
    public PayCenter answer(int status, String body) {
        server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
        return this;
    }

    /** The next request the pay center received (waits up to 15 s). */
    public RecordedRequest request() throws InterruptedException {
        // Returns null if nothing arrives within the 15 s.
        return server.takeRequest(15, java.util.concurrent.TimeUnit.SECONDS);
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
