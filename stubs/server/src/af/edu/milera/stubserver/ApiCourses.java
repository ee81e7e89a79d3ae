package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Courses and rewarded ads (notes/api.md 3.16, W3-W4): course owners ("schools", user accounts
 * listed under course_owners), their categories (public, or private with an 8-character
 * subscribe_code), courses, lessons with their media and exercise files, likes, category
 * subscriptions, watched lessons, lesson comments, and each user's ad-watch records of the day.
 * The media files named by the seed are written into the server's file root at start: a short
 * generated WAV clip for every video, the lesson's exercise_text for every exercise file.
 */
final class ApiCourses implements Api.Area {
    private final Store s;

    ApiCourses(Store s, Path files) {
        this.s = s;
        for (ObjectNode o : s.all("course_owners")) s.col("users").putIfAbsent(Store.id(o), o);
        List<ObjectNode> media = new ArrayList<>(s.all("courses"));
        media.addAll(s.all("lessons"));
        try {
            for (ObjectNode m : media) {
                write(files, m.path("video_url").asText(""), clip());
                write(files, m.path("excercise_url").asText(""), m.path("exercise_text").asText("").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("course media not written", e);
        }
    }

    @Override
    public JsonNode call(Api.Req r) {
        switch (r.name) {
            case "getSchoolAccounts": {
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode o : Api.page(s.all("course_owners"), Api.page(r.seg(1)), Store.PAGE)) {
                    String id = Store.id(o);
                    ObjectNode u = s.userJson(id);
                    u.put("isFollowing", s.follows(r.me, id) ? 1 : 0);
                    u.put("total_followers", s.followersOf(id).size());
                    u.put("total_followings", s.followingOf(id).size());
                    u.put("total_course", coursesOf(id).size());
                    arr.add(u);
                }
                return Api.ok(arr);
            }
            case "getSchoolProfile": {
                String id = r.str("user_id"), me = r.str("my_user_id").isEmpty() ? r.me : r.str("my_user_id");
                if (!s.col("course_owners").containsKey(id)) return Api.fail("school not found");
                ObjectNode d = Store.M.createObjectNode();
                d.set("user", s.userJson(id));
                d.put("isFollowing", s.follows(me, id) ? 1 : 0);
                d.put("followers", s.followersOf(id).size());
                d.put("total_followings", s.followingOf(id).size());
                d.put("total_course", coursesOf(id).size());
                ArrayNode cats = d.putArray("category");
                for (ObjectNode c : s.all("course_categories"))
                    if (c.path("school_id").asText().equals(id)) {
                        ObjectNode w = cats.addObject();
                        w.set("category", categoryJson(c, me, "_id"));
                        ArrayNode list = w.putArray("course");
                        for (ObjectNode x : s.all("courses"))
                            if (x.path("category_id").asText().equals(Store.id(c))) list.add(courseJson(x, me, false));
                    }
                return Api.ok(d);
            }
            case "getCourses": {
                List<ObjectNode> list = s.all("courses");
                list.sort((a, b) -> Long.compare(b.path("updated").asLong(), a.path("updated").asLong()));
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode x : Api.page(list, r.num("page", 1), Store.PAGE)) arr.add(courseJson(x, r.me, true));
                return Api.ok(arr);
            }
            case "getCourseVideo": {
                ObjectNode c = course(r.seg(1));
                String viewer = r.seg(2).isEmpty() ? r.me : r.seg(2);
                ObjectNode o = Api.ok(lessonsJson(Store.id(c)));
                o.set("course", courseJson(c, viewer, false));
                o.set("category", categoryJson(category(c.path("category_id").asText()), viewer, "category_id"));
                return o;
            }
            case "likeUnlikeCourse": {
                ObjectNode c = course(r.str("course_id"));
                int like = r.num("like", 0);
                if (like != 1 && like != 2) return Api.fail("like must be 1 (like) or 2 (unlike)");
                ArrayNode likes = c.has("likes") ? (ArrayNode) c.get("likes") : c.putArray("likes");
                for (int i = likes.size() - 1; i >= 0; i--) if (likes.get(i).asText().equals(r.me)) likes.remove(i);
                if (like == 1) likes.add(r.me);
                return Api.ok(Store.M.createObjectNode().put("course_id", Store.id(c)).put("liked", like == 1 ? 1 : 0)
                        .put("like_count", likes.size()));
            }
            case "subscribeUnsubscribeToCategory": {
                ObjectNode cat = category(r.str("category_id"));
                if (!r.str("school_id").isEmpty() && !r.str("school_id").equals(cat.path("school_id").asText()))
                    return Api.fail("this category is not offered by this school");
                int subscribe = r.num("subscribe", 0);
                ObjectNode sub = subscription(r.me, Store.id(cat));
                if (subscribe == 1) {
                    if (cat.path("private").asInt() == 1 && !cat.path("subscribe_code").asText().equals(r.str("subscribe_code")))
                        return Api.fail("course id is wrong");
                    if (sub == null) s.put("category_subscriptions", Store.M.createObjectNode().put("user_id", r.me)
                            .put("category_id", Store.id(cat)).put("created", System.currentTimeMillis()));
                } else if (subscribe == 2) {
                    if (sub != null) s.col("category_subscriptions").remove(Store.id(sub));
                } else {
                    return Api.fail("subscribe must be 1 (subscribe) or 2 (unsubscribe)");
                }
                return Api.ok(categoryJson(cat, r.me, "_id"));
            }
            case "watchedVideo": {
                ObjectNode v = lesson(r.str("video_id"));
                boolean seen = false;
                for (ObjectNode w : s.all("watched_videos"))
                    seen |= w.path("user_id").asText().equals(r.me) && w.path("video_id").asText().equals(Store.id(v));
                if (!seen) s.put("watched_videos", Store.M.createObjectNode().put("user_id", r.me).put("video_id", Store.id(v))
                        .put("created", System.currentTimeMillis()));
                return Api.ok(Store.M.createObjectNode().put("video_id", Store.id(v))
                        .put("percent", percent(course(v.path("course_id").asText()), r.me)));
            }
            case "getVideoComment": {
                ObjectNode v = lesson(r.seg(1));
                List<ObjectNode> list = new ArrayList<>();
                for (ObjectNode c : s.all("video_comments")) if (c.path("video_id").asText().equals(Store.id(v))) list.add(c);
                list.sort((a, b) -> Long.compare(a.path("date").asLong(), b.path("date").asLong()));
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode c : Api.page(list, Api.page(r.seg(2)), 20)) {
                    ObjectNode o = s.userJson(c.path("user_id").asText());
                    o.put("_id", Store.id(c));
                    o.put("status", s.online.contains(c.path("user_id").asText()) ? 2 : 0);
                    o.put("comment", c.path("comment").asText());
                    o.put("date", c.path("date").asLong());
                    arr.add(o);
                }
                return Api.ok(arr);
            }
            case "commentVideo": {
                ObjectNode v = lesson(r.str("video_id"));
                if (r.str("comment").isBlank()) return Api.fail("the comment is empty");
                ObjectNode c = s.put("video_comments", Store.M.createObjectNode().put("video_id", Store.id(v)).put("user_id", r.me)
                        .put("comment", r.str("comment").trim()).put("date", System.currentTimeMillis()));
                return Api.ok(c);
            }
            case "getUserTodayAds": {
                if (!r.seg(1).equals(r.me)) return Api.fail("user_id does not match the session");
                return Api.ok(todayAds(r.me));
            }
            case "changeWatchStatus": {
                ObjectNode w = s.get("ad_watches", r.str("_id")).orElseThrow(() -> new Api.Fail("ad not found"));
                if (!w.path("user_id").asText().equals(r.me)) return Api.fail("this ad is not yours");
                if (!w.path("day").asText().equals(java.time.LocalDate.now().toString())) return Api.fail("this ad has expired");
                if (w.path("watched").asBoolean()) return Api.fail("this ad was already watched");
                w.put("watched", r.b.path("watched").asBoolean(true));
                w.put("watched_date", System.currentTimeMillis());
                return Api.ok(w);
            }
            default:
                return null;
        }
    }

    // ---- lookups ----
    private ObjectNode course(String id) {
        return s.get("courses", id).orElseThrow(() -> new Api.Fail("course not found"));
    }
    private ObjectNode category(String id) {
        return s.get("course_categories", id).orElseThrow(() -> new Api.Fail("category not found"));
    }
    private ObjectNode lesson(String id) {
        return s.get("lessons", id).orElseThrow(() -> new Api.Fail("video not found"));
    }
    private ObjectNode subscription(String uid, String categoryId) {
        for (ObjectNode x : s.all("category_subscriptions"))
            if (x.path("user_id").asText().equals(uid) && x.path("category_id").asText().equals(categoryId)) return x;
        return null;
    }
    private List<ObjectNode> coursesOf(String schoolId) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode x : s.all("courses")) if (x.path("user_id").asText().equals(schoolId)) list.add(x);
        return list;
    }
    private List<ObjectNode> lessonsOf(String courseId) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode l : s.all("lessons")) if (l.path("course_id").asText().equals(courseId)) list.add(l);
        return list;
    }
    /** share of the course's lessons the user has watched, whole percent */
    private int percent(ObjectNode course, String uid) {
        List<ObjectNode> lessons = lessonsOf(Store.id(course));
        if (lessons.isEmpty()) return 0;
        int seen = 0;
        for (ObjectNode l : lessons)
            for (ObjectNode w : s.all("watched_videos"))
                if (w.path("user_id").asText().equals(uid) && w.path("video_id").asText().equals(Store.id(l))) { seen++; break; }
        return seen * 100 / lessons.size();
    }

    // ---- JSON shapes (api.md 2.9) ----
    /** Category with the viewer's subscription; idKey "_id" or "category_id" (getCourseVideo) */
    private ObjectNode categoryJson(ObjectNode c, String viewer, String idKey) {
        ObjectNode o = Store.M.createObjectNode();
        o.put(idKey, Store.id(c));
        o.put("title", c.path("title").asText());
        o.put("private", c.path("private").asInt(0));
        o.put("subscribed", subscription(viewer, Store.id(c)) != null ? 1 : 0);
        ArrayNode subs = o.putArray("subscribe");
        for (ObjectNode x : s.all("category_subscriptions"))
            if (x.path("category_id").asText().equals(Store.id(c))) {
                ObjectNode u = s.userJson(x.path("user_id").asText());
                if (u != null) subs.add(u);
            }
        o.put("subscribe_count", subs.size());
        return o;
    }

    /** Course full (owner as User object, flat category) or simple (owner id only, no category) */
    private ObjectNode courseJson(ObjectNode x, String viewer, boolean full) {
        ObjectNode o = Store.M.createObjectNode();
        String id = Store.id(x);
        for (String k : new String[]{"_id", "title", "description", "icon_url", "author", "address", "updated"}) if (x.has(k)) o.set(k, x.get(k));
        if (x.hasNonNull("video_url")) o.put("video_url", x.get("video_url").asText()); else o.putNull("video_url");
        ArrayNode likes = x.has("likes") ? (ArrayNode) x.get("likes") : Store.M.createArrayNode();
        boolean liked = false;
        for (JsonNode l : likes) liked |= l.asText().equals(viewer);
        List<ObjectNode> lessons = lessonsOf(id);
        int comments = 0;
        for (ObjectNode l : lessons) comments += s.count("video_comments", "video_id", Store.id(l));
        ObjectNode cat = categoryJson(category(x.path("category_id").asText()), viewer, "_id");
        o.put("like_count", likes.size());
        o.put("liked", liked ? 1 : 0);
        o.put("video_count", lessons.size());
        o.put("comment_count", comments);
        o.put("subscribe_count", cat.get("subscribe_count").asInt());
        o.set("subscribe", cat.get("subscribe"));
        o.put("percent", percent(x, viewer));
        if (full) {
            o.set("user_id", s.userJson(x.path("user_id").asText()));
            o.set("category", cat);
        } else {
            o.put("user_id", x.path("user_id").asText());
        }
        return o;
    }

    /** the course's lessons (api.md 2.9 Lesson) */
    private ArrayNode lessonsJson(String courseId) {
        ArrayNode arr = Store.M.createArrayNode();
        for (ObjectNode l : lessonsOf(courseId)) {
            ObjectNode o = l.deepCopy();
            o.remove("exercise_text");
            arr.add(o);
        }
        return arr;
    }

    /** the user's ad-watch records of today: one per seeded ad, made on the day's first call */
    private ArrayNode todayAds(String uid) {
        String today = java.time.LocalDate.now().toString();
        ArrayNode arr = Store.M.createArrayNode();
        for (ObjectNode ad : s.all("ads")) {
            ObjectNode rec = null;
            for (ObjectNode w : s.all("ad_watches"))
                if (w.path("user_id").asText().equals(uid) && w.path("ad_id").asText().equals(Store.id(ad))
                        && w.path("day").asText().equals(today)) rec = w;
            if (rec == null)
                rec = s.put("ad_watches", Store.M.createObjectNode().put("user_id", uid).put("ad_id", Store.id(ad))
                        .put("title", ad.path("title").asText()).put("day", today).put("watched", false).put("watched_date", 0L));
            arr.add(rec);
        }
        return arr;
    }

    // ---- media files ----
    private static void write(Path root, String rel, byte[] data) throws IOException {
        if (rel.isEmpty() || rel.startsWith("http")) return;
        Path target = root.resolve(rel).normalize();
        if (!target.startsWith(root) || Files.exists(target)) return;
        Files.createDirectories(target.getParent());
        Files.write(target, data);
    }

    /** a valid quarter-second 440 Hz tone: 8 kHz mono 16-bit PCM in a WAV container */
    static byte[] clip() {
        int rate = 8000, samples = rate / 4;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }
}
