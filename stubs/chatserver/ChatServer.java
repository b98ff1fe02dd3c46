/*
 * Two loopback servers on free ports share the chat, agent and file maps and one id counter, which
 * supplies chat, customer, event, file and socket ids alike. The constructor waits on started,
 * which onStart or onError releases. The realtime side follows the Pusher protocol but leaves out
 * parts of it, as noted below.
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the chat service and its realtime channel (stubs/; not the real service): a small
 * working chat server on loopback, free ports, that the app's chat client talks to over the
 * network. The HTTP side creates a chat for a customer and answers with its envelope (with the
 * realtime key and cluster), stores and returns events, takes files and serves them back, lists
 * the available agents, signs channel tokens, ends a chat and takes its rating. The realtime side
 * speaks the realtime client's protocol: connection with a socket id, subscribe to private- and
 * presence- channels with a signed token, events, ping. The agent side of a chat (join, write,
 * type, send a file, leave, end) is driven through the methods below by whoever plays the agent.
 * The app finds it through its datastore settings: chatApiUrl = apiUrl(), chatRealtimeUrl =
 * realtimeUrl().
 */
public final class ChatServer implements Closeable {
    public static final String KEY = "stand-in-key";
    private static final String SECRET = "stand-in-secret";
    private static final String CLUSTER = "loopback";

    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Chat> chats = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> agents = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final Realtime realtime = new Realtime();
    private volatile boolean offline;

    /** A chat as the server keeps it, with what the customer sent. */
    public static final class Chat {
        public final String id;
        public final JsonObject customer;
        public final Map<String, JsonObject> events = Collections.synchronizedMap(new LinkedHashMap<>());
        public volatile boolean endedByCustomer;
        public volatile int closes;
        public volatile String rating;
        public volatile String feedback;

        Chat(String id, JsonObject customer) {
            this.id = id;
            this.customer = customer;
        }
    }

    public ChatServer() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        realtime.start();
        realtime.started.await();
    }

    public String apiUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public String realtimeUrl() {
        return "ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + realtime.getPort();
    }

    public List<Chat> chats() {
        return new ArrayList<>(chats.values());
    }

    /** While offline every HTTP call is answered 503. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Whether a client is subscribed to the channel. */
    public boolean isSubscribed(String channel) {
        return !realtime.channels.getOrDefault(channel, Collections.emptySet()).isEmpty();
    }

    /** The client events received, as "channel event". */
    public List<String> clientEvents() {
        return realtime.clientEvents;
    }

    // The agent's side.

    /** An agent who is available for chats, with a picture the server serves. */
    public void addAgent(long id, String name) {
        JsonObject agent = new JsonObject();
        agent.addProperty("id", id);
        agent.addProperty("type", "agent");
        agent.addProperty("displayName", name);
        agent.addProperty("initials", name.substring(0, 1));
        agent.addProperty("photo", storeFile(id + ".png", "image/png", new byte[0]).get("url").getAsString());
        agents.put(id, agent);
    }

    public void agentJoins(String chatId, long agentId) {
        trigger("presence-chat-" + chatId, "agent.joined", agents.get(agentId).toString());
    }

    public void agentTypes(String chatId, long agentId, boolean typing) {
        JsonObject data = new JsonObject();
        data.add("user", agents.get(agentId));
        data.addProperty("isNote", false);
        trigger("presence-chat-" + chatId, typing ? "user.typing" : "user.stopped-typing", data.toString());
    }

    /** Returns the new event's id. */
    public String agentWrites(String chatId, long agentId, String text) {
        return addAgentEvent(chatId, agentId, text, new JsonArray());
    }

    /** Returns the file's URL. */
    public String agentSendsFile(String chatId, long agentId, String name, String mime, byte[] content) {
        JsonArray attachments = new JsonArray();
        attachments.add(storeFile(name, mime, content));
        addAgentEvent(chatId, agentId, "", attachments);
        return attachments.get(0).getAsJsonObject().get("url").getAsString();
    }

    /** A message whose link the server has unfurled into a preview; returns the new event's id. */
    public String agentSharesLink(String chatId, long agentId, String url, String title, String description) {
        JsonObject media = new JsonObject();
        media.addProperty("url", url);
        media.addProperty("type", "link");
        media.addProperty("title", title);
        media.addProperty("description", description);
        media.addProperty("mime", "text/html");
        JsonArray unfurled = new JsonArray();
        unfurled.add(media);
        return addAgentEvent(chatId, agentId, url, new JsonArray(), unfurled);
    }

    public void agentLeaves(String chatId) {
        trigger("presence-chat-" + chatId, "event.added", payload("action", "agent.disconnected", "chatId", chatId));
    }

    public void agentEnds(String chatId) {
        trigger("private-chat-" + chatId, "chat.ended", payload("chatId", chatId));
    }

    /** Sends any event on a channel, as the realtime service would; a closing connection gets none. */
    public void trigger(String channel, String event, String data) {
        for (WebSocket socket : realtime.channels.getOrDefault(channel, Collections.emptySet())) {
            if (socket.isOpen()) realtime.send(socket, event, channel, data);
        }
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        executor.shutdownNow();
        try {
            realtime.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String addAgentEvent(String chatId, long agentId, String text, JsonArray attachments) {
        return addAgentEvent(chatId, agentId, text, attachments, new JsonArray());
    }

    private String addAgentEvent(String chatId, long agentId, String text, JsonArray attachments, JsonArray unfurledMedia) {
        JsonObject event = new JsonObject();
        event.addProperty("id", "event-" + ids.incrementAndGet());
        event.addProperty("type", "message");
        event.addProperty("body", text);
        event.addProperty("createdAt", OffsetDateTime.now(ZoneOffset.UTC).toString());
        event.add("author", agents.get(agentId));
        event.add("attachments", attachments);
        event.add("unfurledMedia", unfurledMedia);
        chats.get(chatId).events.put(event.get("id").getAsString(), event);
        trigger("private-chat-" + chatId, "message.added", payload("chatId", chatId, "eventId", event.get("id").getAsString()));
        return event.get("id").getAsString();
    }

    /** {"data": {name: value, ...}} */
    private String payload(String... namesAndValues) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) data.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", data);
        return wrapper.toString();
    }

    private JsonObject storeFile(String name, String mime, byte[] content) {
        String id = "file-" + ids.incrementAndGet();
        files.put(id, content);
        fileTypes.put(id, mime);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", id);
        attachment.addProperty("name", name);
        attachment.addProperty("url", apiUrl() + "files/" + id);
        attachment.addProperty("size", content.length);
        attachment.addProperty("mime", mime);
        return attachment;
    }

    // The HTTP side.

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean post = exchange.getRequestMethod().equals("POST");
        Chat chat = path[0].equals("chats") && path.length > 1 ? chats.get(path[1]) : null;
        if (offline) {
            reply(exchange, 503, "{}");
        } else if (post && path.length == 1 && path[0].equals("chats")) {
            reply(exchange, 200, createChat(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class)));
        } else if (path[0].equals("agents")) {
            JsonArray items = new JsonArray();
            for (JsonObject agent : agents.values()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", agent.get("id").getAsString());
                item.addProperty("name", agent.get("displayName").getAsString());
                item.addProperty("initials", agent.get("initials").getAsString());
                item.addProperty("image", agent.get("photo").getAsString());
                items.add(item);
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            reply(exchange, 200, list.toString());
        } else if (post && path[0].equals("realtime")) {
            Map<String, String> form = form(body);
            String token = token(form.get("socket_id"), form.get("channel_name"));
            reply(exchange, token == null ? 403 : 200, token == null ? "{}" : token);
        } else if (path[0].equals("files") && path.length == 2 && files.containsKey(path[1])) {
            exchange.getResponseHeaders().set("Content-Type", fileTypes.get(path[1]));
            reply(exchange, 200, files.get(path[1]));
        } else if (chat == null || path.length < 3) {
            reply(exchange, 404, "{}");
        } else if (post && path[2].equals("events")) {
            JsonObject event = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            chat.events.put(event.get("id").getAsString(), event);
            reply(exchange, 200, event.toString());
        } else if (path[2].equals("events") && path.length == 4 && chat.events.containsKey(path[3])) {
            reply(exchange, 200, chat.events.get(path[3]).toString());
        } else if (post && path[2].equals("attachments")) {
            String name = form(exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8)).get("name");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            reply(exchange, 200, storeFile(name, type == null ? "application/octet-stream" : type, body).toString());
        } else if (post && path[2].equals("end")) {
            chat.endedByCustomer = true;
            reply(exchange, 200, "{}");
        } else if (post && path[2].equals("close")) {
            chat.closes++;
            reply(exchange, 200, "{}");
        } else if (post && path[2].equals("rating")) {
            Map<String, String> form = form(body);
            chat.rating = form.get("rating");
            chat.feedback = form.get("feedback");
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private String createChat(JsonObject customer) {
        if (customer.get("id") == null || customer.get("id").isJsonNull()) customer.addProperty("id", ids.incrementAndGet());
        Chat chat = new Chat("chat-" + ids.incrementAndGet(), customer);
        chats.put(chat.id, chat);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("id", chat.id);
        envelope.add("customer", customer);
        envelope.addProperty("createdAt", OffsetDateTime.now(ZoneOffset.UTC).toString());
        JsonArray pusher = new JsonArray();
        pusher.add(KEY);
        pusher.add(CLUSTER);
        envelope.add("pusher", pusher);
        return envelope.toString();
    }

    /** The signed token of a chat's channel; a presence channel's names the chat's customer. */
    private String token(String socketId, String channel) {
        Chat chat = channel == null ? null : chats.get(channel.substring(channel.indexOf("-chat-") + 6));
        if (socketId == null || chat == null) return null;
        JsonObject token = new JsonObject();
        String channelData = null;
        if (channel.startsWith("presence-")) {
            JsonObject member = new JsonObject();
            member.addProperty("user_id", chat.customer.get("id").getAsString());
            channelData = member.toString();
            token.addProperty("channel_data", channelData);
        }
        token.addProperty("auth", KEY + ":" + sign(socketId, channel, channelData));
        return token.toString();
    }

    private static String sign(String socketId, String channel, String channelData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = socketId + ":" + channel + (channelData == null ? "" : ":" + channelData);
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) fields.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] content) throws IOException {
        exchange.sendResponseHeaders(code, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    // The realtime side.

    private final class Realtime extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
        final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
        final List<String> clientEvents = new CopyOnWriteArrayList<>();

        Realtime() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().startsWith("/app/" + KEY + "?")) {
                socket.close(4001, "Application does not exist");
                return;
            }
            String socketId = ids.incrementAndGet() + "." + ids.incrementAndGet();
            sockets.put(socket, socketId);
            JsonObject data = new JsonObject();
            data.addProperty("socket_id", socketId);
            data.addProperty("activity_timeout", 120);
            send(socket, "pusher:connection_established", null, data.toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message = gson.fromJson(text, JsonObject.class);
            String event = message.get("event").getAsString();
            if (event.equals("pusher:ping")) {
                send(socket, "pusher:pong", null, "{}");
            } else if (event.equals("pusher:subscribe")) {
                subscribe(socket, message.getAsJsonObject("data"));
            } else if (event.equals("pusher:unsubscribe")) {
                channels.getOrDefault(message.getAsJsonObject("data").get("channel").getAsString(), Collections.emptySet()).remove(socket);
            } else if (event.startsWith("client-")) {
                // Client events are only recorded here; Pusher forwards a client- event to the
                // channel's other subscribers and accepts it only on private or presence channels,
                // which this stub neither does nor checks.
                clientEvents.add(message.get("channel").getAsString() + " " + event);
            }
        }

        /** Private and presence channels take only a token signed for this socket. */
        private void subscribe(WebSocket socket, JsonObject data) {
            String channel = data.get("channel").getAsString();
            String channelData = data.has("channel_data") ? data.get("channel_data").getAsString() : null;
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            boolean signed = auth.equals(KEY + ":" + sign(sockets.get(socket), channel, channelData));
            if ((channel.startsWith("private-") || channel.startsWith("presence-")) && !signed) {
                send(socket, "pusher:error", null, "{\"message\":\"Invalid signature for " + channel + "\",\"code\":4009}");
                return;
            }
            channels.computeIfAbsent(channel, name -> ConcurrentHashMap.newKeySet()).add(socket);
            String succeeded = "{}";
            if (channelData != null) {
                String userId = gson.fromJson(channelData, JsonObject.class).get("user_id").getAsString();
                // The member list holds only this socket's own member, with empty info and a count
                // of 1, and no member_added goes to other subscribers; Pusher lists everyone
                // already on the channel with their user info and tells the others of the
                // newcomer.
                succeeded = "{\"presence\":{\"ids\":[\"" + userId + "\"],\"hash\":{\"" + userId + "\":{}},\"count\":1}}";
            }
            send(socket, "pusher_internal:subscription_succeeded", channel, succeeded);
        }

        /** Data goes as a JSON string, as the realtime service sends it. */
        void send(WebSocket socket, String event, String channel, String data) {
            JsonObject message = new JsonObject();
            message.addProperty("event", event);
            if (channel != null) message.addProperty("channel", channel);
            message.addProperty("data", data);
            socket.send(message.toString());
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            sockets.remove(socket);
            // Closing sends nothing to the channels left; Pusher sends member_removed on a
            // presence channel when a member's last connection goes.
            for (Set<WebSocket> subscribers : channels.values()) subscribers.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            started.countDown();
        }
    }
}
