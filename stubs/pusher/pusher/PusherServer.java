/*
 * Stand-in for a Pusher Channels server, on loopback only (127.0.0.1), over WebSocket
 * (org.java-websocket). It speaks the Channels protocol as com.pusher:pusher-java-client sends it
 * (ws://host:port/app/<key>?client=java-client&protocol=5&version=...; versions 4 to 7 are taken):
 * - an unknown app key gets pusher:error 4001 and the socket is closed with 4001;
 * - on connect: pusher:connection_established, data "{\"socket_id\":\"<n>.<n>\",\"activity_timeout\":120}";
 * - pusher:subscribe: a "private-" channel needs auth "<key>:" + hex HMAC-SHA256(secret,
 *   "<socket_id>:<channel>"); public channels need none. Success: pusher_internal:subscription_succeeded.
 *   A bad auth gets pusher:error with code null and the real server's message ("Invalid signature: ...").
 *   pusher-java-client 2.4.4 turns no server message into onAuthenticationFailure (only a throwing
 *   ChannelAuthorizer does): this error reaches ConnectionEventListener.onError(message, null, null);
 * - client events ("client-..." on a subscribed private channel) go to the channel's other members,
 *   as {"event","channel","data"} with data unchanged;
 * - pusher:unsubscribe leaves the channel, pusher:ping gets pusher:pong, a closed socket leaves all.
 * Presence channels, webhooks and the HTTP API are not served.
 *
 * Run:  main --key <key> --secret <secret> [--port 6001]. From tests: new PusherServer(key, secret,
 * "127.0.0.1", 0).start(), then getPort(), and stop().
 */
package pusher;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class PusherServer {
    private final String key;
    private final String secret;
    private final InetSocketAddress address;
    /** Channel name to the sockets subscribed to it; changed under its own lock. */
    private final Map<String, Set<WebSocket>> channels = new HashMap<>();
    private final AtomicLong nextSocket = new AtomicLong(1);
    private volatile boolean verbose;
    private Server server;
    private int port;

    public PusherServer(String key, String secret, String host, int port) {
        this.key = key;
        this.secret = secret;
        try {
            InetAddress ip = InetAddress.getByName(host);
            if (!ip.isLoopbackAddress()) throw new IllegalArgumentException("loopback only, not " + host);
            this.address = new InetSocketAddress(ip, port);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        this.port = port;
    }

    /** Starts listening; returns once the socket is bound (port 0 takes any free port). */
    public synchronized void start() {
        if (server != null) throw new IllegalStateException("already started");
        Server s = new Server(address);
        s.setReuseAddr(true);
        s.start();
        try {
            if (!s.listening.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("not listening after 10 s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (s.failure != null) throw new IllegalStateException("cannot listen on " + address, s.failure);
        server = s;
        port = s.getPort();
    }

    /** Closes every connection and stops listening. */
    public synchronized void stop() {
        if (server == null) return;
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        synchronized (channels) {
            channels.clear();
        }
    }

    /** The port it listens on (the real one after start, also when 0 was asked for). */
    public int getPort() {
        return port;
    }

    /** One connection's state. */
    private static final class Member {
        final String socketId;
        final Set<String> channels = ConcurrentHashMap.newKeySet();

        Member(String socketId) {
            this.socketId = socketId;
        }
    }

    private final class Server extends WebSocketServer {
        final CountDownLatch listening = new CountDownLatch(1);
        volatile Exception failure;

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            listening.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            String path = q < 0 ? resource : resource.substring(0, q);
            String protocol = null;
            for (String pair : q < 0 ? new String[0] : resource.substring(q + 1).split("&")) {
                if (pair.startsWith("protocol=")) protocol = pair.substring("protocol=".length());
            }
            if (!path.equals("/app/" + key)) {
                refuse(conn, 4001, "Could not find app by key " + path.substring(path.lastIndexOf('/') + 1));
            } else if (protocol != null && !protocol.matches("[4-7]")) {
                refuse(conn, 4007, "Unsupported protocol version " + protocol);
            } else {
                String socketId = nextSocket.getAndIncrement() + "." + ThreadLocalRandom.current().nextInt(1_000_000, 1_000_000_000);
                conn.setAttachment(new Member(socketId));
                JsonObject data = new JsonObject();
                data.addProperty("socket_id", socketId);
                data.addProperty("activity_timeout", 120);
                send(conn, "pusher:connection_established", null, new JsonPrimitive(data.toString()));
                log("connected " + socketId);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Member member = conn.getAttachment();
            if (member == null) return;
            JsonObject message;
            try {
                message = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                error(conn, null, "Invalid JSON");
                return;
            }
            String event = string(message, "event");
            if (event == null) {
                error(conn, null, "Missing event name");
            } else if (event.equals("pusher:ping")) {
                send(conn, "pusher:pong", null, new JsonPrimitive("{}"));
            } else if (event.equals("pusher:subscribe")) {
                subscribe(conn, member, object(message.get("data")));
            } else if (event.equals("pusher:unsubscribe")) {
                String channel = string(object(message.get("data")), "channel");
                leave(conn, member, channel);
                log("unsubscribed " + member.socketId + " from " + channel);
            } else if (event.startsWith("client-")) {
                clientEvent(conn, member, event, string(message, "channel"), message.get("data"));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Member member = conn.getAttachment();
            if (member == null) return;
            for (String channel : member.channels) leave(conn, member, channel);
            log("disconnected " + member.socketId);
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null && listening.getCount() > 0) {
                failure = e;
                listening.countDown();
            } else {
                log("error: " + e);
            }
        }
    }

    private void subscribe(WebSocket conn, Member member, JsonObject data) {
        String channel = string(data, "channel");
        if (channel == null || !channel.matches("[A-Za-z0-9_\\-=@,.;]{1,164}")) {
            error(conn, null, "Invalid channel name " + channel);
            return;
        }
        if (channel.startsWith("presence-")) {
            error(conn, null, "Presence channels are not served by this stand-in: " + channel);
            return;
        }
        if (channel.startsWith("private-")) {
            String auth = string(data, "auth");
            String toSign = member.socketId + ":" + channel;
            int colon = auth == null ? -1 : auth.indexOf(':');
            if (colon < 0) {
                error(conn, null, "Auth value for subscription to " + channel + " is invalid: should be of format 'key:signature'");
                return;
            }
            if (!auth.substring(0, colon).equals(key)) {
                error(conn, null, "Invalid key in subscription auth data: '" + auth.substring(0, colon) + "'");
                return;
            }
            String signature = auth.substring(colon + 1);
            if (!MessageDigest.isEqual(sign(toSign).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                error(conn, null, "Invalid signature: Expected HMAC SHA256 hex digest of " + toSign + ", but got " + signature);
                log("refused " + member.socketId + " on " + channel);
                return;
            }
        }
        synchronized (channels) {
            channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(conn);
            member.channels.add(channel);
        }
        send(conn, "pusher_internal:subscription_succeeded", channel, new JsonPrimitive("{}"));
        log("subscribed " + member.socketId + " to " + channel);
    }

    private void leave(WebSocket conn, Member member, String channel) {
        if (channel == null) return;
        synchronized (channels) {
            member.channels.remove(channel);
            Set<WebSocket> members = channels.get(channel);
            if (members != null && members.remove(conn) && members.isEmpty()) channels.remove(channel);
        }
    }

    private void clientEvent(WebSocket conn, Member member, String event, String channel, JsonElement data) {
        // Only "private-" channels pass this check, so a client event on a presence channel is
        // always rejected here, while the real service also relays client events on presence
        // channels, as the error text itself says.
        if (channel == null || !channel.startsWith("private-")) {
            error(conn, null, "Client event rejected - only supported on private and presence channels");
            return;
        }
        if (!member.channels.contains(channel)) {
            error(conn, null, "Client event rejected - not subscribed to channel " + channel);
            return;
        }
        List<WebSocket> others;
        synchronized (channels) {
            others = new ArrayList<>(channels.getOrDefault(channel, Set.of()));
        }
        String text = message(event, channel, data == null ? JsonNull.INSTANCE : data).toString();
        // Every client event is relayed at once with no rate limit, unlike the real service, which
        // limits each client to a few client events per second and drops or rejects the rest.
        for (WebSocket other : others) {
            if (other != conn && other.isOpen()) other.send(text);
        }
        log(event + " on " + channel + " from " + member.socketId + " to " + (others.size() - 1));
    }

    private String sign(String toSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject message(String event, String channel, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("event", event);
        if (channel != null) out.addProperty("channel", channel);
        out.add("data", data);
        return out;
    }

    private static void send(WebSocket conn, String event, String channel, JsonElement data) {
        if (conn.isOpen()) conn.send(message(event, channel, data).toString());
    }

    /** pusher:error, data {"code":<code or null>,"message":...}: the client's ConnectionEventListener.onError. */
    private static void error(WebSocket conn, Integer code, String text) {
        JsonObject data = new JsonObject();
        data.add("code", code == null ? JsonNull.INSTANCE : new JsonPrimitive(code));
        data.addProperty("message", text);
        send(conn, "pusher:error", null, data);
    }

    private void refuse(WebSocket conn, int code, String text) {
        error(conn, code, text);
        conn.close(code, text);
        log("refused connection: " + text);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** The data of a message: an object, or a string holding one. */
    private static JsonObject object(JsonElement data) {
        try {
            if (data != null && data.isJsonPrimitive()) data = JsonParser.parseString(data.getAsString());
            return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void log(String line) {
        if (verbose) System.out.println("[pusher] " + line);
    }

    /** Arguments: --key <app key> --secret <app secret> [--port 6001] [--host 127.0.0.1]. Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--"); i += 2) options.put(args[i].substring(2), args[i + 1]);
        if (options.size() * 2 != args.length || !options.containsKey("key") || !options.containsKey("secret")) {
            exit("usage: PusherServer --key <app key> --secret <app secret> [--port 6001] [--host 127.0.0.1]");
        }
        String host = options.getOrDefault("host", "127.0.0.1");
        PusherServer server = null;
        try {
            server = new PusherServer(options.get("key"), options.get("secret"), host,
                    Integer.parseInt(options.getOrDefault("port", "6001")));
            server.verbose = true;
            server.start();
        } catch (RuntimeException e) {
            exit(e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Pusher Channels stand-in listening on ws://" + host + ":" + server.getPort() + "/app/" + options.get("key"));
        new CountDownLatch(1).await();
    }

    /** Ends the JVM at once: under exec:java a thrown exception leaves Maven's JVM running. */
    private static void exit(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
