package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Notifications and credit (notes/api.md 3.7, 3.11): the balance, requests, rewards and the
 * notification list itself are answered by Api; this area adds N4 getExamSubjecOrBundle, which
 * gives the notification list the titles of the exams its challenge rows point at.
 */
final class ApiCredit implements Api.Area {
    private final Store s;

    ApiCredit(Store s) {
        this.s = s;
    }

    @Override
    public JsonNode call(Api.Req r) {
        if (!r.name.equals("getExamSubjecOrBundle")) return null;
        ArrayNode out = Store.M.createArrayNode();
        for (JsonNode id : r.b.path("exam_id")) {
            ObjectNode e = s.col("exams").get(id.asText());
            if (e == null) continue;
            ObjectNode o = out.addObject();
            o.put("_id", Store.id(e)).put("exam_id", Store.id(e));
            for (String k : new String[]{"title", "type", "description", "user_id", "ref_id"}) if (e.has(k)) o.set(k, e.get(k));
        }
        return Api.ok(out);
    }
}
