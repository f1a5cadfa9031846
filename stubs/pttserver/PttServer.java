/*
 * Starts three loopback listeners on daemon threads and routes their requests into provision(),
 * account() and handle(), which are synchronized and share the maps of users, sessions, channels,
 * locations and files. HTTP provisioning must come first. It mints the OTP that a later CONNECT
 * repeats to bind a TCP socket as the user's main link, that CONNECT2 repeats to bind the audio
 * link, and that either repeats over UDP to register the sender's address. A user's notices travel
 * as type 81 frames on the main link, and the user who caused them is skipped. Media goes only
 * from a channel's lock holder to its other joined members, and a getVideoServer OTP turns a
 * connection into a file or video session instead.
 */
package pttserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the PTT provisioning and session server, which is outside code that can't be had.
 * A small working replacement on this machine's loopback: provisioning over plain HTTP on the
 * given port, the session protocol over TCP on port + 1 (type 17 commands with JSON, type 33
 * replies, type 81 notices, media type 114 and control type 116) and media over UDP on port + 1.
 * It keeps the users and channels of its seed file, the members who joined and each channel's
 * talk lock, and relays the talker's media and the messages to the other members. Commands are
 * those of app.channel.AppLogger.
 *
 * Run: java -cp target/classes:&lt;android-all jar for org.json&gt; pttserver.PttServer [port] [seed.json]
 */
public class PttServer {
    private static final int CONNECT = 20, CONNECT2 = 21, DISCONNECT = 18, PHOTO_UPLOAD = 35, GET_CHANNELS = 40,
            GET_CHANNEL = 41, CREATE_CHANNEL = 42, DELETE_CHANNEL = 43, UPDATE_CHANNEL = 44, SUBSCRIBE = 45,
            UNSUBSCRIBE = 46, JOIN = 47, LEAVE = 48, LOCK = 49, UNLOCK = 50, INVITE = 51, ACCEPT_INVITE = 52,
            DENY_INVITE = 53, ACCEPT_SUBSCRIBE = 55, CANCEL_SUBSCRIBE = 57, GET_MEMBERS = 58, GET_USERS = 59,
            PUBLIC_MESSAGE = 60, PRIVATE_MESSAGE = 61, PUBLIC_CUSTOM_MESSAGE = 62, PRIVATE_CUSTOM_MESSAGE = 63,
            PRESENCE = 64, GET_PROFILE = 65, UPDATE_PROFILE = 66, SEARCH_PROFILE = 67, SEARCH_CHANNEL = 68,
            GET_BUDDIES = 69, ADD_BUDDY = 70, ACCEPT_BUDDY = 71, DENY_BUDDY = 72, DELETE_BUDDY = 73,
            GET_NOTICES = 77, LOCATION = 78, GET_LOCATIONS = 79, CALL_FUNCTION = 83, SHARE_FILE = 84, SHARE_VIDEO = 86,
            UNSHARE_VIDEO = 87, GET_PHOTO = 88, PING = 89, KICKED = 91;
    // a file session's commands: a file to upload, a file to download; and its data frames
    private static final int FILE_UPLOAD = -15, FILE_DOWNLOAD = -13, FILE_DATA = -62;
    // a buddy's status as each user sees it: asked by me, asking me, friends
    private static final int BUDDY_ASKED = 10, BUDDY_ASKING = 20, BUDDY_FRIEND = 30;

    private final int port;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Passes: reservations by code, and each user's payments. */
    private final Map<String, JSONObject> reservations = new LinkedHashMap<>();
    private final Map<String, JSONArray> payments = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<SocketAddress, Session> datagramSessions = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    // each user's last position, as the map reads it
    private final Map<String, JSONObject> locations = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> buddies = new LinkedHashMap<>();
    // the keys the video/file server address came with, which open file sessions; and the files
    private final Set<String> fileKeys = new LinkedHashSet<>();
    // the videos announced on the video server (their ids from 1): each one's players
    private final Map<Integer, List<Connection>> videoPlayers = new LinkedHashMap<>();
    private final List<Connection> videoAnnouncers = new ArrayList<>();
    private final Map<Integer, SharedFile> files = new LinkedHashMap<>();

    private static class SharedFile {
        String name;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean complete;
        // the notices of its sharing, told once it is all here
        final List<Runnable> whenComplete = new ArrayList<>();
    }
    private int nextInviteId = 1;
    private final JSONArray notices;
    private int nextChannelId = 1;
    private HttpServer http;
    private ServerSocket sessionSocket;
    private DatagramSocket datagramSocket;

    private static class Channel {
        JSONObject info;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> joined = new LinkedHashSet<>();
        // who is invited, and by whom
        final Map<String, String> invited = new LinkedHashMap<>();
        String lockHolder;
        int lockType;
        int lockProfile;
    }

    private static class Session {
        String userId;
        String otp;
        Connection main;
        Connection audio;
        SocketAddress datagram;
    }

    private class Connection {
        final Socket socket;
        final OutputStream out;
        Session session;
        // a file session: its user and file
        String fileUser;
        Integer fileId;
        // a download's data, sent after the reply that starts it
        byte[] download;
        int downloadFrom;
        // a video session: the video it announces (its stream goes to the players) or plays
        Integer videoId;
        boolean announcing;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public PttServer(int port, JSONObject seed) throws JSONException {
        this.port = port;
        JSONArray seedUsers = seed.optJSONArray("Users");
        for (int i = 0; seedUsers != null && i < seedUsers.length(); i++) {
            JSONObject user = seedUsers.getJSONObject(i);
            user.put("UserDBID", users.size() + 1);
            // kept as the app sends it: the SHA-512 (lowercase hex) of the password
            user.put("Password", sha512(user.getString("Password")));
            users.put(user.getString("UserID"), user);
        }
        notices = seed.has("Notices") ? seed.getJSONArray("Notices") : new JSONArray();
        JSONArray seedChannels = seed.optJSONArray("Channels");
        for (int i = 0; seedChannels != null && i < seedChannels.length(); i++) {
            JSONObject info = seedChannels.getJSONObject(i);
            Channel channel = new Channel();
            JSONArray members = (JSONArray) info.remove("Members");
            for (int j = 0; members != null && j < members.length(); j++)
                channel.members.add(members.getString(j));
            nextChannelId = Math.max(nextChannelId, info.getInt("ChannelID") + 1);
            channel.info = info;
            channels.put(info.getInt("ChannelID"), channel);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("pttserver.port", "8088"));
        String seed = args.length > 1 ? args[1] : System.getProperty("pttserver.seed", "stubs/pttserver/seed.json");
        new PttServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8))).start();
        System.out.println("PTT server stand-in: provisioning http://127.0.0.1:" + port + ", session and media on port " + (port + 1));
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            http.createContext("/pv/", this::onHttp);
            http.start();
            sessionSocket = new ServerSocket(port + 1, 50, loopback);
            datagramSocket = new DatagramSocket(new InetSocketAddress(loopback, port + 1));
        } catch (IOException e) {
            // a port that is taken leaves none of the others held
            stop();
            throw e;
        }
        thread(this::acceptLoop);
        thread(this::datagramLoop);
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        try {
            if (sessionSocket != null)
                sessionSocket.close();
        } catch (IOException ignored) {
        }
        if (datagramSocket != null)
            datagramSocket.close();
        synchronized (this) {
            for (Session session : sessions.values()) {
                if (session.main != null) session.main.close();
                if (session.audio != null) session.audio.close();
            }
        }
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    // ── Provisioning ────────────────────────────────────────────────────────

    private void onHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject reply;
        try {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String host = exchange.getLocalAddress().getAddress().getHostAddress();
            if (path.equals("/pv/provisionUser") || path.equals("/pv/provisionDeviceUser")) {
                reply = provision(request, host);
                if (reply.has("ResponseCode"))
                    status = reply.getInt("ResponseCode");
            } else if (path.startsWith("/pv/getVideoServer") || path.equals("/pv/resolveVideoServer")) {
                reply = new JSONObject().put("IP", host).put("Port", port + 1).put("UseSSL", false)
                        .put("OTP", UUID.randomUUID().toString()).put("F-OTP", UUID.randomUUID().toString());
                synchronized (this) {
                    fileKeys.add(reply.getString("OTP"));
                }
            } else if (ACCOUNT_PATHS.contains(path)) {
                reply = account(path, request);
                if (reply.has("ResponseCode"))
                    status = reply.getInt("ResponseCode");
            } else {
                status = 404;
                reply = new JSONObject().put("ResponseCode", 404).put("Message", "Not found: " + path);
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject provision(JSONObject request, String host) throws JSONException {
        JSONObject user = users.get(request.optString("UserID"));
        if (user == null)
            return new JSONObject().put("ResponseCode", 404).put("Message", "Unknown user");
        // the app sends the SHA-512 (lowercase hex) of the password it stores, never the password
        if (!user.optString("Password").equals(request.optString("Password")))
            return new JSONObject().put("ResponseCode", 401).put("Message", "Wrong password");
        Session session = sessions.get(user.getString("UserID"));
        if (session == null) {
            session = new Session();
            session.userId = user.getString("UserID");
            sessions.put(session.userId, session);
        }
        JSONObject profile = profile(user);
        // a user with a login token who is signed in on another device signs in here only with
        // that token (the first part of ServerID): the session key says it is "required", or a
        // "failure" when a wrong one came, and the session refuses that key (412)
        String token = user.optString("LoginToken");
        String given = request.optString("ServerID").split(",")[0];
        if (!token.isEmpty() && session.main != null && !token.equals(given))
            return profile.put("OTP", given.isEmpty() ? "required" : "failure").put("ServerIP", host)
                    .put("ServerPort", port + 1).put("UDPPort", port + 1).put("UseSSL", false);
        session.otp = UUID.randomUUID().toString();
        profile.put("OTP", session.otp).put("ServerIP", host).put("ServerPort", port + 1).put("UDPPort", port + 1)
                .put("UseSSL", false).put("NewNotificationCount", notices.length());
        return profile;
    }

    // ── Accounts (the app's account REST client, app.model.SettingsStore) ──────

    private static final Set<String> ACCOUNT_PATHS = new LinkedHashSet<>(java.util.Arrays.asList("/pv/findNation",
            "/pv/verifyUserID", "/pv/createProfile", "/pv/findMyID", "/pv/resetMyPassword", "/pv/sendEmailVerification",
            "/pv/updatePassword", "/pv/deleteProfile", "/pv/reservePayment", "/pv/processPayment", "/pv/getPayments"));
    private static final String[][] NATIONS = {{"KR", "Korea", "1"}, {"US", "United States", "2"},
            {"DE", "Germany", "3"}, {"JP", "Japan", "1"}};

    private static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject account(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/pv/findNation": {
                JSONArray nations = new JSONArray();
                String detected = NATIONS[0][0];
                for (String[] nation : NATIONS) {
                    nations.put(new JSONObject().put("Code", nation[0]).put("Name", nation[1]).put("CloudId", nation[2]));
                    if (nation[0].equalsIgnoreCase(request.optString("Nation")))
                        detected = nation[0];
                }
                return new JSONObject().put("DetectedNation", detected).put("Nations", nations);
            }
            case "/pv/verifyUserID": {
                // 200 when the id is free to sign up with
                String userId = request.optString("UserID").toLowerCase();
                if (userId.isEmpty() || userId.startsWith("@"))
                    return failure(400, "No user id");
                return users.containsKey(userId) ? failure(409, "User id taken") : new JSONObject().put("UserID", userId);
            }
            case "/pv/createProfile": {
                String userId = request.optString("UserID").toLowerCase();
                if (userId.isEmpty() || request.optString("Password").isEmpty())
                    return failure(400, "No user id or password");
                if (users.containsKey(userId))
                    return failure(409, "User id taken");
                JSONObject user = new JSONObject().put("UserID", userId).put("UserName", decode(request.optString("Name")))
                        .put("Email", request.optString("Email")).put("Password", request.getString("Password"))
                        .put("Nation", request.optString("Nation")).put("Type", request.optString("Type", "P"))
                        .put("PasswordToken", "00000000").put("UserDBID", users.size() + 1).put("AccountType", "1")
                        .put("CheckedEmail", false);
                users.put(userId, user);
                return profile(user);
            }
            case "/pv/findMyID": {
                JSONArray found = new JSONArray();
                for (JSONObject user : users.values())
                    if (!user.optString("Email").isEmpty() && user.optString("Email").equalsIgnoreCase(request.optString("Email")))
                        found.put(new JSONObject().put("UserID", user.getString("UserID")));
                return new JSONObject().put("Users", found);
            }
            case "/pv/sendEmailVerification": {
                JSONObject user = signedIn(request, "Password");
                if (user == null)
                    return failure(401, "Wrong user id or password");
                // no mail leaves this machine: the link it would carry counts as followed
                user.put("CheckedEmail", true);
                return new JSONObject().put("UserID", user.getString("UserID")).put("Email", user.optString("Email"));
            }
            case "/pv/updatePassword": {
                JSONObject user = signedIn(request, "CurrPassword");
                if (user == null)
                    return failure(401, "Wrong user id or password");
                user.put("Password", request.getString("NewPassword"));
                return new JSONObject().put("UserID", user.getString("UserID"));
            }
            case "/pv/deleteProfile": {
                JSONObject user = signedIn(request, "Password");
                if (user == null)
                    return failure(401, "Wrong user id or password");
                String userId = user.getString("UserID");
                users.remove(userId);
                for (Channel channel : channels.values()) {
                    leave(channel, userId);
                    channel.members.remove(userId);
                }
                Session session = sessions.remove(userId);
                if (session != null && session.main != null)
                    session.main.close();
                return new JSONObject().put("UserID", userId);
            }
            case "/pv/reservePayment": {
                // a pass of Type days, reserved (Status 10) until the store's purchase is processed
                JSONObject user = signedIn(request, "Password");
                if (user == null)
                    return failure(401, "Wrong user id or password");
                String code = UUID.randomUUID().toString();
                reservations.put(code, new JSONObject().put("UserID", user.getString("UserID"))
                        .put("Type", request.getInt("Type")).put("Status", "10"));
                return new JSONObject().put("ReservationCode", code);
            }
            case "/pv/processPayment": {
                // "C" commits the reservation: the pass (Status 20) runs from the end of the user's
                // current one, or from now, and is the account's expiry; any other type releases it
                JSONObject user = signedIn(request, "Password");
                JSONObject payment = reservations.remove(request.optString("ReservationCode"));
                if (user == null || payment == null || !payment.getString("UserID").equals(user.getString("UserID")))
                    return failure(404, "No such reservation");
                if (!request.optString("Type").equals("C"))
                    return new JSONObject();
                long now = System.currentTimeMillis();
                long start = Math.max(now, parseUtc(user.optString("ExpireTime", "")));
                String end = utc(start + payment.getInt("Type") * 86400000L);
                payment.put("Status", "20").put("CommitTime", utc(now)).put("StartTime", utc(start)).put("EndTime", end)
                        .put("PaymentID", request.optString("PaymentID"));
                payments.computeIfAbsent(user.getString("UserID"), id -> new JSONArray()).put(payment);
                user.put("ExpireTime", end).put("ExpireDate", end);
                return new JSONObject().put("ExpireTime", end);
            }
            case "/pv/getPayments": {
                // Period 0: the passes still running; else those committed in the last Period months
                JSONObject user = signedIn(request, "Password");
                if (user == null)
                    return failure(401, "Wrong user id or password");
                int months = request.optInt("Period");
                String now = utc(System.currentTimeMillis());
                String since = utc(System.currentTimeMillis() - months * 30L * 86400000L);
                JSONArray found = new JSONArray();
                JSONArray all = payments.getOrDefault(user.getString("UserID"), new JSONArray());
                for (int i = 0; i < all.length(); i++) {
                    JSONObject payment = all.getJSONObject(i);
                    if (months == 0 ? payment.getString("EndTime").compareTo(now) > 0 : payment.getString("CommitTime").compareTo(since) >= 0)
                        found.put(payment);
                }
                return found.length() == 0 ? new JSONObject() : new JSONObject().put("Payments", found);
            }
            default: {
                // resetMyPassword: the account must match the name and e-mail given
                JSONObject user = users.get(request.optString("UserID").toLowerCase());
                if (user == null || !user.optString("Email").equalsIgnoreCase(request.optString("Email"))
                        || !user.optString("UserName").equalsIgnoreCase(decode(request.optString("UserName"))))
                    return failure(404, "Unknown user");
                return new JSONObject().put("UserID", user.getString("UserID")).put("Email", user.optString("Email"));
            }
        }
    }

    /** A time as the app reads the server's times: UTC, "yyyy-MM-dd HH:mm:ss". */
    private static java.text.SimpleDateFormat utcFormat() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String utc(long time) {
        return utcFormat().format(new java.util.Date(time));
    }

    private static long parseUtc(String time) {
        try {
            return utcFormat().parse(time).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** The user of the request's id whose password (SHA-512) stands under that key, or null. */
    private JSONObject signedIn(JSONObject request, String passwordKey) {
        JSONObject user = users.get(request.optString("UserID").toLowerCase());
        return user != null && user.optString("Password").equals(request.optString(passwordKey)) ? user : null;
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("Password");
        profile.remove("LoginToken");
        // a pass's expiry while it lies ahead: after it, the account is the free service again
        if (parseUtc(profile.optString("ExpireTime", "")) <= System.currentTimeMillis())
            profile.remove("ExpireTime");
        return profile;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ── Session frames ──────────────────────────────────────────────────────

    private void acceptLoop() {
        while (!sessionSocket.isClosed()) {
            try {
                final Connection connection = new Connection(sessionSocket.accept());
                thread(() -> readLoop(connection));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                int type = header[0];
                int length = (header[2] & 255) << 8 | header[3] & 255;
                if (type == 25 && length == 0) {
                    // A large frame: command and sequence, then blocks until an empty one
                    byte[] command = new byte[4];
                    in.readFully(command);
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while (true) {
                        in.readFully(header);
                        int blockLength = (header[2] & 255) << 8 | header[3] & 255;
                        if (blockLength == 0)
                            break;
                        byte[] block = new byte[blockLength];
                        in.readFully(block);
                        data.write(block);
                    }
                    onStream(connection, command[0], (command[2] & 255) << 8 | command[3] & 255, data.toByteArray());
                    continue;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                if (type == 17 && length >= 4)
                    onCommand(connection, null, body);
                else if (type == 114 && connection.announcing)
                    relayVideo(connection, header, body);
                else if (type == 114 || type == 116)
                    relayMedia(connection.session, header, body);
                else if (type == FILE_DATA && connection.fileId != null)
                    onFileData(connection, body);
            }
        } catch (IOException e) {
            onClosed(connection);
        }
    }

    private void onCommand(Connection connection, SocketAddress datagram, byte[] body) {
        int command = body[0];
        int sequence = (body[2] & 255) << 8 | body[3] & 255;
        JSONObject request;
        try {
            String text = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
            request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            request = new JSONObject();
        }
        JSONObject reply;
        try {
            reply = handle(connection, datagram, command, request);
        } catch (JSONException e) {
            reply = failure(400, e.getMessage());
        }
        boolean failed = reply.has("ResponseCode") && reply.optInt("ResponseCode") >= 300;
        byte[] frame = frame(33, command, failed ? 'F' : 0, sequence, reply);
        if (datagram != null)
            sendDatagram(datagram, frame);
        else
            connection.send(frame);
        if (connection != null && connection.download != null) {
            // a download's data frames: 0, 0, 0, then 9 on the last one (1 on the others), and the data
            byte[] data = connection.download;
            connection.download = null;
            int at = connection.downloadFrom;
            do {
                int length = Math.min(65000, data.length - at);
                byte[] dataFrame = new byte[8 + length];
                dataFrame[0] = (byte) FILE_DATA;
                dataFrame[2] = (byte) ((length + 4) >> 8);
                dataFrame[3] = (byte) (length + 4);
                dataFrame[7] = (byte) (at + length >= data.length ? 9 : 1);
                System.arraycopy(data, at, dataFrame, 8, length);
                connection.send(dataFrame);
                at += length;
            } while (at < data.length);
        }
        if (command == GET_PHOTO && !failed && connection != null) {
            // the photo follows its reply as a large frame of type 17 blocks (none: no photo)
            byte[] photo;
            synchronized (this) {
                photo = photos.getOrDefault(reply.optString("UserID"), new byte[0]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {25, 0, 0, 0, (byte) command, 0, (byte) (sequence >> 8), (byte) sequence}, 0, 8);
            for (int at = 0; at < photo.length; at += 65535) {
                int length = Math.min(65535, photo.length - at);
                out.write(new byte[] {17, 0, (byte) (length >> 8), (byte) length}, 0, 4);
                out.write(photo, at, length);
            }
            out.write(new byte[] {17, 0, 0, 0}, 0, 4);
            connection.send(out.toByteArray());
        }
    }

    private static JSONObject failure(int code, String message) {
        try {
            return new JSONObject().put("ResponseCode", code).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] frame(int type, int command, int flag, int sequence, JSONObject body) {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        int length = json.length + 4;
        byte[] frame = new byte[length + 4];
        frame[0] = (byte) type;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) command;
        frame[5] = (byte) flag;
        frame[6] = (byte) (sequence >> 8);
        frame[7] = (byte) sequence;
        System.arraycopy(json, 0, frame, 8, json.length);
        return frame;
    }

    private synchronized JSONObject handle(Connection connection, SocketAddress datagram, int command, JSONObject request)
            throws JSONException {
        if (command == CONNECT2 && connection != null && fileKeys.contains(request.optString("OTP"))) {
            connection.fileUser = request.optString("UserID");
            return new JSONObject().put("UserID", connection.fileUser);
        }
        if (connection != null && connection.fileUser != null)
            return fileCommand(connection, command, request);
        if (command == CONNECT || command == CONNECT2) {
            if (request.optString("OTP").equals("required") || request.optString("OTP").equals("failure"))
                return failure(412, "Login token required");
            Session session = sessions.get(request.optString("UserID"));
            if (session == null || session.otp == null || !session.otp.equals(request.optString("OTP")))
                return failure(401, "Not provisioned");
            if (datagram != null) {
                session.datagram = datagram;
                datagramSessions.put(datagram, session);
            } else if (command == CONNECT) {
                if (session.main != null && session.main != connection) {
                    session.main.send(frame(81, KICKED, 0, 0, new JSONObject().put("Reason", 2)));
                    session.main.session = null;
                }
                session.main = connection;
                connection.session = session;
                // signed in: told as a set presence is, to those who share a channel and the buddies
                handle(connection, null, PRESENCE, new JSONObject());
            } else {
                session.audio = connection;
                connection.session = session;
            }
            return new JSONObject().put("UserID", session.userId).put("UserName", name(session.userId));
        }
        Session session = connection != null ? connection.session : datagramSessions.get(datagram);
        if (session == null)
            return failure(401, "Not connected");
        String me = session.userId;
        Channel channel = channels.get(request.optInt("ChannelID"));
        switch (command) {
            case DISCONNECT:
                for (Channel each : channels.values())
                    leave(each, me);
                return new JSONObject();
            case PING:
                return new JSONObject();
            case GET_CHANNELS: {
                JSONArray list = new JSONArray();
                for (Channel each : channels.values())
                    if (each.members.contains(me))
                        list.put(channelJson(each));
                return new JSONObject().put("Channels", list.toString());
            }
            case SEARCH_CHANNEL: {
                JSONArray list = new JSONArray();
                String query = request.optString("Query").toLowerCase();
                for (Channel each : channels.values())
                    if (each.info.optString("ChannelName").toLowerCase().contains(query)
                            || each.info.optString("ChannelNo").equals(request.optString("Option")))
                        list.put(channelJson(each));
                return list.length() == 0 ? new JSONObject().put("ResponseCode", 204) : new JSONObject().put("Channel", list);
            }
            case GET_CHANNEL:
                return channel == null ? failure(481, "Channel not found") : channelJson(channel);
            case CREATE_CHANNEL: {
                Channel created = new Channel();
                created.info = new JSONObject(request.toString()).put("ChannelID", nextChannelId++)
                        .put("OwnerID", me).put("OwnerName", name(me));
                // what a channel holds that the request leaves out: its number (the id) and plain settings
                created.info.put("ChannelNo", String.valueOf(created.info.getInt("ChannelID")))
                        .put("ChannelType2", created.info.optString("ChannelType")).put("Status", 30)
                        .put("Description", created.info.optString("Description")).put("TOT", created.info.optInt("TOT", 60))
                        .put("Notification", "").put("Function", "").put("IsEncrypted", created.info.optBoolean("IsEncrypted"))
                        .put("IsRecordable", created.info.optBoolean("IsRecordable")).put("ShareLocations", false);
                created.members.add(me);
                channels.put(created.info.getInt("ChannelID"), created);
                return new JSONObject().put("ChannelID", created.info.getInt("ChannelID"));
            }
            case DELETE_CHANNEL:
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!me.equals(channel.info.optString("OwnerID")))
                    return failure(403, "Not the owner");
                for (String user : new ArrayList<>(channel.joined))
                    leave(channel, user);
                notifyMembers(channel, me, DELETE_CHANNEL, new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")));
                channels.remove(channel.info.getInt("ChannelID"));
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID"));
            case UPDATE_CHANNEL: {
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!me.equals(channel.info.optString("OwnerID")))
                    return failure(403, "Not the owner");
                for (String key : keys(request))
                    if (!key.equals("ChannelID") && !key.equals("OwnerID"))
                        channel.info.put(key, request.get(key));
                notifyMembers(channel, me, UPDATE_CHANNEL, channelJson(channel));
                return channelJson(channel);
            }
            case SUBSCRIBE:
                if (channel == null)
                    return failure(481, "Channel not found");
                channel.members.add(me);
                // an open channel accepts at once, and says so
                notify(me, null, ACCEPT_SUBSCRIBE, new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")).put("UserID", me));
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID"));
            case CANCEL_SUBSCRIBE:
                return channel == null ? failure(481, "Channel not found") : new JSONObject().put("ChannelID", channel.info.getInt("ChannelID"));
            case INVITE: {
                String user = request.optString("UserID");
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!channel.members.contains(me))
                    return failure(403, "Not a member");
                if (!users.containsKey(user))
                    return failure(404, "Unknown user");
                if (channel.members.contains(user))
                    return failure(487, "Already a member");
                channel.invited.put(user, me);
                int inviteId = nextInviteId++;
                notify(user, me, INVITE, userNotice(channel, me).put("InviteID", inviteId)
                        .put("ChannelName", channel.info.optString("ChannelName")).put("UserInfo", userJson(me, null).toString())
                        .put("ChannelInfo", channelJson(channel).toString()));
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")).put("UserID", user).put("InviteID", inviteId);
            }
            case ACCEPT_INVITE:
            case DENY_INVITE: {
                if (channel == null || !channel.invited.containsKey(me))
                    return failure(404, "No invitation");
                String inviter = channel.invited.remove(me);
                if (command == ACCEPT_INVITE)
                    channel.members.add(me);
                notify(inviter, me, command, new JSONObject().put("ChannelID", channel.info.getInt("ChannelID"))
                        .put("ChannelName", channel.info.optString("ChannelName"))
                        .put("ChannelInfo", new JSONObject().put("ReceiverID", me).put("ReceiverName", name(me)).toString()));
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID"));
            }
            case GET_BUDDIES: {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> buddy : buddiesOf(me).entrySet())
                    list.put(userJson(buddy.getKey(), null).put("Status", buddy.getValue())
                            .put("Presence", users.get(buddy.getKey()).optString("Presence")));
                return new JSONObject().put("Buddies", list.toString());
            }
            case ADD_BUDDY:
            case ACCEPT_BUDDY:
            case DENY_BUDDY:
            case DELETE_BUDDY: {
                String other = request.optString("UserID");
                if (!users.containsKey(other) || other.equals(me))
                    return failure(404, "Unknown user");
                Integer status = buddiesOf(me).get(other);
                boolean removal = command == DELETE_BUDDY;
                if (command == ACCEPT_BUDDY && (status == null || status != BUDDY_ASKING))
                    return failure(412, "No request");
                JSONObject notice = new JSONObject().put("GroupID", request.optInt("GroupID")).put("UserID", me)
                        .put("UserName", name(me)).put("UserInfo", me);
                if (command == ADD_BUDDY && (status == null || status == BUDDY_ASKED)) {
                    buddiesOf(me).put(other, BUDDY_ASKED);
                    buddiesOf(other).put(me, BUDDY_ASKING);
                } else if (command == ADD_BUDDY || command == ACCEPT_BUDDY) {
                    // asked by each other: friends
                    buddiesOf(me).put(other, BUDDY_FRIEND);
                    buddiesOf(other).put(me, BUDDY_FRIEND);
                    command = ACCEPT_BUDDY;
                } else {
                    // refused or removed: the other hears it as a refusal, which names no one else
                    buddiesOf(me).remove(other);
                    buddiesOf(other).remove(me);
                    command = DENY_BUDDY;
                }
                notify(other, me, command, notice);
                // a removal is told to this user's own session too, whose list changed
                if (removal)
                    notify(me, null, DENY_BUDDY, notice);
                return new JSONObject().put("GroupID", request.optInt("GroupID")).put("UserID", other);
            }
            case UNSUBSCRIBE: {
                if (channel == null)
                    return failure(481, "Channel not found");
                String user = request.optString("UserID", me);
                if (!user.equals(me) && !me.equals(channel.info.optString("OwnerID")))
                    return failure(403, "Not the owner");
                leave(channel, user);
                channel.members.remove(user);
                notifyMembers(channel, me, UNSUBSCRIBE, userNotice(channel, user));
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")).put("UserID", user);
            }
            case JOIN: {
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!channel.members.contains(me))
                    return failure(403, "Not a member");
                channel.joined.add(me);
                JSONObject joined = userNotice(channel, me).put("UserCount", channel.joined.size());
                notifyJoined(channel, me, JOIN, joined);
                // the newcomer hears of the members already there, and of a talk going on
                for (String other : channel.joined)
                    notify(me, other, JOIN, userNotice(channel, other).put("UserCount", channel.joined.size()));
                if (channel.lockHolder != null)
                    notify(me, channel.lockHolder, LOCK, userNotice(channel, channel.lockHolder)
                            .put("LockType", channel.lockType).put("MediaProfile", channel.lockProfile));
                return joined;
            }
            case LEAVE:
                if (channel == null)
                    return failure(481, "Channel not found");
                leave(channel, me);
                return userNotice(channel, me).put("UserCount", channel.joined.size());
            case LOCK: {
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!channel.joined.contains(me))
                    return failure(412, "Not joined");
                int lockType = request.optInt("LockType");
                if (lockType == 1 && !me.equals(channel.info.optString("OwnerID")))
                    return failure(403, "Only the owner takes the master lock");
                if (channel.lockHolder != null && !channel.lockHolder.equals(me))
                    return userNotice(channel, channel.lockHolder).put("LockType", channel.lockType)
                            .put("ResponseCode", 423).put("Message", "Locked by " + name(channel.lockHolder));
                channel.lockHolder = me;
                channel.lockType = lockType;
                channel.lockProfile = request.optInt("MediaProfile", 65553);
                JSONObject locked = userNotice(channel, me).put("LockType", lockType).put("MediaProfile", channel.lockProfile);
                // the talker's last position, for the lock display
                if (locations.containsKey(me))
                    locked.put("Location", locations.get(me).getString("Location"));
                notifyJoined(channel, me, LOCK, locked);
                return locked;
            }
            case UNLOCK:
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!me.equals(channel.lockHolder))
                    return failure(412, "Not the lock holder");
                unlock(channel);
                return userNotice(channel, me).put("LockType", request.optInt("LockType"));
            case GET_MEMBERS:
            case GET_USERS: {
                JSONArray list = new JSONArray();
                for (String user : channel != null ? channel.members : users.keySet())
                    list.put(userJson(user, channel));
                return new JSONObject().put(command == GET_MEMBERS ? "Members" : "Users", list.toString());
            }
            case PUBLIC_MESSAGE:
            case PUBLIC_CUSTOM_MESSAGE:
            case SHARE_VIDEO:
            case UNSHARE_VIDEO:
            case CALL_FUNCTION: {
                // told to the channel's members; a function call (such as "SOS") with the caller's position
                if (channel == null)
                    return failure(481, "Channel not found");
                if (!channel.members.contains(me))
                    return failure(403, "Not a member");
                JSONObject message = userNotice(channel, me);
                for (String key : new String[] {"Message", "Data", "Name", "Parameter", "VideoID"})
                    if (request.has(key))
                        message.put(key, request.get(key));
                if (command == CALL_FUNCTION && locations.containsKey(me))
                    message.put("Location", locations.get(me).getString("Location"));
                notifyMembers(channel, me, command, message);
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID"));
            }
            case PRIVATE_MESSAGE:
            case PRIVATE_CUSTOM_MESSAGE: {
                String to = request.optString("To");
                if (!users.containsKey(to))
                    return failure(404, "Unknown user");
                JSONObject message = new JSONObject(request.toString()).put("From", me).put("UserName", name(me));
                Session target = sessions.get(to);
                if (target == null || target.main == null)
                    return failure(480, "User is offline");
                target.main.send(frame(81, command, 0, 0, message));
                return new JSONObject().put("To", to);
            }
            case PRESENCE: {
                users.get(me).put("Presence", request.optString("Presence", users.get(me).optString("Presence")));
                // each user who shares a channel hears it once
                Set<String> told = new LinkedHashSet<>();
                for (Channel each : channels.values())
                    if (each.members.contains(me))
                        told.addAll(each.members);
                told.addAll(buddiesOf(me).keySet());
                for (String user : told)
                    notify(user, me, PRESENCE, new JSONObject().put("UserID", me).put("Presence", users.get(me).optString("Presence"))
                            .put("Online", session.main != null));
                return new JSONObject();
            }
            case GET_PROFILE: {
                JSONObject user = users.get(request.optString("UserID", me));
                return user == null ? failure(404, "Unknown user") : profile(user);
            }
            case UPDATE_PROFILE:
                for (String key : keys(request))
                    if (key.equals("Name"))
                        users.get(me).put("UserName", decode(request.getString(key)));
                    else if (!key.equals("UserID") && !key.equals("Password") && !key.equals("UserDBID"))
                        users.get(me).put(key, request.get(key));
                return profile(users.get(me));
            case PHOTO_UPLOAD:
                // the plain command, without the photo's blocks, removes it
                photos.remove(me);
                return new JSONObject().put("UserID", me).put("PhotoSize", 0);
            case GET_PHOTO: {
                String owner = request.optString("UserID", me);
                return users.containsKey(owner) ? new JSONObject().put("UserID", owner) : failure(404, "Unknown user");
            }
            case SEARCH_PROFILE: {
                JSONArray list = new JSONArray();
                String query = request.optString("Query").toLowerCase();
                // a user who is not searchable ("Visable" 0) is found by nobody else
                for (JSONObject user : users.values())
                    if ((user.optInt("Visable", 1) != 0 || user.getString("UserID").equals(me))
                            && (user.getString("UserID").toLowerCase().contains(query) || user.optString("UserName").toLowerCase().contains(query)))
                        list.put(profile(user).put("Name", user.optString("UserName")));
                return list.length() == 0 ? new JSONObject().put("ResponseCode", 204) : new JSONObject().put("User", list);
            }
            case GET_NOTICES:
                return new JSONObject().put("Notice", notices);
            case LOCATION: {
                JSONObject where = new JSONObject().put("UserID", me).put("UserName", name(me))
                        .put("Location", request.optString("Latitude") + "|" + request.optString("Longitude"))
                        .put("UpdateDate", utc(System.currentTimeMillis()));
                locations.put(me, where);
                // told to the joined members of the channels that share locations
                for (Channel each : channels.values())
                    if (each.joined.contains(me) && each.info.optBoolean("ShareLocations"))
                        notifyJoined(each, me, LOCATION, new JSONObject(where.toString()).put("ChannelID", each.info.getInt("ChannelID")));
                return new JSONObject().put("UpdateDate", where.getString("UpdateDate"));
            }
            case GET_LOCATIONS: {
                if (channel == null)
                    return failure(481, "Channel not found");
                JSONArray list = new JSONArray();
                for (String user : channel.members)
                    if (locations.containsKey(user) && (request.optString("UserID").isEmpty() || request.optString("UserID").equals(user)))
                        list.put(locations.get(user));
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")).put("Member", list);
            }
            case SHARE_FILE: {
                if (channel == null)
                    return failure(481, "Channel not found");
                SharedFile file = files.get(request.optInt("FileID"));
                if (file == null)
                    return failure(404, "No such file");
                String path = request.optString("FilePath");
                JSONObject notice = userNotice(channel, me).put("FileID", request.optInt("FileID"))
                        .put("FileName", file.name).put("FilePath", path).put("FileSize", request.optLong("FileSize"));
                // the members hear of it once its data is all here (the app shares it first)
                Channel shared = channel;
                file.whenComplete.add(() -> notifyMembers(shared, me, SHARE_FILE, notice));
                if (file.complete)
                    runWhenComplete(file);
                return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")).put("FileID", request.optInt("FileID"));
            }
            default:
                return failure(501, "Not implemented by the stand-in: " + command);
        }
    }

    // A file session's command: a file to upload (its id in reply), or one to download (its data follows)
    private JSONObject fileCommand(Connection connection, int command, JSONObject request) throws JSONException {
        if (command == FILE_UPLOAD) {
            SharedFile file = new SharedFile();
            file.name = request.optString("FileName");
            connection.fileId = files.size() + 1;
            files.put(connection.fileId, file);
            return new JSONObject().put("Uploaded", 0).put("VideoChannelID", connection.fileId);
        }
        if (command == FILE_DOWNLOAD) {
            int fileId = request.optInt("VideoChannelID");
            SharedFile file = files.get(fileId);
            if (file == null || !file.complete)
                return failure(404, "No such file");
            // the first asks for the data from what the client has; later ones only count it
            if (connection.fileId == null) {
                connection.fileId = fileId;
                connection.download = file.data.toByteArray();
                connection.downloadFrom = (int) Math.min(request.optLong("Downloaded"), connection.download.length);
            }
            return new JSONObject().put("VideoChannelID", fileId);
        }
        if (command == CREATE_CHANNEL) {
            // an announcer's video: its id, the players it will have
            connection.videoId = videoPlayers.size() + 1;
            connection.announcing = true;
            videoAnnouncers.add(connection);
            videoPlayers.put(connection.videoId, new ArrayList<>());
            return new JSONObject().put("VideoChannelID", connection.videoId);
        }
        if (command == JOIN) {
            List<Connection> players = videoPlayers.get(request.optInt("VideoChannelID"));
            if (players == null)
                return failure(404, "No such video");
            connection.videoId = request.optInt("VideoChannelID");
            players.add(connection);
            tellAnnouncer(connection, JOIN, players.size());
            return new JSONObject().put("VideoChannelID", connection.videoId);
        }
        return failure(501, "Not implemented by the stand-in's file session: " + command);
    }

    // A player joined or left: told to the video's announcer, with the players' count
    private void tellAnnouncer(Connection player, int command, int count) throws JSONException {
        for (Connection announcer : videoAnnouncers)
            if (player.videoId.equals(announcer.videoId))
                announcer.send(frame(81, command, 0, 0, new JSONObject().put("UserID", player.fileUser)
                        .put("UserName", name(player.fileUser)).put("UserCount", count)));
    }

    // An announcer's video frame, to the video's players
    private void relayVideo(Connection from, byte[] header, byte[] body) {
        byte[] frame = new byte[header.length + body.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        List<Connection> players;
        synchronized (this) {
            players = new ArrayList<>(videoPlayers.getOrDefault(from.videoId, new ArrayList<>()));
        }
        for (Connection player : players)
            player.send(frame);
    }

    // An uploaded file's data frame (0, 0, 0, 9 before the last one's data); the last completes it
    private synchronized void onFileData(Connection connection, byte[] body) {
        SharedFile file = files.get(connection.fileId);
        file.data.write(body, 4, body.length - 4);
        if (body[3] != 9)
            return;
        file.complete = true;
        try {
            connection.send(frame(81, FILE_UPLOAD, 0, 0, new JSONObject().put("VideoChannelID", connection.fileId)
                    .put("Uploaded", file.data.size())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        runWhenComplete(file);
    }

    private static void runWhenComplete(SharedFile file) {
        for (Runnable notice : file.whenComplete)
            notice.run();
        file.whenComplete.clear();
    }

    private synchronized void onStream(Connection connection, int command, int sequence, byte[] data) {
        JSONObject reply;
        try {
            if (connection.session == null)
                reply = failure(401, "Not connected");
            else if (command == PHOTO_UPLOAD) {
                photos.put(connection.session.userId, data);
                reply = new JSONObject().put("UserID", connection.session.userId).put("PhotoSize", data.length);
            }
            else
                reply = failure(501, "Not implemented by the stand-in: " + command);
        } catch (JSONException e) {
            reply = failure(400, e.getMessage());
        }
        connection.send(frame(33, command, reply.has("ResponseCode") ? 'F' : 0, sequence, reply));
    }

    private static List<String> keys(JSONObject jo) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = jo.keys(); it.hasNext(); )
            keys.add(it.next());
        return keys;
    }

    private Map<String, Integer> buddiesOf(String userId) {
        return buddies.computeIfAbsent(userId, user -> new LinkedHashMap<>());
    }

    private String name(String userId) {
        JSONObject user = users.get(userId);
        return user == null ? userId : user.optString("UserName", userId);
    }

    private JSONObject channelJson(Channel channel) throws JSONException {
        return new JSONObject(channel.info.toString()).put("UserCount", channel.joined.size())
                .put("MemberCount", channel.members.size());
    }

    private JSONObject userNotice(Channel channel, String userId) throws JSONException {
        return new JSONObject().put("ChannelID", channel.info.getInt("ChannelID")).put("UserID", userId)
                .put("UserName", name(userId));
    }

    private JSONObject userJson(String userId, Channel channel) throws JSONException {
        Session session = sessions.get(userId);
        JSONObject user = new JSONObject().put("UserID", userId).put("UserName", name(userId))
                .put("Online", session != null && session.main != null);
        if (channel != null)
            user.put("Joined", channel.joined.contains(userId)).put("ChannelID", channel.info.getInt("ChannelID"));
        return user;
    }

    private void leave(Channel channel, String userId) {
        if (!channel.joined.remove(userId))
            return;
        try {
            if (userId.equals(channel.lockHolder))
                unlock(channel);
            notifyJoined(channel, userId, LEAVE, userNotice(channel, userId).put("UserCount", channel.joined.size()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void unlock(Channel channel) throws JSONException {
        String holder = channel.lockHolder;
        channel.lockHolder = null;
        notifyJoined(channel, holder, UNLOCK, userNotice(channel, holder).put("LockType", channel.lockType));
    }

    private void notifyJoined(Channel channel, String from, int command, JSONObject notice) {
        for (String user : channel.joined)
            notify(user, from, command, notice);
    }

    private void notifyMembers(Channel channel, String from, int command, JSONObject notice) {
        for (String user : channel.members)
            notify(user, from, command, notice);
    }

    private void notify(String user, String from, int command, JSONObject notice) {
        Session session = sessions.get(user);
        if (!user.equals(from) && session != null && session.main != null)
            session.main.send(frame(81, command, 0, 0, notice));
    }

    private synchronized void onClosed(Connection connection) {
        // an announcer gone: its video ends for its players
        List<Connection> players = connection.videoId != null ? videoPlayers.get(connection.videoId) : null;
        if (players != null && connection.announcing) {
            videoAnnouncers.remove(connection);
            for (Connection player : players)
                player.close();
            players.clear();
        } else if (players != null && players.remove(connection)) {
            try {
                tellAnnouncer(connection, LEAVE, players.size());
            } catch (JSONException ignored) {
            }
        }
        Session session = connection.session;
        if (session == null)
            return;
        if (session.audio == connection) {
            session.audio = null;
            return;
        }
        if (session.main == connection) {
            session.main = null;
            for (Channel channel : channels.values())
                leave(channel, session.userId);
            // signed out: told as a presence, offline, to those told of the sign-in (a deleted user to none)
            try {
                if (users.containsKey(session.userId))
                    handle(connection, null, PRESENCE, new JSONObject());
            } catch (JSONException ignored) {
            }
        }
    }

    // ── Media ───────────────────────────────────────────────────────────────

    private void relayMedia(Session from, byte[] header, byte[] body) {
        if (from == null)
            return;
        byte[] frame = new byte[header.length + body.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        List<Session> targets = new ArrayList<>();
        // a video talk's frame (kind 2) goes to those who receive video (the profile's "VAS", its
        // fifth flag '0')
        boolean video = body.length > 1 && ((body[0] & 255) << 8 | body[1] & 255) == 2;
        synchronized (this) {
            for (Channel channel : channels.values()) {
                if (!from.userId.equals(channel.lockHolder))
                    continue;
                for (String user : channel.joined) {
                    Session session = sessions.get(user);
                    if (!user.equals(from.userId) && session != null
                            && (!video || users.get(user).optString("VAS", "111111").charAt(4) == '0'))
                        targets.add(session);
                }
            }
        }
        for (Session session : targets) {
            if (session.datagram != null)
                sendDatagram(session.datagram, frame);
            else if (session.audio != null)
                session.audio.send(frame);
        }
    }

    private void datagramLoop() {
        byte[] buffer = new byte[65536];
        while (!datagramSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                datagramSocket.receive(packet);
                int length = packet.getLength();
                if (length < 4)
                    continue;
                int type = buffer[0];
                int bodyLength = Math.min((buffer[2] & 255) << 8 | buffer[3] & 255, length - 4);
                byte[] body = new byte[bodyLength];
                System.arraycopy(buffer, 4, body, 0, bodyLength);
                if (type == 17 && bodyLength >= 4) {
                    onCommand(null, packet.getSocketAddress(), body);
                } else if (type == 114 || type == 116) {
                    Session session;
                    synchronized (this) {
                        session = datagramSessions.get(packet.getSocketAddress());
                    }
                    relayMedia(session, new byte[] {buffer[0], buffer[1], buffer[2], buffer[3]}, body);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void sendDatagram(SocketAddress address, byte[] frame) {
        try {
            datagramSocket.send(new DatagramPacket(frame, frame.length, address));
        } catch (IOException ignored) {
        }
    }
}
