/*
 * Keeps process-wide client state in static volatile fields: whether reporting is on, and the TLS
 * context built from the controller certificate store. Because the fields are volatile, a
 * configure call on one thread is seen by the threads that post. Request classes read getScheme
 * when they build their address and call post to send. On an I/O failure, post returns a
 * ControllerResponse instead of throwing, with status 0 both when nothing was sent and when the
 * exchange failed.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.AgentRuntime;
import com.fenvetra.ee.agent.resolver.ResolverConfig;
import com.fenvetra.ee.agent.resolver.ResolverCredentials;
import com.fenvetra.ee.util.httpclient.HttpControllerResponse;
import com.fenvetra.ee.util.keystore.TrustConfig;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.Scheduler;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

/**
 * The HTTP(S) client settings of the requests to the controller, set once from the resolver's
 * settings, and the sending of one request body with the JDK's HTTP client.
 */
public final class RequestConfigurator {
    /**
     * Limits the connect wait and the read wait separately, each to 30 seconds.
     */
    private static final int TIMEOUT_MS = 30000;
    private static volatile boolean enabled = true;
    private static volatile SSLContext sslContext;

    private RequestConfigurator() {
    }

    /**
     * Sets up the client: requests go out only when enabled; a certificate store, when given,
     * holds the certificates trusted for the controller and turns on HTTPS.
     */
    public static void configure(ResolverConfig config, AgentLogger log, boolean reportingEnabled, KeyStore certStore,
                                 Scheduler scheduler, TrustConfig trustConfig) {
        enabled = reportingEnabled;
        // Cleared first, so a call without a store, or with a store that cannot be used, leaves
        // requests on plain HTTP.
        sslContext = null;
        if (certStore != null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(certStore);
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers and the default random source are passed, so the context only
                // decides which server certificates to trust.
                context.init(null, tmf.getTrustManagers(), null);
                sslContext = context;
            } catch (Exception e) {
                log.error("Cannot use the controller certificate store of " + config, e);
            }
        }
    }

    public static String getScheme() {
        return sslContext == null ? "http" : "https";
    }

    /**
     * Posts the body to the uri as XML, with the agent's credentials when there are any.
     */
    public static ControllerResponse post(String uri, byte[] body, AgentLogger log) {
        return post(uri, body, "text/xml; charset=UTF-8", log);
    }

    /** Posts the body to the uri as the given content type, with the agent's credentials when there are any. */
    public static ControllerResponse post(String uri, byte[] body, String contentType, AgentLogger log) {
        if (!enabled) {
            // When reporting is off, nothing is sent; the answer has status 0 with its last flag
            // set, unlike the status-0 answer for a failed exchange below.
            return new HttpControllerResponse(0, "reporting disabled", null, null, true);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Without a context, an HTTPS address still uses the JDK's default trust settings.
            if (connection instanceof HttpsURLConnection && sslContext != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            ResolverCredentials credentials = AgentRuntime.getInstance().getCredentials();
            // Basic authentication joins user and password with a colon, encodes the result as
            // UTF-8 and then base64, and is sent only when a user name is present.
            if (credentials != null && credentials.getUser() != null) {
                String token = credentials.getUser() + ":" + credentials.getPassword();
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which may be null; readAll then
            // yields an empty array.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpControllerResponse(status, connection.getResponseMessage(), readAll(in), null, false);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Request to " + uri + " failed: " + e);
            }
            // Status 0 with the exception and no body marks a failed exchange.
            return new HttpControllerResponse(0, null, null, e, false);
        } finally {
            if (connection != null) {
                // Runs after both success and failure.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[8192];
                // Copies until read reports no more bytes; try-with-resources closes the stream
                // afterwards.
                for (int n; (n = input.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }
}
