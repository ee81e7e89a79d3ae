package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Tests, study, forms and results (notes/api.md 3.8, E1-E13): subjects, questions with choices,
 * forms ("bundles") bought or subscribed with the balance, exams and their results, bookmarks
 * ("reviews") and reading positions ("pins"). Source types: 1 subject, 2 form; exam types: 2
 * subject, 3 form. Question banks are paged ten a page.
 */
final class ApiStudy implements Api.Area {
    private final Store s;
    private final Random random = new Random();

    ApiStudy(Store s) {
        this.s = s;
    }

    @Override
    public JsonNode call(Api.Req r) {
        switch (r.name) {
            case "getUserChallengeSources": {
                ObjectNode d = Store.M.createObjectNode();
                ArrayNode subjects = d.putArray("subjects"), bundles = d.putArray("bundles");
                for (ObjectNode x : s.all("subjects")) subjects.add(subjectJson(x, r.me));
                for (ObjectNode b : s.all("bundles")) if (subscribed(r.me, Store.id(b))) bundles.add(bundleJson(b, r.me));
                return Api.ok(d);
            }
            case "getUserSubjects": {
                ObjectNode d = Store.M.createObjectNode();
                ArrayNode subjects = d.putArray("subjects");
                for (ObjectNode x : s.all("subjects")) subjects.add(subjectJson(x, r.me));
                d.set("pinned", pins(r.me, 1));
                return Api.ok(d);
            }
            case "getQuestionBundles": {
                ObjectNode d = Store.M.createObjectNode();
                ArrayNode sub = d.putArray("subscribed-bundles"), other = d.putArray("unsubscribed-bundle");
                for (ObjectNode b : s.all("bundles")) (subscribed(r.me, Store.id(b)) ? sub : other).add(bundleJson(b, r.me));
                d.set("pinned", pins(r.me, 2));
                return Api.ok(d);
            }
            case "subscribeBundle": {
                ObjectNode b = bundle(r.str("bundle_id"));
                ObjectNode u = s.get("users", r.me).orElseThrow(() -> new Api.Fail("user not found"));
                double price = b.path("price").asDouble(0), balance = u.path("balance").asDouble(0);
                if (!subscribed(r.me, Store.id(b))) {
                    if (price > 0 && balance < price) return Api.fail("not enough credit");
                    u.put("balance", balance - price);
                    s.put("bundle_subscriptions", Store.M.createObjectNode().put("user_id", r.me).put("bundle_id", Store.id(b))
                            .put("price", price).put("created", System.currentTimeMillis()));
                }
                return Api.ok(Store.M.createObjectNode().put("bundle_id", Store.id(b)).put("subscribe", 1)
                        .put("balance", u.path("balance").asDouble(0)));
            }
            case "getUserSubjectQuestions":
                return Api.ok(Store.M.createObjectNode().set("questions", page(source(1, r.str("subject_id"), r.me), r.num("page", 1))));
            case "getUserBundleQuestions":
                return Api.ok(Store.M.createObjectNode().set("questions", page(source(2, r.str("bundle_id"), r.me), r.num("page", 1))));
            case "addRemovePin": {
                int type = sourceType(r);
                List<ObjectNode> qs = source(type, r.str("ref_id"), r.me);
                int at = indexOf(qs, r.str("question_id"));
                if (at < 0) return Api.fail("question not found in this source");
                ObjectNode pin = find("pins", r.me, r.str("ref_id"), null);
                if (pin == null) pin = s.put("pins", Store.M.createObjectNode().put("user_id", r.me).put("ref_id", r.str("ref_id")));
                pin.put("type", type).put("question_id", r.str("question_id")).put("page", at / Store.PAGE + 1)
                        .put("percentage", (at + 1) * 100.0 / qs.size()).put("updated", System.currentTimeMillis());
                return Api.ok(pinJson(pin));
            }
            case "addRemoveReview": {
                int type = sourceType(r), action = r.num("action", 0);
                if (action != 1 && action != 2) return Api.fail("action must be 1 (add) or 2 (remove)");
                ObjectNode review = find("reviews", r.me, r.str("ref_id"), r.str("question_id"));
                if (action == 2) {
                    if (review == null) return Api.fail("this question is not bookmarked");
                    s.col("reviews").remove(Store.id(review));
                    return Api.ok(Store.M.createObjectNode().put("question_id", r.str("question_id")).put("action", 2));
                }
                int at = indexOf(source(type, r.str("ref_id"), r.me), r.str("question_id"));
                if (at < 0) return Api.fail("question not found in this source");
                if (review == null) review = s.put("reviews", Store.M.createObjectNode().put("user_id", r.me).put("ref_id", r.str("ref_id"))
                        .put("question_id", r.str("question_id")).put("type", type).put("page", at / Store.PAGE + 1)
                        .put("created", System.currentTimeMillis()));
                return Api.ok(review);
            }
            case "getReviewQuestions": {
                ArrayNode qs = Store.M.createArrayNode(), subjects = Store.M.createArrayNode();
                List<String> seen = new ArrayList<>();
                for (ObjectNode v : s.all("reviews")) {
                    if (!v.path("user_id").asText().equals(r.me)) continue;
                    ObjectNode q = s.col("questions").get(v.path("question_id").asText());
                    if (q == null) continue;
                    qs.add(questionJson(q, true).put("review_type", v.path("type").asInt()).put("review_page", v.path("page").asInt(1))
                            .put("review_ref_id", v.path("ref_id").asText()));
                    ObjectNode subject = s.col("subjects").get(v.path("ref_id").asText());
                    if (subject != null && !seen.contains(Store.id(subject))) {
                        seen.add(Store.id(subject));
                        subjects.add(subjectJson(subject, r.me));
                    }
                }
                ObjectNode d = Store.M.createObjectNode();
                d.set("reviewQuestions", qs);
                d.set("subject", subjects);
                return Api.ok(d);
            }
            case "exam": {
                int type = r.num("type", 0);
                if (type != 2 && type != 3) return Api.fail("type must be 2 (subject) or 3 (form)");
                List<ObjectNode> pool = new ArrayList<>(source(type - 1, r.str("ref_id"), r.me));
                boolean challenge = r.num("is_challenge", 0) == 1;
                if (challenge && pool.size() < 10) return Api.fail("you can't challenge on this subject");
                if (pool.isEmpty()) return Api.fail("there are no questions for this test");
                Collections.shuffle(pool, random);
                ArrayNode ids = Store.M.createArrayNode();
                for (ObjectNode q : pool.subList(0, Math.min(pool.size(), Math.max(1, r.num("total_question", 20))))) ids.add(Store.id(q));
                long now = System.currentTimeMillis();
                ObjectNode e = Store.M.createObjectNode().put("user_id", r.me).put("type", type).put("ref_id", r.str("ref_id"))
                        .put("title", r.str("title")).put("description", r.str("description")).put("is_challenge", challenge ? 1 : 0)
                        .put("to_user_id", r.str("to_user_id")).put("total_question", ids.size()).put("created", now).put("updated", now);
                e.set("questions", ids);
                return Api.ok(examJson(s.put("exams", e), null));
            }
            case "examResult": {
                ObjectNode e = exam(r.str("exam_id"));
                if (!e.path("user_id").asText().equals(r.me) && !e.path("to_user_id").asText().equals(r.me))
                    return Api.fail("this exam is not yours");
                if (result(Store.id(e), r.me) != null) return Api.fail("this exam's result was already sent");
                List<String> ids = new ArrayList<>();
                for (JsonNode id : e.path("questions")) ids.add(id.asText());
                ArrayNode answers = Store.M.createArrayNode();
                int correct = 0;
                double score = 0;
                for (JsonNode a : r.b.path("questions")) {
                    String qid = a.path("question_id").asText();
                    if (!ids.contains(qid)) return Api.fail("question " + qid + " is not in this exam");
                    ObjectNode q = s.col("questions").get(qid);
                    int choice = a.path("user_choice_index").asInt(-1);
                    boolean right = choice == q.path("correct_choice_index").asInt();
                    double points = right ? scoreOf(q) : 0;
                    if (right) correct++;
                    score += points;
                    answers.addObject().put("question_id", qid).put("user_choice_index", choice).put("score", points);
                }
                long now = System.currentTimeMillis();
                ObjectNode res = Store.M.createObjectNode().put("exam_id", Store.id(e)).put("user_id", r.me).put("total_correct", correct)
                        .put("total_question", e.path("questions").size()).put("total_score", score).put("exam_time", r.b.path("exam_time").asLong(0))
                        .put("offline", r.num("offline", 0)).put("left_challenge", r.num("left_challenge", 0)).put("created", now);
                res.set("answers", answers);
                s.put("exam_results", res);
                ObjectNode u = s.col("users").get(r.me);
                u.put("total_score", u.path("total_score").asDouble(0) + score);
                return Api.ok(examJson(e, res));
            }
            case "getUserExamDetails": {
                List<ObjectNode> mine = new ArrayList<>();
                for (ObjectNode res : s.all("exam_results")) if (res.path("user_id").asText().equals(r.str("user_id"))) mine.add(res);
                mine.sort((a, b) -> Long.compare(b.path("created").asLong(), a.path("created").asLong()));
                ArrayNode out = Store.M.createArrayNode();
                for (ObjectNode res : mine) {
                    ObjectNode e = s.col("exams").get(res.path("exam_id").asText());
                    if (e != null) {
                        ObjectNode o = examJson(e, res);
                        o.remove("questions");
                        out.add(o);
                    }
                }
                return Api.ok(out);
            }
            case "getExamResult": {
                ObjectNode e = exam(r.str("exam_id"));
                ObjectNode res = result(Store.id(e), r.str("user_id"));
                if (res == null) return Api.fail("there is no result of this exam");
                ObjectNode d = Store.M.createObjectNode();
                ObjectNode full = examJson(e, res);
                d.set("questions", full.get("questions"));
                d.set("exam", full);
                return Api.ok(d);
            }
            default:
                return null;
        }
    }

    // ---- sources ----
    private ObjectNode bundle(String id) {
        return s.get("bundles", id).orElseThrow(() -> new Api.Fail("form not found"));
    }
    private ObjectNode exam(String id) {
        return s.get("exams", id).orElseThrow(() -> new Api.Fail("exam not found"));
    }
    private boolean subscribed(String uid, String bundleId) {
        for (ObjectNode x : s.all("bundle_subscriptions"))
            if (x.path("user_id").asText().equals(uid) && x.path("bundle_id").asText().equals(bundleId)) return true;
        return false;
    }
    private static int sourceType(Api.Req r) {
        int type = r.num("type", 0);
        if (type != 1 && type != 2) throw new Api.Fail("type must be 1 (subject) or 2 (form)");
        return type;
    }
    /** the questions of a subject (type 1) or of a form the user subscribed to (type 2), in order */
    private List<ObjectNode> source(int type, String refId, String uid) {
        List<ObjectNode> qs = new ArrayList<>();
        if (type == 1) {
            s.get("subjects", refId).orElseThrow(() -> new Api.Fail("subject not found"));
            for (ObjectNode q : s.all("questions")) if (q.path("subject_id").asText().equals(refId)) qs.add(q);
        } else {
            ObjectNode b = bundle(refId);
            if (!subscribed(uid, refId)) throw new Api.Fail("subscribe to this form first");
            for (JsonNode id : b.path("questions")) s.get("questions", id.asText()).ifPresent(qs::add);
        }
        return qs;
    }
    private static int indexOf(List<ObjectNode> qs, String questionId) {
        for (int i = 0; i < qs.size(); i++) if (Store.id(qs.get(i)).equals(questionId)) return i;
        return -1;
    }
    private ArrayNode page(List<ObjectNode> qs, int page) {
        ArrayNode out = Store.M.createArrayNode();
        int p = Math.max(1, page);
        for (ObjectNode q : Api.page(qs, p, Store.PAGE)) out.add(questionJson(q, true).put("page", p));
        return out;
    }
    private static double scoreOf(ObjectNode q) {
        double score = q.path("score").asDouble(0);
        return score > 0 ? score : 1;
    }

    // ---- per-user records ----
    /** a user's pin (questionId null) or bookmark of a source */
    private ObjectNode find(String col, String uid, String refId, String questionId) {
        for (ObjectNode x : s.all(col))
            if (x.path("user_id").asText().equals(uid) && x.path("ref_id").asText().equals(refId)
                    && (questionId == null || x.path("question_id").asText().equals(questionId))) return x;
        return null;
    }
    private ArrayNode pins(String uid, int type) {
        ArrayNode out = Store.M.createArrayNode();
        for (ObjectNode p : s.all("pins")) if (p.path("user_id").asText().equals(uid) && p.path("type").asInt() == type) out.add(pinJson(p));
        return out;
    }
    private static ObjectNode pinJson(ObjectNode p) {
        return Store.M.createObjectNode().put("ref_id", p.path("ref_id").asText()).put("question_id", p.path("question_id").asText())
                .put("page", p.path("page").asInt(1)).put("percentage", p.path("percentage").asDouble(0));
    }
    private ArrayNode reviewIds(String uid, String refId) {
        ArrayNode out = Store.M.createArrayNode();
        for (ObjectNode v : s.all("reviews"))
            if (v.path("user_id").asText().equals(uid) && v.path("ref_id").asText().equals(refId)) out.add(v.path("question_id").asText());
        return out;
    }
    private ObjectNode result(String examId, String uid) {
        for (ObjectNode x : s.all("exam_results"))
            if (x.path("exam_id").asText().equals(examId) && x.path("user_id").asText().equals(uid)) return x;
        return null;
    }

    // ---- JSON shapes (api.md 2.6-2.8) ----
    private ObjectNode subjectJson(ObjectNode x, String uid) {
        ObjectNode o = x.deepCopy();
        o.put("count", s.count("questions", "subject_id", Store.id(x)));
        o.set("review", reviewIds(uid, Store.id(x)));
        return o;
    }
    private ObjectNode bundleJson(ObjectNode b, String uid) {
        ObjectNode o = b.deepCopy();
        o.remove("questions");
        o.put("count", b.path("questions").size());
        o.put("subscribe", subscribed(uid, Store.id(b)) ? 1 : 0);
        o.set("review", reviewIds(uid, Store.id(b)));
        if (!o.has("price")) o.put("price", 0);
        return o;
    }
    private ObjectNode questionJson(ObjectNode q, boolean withAnswer) {
        ObjectNode o = q.deepCopy();
        if (!withAnswer) o.remove("correct_choice_index");
        ObjectNode subject = s.col("subjects").get(q.path("subject_id").asText());
        if (subject != null) o.put("subject", subject.path("title_dr").asText(""));
        return o;
    }
    /** Exam with its questions; with a result, the result's totals and each question's user_choice_index */
    private ObjectNode examJson(ObjectNode e, ObjectNode res) {
        ObjectNode o = e.deepCopy();
        ArrayNode qs = o.putArray("questions");
        for (JsonNode id : e.path("questions")) {
            ObjectNode q = s.col("questions").get(id.asText());
            if (q == null) continue;
            ObjectNode j = questionJson(q, true);
            if (res != null) {
                j.put("user_choice_index", -1); // "score" stays the question's weight
                for (JsonNode a : res.path("answers"))
                    if (a.path("question_id").asText().equals(id.asText()))
                        j.put("user_choice_index", a.path("user_choice_index").asInt(-1));
            }
            qs.add(j);
        }
        o.put("exam_id", Store.id(e));
        if (res != null) {
            for (String k : new String[]{"total_correct", "total_question", "total_score", "exam_time"}) o.set(k, res.get(k));
            o.put("examed", 1);
            o.put("updated", res.path("created").asLong());
        }
        return o;
    }
}
