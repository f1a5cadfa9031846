/*
 * Builds JSON request bodies for a provisioning server's /pv endpoints (profile, lookup, payment,
 * password and email verification calls) and sends each as a POST through ProvisionRequest, whose
 * AsyncTask passes the HTTP status and response text to the caller's LogSink on the main thread.
 * The base address comes from three sources: the direct-input server address preference, the SSL
 * flag in PTTRepository2, and the serverUri field. The constructor, setServerAddress and every
 * finished request rewrite serverUri, so later calls follow whatever host was last set or reached.
 * probeServer checks reachability with a plain TCP connect instead of HTTP. For a non-numeric host
 * it retries with a "ptt." prefix.
 */
package app.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import com.lorletra.propttsdk.utils.Util;

/**
 * Shared through getInstance, but the constructor is public, so other instances can exist with
 * their own serverUri.
 */
public class SettingsStore {

    /**
     * Used for the package name, preferences, version lookup and the PTTRepository2 and
     * PttPreferences lookups.
     */
    private Context context;
    /**
     * Each request method stores its LogSink here. The result callbacks call the captured
     * parameter, not this field.
     */
    LogSink listener;
    /**
     * Created on the first getInstance call. Later calls return it and ignore the Context they
     * pass.
     */
    private static SettingsStore instance;
    /**
     * Source of the SSL flag that picks scheme and port, of the preferences, and the sink for
     * setServerUrl.
     */
    private PTTRepository2 settings;
    private PttPreferences localStore;
    private String serverUri = "";

    // ctor
    // @param context - platform context.
    public SettingsStore(Context context) {
        this.context = context;
        settings = PTTRepository2.initInstance(this.context);
        localStore = PttPreferences.getInstance(context);
        // Scheme and port always travel together: SSL gives https with 8080, otherwise http with
        // 8088. The same pairing repeats in every method below.
        serverUri = settings.usesSsl() ? "https://pv.provision.example:8080" : "http://pv.provision.example:8088";
        // the server chosen in the server settings, as the session uses it
        String chosen = settings.getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        // The typed address replaces the default only when the auto-setting preference is false.
        // That preference defaults to true, so an unset preference keeps the built-in default.
        if (chosen != null && !chosen.isEmpty() && !settings.getBooleanPref("KEY_SERVER_SETTING_AUTO", true)) {
            // This also persists the resulting URI through settings.setServerUrl.
            setServerAddress(chosen);
        }
    }

    /**
     * Lazy singleton access. The first caller's Context is the one kept for the instance's whole
     * life.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * Returns true when Double.parseDouble accepts the text. For example, "19216801" gives true
     * and "abc" gives false. parseDouble also accepts forms such as "1e5" or "NaN", and a null or
     * empty string gives false.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }

        try {
            // The parsed value is discarded. Only whether parsing throws matters.
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    // createProfile
    public void createProfile(final String usrid, final String type, final String username, final String password, final String email, final String nation, final String phonenumber, final String nickname, final String os, final String pushtoken, final LogSink listener) {
        // Any exception while filling the body stops filling at that point, but the request is
        // still sent with the fields put so far. For example, a null usrid throws in toLowerCase
        // and leaves an empty body.
        JSONObject postBody = new JSONObject();
        String licensekey = "";

        String packageName = context.getPackageName();
        // The license key depends on the installed package name, so the embedded build sends a
        // different key.
        if (packageName.equals("com.lorletra.proptt.embedded")) {
            licensekey = "<EMBEDDED_LICENSE_KEY>";
        } else {
            licensekey = "<LICENSE_KEY>";
        }
        try {
            // Id는 항상 소문자를 사용하도록 변환
            postBody.put("UserID", usrid.toLowerCase());
            postBody.put("Type", type);
            // URL-encoded as UTF-8, so a space in the name arrives as "+" and non-ASCII letters as
            // %XX sequences.
            postBody.put("Name", URLEncoder.encode(username, "UTF-8"));
            postBody.put("Email", email); // 이메일(text)
            // Only this call passes the password through Util.sha512. The other methods send the
            // password field as the caller gives it.
            postBody.put("Password", Util.sha512(password));
            postBody.put("LicenseKey", licensekey);
            postBody.put("Nation", nation);

            // The optional fields are added only when non-null. An empty string is still sent.
            if (phonenumber != null)
                postBody.put("PhoneNumber", phonenumber);
            if (nickname != null)
                postBody.put("NickName", nickname);
            if (os != null)
                postBody.put("OS", os);

            if (pushtoken != null)
                postBody.put("PushToken", pushtoken);

            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Sent as "package/versionName" plus a fixed "(5.1.2)" suffix. For example,
            // versionName 2.0 yields "package/2.0(5.1.2)".
            postBody.put("App", context.getPackageName() + "/" + version + "(5.1.2)");

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        // The callback forwards the status and the text unchanged. The text is the response body
        // only for a 200 status and is empty otherwise.
        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        // Profile creation uses the default-server rule, so a typed address other than the dev
        // host never redirects this call.
        request.url = this.getDefaultServerUri() + "/pv/createProfile";
        request.body = postBody;
        // No certificate is given, so every attempt in runInBackground uses the platform's default
        // trust.
        request.execute2();
    }

    // deleteProfile
    public void deleteProfile(final String usrid, final String password, final LogSink listener) {
        // The password goes out as given, unhashed here, to the API-server address.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("Password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/deleteProfile";
        request.body = postBody;
        request.execute2();
    }

    // findMyId
    public void findMyId(final String username, final String email, final String region, final LogSink listener) {
        // A failure to encode the username leaves only a partial body, which is still posted.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserName", URLEncoder.encode(username, "UTF-8"));
            postBody.put("Email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        String server_address = settings.getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

        // Three cases. With no typed address, the host is "pv" joined directly to region on the
        // production domain. With a typed address containing "dev-pv", it is "dev-pv" plus region
        // on the dev domain. With any other typed address, getDirectServerUri is used.
        if (server_address.length() > 0) {
            if (server_address.contains("dev-pv")) {
                // The regional URLs are always https on 8080, whatever usesSsl says, and region is
                // appended with no separator. For example, region "2" gives host "dev-pv2".
                request.url = "https://dev-pv" + region + ".provision-dev.example:" + 8080 + "/pv/findMyID";
            } else {
                request.url = this.getDirectServerUri() + "/pv/findMyID";
            }
        } else {
            request.url = "https://pv" + region + ".provision.example:" + 8080 + "/pv/findMyID";
        }
        request.body = postBody;
        request.execute2();
    }

    // findNation
    public void findNation(final String language, final String carrier, final String nation, final LogSink listener) {
        // carrier must be non-null: length() on null throws, the catch stops filling, and only
        // Language is sent.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("Language", language);
            if (carrier.length() > 0)
                postBody.put("Carrier", carrier);
            // Nation is added only when it is both non-null and non-empty.
            if (nation != null) {
                if (nation.length() > 0)
                    postBody.put("Nation", nation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/findNation";
        request.body = postBody;
        request.execute2();
    }

    // 입력한 주소 기준 (updatePassword)
    public String getDirectServerUri() {
        // The preference is read through a fresh initInstance call rather than through settings.
        String server_address = PTTRepository2.initInstance(context).getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        int port = settings.usesSsl() ? 8080 : 8088;
        String protocol = settings.usesSsl() ? "https://" : "http://";

        if (server_address.length() > 0) {
            return protocol + server_address + ":" + port;  // direct input mode
        } else {
            return serverUri;
        }
    }

    // 입력한 주소 기준 (getPayments)  dev-pv 입력하는 경우는 입력주소에 따라 otherwise 기본주소로 분기
    public String getApiServerUri() {
        // Unlike getDirectServerUri, a typed address counts here only when it names the dev host.
        String server_address = PTTRepository2.initInstance(context).getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        int port = settings.usesSsl() ? 8080 : 8088;
        String protocol = settings.usesSsl() ? "https://" : "http://";

        if (server_address.length() > 0) {
            // Only the dev host is joined with scheme and port. Any other typed address returns
            // serverUri, which the constructor already built from that address when auto is off.
            if (server_address.contains("dev-pv.provision-dev.example")) {
                return protocol + server_address + ":" + port;  // direct input mode
            } else {
                return serverUri;
            }
        } else {
            return serverUri;
        }
    }

    // 디폴트 서버 주소 (verifyUserId, createProfile)
    public String getDefaultServerUri() {
        // For the dev host, this returns a fixed dev URL by SSL flag and does not reuse the typed
        // text. Everything else returns serverUri.
        String server_address = PTTRepository2.initInstance(context).getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

        if (server_address.length() > 0) {
            if (server_address.contains("dev-pv.provision-dev.example")) {
                if (settings.usesSsl()) {
                    return "https://dev-pv.provision-dev.example:8080";  // direct input mode
                } else {
                    return "http://dev-pv.provision-dev.example:8088";
                }
            } else {
                return serverUri;
            }
        } else {
            return serverUri;
        }
    }

    // getPayments
    public void getPayments(final String usrid, final String password, int period, final LogSink listener) {
        // Period is put as a JSON number. Its unit is whatever the server expects.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("Password", password);
            postBody.put("Period", period);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/getPayments";
        request.body = postBody;
        request.execute2();
    }

    //  processPayment
    public void processPayment(final String usrid, final String password, final String reservationcode, final String type, final LogSink listener) {
        // Same endpoint as processPaymentById. This call simply omits PaymentID.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("Password", password);
            postBody.put("ReservationCode", reservationcode);
            postBody.put("Type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/processPayment";
        request.body = postBody;
        request.execute2();
    }

    // processPaymentById
    public void processPaymentById(final String usrid, final String password, final String reservationcode, final String type, final String paymentid, final LogSink listener) {
        // Identical to processPayment, plus a PaymentID field.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("Password", password);
            postBody.put("ReservationCode", reservationcode);
            postBody.put("Type", type);
            postBody.put("PaymentID", paymentid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/processPayment";
        request.body = postBody;
        request.execute2();
    }

    // reservePayment
    public void reservePayment(final String usrid, final String password, final int type, final LogSink listener) {

        // Sends the same package-based license key as createProfile, with Type as a JSON number.
        JSONObject postBody = new JSONObject();
        String licensekey = "";

        String packageName = context.getPackageName();
        if (packageName.equals("com.lorletra.proptt.embedded")) {
            licensekey = "<EMBEDDED_LICENSE_KEY>";
        } else {
            licensekey = "<LICENSE_KEY>";
        }
        try {
            postBody.put("UserID", usrid);
            postBody.put("Password", password);
            postBody.put("LicenseKey", licensekey);
            postBody.put("Type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/reservePayment";
        request.body = postBody;
        request.execute2();
    }

    // updatePassword
    public void updatePassword(final String usrid, final String currpassword, final String newpassword, final LogSink listener) {
        // Both the current and the new password are sent as given.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("CurrPassword", currpassword);
            postBody.put("NewPassword", newpassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        // The only call that targets the direct-server rule together with a certificate.
        request.url = this.getDirectServerUri() + "/pv/updatePassword";
        request.body = postBody;
        // Passes PTTRepository2.rootCertificate and the context. The certificate enables the
        // local-trust retries in runInBackground, and the context gives the failure Toast a
        // context to use.
        request.executeWithCertificate(PTTRepository2.rootCertificate, context);
    }

    // resetMyPassword
    public void resetMyPassword(final String usrid, final String username, final String email, final String region, final LogSink listener) {
        // Routing uses the same three-way rule as findMyId, with region appended to the host with
        // no separator.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("UserName", URLEncoder.encode(username, "UTF-8"));
            postBody.put("Email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        String server_address = settings.getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        if (server_address.length() > 0) {
            if (server_address.contains("dev-pv")) {
                request.url = "https://dev-pv" + region + ".provision-dev.example:" + 8080 + "/pv/resetMyPassword";
            } else {
                request.url = this.getDirectServerUri() + "/pv/resetMyPassword";
            }
        } else {
            request.url = "https://pv" + region + ".provision.example:" + 8080 + "/pv/resetMyPassword";
        }
        request.body = postBody;
        request.execute2();
    }

    // sendEmailVerification
    public void sendEmailVerification(final String usrid, final String password, final LogSink listener) {
        // Goes to the API-server address. The password is sent as given.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
            postBody.put("Password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getApiServerUri() + "/pv/sendEmailVerification";
        request.body = postBody;
        request.execute2();
    }

    // set address
    public void setServerAddress(String address) {
        int port = -1;
        String protocol = null;

        boolean auto = PTTRepository2.initInstance(context).getBooleanPref("KEY_SERVER_SETTING_AUTO", true);

        if (auto) {
            if (settings.usesSsl()) {
                port = 8080;
                protocol = "https://";
            } else {
                port = 8088;
                protocol = "http://";
            }
        } else {
            if (settings.usesSsl()) {
                port = 8080;
                protocol = "https://";
            } else {
                port = 8088;
                protocol = "http://";
            }
        }

        // address is joined as-is, so it must be a bare host without scheme or port.
        serverUri = protocol + address + ":" + port;
        DLog.log("ProPTTExtClient", "setProvisionServerURI() => ProvisionServerURI : " + serverUri);
        // Persisted so that settings reports the same URI that the request methods here use.
        settings.setServerUrl(serverUri);
    }

    // probe server
    public void probeServer(final String address, boolean useProvisionSSL, final LogSink listener) {
        // Runs on its own thread because Socket.connect blocks, and Android rejects network calls
        // on the main thread. Every outcome is posted back to the main looper before the listener
        // is called. The codes are 200 for a direct connect, 302 when only the "ptt."-prefixed
        // host answers, 500 when it fails, and 404 if a connect returns without being connected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String addr = address;

                Socket _sSocket = null;

                try {
                    if (addr.startsWith("https://")) {
                        addr = address.substring(8);
                    } else if (address.startsWith("http://")) {
                        addr = address.substring(7);
                    }
                    SessionState ss = new SessionState(context);
                    int port;
                    // Uses the caller's flag rather than settings.usesSsl(), with the same
                    // mapping: true gives 8080, false gives 8088.
                    if (useProvisionSSL) {
                        port = 8080;
                    } else {
                        port = 8088;
                    }

                    // The host name is resolved here. An unresolvable name makes connect fail and
                    // leads into the catch below.
                    final InetSocketAddress sockaddr = new InetSocketAddress(addr, port);
                    _sSocket = new Socket();
                    _sSocket.setTcpNoDelay(true);
                    // The 6000 ms read timeout never applies, because nothing is read. Only the
                    // 3000 ms connect timeout limits the wait.
                    _sSocket.setSoTimeout(6000);
                    _sSocket.setSoLinger(true, 3);
                    _sSocket.connect(sockaddr, 3000);

                    final Socket finalSSocket = _sSocket;
                    DLog.log("ProPTTExtClient", "ProPTTExtClient _sSocket isConnected : " + _sSocket.isConnected());

                    // The listener is called on the main thread, and its own exceptions are logged
                    // instead of propagating.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (finalSSocket.isConnected()) {
                                    listener.write(200, "");
                                } else {
                                    listener.write(404, "");
                                }
                            } catch (Exception e) {
                                DLog.log("ProPTTExtClient", "ProPTTExtClient Exception : " + e.getMessage());
                                e.getStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {

                    DLog.log("ProPTTExtClient", "ProPTTExtClient Exception : " + e.getMessage());
                    e.getStackTrace();

                    String numbReg = addr.replaceAll("\\.", ""); //.을 제외한 문자열
                    boolean isNumb = isNumeric(numbReg);
                    if (isNumb) { //IP일 경우 recover 시도하지 않음
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.write(500, "");
                                } catch (Exception e) {
                                    DLog.log("ProPTTExtClient", "ProPTTExtClient Exception : " + e.getMessage());
                                    e.getStackTrace();
                                }
                            }
                        });
                    } else {
                        try {
                            DLog.log("ProPTTExtClient", "ProPTTExtClient try to  ptt." + addr + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

                            int port;
                            if (useProvisionSSL) {
                                port = 8080;
                            } else {
                                port = 8088;
                            }
                            // The second attempt uses the same port and timeouts, on the prefixed
                            // host only.
                            final InetSocketAddress sockaddr = new InetSocketAddress("ptt." + addr, port);
                            _sSocket = new Socket();
                            _sSocket.setTcpNoDelay(true);
                            _sSocket.setSoTimeout(6000);
                            _sSocket.setSoLinger(true, 3);
                            _sSocket.connect(sockaddr, 3000);

                            final Socket finalSSocket = _sSocket;
                            DLog.log("ProPTTExtClient", "ProPTTExtClient _sSocket isConnected : " + _sSocket.isConnected());

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (finalSSocket.isConnected()) {
                                            // 302 here is a local marker meaning the prefixed host
                                            // answered, not an HTTP redirect.
                                            listener.write(302, "");
                                        } else {
                                            listener.write(404, "");
                                        }
                                    } catch (Exception e) {
                                        DLog.log("ProPTTExtClient", "ProPTTExtClient Exception : " + e.getMessage());
                                        e.getStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e2) {
                            // Both attempts failed, so the listener receives 500.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.write(500, "");
                                    } catch (Exception e) {
                                        DLog.log("ProPTTExtClient", "ProPTTExtClient Exception : " + e.getMessage());
                                        e.getStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    // verifyUserId
    public void verifyUserId(final String usrid, final LogSink listener) {
        // Only the user ID is sent, to the default-server address, the same rule createProfile
        // uses.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("UserID", usrid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;

        ProvisionRequest request = new ProvisionRequest() {
            @Override
            public void onResult(int responseCode, String result) {
                listener.write(responseCode, result);
            }
        };
        request.method = "POST";
        request.url = this.getDefaultServerUri() + "/pv/verifyUserID";

        request.body = postBody;
        request.execute2();
    }

    /**
     * Callers set method, url and body, then call execute2 or executeWithCertificate. The class is
     * a non-static inner class, so its tasks read settings and rewrite serverUri of the enclosing
     * store. body must be non-null: a null body fails when serialized, the listener gets (0, ""),
     * and a Toast is attempted.
     */
    public abstract class ProvisionRequest {

        /**
         * Every caller in this store sets POST explicitly.
         */
        public String method = "POST";
        public String url = "";
        public JSONObject body = null;

        /**
         * Called on the main thread after the task ends. responseCode is 0 when no response was
         * received, and result is empty unless the status was 200.
         */
        public abstract void onResult(int responseCode, String result);

        /**
         * Raw AsyncTask. doInBackground forwards to runInBackground, which calls sendRequest, and
         * onPostExecute forwards to deliverResult, which calls onResult.
         */
        private class HTTPAsyncTask extends AsyncTask {

            ProvisionRequest request = null;
            boolean cancelled = false;
            /**
             * Stays 0 until a server answers, so a connection failure is reported as status 0.
             */
            int responseCode = 0;
            /**
             * An empty value means the local trust store is never built, even when a retry asks
             * for it.
             */
            private String certificate = "";
            private X509TrustManager trustManager = null;
            /**
             * Set only by the certificate constructor. Tasks started by execute2 leave it null.
             */
            public Context context;
            private SSLContext sslContext = null;

            public HTTPAsyncTask(ProvisionRequest r) {
                request = r;
            }

            public HTTPAsyncTask(ProvisionRequest r, String cert, Context mContext) {
                request = r;
                certificate = cert;
                context = mContext;
            }

            /**
             * The TLS context is rebuilt on every call. The request is posted once, a single 302
             * is followed with a second POST, and the body is read only for 200. At the end,
             * serverUri is rewritten from the final URL.
             */
            private StringBuffer sendRequest(boolean useLocalTrustManager) throws IOException {
                StringBuffer response = new StringBuffer();

                try {
                    try {
                        // If the TLSv1.2 lookup throws, the catch falls back to the generic "TLS"
                        // protocol.
                        sslContext = SSLContext.getInstance("TLSv1.2");

                        if (sslContext == null)
                            sslContext = SSLContext.getInstance("TLS");

                    } catch (Exception ex) {
                        sslContext = SSLContext.getInstance("TLS");
                    }

                    // The local path runs only when the caller asks for it and a certificate is
                    // present. Otherwise init receives no trust managers, which means the platform
                    // defaults.
                    if (useLocalTrustManager && !certificate.isEmpty()) {

                        // The certificate text's bytes are parsed as one X.509 certificate and
                        // stored under alias "ca" in an empty in-memory KeyStore. The factory then
                        // trusts chains that lead to that certificate.
                        ByteArrayInputStream is = new ByteArrayInputStream(certificate.getBytes());
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate ca = (X509Certificate) cf.generateCertificate(is);

                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(keyStore);

                        // Create an SSLContext that uses our TrustManager
                        sslContext.init(null, tmf.getTrustManagers(), null);
                    } else
                        sslContext.init(null, null, new SecureRandom());

                    // This sets the default factory for the whole process, so every
                    // HttpsURLConnection opened afterwards in the app uses it, not just this
                    // request.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                URL url = new URL(request.url);
                DLog.log("ProPTTExtClient", "handler.urlRequest : " + request.url + " url : " + url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Reads time out after 5 seconds, connects after 10.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod(request.method);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Redirects are not followed automatically, so a 302 reaches the code below, which
                // re-posts the body itself.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
                // Only HTTPS connections get the verifier. It is built with the same flag and
                // certificate as the trust setup.
                if (conn instanceof HttpsURLConnection)
                    ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier(useLocalTrustManager, certificate));

                // Opening the output stream starts the connection. The JSON text is written as
                // UTF-8.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(request.body.toString());
                DLog.log("ProPTTExtClient", "body length : " + request.body.toString().length());
                writer.flush();
                writer.close();
                os.close();

                // Blocks until the server answers. Connection or timeout errors throw from here or
                // from getOutputStream to runInBackground.
                responseCode = conn.getResponseCode();
                DLog.log("ProPTTExtClient", "HTTPAsyncTask responseCode : " + responseCode);

                // Only one redirect is handled. A second 302 leaves responseCode at 302 and the
                // body empty.
                if (responseCode == 302) {
                    try {
                        try {
                            sslContext = SSLContext.getInstance("TLSv1.2");

                            if (sslContext == null)
                                sslContext = SSLContext.getInstance("TLS");

                        } catch (Exception ex) {
                            sslContext = SSLContext.getInstance("TLS");
                        }

                        // The redirected request always uses default trust, even when the first
                        // one used the local certificate trust manager.
                        sslContext.init(null, null, new SecureRandom());

                        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing or relative Location makes new URL throw, and the request then
                    // fails in runInBackground.
                    String newURL = conn.getHeaderField("Location");
                    url = new URL(newURL);
                    DLog.log("ProPTTExtClient", "newUrl : " + newURL + " url : " + url);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod(request.method);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
                    if (conn instanceof HttpsURLConnection)
                        ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier(useLocalTrustManager, certificate));

                    os = conn.getOutputStream();
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(request.body.toString());
                    DLog.log("ProPTTExtClient", "body length : " + request.body.toString().length());
                    writer.flush();
                    writer.close();
                    os.close();

                    responseCode = conn.getResponseCode();
                    DLog.log("ProPTTExtClient", "HTTPAsyncTask redirect responseCode : " + responseCode);
                }

                // Lines are joined with no separator, so a multi-line body arrives as one string.
                // Other statuses return an empty text.
                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        response.append(inputLine);

                    DLog.log("ProPTTExtClient", "response : " + response.toString());
                }

                conn.disconnect();

                int port;
                if (settings.usesSsl()) {
                    port = 8080;
                } else {
                    port = 8088;
                }

                serverUri = String.format("%s://%s:%d", url.getProtocol(), url.getHost(), port);
                DLog.log("ProPTTExtClient", "HTTPAsyncTask redirect provisionServerURI : " + serverUri);

                return response;
            }

            /**
             * First try is default trust. On a handshake error whose message lacks
             * "CertPathValidatorException", it retries once with default trust. Otherwise it tries
             * local trust, then once more. Every other failure ends in a Toast and an empty
             * result.
             */
            protected String runInBackground(Void... params) {

                StringBuffer response = new StringBuffer();

                try {

                    response = sendRequest(false);
                } catch (SSLHandshakeException hndshkExc) {

                    hndshkExc.printStackTrace();

                    try {

                        String error = hndshkExc.getMessage();
                        // A null exception message throws here and takes the outer catch, which
                        // shows the Toast.
                        boolean ok = error.indexOf("java.security.cert.CertPathValidatorException") < 0;

                        if (ok)
                            response = sendRequest(false);
                        else {

                            try {

                                // Local trust has an effect only when the task holds a non-empty
                                // certificate. Otherwise this simply repeats the default-trust
                                // attempt.
                                response = sendRequest(true);
                            } catch (Exception ex) {

                                try {

                                    response = sendRequest(true);
                                } catch (Exception e) {

                                    try {

                                        e.printStackTrace();
                                        // Posted to the main looper because a Toast has to be
                                        // created on a thread with a looper. Its own try ends
                                        // quietly when the context is missing.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {

                                                    Toast.makeText(context, context.getString(R.string.FailedToSendEmail), Toast.LENGTH_LONG).show();
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }, 0L);
                                    } catch (Exception postException) {

                                        postException.printStackTrace();
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {

                                                    Toast.makeText(context, context.getString(R.string.FailedToSendEmail), Toast.LENGTH_LONG).show();
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }, 0L);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {

                        ex.printStackTrace();

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    Toast.makeText(context, context.getString(R.string.FailedToSendEmail), Toast.LENGTH_LONG).show();
                                } catch (Exception ex) {
                                }
                            }
                        }, 0L);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                Toast.makeText(context, context.getString(R.string.FailedToSendEmail), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                            }
                        }
                    }, 0L);
                }

                // Empty when every attempt failed or the final status was not 200.
                return response.toString();
            }

            protected void deliverResult(String result) {

                // Calls the base handler first, then gives the result to the request.
                super.onPostExecute(result);

                // Reports the responseCode of the last attempt made, which may be 0.
                request.onResult(responseCode, result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // execute passes a Void[] array, so this cast matches the array's runtime type.
                return runInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // runInBackground always returns a String, so this cast holds.
                deliverResult((String) result);
            }
        }

        public void execute2() {
            // No certificate and no context. Plain AsyncTask.execute runs tasks one after another,
            // so requests finish in the order they were sent.
            new HTTPAsyncTask(this).execute(new Void[0]);
        }

        public void executeWithCertificate(String certificate, Context context) {
            // Gives the task a certificate for the local-trust retries and a context for the
            // Toast.
            new HTTPAsyncTask(this, certificate, context).execute(new Void[0]);
        }
    }

    /**
     * A new one is created for each probeServer call. Its constructor only stores the context and
     * a reference to itself.
     */
    private class SessionState {
        private final int bufferSize = 102400;
        public boolean keepAlive = true;
        public int timeout = 10000;
        public int retryCount = 0;
        private Socket socket = null;
        private DataOutputStream output = null;
        private DataInputStream input = null;
        private Context context;
        private SessionState self = null;
        private Deque queue = new ArrayDeque();
        private String pending = "";

        public SessionState(Context context) {
            this.context = context;
            self = this;
        }
    }

    /**
     * Installed on every HTTPS connection made by sendRequest. Its decision depends on whether
     * local certificate trust was requested.
     */
    class MyHostnameVerifier implements HostnameVerifier {

        String expectedCertificate;
        boolean useLocalTrustManager;

        public MyHostnameVerifier(boolean useLocalTrustManager, String expectedCertificate) {
            DLog.log("ProPTTExtClient", "MyHostnameVerifier useLocalTrustManager : " + useLocalTrustManager);
            this.useLocalTrustManager = useLocalTrustManager;
            this.expectedCertificate = expectedCertificate;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // With a local certificate in use, the hostname is not compared, and acceptance rests
            // on the trust manager built from that certificate.
            if (useLocalTrustManager && !expectedCertificate.isEmpty())
                return true;

            // Otherwise the platform's default verifier decides, as for ordinary HTTPS
            // connections.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

            return hv.verify(hostname, session);
        }
    }



    /** A set of strings among the app's preferences (the Bluetooth devices the accessories may use). */
    public Set<String> getStringSet(String key, Set<String> defValue) {
        // Reads the "ProPTTPref" file in private mode (0), separate from PttPreferences. Returns
        // defValue when the key is absent.
        return context.getSharedPreferences("ProPTTPref", 0).getStringSet(key, defValue);
    }
}
