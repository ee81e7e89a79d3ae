package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The feed's calls that Api itself does not answer (notes/api.md 3.5): the comment box's sticker
 * packs (type 1) and GIFs (type 2), seeded as sticker_categories. Their image files (icons and
 * stickers, relative to public/uploads/sticker/) are drawn into the server's file root at start:
 * a small disc in a colour taken from the file's name.
 */
final class ApiFeed implements Api.Area {
    private final Store s;

    ApiFeed(Store s, Path files) {
        this.s = s;
        try {
            for (ObjectNode c : s.all("sticker_categories")) {
                write(files, c.path("cat_icon").asText(""));
                for (JsonNode st : c.path("stickers")) write(files, st.path("url").asText(""));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("sticker files not written", e);
        }
    }

    @Override
    public JsonNode call(Api.Req r) {
        if (!r.name.equals("getStickers")) return null;
        int type = r.num("type", 1);
        if (type != 1 && type != 2) return Api.fail("type must be 1 (stickers) or 2 (GIFs)");
        java.util.List<ObjectNode> list = new java.util.ArrayList<>();
        for (ObjectNode c : s.all("sticker_categories")) if (c.path("type").asInt(1) == type) list.add(c);
        ArrayNode arr = Store.M.createArrayNode();
        for (ObjectNode c : Api.page(list, Api.page(String.valueOf(r.num("page", 1))), Store.PAGE))
            arr.add(c.deepCopy().put("cat_length", c.path("stickers").size()));
        return Api.ok(arr);
    }

    private static void write(Path files, String rel) throws IOException {
        if (rel.isEmpty()) return;
        Path f = files.resolve("public/uploads/sticker/" + rel).normalize();
        if (!f.startsWith(files) || Files.exists(f)) return;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((rel.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, rel.endsWith(".gif") ? "gif" : "png", o);
        Files.createDirectories(f.getParent());
        Files.write(f, o.toByteArray());
    }
}
