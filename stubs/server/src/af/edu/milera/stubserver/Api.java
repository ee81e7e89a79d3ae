package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The REST calls (notes/api.md section 3): API base = server + "api/". Every answer is the
 * {success, message, data} envelope with HTTP 200; logical failures are success false.
 */
final class Api {
    /** calls that need no session token */
    private static final Set<String> PUBLIC = Set.of("login", "checkPhone", "resetPassword", "register", "getStatic", "getActiveMessage");
    private static final Set<String> PROFILE_FIELDS = Set.of("name", "last_name", "display_name", "gender", "email", "thumb_url",
            "education_level", "major", "school", "province", "country", "date_of_birth");
    private final StubServer server;
    private final Store s;
    private final Sockets sockets;

    /** The calls of one part of the app, in a file of its own; null when the call is not one of its. */
    interface Area {
        JsonNode call(Req r) throws IOException;
    }

    /** Each part's calls: one line here per area file. */
    private final List<Area> areas = new ArrayList<>();

    Api(StubServer server, Sockets sockets) {
        this.server = server;
        this.s = server.store;
        this.sockets = sockets;
        areas.add(new ApiStudy(s));
        areas.add(new ApiInstitutions(s));
        areas.add(new ApiCourses(s, server.files));
        areas.add(new ApiFeed(s, server.files));
        areas.add(new ApiCredit(s));
        areas.add(0, new ApiChallenges(s, sockets, areas)); // first: it follows up a challenge's examResult stored by the study area
    }

    /** one request: method, path after /api/, headers, raw body */
    static final class Req {
        String method, name, lang, me, token;
        String[] seg;
        ObjectNode b;
        byte[] raw;
        String contentType;
        String seg(int i) { return i < seg.length ? seg[i] : ""; }
        String str(String k) { return b.path(k).isNull() ? "" : b.path(k).asText(""); }
        int num(String k, int def) { return b.path(k).asInt(def); }
    }

    static final class Fail extends RuntimeException {
        Fail(String m) { super(m); }
    }

    static ObjectNode ok(Object data) {
        ObjectNode o = Store.M.createObjectNode().put("success", true).put("message", "ok");
        if (data != null) o.set("data", data instanceof JsonNode ? (JsonNode) data : Store.M.valueToTree(data));
        return o;
    }

    static ObjectNode fail(String message) {
        return Store.M.createObjectNode().put("success", false).put("message", message);
    }

    JsonNode handle(String method, String path, Headers h, byte[] body) throws IOException {
        Req r = new Req();
        r.method = method;
        r.seg = path.split("/");
        r.name = r.seg[0];
        r.raw = body;
        r.contentType = h.getFirst("Content-Type") == null ? "" : h.getFirst("Content-Type");
        r.lang = h.getFirst("language") == null ? "dari" : h.getFirst("language");
        JsonNode parsed = body.length > 0 && !r.contentType.startsWith("multipart/") ? Store.M.readTree(body) : null;
        r.b = parsed instanceof ObjectNode ? (ObjectNode) parsed : Store.M.createObjectNode();
        synchronized (s) {
            String key = s.config.path("api_key").asText("");
            if (!key.isEmpty() && !key.equals(h.getFirst("apiKey"))) return fail("invalid apiKey");
            r.token = h.getFirst("token");
            r.me = r.token == null ? null : s.tokens.get(r.token);
            if (r.me == null && !PUBLIC.contains(r.name)) return fail("not signed in: missing or unknown token");
            if (r.me != null && r.b.hasNonNull("user_id") && !r.b.get("user_id").asText().equals(r.me)
                    && !r.name.equals("getBalance") && !r.name.startsWith("get") && !r.name.equals("searchUsers"))
                return fail("user_id does not match the session");
            try {
                return call(r);
            } catch (Fail f) {
                return fail(f.getMessage());
            }
        }
    }

    private JsonNode call(Req r) throws IOException {
        switch (r.name) {
            // ---- sign-in, registration, device ----
            case "checkPhone": {
                ObjectNode u = s.userByPhone(r.str("phone"));
                return ok(Store.M.createObjectNode().put("phone", r.str("phone")).put("exists", u != null)
                        .put("registered", u != null));
            }
            case "login": {
                ObjectNode u = s.userByPhone(r.str("phone"));
                if (u == null) return fail("this phone number is not registered");
                if (!u.path("password").asText().equals(r.str("password"))) return fail("wrong password");
                u.put("last_login", System.currentTimeMillis());
                device(u, r);
                return ok(s.signInData(u, s.newToken(Store.id(u))));
            }
            case "resetPassword": {
                ObjectNode u = s.userByPhone(r.str("phone"));
                if (u == null) return fail("this phone number is not registered");
                password(r.str("password"));
                u.put("password", r.str("password"));
                s.tokens.values().removeIf(Store.id(u)::equals);
                return ok(s.signInData(u, s.newToken(Store.id(u))));
            }
            case "register": {
                if (r.str("name").isBlank()) return fail("name is required");
                if (Store.normPhone(r.str("phone")).length() < 6) return fail("a valid phone number is required");
                password(r.str("password"));
                if (s.userByPhone(r.str("phone")) != null) return fail("this phone number is already registered");
                ObjectNode u = Store.M.createObjectNode();
                for (String k : PROFILE_FIELDS) if (r.b.has(k)) u.set(k, r.b.get(k));
                if (!u.has("display_name")) u.put("display_name", (r.str("name") + " " + r.str("last_name")).trim());
                u.put("phone", r.str("phone"));
                u.put("password", r.str("password"));
                u.put("register_method", r.num("register_method", 3));
                u.put("balance", s.config.path("start_balance").asDouble(0));
                u.put("total_score", 0);
                u.put("unique_key", s.newId());
                u.put("last_login", System.currentTimeMillis());
                device(s.put("users", u), r);
                return ok(s.signInData(u, s.newToken(Store.id(u))));
            }
            case "logout":
                s.tokens.remove(r.token);
                return ok(null);
            case "sendDeviceToken": {
                ObjectNode u = user(r.me);
                device(u, r);
                return ok(Store.M.createObjectNode().put("user_id", r.me).put("device_token", u.path("device_token").asText("")));
            }
            // ---- balance ----
            case "getBalance": {
                ObjectNode u = user(r.str("user_id"));
                return ok(Store.M.createObjectNode().put("user_id", Store.id(u)).put("balance", u.path("balance").asDouble(0)));
            }
            case "requestBalance": {
                String to = r.str("to_user_id");
                user(to);
                double amount = r.b.path("balance").asDouble(0);
                if (amount <= 0) return fail("the amount must be more than zero");
                if (to.equals(r.me)) return fail("you cannot ask yourself");
                ObjectNode q = s.put("balance_requests", Store.M.createObjectNode().put("from", r.me).put("to", to)
                        .put("amount", amount).put("status", 0).put("created", System.currentTimeMillis()));
                s.notify(to, 8, Store.id(q), r.me, "").put("count", amount);
                return ok(q);
            }
            case "responseBalanceRequest": {
                ObjectNode q = s.get("balance_requests", r.str("_id")).orElseThrow(() -> new Fail("request not found"));
                int status = r.num("status", 0);
                if (!q.path("to").asText().equals(r.me)) return fail("this request is not for you");
                if (q.path("status").asInt() != 0) return fail("this request was already answered");
                if (status != 2 && status != 3) return fail("status must be 2 (accept) or 3 (reject)");
                double amount = q.path("amount").asDouble();
                ObjectNode giver = user(r.me), asker = user(q.path("from").asText());
                if (status == 2) {
                    if (giver.path("balance").asDouble(0) < amount) return fail("not enough credit");
                    giver.put("balance", giver.path("balance").asDouble(0) - amount);
                    asker.put("balance", asker.path("balance").asDouble(0) + amount);
                }
                q.put("status", status);
                for (ObjectNode n : s.all("notifications"))
                    if (n.path("type").asInt() == 8 && n.path("ref_id").asText().equals(Store.id(q))) n.put("challenge_status", status == 2 ? 4 : 5);
                ObjectNode n = s.notify(Store.id(asker), status == 2 ? 9 : 10, Store.id(q), r.me, "");
                if (n != null) n.put("count", amount).put("challenge_status", status == 2 ? 4 : 5); // answered: no buttons
                return ok(Store.M.createObjectNode().put("user_id", r.me).put("balance", giver.path("balance").asDouble(0)));
            }
            case "collectReward": {
                String today = java.time.LocalDate.now().toString();
                for (ObjectNode x : s.all("rewards"))
                    if (x.path("user_id").asText().equals(r.me) && x.path("day").asText().equals(today)) return fail("the reward was already collected today");
                double amount = s.config.path("daily_reward").asDouble(1);
                s.put("rewards", Store.M.createObjectNode().put("user_id", r.me).put("day", today).put("amount", amount).put("created", System.currentTimeMillis()));
                return ok(credit(r.me, amount));
            }
            case "isRewardCollectedToday": {
                String today = java.time.LocalDate.now().toString();
                for (ObjectNode x : s.all("rewards"))
                    if (x.path("user_id").asText().equals(r.seg(1)) && x.path("day").asText().equals(today)) return ok(x);
                return fail("not collected today");
            }
            case "debitCreditAccount": {
                double amount = r.b.path("balance").asDouble(0);
                if (amount <= 0 || amount > s.config.path("max_ad_credit").asDouble(5)) return fail("invalid amount");
                return ok(credit(r.me, amount));
            }
            // ---- notifications ----
            case "getUserNotificationUnreadCount": {
                int n = 0;
                for (ObjectNode x : s.all("notifications"))
                    if (x.path("owner").asText().equals(r.seg(1)) && !x.path("read").asBoolean()) n++;
                ObjectNode o = ok(Store.M.createObjectNode().put("unreadCount", n));
                o.put("unreadCount", n);
                return o;
            }
            case "getUserNotification": {
                List<ObjectNode> list = new ArrayList<>();
                for (ObjectNode x : s.all("notifications")) if (x.path("owner").asText().equals(r.seg(1))) list.add(x);
                list.sort((a, b) -> Long.compare(b.path("updated").asLong(), a.path("updated").asLong()));
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode x : page(list, page(r.seg(2)), Store.PAGE)) arr.add(s.notificationJson(x));
                return arr.size() == 0 ? ok(null) : ok(arr);
            }
            case "changeNotificationReadStatus": {
                int changed = 0;
                for (ObjectNode x : s.all("notifications"))
                    if (x.path("owner").asText().equals(r.me) && (r.num("all", 0) == 1 || Store.id(x).equals(r.str("notification_id")))) {
                        x.put("read", r.b.path("read").asBoolean(true));
                        changed++;
                    }
                if (changed == 0 && r.num("all", 0) != 1) return fail("notification not found");
                return ok(Store.M.createObjectNode().put("changed", changed));
            }
            // ---- profile, users, follows ----
            case "getUserProfile": {
                String uid = r.str("user_id"), me = r.str("my_user_id").isEmpty() ? r.me : r.str("my_user_id");
                user(uid);
                ObjectNode p = Store.M.createObjectNode();
                p.set("user", s.userJson(uid));
                p.put("total_posts", s.count("posts", "user_id", uid));
                p.put("total_folowers", s.followersOf(uid).size());
                p.put("total_followings", s.followingOf(uid).size());
                p.put("total_challenges", s.count("challenges", "from_user_id", uid) + s.count("challenges", "to_user_id", uid));
                p.put("isFollowing", s.follows(me, uid));
                p.put("total_score", s.userJson(uid).path("total_score").asInt());
                p.put("unique_key", s.col("users").get(uid).path("unique_key").asText(""));
                ObjectNode d = Store.M.createObjectNode();
                d.set("userProfile", p);
                d.set("posts", userPosts(uid, me, 1));
                return ok(d);
            }
            case "getUserPost":
                user(r.seg(1));
                return ok(Store.M.createObjectNode().set("posts", userPosts(r.seg(1), r.me, page(r.seg(2)))));
            case "userUpdate": {
                if (!r.seg(1).equals(r.me)) return fail("you can only change your own profile");
                ObjectNode u = user(r.me);
                for (String k : PROFILE_FIELDS) if (r.b.has(k)) u.set(k, r.b.get(k));
                if (r.b.has("name") || r.b.has("last_name"))
                    u.put("display_name", (u.path("name").asText("") + " " + u.path("last_name").asText("")).trim());
                ObjectNode d = s.userJson(r.me);
                if (!d.has("thumb_url")) d.put("thumb_url", "");
                return ok(d);
            }
            case "searchUsers": {
                String k = r.str("keyword").toLowerCase(Locale.ROOT).trim();
                ArrayNode found = Store.M.createArrayNode();
                for (ObjectNode u : s.all("users")) {
                    String text = (u.path("display_name").asText("") + " " + u.path("name").asText("") + " "
                            + u.path("last_name").asText("") + " " + u.path("phone").asText("")).toLowerCase(Locale.ROOT);
                    if (!k.isEmpty() && text.contains(k) && !Store.id(u).equals(r.me)) found.add(s.userJson(Store.id(u)));
                }
                ObjectNode d = Store.M.createObjectNode();
                d.set("user", found);
                d.set("followers", Store.M.valueToTree(s.followingOf(r.me)));
                return ok(d);
            }
            case "recommendFriends": {
                ArrayNode arr = Store.M.createArrayNode();
                int max = page(r.seg(2)) <= 1 ? 100 : page(r.seg(2));
                for (ObjectNode u : s.all("users"))
                    if (arr.size() < max && !Store.id(u).equals(r.seg(1)) && !s.follows(r.seg(1), Store.id(u)) && u.hasNonNull("name"))
                        arr.add(s.userJson(Store.id(u)));
                return ok(arr);
            }
            case "getFollowersWithStatus":
                return ok(sockets.followersWithStatus(r.str("user_id").isEmpty() ? r.me : r.str("user_id")));
            case "followUnfollow": {
                String other = r.str("follower_id");
                user(other);
                if (other.equals(r.me)) return fail("you cannot follow yourself");
                if ("1".equals(r.str("option"))) {
                    if (s.follows.add(r.me + ">" + other)) s.notify(other, 6, r.me, r.me, "");
                } else {
                    s.follows.remove(r.me + ">" + other);
                }
                return ok(Store.M.createObjectNode().put("isFollowing", s.follows(r.me, other)));
            }
            // ---- posts and the feed ----
            case "getPosts": {
                String viewer = r.seg(1);
                List<ObjectNode> acts = new ArrayList<>();
                for (ObjectNode a : s.all("activities")) {
                    ObjectNode p = s.col("posts").get(Store.id(a));
                    if (p != null && s.visible(p, viewer)) acts.add(a);
                }
                return ok(s.feed(acts, page(r.seg(2)), viewer, true));
            }
            case "getActiveMessage": {
                ObjectNode best = null;
                for (ObjectNode t : s.all("messages"))
                    if (t.path("active").asInt() == 1 && (best == null || t.path("updated").asLong() > best.path("updated").asLong())) best = t;
                return best == null ? fail("no active message") : ok(best);
            }
            case "post": {
                int type = r.num("post_type", 2);
                if (type < 1 || type > 5) return fail("unknown post_type");
                if (type == 1 && r.b.path("choices").size() < 2) return fail("a poll needs at least two choices");
                if (type == 2 && r.str("text").isBlank()) return fail("the post is empty");
                ObjectNode p = Store.M.createObjectNode();
                long now = System.currentTimeMillis();
                p.put("user_id", r.me);
                p.put("post_type", type);
                p.put("text", r.str("text"));
                p.put("privacy", r.num("privacy", 1));
                p.put("date", r.b.path("date").asLong(now));
                p.put("created", now);
                p.put("updated", now);
                for (String k : new String[]{"choices", "images_url", "video_url", "files_url"})
                    if (r.b.get(k) instanceof ArrayNode) p.set(k, r.b.get(k));
                if (r.b.has("poll_length")) p.put("poll_length", r.b.get("poll_length").asLong());
                s.put("posts", p);
                s.put("activities", Store.activity(Store.id(p), r.me, 1, p.path("text").asText(), now));
                return ok(s.postJson(p, r.me, true));
            }
            case "updatePost": {
                ObjectNode p = ownPost(r.str("post_id"), r.me);
                for (String k : new String[]{"text", "choices", "images_url", "video_url", "files_url", "poll_length", "date"})
                    if (r.b.has(k)) p.set(k, r.b.get(k));
                p.put("updated", System.currentTimeMillis());
                return ok(s.postJson(p, r.me, true));
            }
            case "deletePost": {
                ObjectNode p = ownPost(r.seg(1), r.me);
                String pid = Store.id(p);
                s.col("posts").remove(pid);
                s.col("activities").remove(pid);
                s.col("comments").values().removeIf(c -> c.path("ref_id").asText().equals(pid));
                s.col("shares").values().removeIf(c -> c.path("ref_id").asText().equals(pid));
                s.col("notifications").values().removeIf(n -> n.path("ref_id").asText().equals(pid) && n.path("type").asInt() <= 3);
                return ok(Store.M.createObjectNode().put("_id", pid));
            }
            case "getPostById": {
                ObjectNode p = post(r.seg(1));
                if (!s.visible(p, r.me)) return fail("post not available");
                ObjectNode d = Store.M.createObjectNode();
                d.set("post", s.postJson(p, r.me, true));
                d.putArray("activity").add(s.activityJson(s.col("activities").get(Store.id(p))));
                d.set("comment", comments(Store.id(p), 1));
                return ok(d);
            }
            case "comment": {
                if (r.method.equals("GET")) return ok(comments(post(r.seg(1)).path("_id").asText(), page(r.seg(2))));
                ObjectNode p = post(r.str("post_id"));
                String text = r.str("text"), sticker = r.str("sticker_url");
                if (text.isBlank() && sticker.isBlank()) return fail("the comment is empty");
                long now = System.currentTimeMillis();
                ObjectNode c = Store.M.createObjectNode().put("ref_id", Store.id(p)).put("user_id", r.me).put("text", text)
                        .put("created", now).put("updated", now);
                if (sticker.isBlank()) c.putNull("sticker_url"); else c.put("sticker_url", sticker);
                s.put("comments", c);
                s.touch(Store.id(p), r.me, 3, text);
                s.notify(p.path("user_id").asText(), 1, Store.id(p), r.me, text);
                return ok(s.commentJson(c));
            }
            case "like": {
                ObjectNode p = post(r.str("post_id"));
                ArrayNode likes = p.has("likes") ? (ArrayNode) p.get("likes") : p.putArray("likes");
                boolean had = false;
                for (int i = likes.size() - 1; i >= 0; i--)
                    if (likes.get(i).path("user_id").asText().equals(r.me)) { likes.remove(i); had = true; }
                if (r.num("type", 1) == 1) {
                    likes.addObject().put("like_type", r.num("like_type", 1)).put("user_id", r.me);
                    if (!had) s.notify(p.path("user_id").asText(), 2, Store.id(p), r.me, "");
                }
                return ok(s.postJson(p, r.me, true));
            }
            case "pullChoiceAnswer": {
                ObjectNode p = post(r.str("post_id"));
                int choice = r.num("choice_index", -1);
                if (p.path("post_type").asInt() != 1) return fail("this post is not a poll");
                if (choice < 0 || choice >= p.path("choices").size()) return fail("no such choice");
                ArrayNode votes = p.has("selected_choice") ? (ArrayNode) p.get("selected_choice") : p.putArray("selected_choice");
                for (int i = votes.size() - 1; i >= 0; i--) if (votes.get(i).path("user_id").asText().equals(r.me)) votes.remove(i);
                votes.addObject().put("choice_index", choice).put("user_id", r.me);
                return ok(s.postJson(p, r.me, true));
            }
            case "sharePost": {
                ObjectNode p = post(r.str("post_id"));
                long now = System.currentTimeMillis();
                s.put("shares", Store.M.createObjectNode().put("ref_id", Store.id(p)).put("user_id", r.me).put("text", r.str("text")).put("created", now));
                s.touch(Store.id(p), r.me, 2, r.str("text"));
                s.notify(p.path("user_id").asText(), 3, Store.id(p), r.me, r.str("text"));
                return ok(s.postJson(p, r.me, true));
            }
            // ---- uploads ----
            case "uploadImage":
            case "uploadFile":
                return ok(upload(r));
            // ---- static content, ranking ----
            case "getStatic": {
                JsonNode page = s.statics.path(r.seg(1));
                if (page.isMissingNode()) return fail("no such page");
                return ok(page.path(r.lang).isTextual() ? page.get(r.lang) : page.path("dari"));
            }
            case "getRanking": {
                List<ObjectNode> list = s.all("users");
                list.sort((a, b) -> Double.compare(b.path("total_score").asDouble(), a.path("total_score").asDouble()));
                String k = r.str("keyword").toLowerCase(Locale.ROOT);
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode u : list) {
                    ObjectNode o = s.userJson(Store.id(u));
                    if (!o.hasNonNull("name")) continue;
                    o.put("level", u.path("level").asInt(1));
                    if (r.b.has("top_n") ? (k.length() < 3 || o.path("display_name").asText("").toLowerCase(Locale.ROOT).contains(k))
                            && arr.size() < r.num("top_n", 100) : Store.id(u).equals(r.str("user_id"))) arr.add(o);
                }
                return ok(arr);
            }
            default:
                for (Area area : areas) {
                    JsonNode answer = area.call(r);
                    if (answer != null) return answer;
                }
                return fail("unknown call: " + r.method + " " + r.name);
        }
    }

    // ---- helpers ----
    private ObjectNode user(String id) {
        return s.get("users", id).orElseThrow(() -> new Fail("user not found"));
    }
    private ObjectNode post(String id) {
        return s.get("posts", id).orElseThrow(() -> new Fail("post not available"));
    }
    private ObjectNode ownPost(String id, String me) {
        ObjectNode p = post(id);
        if (!p.path("user_id").asText().equals(me)) throw new Fail("this is not your post");
        return p;
    }
    private ObjectNode credit(String uid, double amount) {
        ObjectNode u = user(uid);
        u.put("balance", u.path("balance").asDouble(0) + amount);
        return Store.M.createObjectNode().put("user_id", uid).put("balance", u.get("balance").asDouble());
    }
    private static void password(String p) {
        if (p.length() < 6) throw new Fail("the password must have at least 6 characters");
    }
    private static void device(ObjectNode u, Req r) {
        for (String k : new String[]{"device_token", "platform", "ip_address", "device_id"}) if (r.b.hasNonNull(k)) u.set(k, r.b.get(k));
    }
    static int page(String p) {
        try {
            return Math.max(1, Integer.parseInt(p));
        } catch (NumberFormatException e) {
            return 1;
        }
    }
    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    /** a user's own posts (feed wrapper with bare user ids), newest first */
    private ObjectNode userPosts(String uid, String viewer, int page) {
        List<ObjectNode> acts = new ArrayList<>();
        for (ObjectNode p : s.all("posts"))
            if (p.path("user_id").asText().equals(uid) && s.visible(p, viewer)) {
                ObjectNode a = s.col("activities").get(Store.id(p)).deepCopy();
                ((ObjectNode) a.get("details")).put("updated", p.path("created").asLong());
                acts.add(a);
            }
        return s.feed(acts, page, viewer, false);
    }

    /** comments of a post, oldest first, 20 a page */
    private ArrayNode comments(String postId, int page) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode c : s.all("comments")) if (c.path("ref_id").asText().equals(postId)) list.add(c);
        list.sort((a, b) -> Long.compare(a.path("created").asLong(), b.path("created").asLong()));
        ArrayNode arr = Store.M.createArrayNode();
        for (ObjectNode c : page(list, page, 20)) arr.add(s.commentJson(c));
        return arr;
    }

    /**
     * multipart upload: every file part is stored under the server's file root and listed as
     * {path, originalname, mimetype, size}; images also get a thumb_ copy next to them.
     */
    private ArrayNode upload(Req r) throws IOException {
        int b = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/") || b < 0) throw new Fail("expected a multipart upload");
        String boundary = r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.raw, StandardCharsets.ISO_8859_1); // one char per byte
        boolean comment = r.name.equals("uploadImage") && r.seg(2).equals("4");
        ArrayNode out = Store.M.createArrayNode();
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = new String(part.substring(0, sep).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            java.util.regex.Matcher fn = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!fn.find()) continue;
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            String original = fn.group(1).replaceAll(".*[/\\\\]", "");
            java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
            String mime = ct.find() ? ct.group(1).trim() : "application/octet-stream";
            String ext = original.contains(".") ? original.substring(original.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
            boolean image = mime.startsWith("image/") || ext.matches("\\.(jpe?g|png|gif)");
            if (image && !mime.startsWith("image/")) mime = "image/" + (ext.equals(".jpg") ? "jpeg" : ext.substring(1));
            String dir = comment ? "public/images/comments/" : image ? "public/uploads/images/" : "public/uploads/files/";
            String file = s.newId() + ext.replaceAll("[^.a-z0-9]", "");
            Path target = server.files.resolve(dir + file);
            Files.createDirectories(target.getParent());
            Files.write(target, data);
            if (image) Files.write(target.resolveSibling("thumb_" + file), thumb(data, ext));
            out.addObject().put("path", dir + file).put("originalname", original).put("mimetype", mime).put("size", (long) data.length);
        }
        if (out.size() == 0) throw new Fail("no file in the upload");
        return out;
    }

    /** a copy at most 200 px wide (gifs and unreadable images are copied as they are) */
    private static byte[] thumb(byte[] data, String ext) {
        try {
            BufferedImage img = ext.equals(".gif") ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (img == null || img.getWidth() <= 200) return data;
            int h = Math.max(1, img.getHeight() * 200 / img.getWidth());
            BufferedImage t = new BufferedImage(200, h, ext.equals(".png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(img.getScaledInstance(200, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            g.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            return ImageIO.write(t, ext.equals(".png") ? "png" : "jpg", o) ? o.toByteArray() : data;
        } catch (IOException | RuntimeException e) {
            return data;
        }
    }
}
