/*
 * Stand-in for the PubNub live-message service, for runs and tests on this machine. It is not part
 * of the SDK. A small HTTP server on the loopback address at a free port, started in-process; it
 * answers the calls the served PubNub client (pubnub-gson) makes:
 *
 * - GET /v2/subscribe/{subKey}/{channels}/0?tt=..&tr=..   subscribe: with tt=0 (or none) it answers
 *   the current timetoken at once; otherwise it holds the call until a message newer than tt is
 *   published on one of the channels (or SUBSCRIBE_HOLD_MS pass) and answers those messages.
 * - GET /time/0                                          the current timetoken, [timetoken].
 * - Presence calls (leave, heartbeat) and anything else:  a plain 200 "OK" answer.
 *
 * A client reaches it through its origin setting, the value start() returns ("127.0.0.1:port"),
 * with secure (https) off. Code on this machine (the backend stand-in) publishes with
 * publish(channel, message).
 */
package stub.pubnub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PubNubServer {

    /** How long a subscribe call waits for a message before it answers none. */
    private static final long SUBSCRIBE_HOLD_MS = 10_000;

    private static final Object LOCK = new Object();
    /** Every message published, oldest first. */
    private static final List<Published> MESSAGES = new ArrayList<>();
    private static long lastTimetoken;
    /** The channels of the subscribe calls now waiting for a message. */
    private static final List<String> WAITING = new ArrayList<>();

    private static HttpServer server;
    private static String origin;

    private PubNubServer() {
    }

    private static final class Published {
        final long timetoken;
        final String channel;
        final Object payload;

        Published(long timetoken, String channel, Object payload) {
            this.timetoken = timetoken;
            this.channel = channel;
            this.payload = payload;
        }
    }

    /** Starts the server once (later calls return the running one) and returns its origin, "host:port". */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return origin;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer created = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "pubnub-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.createContext("/", PubNubServer::exchange);
        created.start();
        server = created;
        origin = loopback.getHostAddress() + ":" + created.getAddress().getPort();
        return origin;
    }

    /** Publishes a message (a JSONObject, JSONArray, String or number) on a channel; returns its timetoken. */
    public static long publish(String channel, Object message) {
        synchronized (LOCK) {
            long timetoken = nextTimetoken();
            MESSAGES.add(new Published(timetoken, channel, message));
            LOCK.notifyAll();
            return timetoken;
        }
    }

    /** Whether a client is subscribed to the channel (its subscribe call is waiting for a message). */
    public static boolean isSubscribed(String channel) {
        synchronized (LOCK) {
            return WAITING.contains(channel);
        }
    }

    /** A timetoken: 100-ns units since 1970, always larger than the last one. */
    private static long nextTimetoken() {
        long now = System.currentTimeMillis() * 10_000L;
        lastTimetoken = Math.max(now, lastTimetoken + 1);
        return lastTimetoken;
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = dispatch(exchange);
        } catch (Exception e) {
            status = 500;
            body = "{\"status\":500,\"error\":true,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String dispatch(HttpExchange exchange) throws Exception {
        String rawPath = exchange.getRequestURI().getRawPath();
        String[] parts = rawPath.replaceAll("^/+", "").split("/");
        JSONObject query = query(exchange.getRequestURI().getRawQuery());
        if (parts.length >= 5 && "v2".equals(parts[0]) && "subscribe".equals(parts[1])) {
            return subscribe(decode(parts[2]), decode(parts[3]), query);
        }
        if (parts.length >= 1 && "time".equals(parts[0])) {
            synchronized (LOCK) {
                return new JSONArray().put(nextTimetoken()).toString();
            }
        }
        return "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
    }

    private static String subscribe(String subscribeKey, String channelList, JSONObject query) throws JSONException, InterruptedException {
        List<String> channels = Arrays.asList(channelList.split(","));
        long since = parseLong(query.optString("tt", "0"));
        JSONArray found = new JSONArray();
        long timetoken;
        synchronized (LOCK) {
            if (since == 0) {
                // The handshake: the current timetoken, so the next call gets what comes after it.
                timetoken = lastTimetoken == 0 ? nextTimetoken() : lastTimetoken;
            } else {
                long deadline = System.currentTimeMillis() + SUBSCRIBE_HOLD_MS;
                timetoken = since;
                WAITING.addAll(channels);
                try {
                while (true) {
                    for (Published message : MESSAGES) {
                        if (message.timetoken > since && channels.contains(message.channel)) {
                            found.put(envelope(message, subscribeKey));
                            timetoken = Math.max(timetoken, message.timetoken);
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (found.length() > 0 || left <= 0) {
                        break;
                    }
                    LOCK.wait(left);
                }
                } finally {
                    for (String channel : channels) {
                        WAITING.remove(channel);
                    }
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("t", new JSONObject().put("t", String.valueOf(timetoken)).put("r", 1));
        answer.put("m", found);
        return answer.toString();
    }

    private static JSONObject envelope(Published message, String subscribeKey) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("a", "1");
        envelope.put("f", 0);
        envelope.put("i", "stand-in");
        envelope.put("p", new JSONObject().put("t", String.valueOf(message.timetoken)).put("r", 1));
        envelope.put("k", subscribeKey);
        envelope.put("c", message.channel);
        envelope.put("d", message.payload);
        envelope.put("b", message.channel);
        return envelope;
    }

    private static JSONObject query(String raw) throws JSONException {
        JSONObject values = new JSONObject();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return values;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
