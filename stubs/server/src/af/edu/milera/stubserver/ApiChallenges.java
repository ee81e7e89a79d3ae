package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Challenges (notes/api.md 3.9, N5 and 4.4): the challenged user loads the challenger's exam and
 * starts the live challenge (the challenger hears start-challenge on the socket), offline results
 * reach the other player as notifications (type 4 to the challenged, type 7 back to the
 * challenger), a pending challenge can be rejected, and both players' results are read back.
 * Exams, questions and results are the study area's collections ("exams", "questions",
 * "exam_results"); challenge records ("challenges", _id = exam id) count into profile stats.
 */
final class ApiChallenges implements Api.Area {
    private final Store s;
    private final Sockets sockets;
    /** every area: a challenge's examResult is stored by the area that stores results, then followed up here */
    private final List<Api.Area> areas;

    ApiChallenges(Store s, Sockets sockets, List<Api.Area> areas) {
        this.s = s;
        this.sockets = sockets;
        this.areas = areas;
        sockets.challenges = this;
    }

    @Override
    public JsonNode call(Api.Req r) throws java.io.IOException {
        switch (r.name) {
            case "getExamQuestions": {
                ObjectNode e = exam(r.str("exam_id"));
                if (!r.me.equals(e.path("user_id").asText()) && !r.me.equals(e.path("to_user_id").asText()))
                    return Api.fail("this challenge is not yours");
                return Api.ok(examJson(e, null));
            }
            case "startChallenge": {
                ObjectNode e = exam(r.str("exam_id"));
                String me = r.str("from_user_id"), challenger = r.str("to_user_id");
                if (!me.equals(r.me) || !me.equals(e.path("to_user_id").asText())) return Api.fail("this challenge is not for you");
                if (!challenger.equals(e.path("user_id").asText())) return Api.fail("this user did not send the challenge");
                if (s.busy.contains(challenger)) return Api.fail("the challenger is busy");
                challenge(e).put("status", 1);
                setStatus(me, 4, Store.id(e), 1);
                s.busy.add(me);
                s.busy.add(challenger);
                ObjectNode d = Store.M.createObjectNode().put("exam_id", Store.id(e)).put("from_user_id", me).put("to_user_id", challenger);
                sockets.emitTo(challenger, "start-challenge", Sockets.ok().set("data", d));
                sockets.statusChanged(me);
                sockets.statusChanged(challenger);
                return Api.ok(d);
            }
            case "rejectChallengeNotification": {
                ObjectNode e = exam(r.str("ref_id"));
                if (!r.me.equals(e.path("to_user_id").asText())) return Api.fail("this challenge is not for you");
                rejected(e);
                return Api.ok(Store.M.createObjectNode().put("ref_id", Store.id(e)).put("challenge_status", 2));
            }
            case "getChallengeExamResult": {
                ObjectNode e = exam(r.str("exam_id"));
                ArrayNode out = Store.M.createArrayNode();
                for (ObjectNode res : s.all("exam_results"))
                    if (res.path("exam_id").asText().equals(Store.id(e))) {
                        ObjectNode x = examJson(e, res);
                        out.addObject().set("questions", x.remove("questions"));
                        ((ObjectNode) out.get(out.size() - 1)).set("exam", x);
                    }
                return Api.ok(out);
            }
            case "examResult": {
                ObjectNode e = s.col("exams").get(r.str("exam_id"));
                if (e == null || e.path("is_challenge").asInt() != 1) return null;
                JsonNode answer = null;
                for (Api.Area a : areas) if (a != this && (answer = a.call(r)) != null) break;
                if (answer != null && answer.path("success").asBoolean()) resultSent(e, r);
                return answer;
            }
            default:
                return null;
        }
    }

    /** what a challenge result tells the other player */
    private void resultSent(ObjectNode e, Api.Req r) {
        String challenger = e.path("user_id").asText(), challenged = e.path("to_user_id").asText(), id = Store.id(e);
        boolean offline = r.num("offline", 0) == 1, left = r.num("left_challenge", 0) == 1;
        if (r.me.equals(challenger) && offline && !left) {
            challenge(e);
            if (notification(challenged, 4, id) == null) s.notify(challenged, 4, id, challenger, e.path("title").asText("")).put("challenge_status", 0);
        } else if (r.me.equals(challenged)) {
            challenge(e).put("status", 1);
            setStatus(challenged, 4, id, 1);
            if (offline) {
                ObjectNode n = s.notify(challenger, 7, id, challenged, e.path("title").asText(""));
                if (n != null) n.put("challenge_status", 1);
            }
        }
    }

    /** the challenged user turned the challenge down: status 2, and a type-7 notification (status 2) to the challenger */
    void rejected(ObjectNode e) {
        String challenger = e.path("user_id").asText(), challenged = e.path("to_user_id").asText();
        challenge(e).put("status", 2);
        setStatus(challenged, 4, Store.id(e), 2);
        ObjectNode n = s.notify(challenger, 7, Store.id(e), challenged, e.path("title").asText(""));
        if (n != null) n.put("challenge_status", 2);
    }

    /** the challenger withdrew a pending challenge: the challenged user's notification goes */
    void withdrawn(ObjectNode e) {
        s.col("notifications").values().removeIf(n -> n.path("type").asInt() == 4 && n.path("ref_id").asText().equals(Store.id(e))
                && n.path("owner").asText().equals(e.path("to_user_id").asText()) && n.path("challenge_status").asInt(0) == 0);
    }

    /** the challenge record (status 0 pending, 1 accepted or done, 2 rejected), made on first use */
    ObjectNode challenge(ObjectNode e) {
        ObjectNode c = s.col("challenges").get(Store.id(e));
        if (c == null) c = s.put("challenges", Store.M.createObjectNode().put("_id", Store.id(e)).put("from_user_id", e.path("user_id").asText())
                .put("to_user_id", e.path("to_user_id").asText()).put("status", 0).put("created", System.currentTimeMillis()));
        return c;
    }

    private ObjectNode notification(String owner, int type, String refId) {
        for (ObjectNode n : s.all("notifications"))
            if (n.path("owner").asText().equals(owner) && n.path("type").asInt() == type && n.path("ref_id").asText().equals(refId)) return n;
        return null;
    }

    private void setStatus(String owner, int type, String refId, int status) {
        for (ObjectNode n : s.all("notifications"))
            if (n.path("owner").asText().equals(owner) && n.path("type").asInt() == type && n.path("ref_id").asText().equals(refId))
                n.put("challenge_status", status).put("updated", System.currentTimeMillis());
    }

    ObjectNode exam(String id) {
        ObjectNode e = s.get("exams", id).orElseThrow(() -> new Api.Fail("exam not found"));
        if (e.path("is_challenge").asInt() != 1) throw new Api.Fail("this exam is not a challenge");
        return e;
    }

    /** Exam (api.md 2.6) with its questions; with a result, owned by the result's user, with its totals and answers */
    private ObjectNode examJson(ObjectNode e, ObjectNode res) {
        ObjectNode o = e.deepCopy();
        ArrayNode qs = o.putArray("questions");
        for (JsonNode qid : e.path("questions")) {
            ObjectNode q = s.col("questions").get(qid.asText());
            if (q == null) continue;
            ObjectNode j = q.deepCopy();
            if (res != null) {
                j.put("user_choice_index", -1).put("score", 0.0);
                for (JsonNode a : res.path("answers"))
                    if (a.path("question_id").asText().equals(qid.asText()))
                        j.put("user_choice_index", a.path("user_choice_index").asInt(-1)).put("score", a.path("score").asDouble(0));
            }
            qs.add(j);
        }
        o.put("exam_id", Store.id(e));
        if (res != null) {
            o.put("user_id", res.path("user_id").asText());
            for (String k : new String[]{"total_correct", "total_question", "total_score", "exam_time", "offline", "left_challenge"}) o.set(k, res.get(k));
            o.put("examed", 1);
        }
        return o;
    }
}
