/*
 * Sends one HTTP request on a new thread and hands the result to onResponse on that same thread,
 * so callers move to the UI thread themselves. The caller sets url, requestMethod and params, then
 * calls execute; only POST sends params, as a JSON body. For https with a PEM certificate,
 * buildSslContext limits trust to that one CA. readBody turns the response or error stream into a
 * string, and any failure before that becomes a single onResponse call with failed set.
 */
package app.http;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One HTTP request with a JSON body, run on its own thread; the answer comes back through
 * onResponse.
 */
public abstract class HttpRequest {
    /**
     * Used for both the connect and the read timeout; the read timeout bounds each wait for data,
     * not the whole transfer.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * These fields are read on the request thread, so they are set before execute and left alone
     * while it runs.
     */
    public String url;
    public String requestMethod;
    public JSONObject params;

    /**
     * Called once from the request thread.
     *
     * @param failed true when the connection failed; status is then -1, body null and message
     *               the error
     */
    public abstract void onResponse(boolean failed, int status, String body, String message);

    /**
     * Starts the request on a new thread. For https the server must chain to caCertificate (PEM);
     * with no certificate the system trust is used.
     */
    public void execute(final String caCertificate, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // A null or empty certificate, or a plain http URL, keeps the platform's
                        // default trust.
                        if (connection instanceof HttpsURLConnection && caCertificate != null && !caCertificate.isEmpty()) {
                            ((HttpsURLConnection) connection).setSSLSocketFactory(buildSslContext(caCertificate).getSocketFactory());
                        }
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        // With no method set, HttpURLConnection's default GET is used.
                        if (requestMethod != null) {
                            connection.setRequestMethod(requestMethod);
                        }

                        if ("POST".equals(requestMethod)) {
                            // A POST with no params still sends an empty body, with a content
                            // length of 0.
                            byte[] payload = (params != null ? params.toString() : "").getBytes("UTF-8");
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json");
                            // A fixed length lets the body stream out unbuffered and sets the
                            // Content-Length header.
                            connection.setFixedLengthStreamingMode(payload.length);
                            OutputStream out = connection.getOutputStream();
                            try {
                                out.write(payload);
                            } finally {
                                out.close();
                            }
                        }

                        status = connection.getResponseCode();
                        // For statuses of 400 and up getInputStream throws, so the error stream is
                        // read instead; it can be null, which readBody turns into an empty body.
                        body = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    onResponse(true, -1, null, e.getMessage());
                    return;
                }
                // Called outside the try, so an exception thrown by onResponse itself is not
                // reported back as a failure.
                onResponse(false, status, body, null);
            }
        }).start();
    }

    // Trusts only the given PEM CA, as TcpClient does for its socket
    private static SSLContext buildSslContext(String caCertificate) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate ca = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCertificate.getBytes()));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    // Whole stream as UTF-8; a missing stream gives an empty body
    private static String readBody(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
