package af.edu.milera.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The socket.io side (Engine.IO 3, as io.socket:socket.io-client 1.0.0 speaks): the welcome
 * handshake binds a connection to a user, online/busy status, and the challenge relays
 * (notes/api.md section 4).
 */
final class Sockets {
    final int port;
    private final Store store;
    private final SocketIOServer io;
    /** connection -> user id */
    private final Map<UUID, String> users = new HashMap<>();
    /** user id -> welcomes received */
    final Map<String, Integer> welcomes = new HashMap<>();
    /** the challenge area, which keeps the challenge records and notifications a request changes */
    ApiChallenges challenges;

    Sockets(Store store, int port) {
        this.store = store;
        this.port = port;
        Configuration c = new Configuration();
        // Unlike a backend the app reaches over the network, this socket server listens on
        // loopback only, so only clients on this machine, or whose traffic is forwarded here, can
        // connect.
        c.setHostname("127.0.0.1");
        c.setPort(port);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        c.setSocketConfig(sc);
        io = new SocketIOServer(c);
        io.addEventListener("welcome", JsonNode.class, (client, data, ack) -> {
            String uid = data.path("user_id").asText("");
            synchronized (store) {
                welcomes.merge(uid, 1, Integer::sum);
                if (!store.col("users").containsKey(uid)) { // not bound
                    client.sendEvent("welcome", ok().put("success", false).put("message", "unknown user"));
                    return;
                }
                users.put(client.getSessionId(), uid);
                store.online.add(uid);
            }
            client.sendEvent("welcome", ok().put("message", "welcome"));
            JsonNode v = store.config.path("app_version"); // the version in the store, and whether the app must update
            client.sendEvent("check-app-version", ok().put("message", v.path("message").asText(""))
                    .set("data", Store.M.createObjectNode().put("force", v.path("force").asInt(0)).put("version", v.path("version").asText())));
            statusChanged(uid);
        });
        io.addEventListener("check-user-status", JsonNode.class, (client, data, ack) -> {
            String uid = data.path("user_id").asText("");
            ObjectNode d;
            synchronized (store) {
                d = Store.M.createObjectNode().put("user_id", uid).put("online", store.online.contains(uid)).put("busy", store.busy.contains(uid));
            }
            client.sendEvent("check-user-status", ok().set("data", d));
        });
        io.addEventListener("get-followers-with-status", JsonNode.class, (client, data, ack) ->
                client.sendEvent("get-followers-with-status", ok().set("data", followersWithStatus(data.path("user_id").asText("")))));
        io.addEventListener("challenge-request", JsonNode.class, (client, data, ack) -> {
            ObjectNode d = ((ObjectNode) data).deepCopy();
            d.remove("language");
            String from = d.path("from_user_id").asText(), to = d.path("to_user_id").asText();
            int action = d.path("action").asInt();
            String me = userOf(client);
            if (action == 1) synchronized (store) {
                store.notify(to, 4, d.path("exam_id").asText(), from, d.path("title").asText(""));
                for (ObjectNode n : store.col("notifications").values())
                    if (n.path("type").asInt() == 4 && n.path("ref_id").asText().equals(d.path("exam_id").asText()) && !n.has("challenge_status"))
                        n.put("challenge_status", 0);
            }
            ObjectNode exam;
            synchronized (store) { exam = store.col("exams").get(d.path("exam_id").asText()); }
            if (exam != null && exam.path("is_challenge").asInt() == 1 && challenges != null) synchronized (store) {
                if (action == 1) challenges.challenge(exam);
                else if (action == 3 && to.equals(me)) challenges.rejected(exam); // the challenged user declined
                else if (action == 3 && from.equals(me)) challenges.withdrawn(exam); // the challenger cancelled
            }
            ObjectNode msg = ok().set("data", d);
            emitTo(me != null && me.equals(from) ? to : from, "challenge-request", msg);
            if (action == 3) client.sendEvent("challenge-request", msg);
        });
        io.addEventListener("challenge-question-check", JsonNode.class, (client, data, ack) -> {
            ObjectNode d = Store.M.createObjectNode();
            for (String k : new String[]{"question_id", "from_user_id", "user_choice_index", "to_user_id", "exam_id"}) d.set(k, data.get(k));
            ObjectNode msg = ok().set("data", d);
            emitTo(data.path("to_user_id").asText(), "challenge-question-check", msg);
            client.sendEvent("challenge-question-check", msg);
        });
        io.addEventListener("finish-challenge", JsonNode.class, (client, data, ack) -> {
            String uid = data.path("user_id").asText();
            synchronized (store) { store.busy.remove(uid); }
            if (data.hasNonNull("to_user_id")) {
                ObjectNode d = Store.M.createObjectNode().put("user_id", uid).put("to_user_id", data.get("to_user_id").asText());
                emitTo(data.get("to_user_id").asText(), "finish-challenge", ok().set("data", d));
            }
            statusChanged(uid);
        });
        io.addEventListener("start-challenge", JsonNode.class, (client, data, ack) -> {
            ObjectNode d = Store.M.createObjectNode();
            for (String k : new String[]{"exam_id", "from_user_id", "to_user_id"}) d.put(k, data.path(k).asText());
            if (ack.isAckRequested()) ack.sendAckData(ok().set("data", d));
        });
        io.addDisconnectListener(client -> {
            String uid;
            synchronized (store) {
                uid = users.remove(client.getSessionId());
                if (uid == null || users.containsValue(uid)) return;
                store.online.remove(uid);
                store.busy.remove(uid);
            }
            statusChanged(uid);
        });
    }

    void start() { io.start(); }
    void stop() { io.stop(); }

    static ObjectNode ok() { return Store.M.createObjectNode().put("success", true).put("message", "ok"); }

    private String userOf(SocketIOClient c) { synchronized (store) { return users.get(c.getSessionId()); } }

    /** sends to every connection of the user; false when the user has none */
    boolean emitTo(String uid, String event, Object payload) {
        List<SocketIOClient> targets = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<UUID, String> e : users.entrySet())
                if (e.getValue().equals(uid) && io.getClient(e.getKey()) != null) targets.add(io.getClient(e.getKey()));
        }
        for (SocketIOClient c : targets) c.sendEvent(event, payload);
        return !targets.isEmpty();
    }

    /** user-status-changed (unwrapped User keys with boolean online/busy) to the user's followers */
    void statusChanged(String uid) {
        ObjectNode u;
        List<String> to;
        synchronized (store) {
            u = store.userJson(uid);
            to = store.followersOf(uid);
        }
        if (u != null) for (String f : to) emitTo(f, "user-status-changed", u);
    }

    /** {followers: [User with online/busy]}: the people the user follows or is followed by, busy, then online, first */
    ObjectNode followersWithStatus(String uid) {
        synchronized (store) {
            java.util.Set<String> ids = new java.util.LinkedHashSet<>(store.followingOf(uid));
            ids.addAll(store.followersOf(uid));
            List<ObjectNode> list = new ArrayList<>();
            for (String f : ids) if (store.userJson(f) != null) list.add(store.userJson(f));
            list.sort((a, b) -> rank(b) - rank(a));
            ObjectNode d = Store.M.createObjectNode();
            ArrayNode arr = d.putArray("followers");
            for (int i = 0; i < Math.min(50, list.size()); i++) arr.add(list.get(i));
            return d;
        }
    }
    private static int rank(JsonNode u) { return (u.path("busy").asBoolean() ? 2 : 0) + (u.path("online").asBoolean() ? 1 : 0); }
}
