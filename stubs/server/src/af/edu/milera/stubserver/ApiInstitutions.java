package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Institutions, majors and Kankor results (notes/api.md 3.13-3.15). Institutes are listed by level
 * (type 1 higher education, 2 school, 3 course), newest first, ten a page, with their comment count,
 * average rating and whether the caller rated them; one rating a user (a new one replaces it).
 * Majors: list without descriptions, one major with it; likes (type 2 like, 4 unlike) and comments
 * (type 1). Kankor results: records whose name, father's name or id number hold the keyword,
 * twenty a page; no match answers without "data".
 */
final class ApiInstitutions implements Api.Area {
    private final Store s;

    ApiInstitutions(Store s) {
        this.s = s;
    }

    @Override
    public JsonNode call(Api.Req r) {
        switch (r.name) {
            case "getInstitutes": {
                int type = r.num("type", 1);
                List<ObjectNode> list = new ArrayList<>();
                for (ObjectNode i : s.all("institutes")) if (i.path("type").asInt() == type) list.add(i);
                list.sort((a, b) -> Long.compare(b.path("updated").asLong(), a.path("updated").asLong()));
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode i : Api.page(list, Math.max(1, r.num("page", 1)), Store.PAGE)) arr.add(instituteJson(i, r.me));
                return Api.ok(arr);
            }
            case "addInstitute": {
                for (String k : new String[]{"title", "address", "description"})
                    if (r.str(k).isBlank()) return Api.fail(k + " is required");
                if (r.str("icon_url").isBlank()) return Api.fail("an image is required");
                int type = r.num("type", 0);
                if (type < 1 || type > 3) return Api.fail("type must be 1, 2 or 3");
                long now = System.currentTimeMillis();
                ObjectNode i = Store.M.createObjectNode().put("user_id", r.me).put("title", r.str("title").trim())
                        .put("address", r.str("address").trim()).put("description", r.str("description").trim())
                        .put("icon_url", r.str("icon_url")).put("type", type).put("status", 1).put("created", now).put("updated", now);
                return Api.ok(instituteJson(s.put("institutes", i), r.me));
            }
            case "addInstituteCommentOrReview": {
                ObjectNode i = s.get("institutes", r.str("institute_id")).orElseThrow(() -> new Api.Fail("institution not found"));
                String id = Store.id(i);
                long now = System.currentTimeMillis();
                if (r.num("type", 0) == 1) {
                    if (r.str("comment").isBlank()) return Api.fail("the comment is empty");
                    s.put("institute_comments", Store.M.createObjectNode().put("institute_id", id).put("user_id", r.me)
                            .put("comment", r.str("comment").trim()).put("created", now));
                } else if (r.num("type", 0) == 2) {
                    double rating = r.b.path("rating_number").asDouble(0);
                    if (rating < 1 || rating > 5) return Api.fail("choose a rating from 1 to 5 stars");
                    s.col("institute_reviews").values().removeIf(v -> v.path("institute_id").asText().equals(id)
                            && v.path("user_id").asText().equals(r.me));
                    s.put("institute_reviews", Store.M.createObjectNode().put("institute_id", id).put("user_id", r.me)
                            .put("rating_number", rating).put("created", now));
                } else {
                    return Api.fail("type must be 1 (comment) or 2 (rating)");
                }
                return Api.ok(instituteJson(i, r.me));
            }
            case "getMajors": {
                ArrayNode arr = Store.M.createArrayNode();
                String one = r.str("major_id");
                for (ObjectNode m : s.all("majors"))
                    if (one.isEmpty() || one.equals(Store.id(m))) arr.add(majorJson(m, r.me, !one.isEmpty()));
                if (!one.isEmpty() && arr.size() == 0) return Api.fail("major not found");
                return Api.ok(arr);
            }
            case "majorCommentOrLike": {
                ObjectNode m = s.get("majors", r.str("major_id")).orElseThrow(() -> new Api.Fail("major not found"));
                String id = Store.id(m);
                int type = r.num("type", 0);
                if (type == 2 || type == 4) {
                    s.col("major_likes").values().removeIf(l -> l.path("major_id").asText().equals(id) && l.path("user_id").asText().equals(r.me));
                    if (type == 2) s.put("major_likes", Store.M.createObjectNode().put("major_id", id).put("user_id", r.me));
                } else if (type == 1) {
                    if (r.str("comment").isBlank()) return Api.fail("the comment is empty");
                    s.put("major_comments", Store.M.createObjectNode().put("major_id", id).put("user_id", r.me)
                            .put("comment", r.str("comment")).put("created", System.currentTimeMillis()));
                } else {
                    return Api.fail("type must be 1 (comment), 2 (like) or 4 (unlike)");
                }
                return Api.ok(majorJson(m, r.me, false));
            }
            case "getMajorCommentOrLike": {
                String id = s.get("majors", r.str("major_id")).map(Store::id).orElseThrow(() -> new Api.Fail("major not found"));
                List<ObjectNode> list = new ArrayList<>();
                for (ObjectNode c : s.all("major_comments")) if (c.path("major_id").asText().equals(id)) list.add(c);
                list.sort((a, b) -> Long.compare(a.path("created").asLong(), b.path("created").asLong()));
                ArrayNode arr = Store.M.createArrayNode();
                for (ObjectNode c : list) {
                    ObjectNode o = s.userJson(c.path("user_id").asText());
                    if (o == null) continue;
                    arr.add(o.put("major_id", id).put("comment", c.path("comment").asText()).put("created", c.path("created").asLong()));
                }
                return Api.ok(arr);
            }
            case "getKankorResult": {
                String k = r.str("keyword").trim().toLowerCase(Locale.ROOT);
                if (k.length() < 3) return Api.fail("type at least 3 letters");
                List<ObjectNode> hits = new ArrayList<>();
                for (ObjectNode x : s.all("kankor_results"))
                    for (String f : new String[]{"name", "lastName", "father_name", "id_no"})
                        if (x.path(f).asText("").toLowerCase(Locale.ROOT).contains(k)) { hits.add(x); break; }
                List<ObjectNode> page = Api.page(hits, Api.page(r.str("page")), 20);
                if (page.isEmpty()) return Api.ok(null);
                ArrayNode arr = Store.M.createArrayNode();
                page.forEach(arr::add);
                return Api.ok(arr);
            }
            default:
                return null;
        }
    }

    private ObjectNode instituteJson(ObjectNode i, String viewer) {
        ObjectNode o = i.deepCopy();
        String id = Store.id(i);
        double sum = 0;
        int n = 0;
        boolean mine = false;
        for (ObjectNode v : s.col("institute_reviews").values())
            if (v.path("institute_id").asText().equals(id)) {
                sum += v.path("rating_number").asDouble();
                n++;
                mine |= v.path("user_id").asText().equals(viewer);
            }
        o.put("comments_count", s.count("institute_comments", "institute_id", id));
        o.put("reviews_average", n == 0 ? 0 : Math.round(sum / n * 10) / 10.0);
        o.put("currentUserReviewed", mine);
        if (!o.has("status")) o.put("status", 1);
        return o;
    }

    private ObjectNode majorJson(ObjectNode m, String viewer, boolean details) {
        ObjectNode o = m.deepCopy();
        String id = Store.id(m);
        if (!details) o.remove("description");
        int likes = 0;
        boolean liked = false;
        for (ObjectNode l : s.col("major_likes").values())
            if (l.path("major_id").asText().equals(id)) {
                likes++;
                liked |= l.path("user_id").asText().equals(viewer);
            }
        o.put("likes_count", likes);
        o.put("comments_count", s.count("major_comments", "major_id", id));
        o.put("currentUserLiked", liked);
        return o;
    }
}
