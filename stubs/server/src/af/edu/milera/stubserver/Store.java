/*
 * Holds the stub server's whole state in memory, all built from the seed JSON at construction:
 * named collections of JSON objects keyed by _id, follow pairs stored as "follower>followed"
 * strings, session tokens, and the online and busy sets. Seeded entries with an ago field get
 * date, created and updated set that many minutes before the start, and each post without an
 * activity keyed by its id gets one. The methods that build answers work on deepCopy copies, so
 * stripping secrets or swapping ids for nested user objects leaves the stored entity unchanged.
 * feed sorts the list it is given by details.updated, newest first, and pages it ten at a time.
 * notify folds repeated unread notices of type 1 to 3 on one ref_id into a single counted one.
 */
package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The replacement server's in-memory state, seeded from seed.json, and the JSON shapes the app
 * parses (notes/api.md section 2). Every method runs under the store's lock (callers synchronize).
 */
final class Store {
    static final ObjectMapper M = new ObjectMapper();
    static final int PAGE = 10;

    /** collection name -> (_id -> entity); entities are plain JSON objects */
    final Map<String, Map<String, ObjectNode>> cols = new HashMap<>();
    /** "follower>followed" */
    final Set<String> follows = new HashSet<>();
    /** session token -> user id */
    final Map<String, String> tokens = new HashMap<>();
    final Set<String> online = new HashSet<>(), busy = new HashSet<>();
    final ObjectNode config, statics;
    private long counter;

    Store(JsonNode seed) {
        long now = System.currentTimeMillis();
        config = seed.has("config") ? (ObjectNode) seed.get("config") : M.createObjectNode();
        statics = seed.has("static") ? (ObjectNode) seed.get("static") : M.createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getValue().isArray() || e.getKey().equals("follows")) continue;
            for (JsonNode n : e.getValue()) {
                ObjectNode o = (ObjectNode) n.deepCopy();
                if (o.has("ago")) { // minutes before start -> epoch ms timestamps
                    long t = now - o.remove("ago").asLong() * 60000L;
                    for (String k : new String[]{"date", "created", "updated"}) if (!o.has(k)) o.put(k, t);
                }
                put(e.getKey(), o);
            }
        }
        for (JsonNode f : seed.path("follows")) follows.add(f.get(0).asText() + ">" + f.get(1).asText());
        for (ObjectNode u : all("users")) if (u.hasNonNull("token")) tokens.put(u.get("token").asText(), id(u));
        for (ObjectNode p : all("posts")) if (!get("activities", id(p)).isPresent())
            put("activities", activity(id(p), p.get("user_id").asText(), 1, p.path("text").asText(""), p.get("created").asLong()));
    }

    // ---- generic collections ----
    Map<String, ObjectNode> col(String name) { return cols.computeIfAbsent(name, k -> new LinkedHashMap<>()); }
    List<ObjectNode> all(String name) { return new ArrayList<>(col(name).values()); }
    java.util.Optional<ObjectNode> get(String name, String id) { return java.util.Optional.ofNullable(id == null ? null : col(name).get(id)); }
    ObjectNode put(String name, ObjectNode o) {
        if (!o.hasNonNull("_id")) o.put("_id", newId());
        col(name).put(id(o), o);
        return o;
    }
    static String id(JsonNode o) { return o.path("_id").asText(null); }

    /** 24 hex digits, like the MongoDB ids the app is used to */
    synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter + 0xabc000L);
    }
    String newToken(String userId) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId);
        return t;
    }

    // ---- users and follows ----
    static String normPhone(String p) {
        String d = p == null ? "" : p.replaceAll("[^0-9]", "");
        if (d.startsWith("0093")) d = d.substring(4);
        else if (d.startsWith("93") && d.length() == 11) d = d.substring(2);
        else if (d.startsWith("0")) d = d.substring(1);
        return d;
    }
    ObjectNode userByPhone(String phone) {
        String n = normPhone(phone);
        if (n.isEmpty()) return null;
        for (ObjectNode u : all("users")) if (normPhone(u.path("phone").asText()).equals(n)) return u;
        return null;
    }
    boolean follows(String follower, String followed) { return follows.contains(follower + ">" + followed); }
    List<String> followersOf(String uid) {
        List<String> r = new ArrayList<>();
        for (String f : follows) if (f.endsWith(">" + uid)) r.add(f.substring(0, f.indexOf('>')));
        return r;
    }
    List<String> followingOf(String uid) {
        List<String> r = new ArrayList<>();
        for (String f : follows) if (f.startsWith(uid + ">")) r.add(f.substring(f.indexOf('>') + 1));
        return r;
    }

    /** User object (api.md 2.1) without secrets; null for an unknown id */
    ObjectNode userJson(String uid) {
        ObjectNode u = col("users").get(uid);
        if (u == null) return null;
        ObjectNode o = u.deepCopy();
        o.remove(List.of("password", "token", "device_token", "device_id", "ip_address", "platform", "balance"));
        o.put("user_id", uid);
        if (!o.has("display_name")) o.put("display_name", (o.path("name").asText("") + " " + o.path("last_name").asText("")).trim());
        o.put("online", online.contains(uid));
        o.put("busy", busy.contains(uid));
        if (!o.has("total_score")) o.put("total_score", 0);
        if (!o.has("level")) o.put("level", 1);
        return o;
    }
    /** sign-in answer: the user keys flat, plus token, balance and a nested copy under "user" */
    ObjectNode signInData(ObjectNode u, String token) {
        ObjectNode d = userJson(id(u));
        d.put("token", token);
        d.put("balance", u.path("balance").asDouble(0));
        d.set("user", userJson(id(u)));
        return d;
    }

    // ---- posts, activities, comments ----
    static ObjectNode activity(String postId, String actor, int type, String text, long time) {
        ObjectNode a = M.createObjectNode();
        a.put("_id", postId);
        a.put("user", actor);
        a.put("action_count", 1);
        ObjectNode d = a.putObject("details");
        d.put("type", type);
        d.put("text", text);
        d.put("created", time);
        d.put("updated", time);
        return a;
    }
    /** records a new action on a post: its activity (one per post) moves to the top of the feed */
    void touch(String postId, String actor, int type, String text) {
        long now = System.currentTimeMillis();
        ObjectNode a = col("activities").remove(postId);
        int count = a == null ? 0 : a.path("action_count").asInt();
        a = activity(postId, actor, type, text, now);
        a.put("action_count", count + 1);
        col("activities").put(postId, a);
    }
    int count(String col, String field, String value) {
        int n = 0;
        for (ObjectNode o : col(col).values()) if (value.equals(o.path(field).asText())) n++;
        return n;
    }
    boolean visible(ObjectNode post, String viewer) {
        String owner = post.path("user_id").asText();
        return post.path("privacy").asInt(1) == 1 || owner.equals(viewer) || follows(viewer, owner);
    }
    /** Post (api.md 2.2); user_id as User object (feed) or bare id string (profile lists) */
    ObjectNode postJson(ObjectNode p, String viewer, boolean userObject) {
        ObjectNode o = p.deepCopy();
        String owner = p.path("user_id").asText(), pid = id(p);
        if (userObject) o.set("user_id", userJson(owner));
        for (String k : new String[]{"likes", "selected_choice", "choices", "images_url", "video_url", "files_url"})
            if (!o.has(k)) o.putArray(k);
        o.put("number_of_likes", o.get("likes").size());
        o.put("number_of_comments", count("comments", "ref_id", pid));
        o.put("number_of_shares", count("shares", "ref_id", pid));
        o.put("isFromFriend", follows(viewer, owner));
        if (!o.has("privacy")) o.put("privacy", 1);
        return o;
    }
    ObjectNode activityJson(ObjectNode a) {
        ObjectNode o = a.deepCopy();
        o.set("user", userJson(a.path("user").asText()));
        return o;
    }
    /** feed wrapper {post, activity} of the given page (1-based) over activities newest first */
    ObjectNode feed(List<ObjectNode> acts, int page, String viewer, boolean userObject) {
        acts.sort((x, y) -> Long.compare(y.path("details").path("updated").asLong(), x.path("details").path("updated").asLong()));
        ObjectNode w = M.createObjectNode();
        ArrayNode posts = w.putArray("post"), as = w.putArray("activity");
        int from = Math.max(0, (page - 1) * PAGE);
        for (int i = from; i < Math.min(acts.size(), from + PAGE); i++) {
            ObjectNode p = col("posts").get(id(acts.get(i)));
            posts.add(postJson(p, viewer, userObject));
            as.add(activityJson(acts.get(i)));
        }
        return w;
    }
    ObjectNode commentJson(ObjectNode c) {
        ObjectNode o = c.deepCopy();
        o.set("user_id", userJson(c.path("user_id").asText()));
        if (!o.has("sticker_url")) o.putNull("sticker_url");
        return o;
    }

    // ---- notifications ----
    /**
     * Adds a notification for owner, or, for likes/comments/shares on the same post that are still
     * unread, counts the new actor into the existing one.
     */
    ObjectNode notify(String owner, int type, String refId, String actor, String text) {
        if (owner.equals(actor) || !col("users").containsKey(owner)) return null;
        long now = System.currentTimeMillis();
        for (ObjectNode n : col("notifications").values())
            if (type >= 1 && type <= 3 && n.path("owner").asText().equals(owner) && n.path("type").asInt() == type
                    && n.path("ref_id").asText().equals(refId) && !n.path("read").asBoolean()) {
                n.put("count", n.path("count").asInt(1) + 1);
                n.put("user", actor);
                n.put("updated", now);
                return n;
            }
        ObjectNode n = M.createObjectNode();
        n.put("owner", owner);
        n.put("type", type);
        n.put("ref_id", refId);
        n.put("user", actor);
        n.put("count", 1);
        n.put("read", false);
        n.put("text", text);
        n.put("updated", now);
        return put("notifications", n);
    }
    ObjectNode notificationJson(ObjectNode n) {
        ObjectNode o = n.deepCopy();
        String owner = n.path("owner").asText(), actor = n.path("user").asText();
        o.remove("owner");
        o.set("user", userJson(actor));
        o.put("isFollowing", follows(owner, actor) ? 1 : 0);
        if (!o.has("challenge_status")) o.putNull("challenge_status");
        if (!o.has("icon_url")) o.put("icon_url", "");
        if (n.path("type").asInt() == 5) get("bundles", n.path("ref_id").asText()).ifPresent(b -> o.set("form", b)); // a new form carries its form
        return o;
    }
}
