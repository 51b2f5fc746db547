// Part of the Matrix homeserver stand-in (see Homeserver): the media repository's read side.
// Downloads give the uploaded bytes back with their type and file name; thumbnails scale an
// uploaded image (the "scale" and "crop" methods, PNG out) or, for the server name "identicon",
// draw a small picture from a hash of the media id (what ContentManager.getIdenticonURL names).
package stubs.server.matrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import stubs.server.matrix.Homeserver.Media;
import stubs.server.matrix.Homeserver.MxError;
import stubs.server.matrix.Homeserver.Req;
import stubs.server.matrix.Homeserver.Resp;

/**
 * Serves stored uploads by media id and renders thumbnails. Downloads and image thumbnails look
 * the item up through find, clamp the requested size, scale or crop it with bilinear drawing and
 * re-encode it as PNG; identicons are drawn from the id without any lookup.
 */
final class HsMedia {
    static final String IDENTICON_SERVER = "identicon";

    private HsMedia() {
    }

    private static Media find(Homeserver hs, Req r) {
        // Only this server's own media are found: any other server name gives 404 here, whereas a
        // real homeserver fetches remote media over federation.
        Media m = r.p("server").equals(hs.serverName) ? hs.media.get(r.p("id")) : null;
        if (m == null) throw new MxError(404, "M_NOT_FOUND", "Not found");
        return m;
    }

    static Object download(Homeserver hs, Req r) {
        Media m = find(hs, r);
        Resp resp = new Resp(200, m.type, m.data);
        String name = r.p("name") != null ? r.p("name") : m.name;
        if (name != null) resp.headers.put("Content-Disposition", "inline; filename=\"" + name.replace("\"", "") + "\"");
        return resp;
    }

    static Object thumbnail(Homeserver hs, Req r) throws IOException {
        int w = (int) clamp(r.q("width"), 96), h = (int) clamp(r.q("height"), 96);
        if (IDENTICON_SERVER.equals(r.p("server"))) return png(identicon(r.p("id"), w, h));
        Media m = find(hs, r);
        BufferedImage src = m.type.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(m.data)) : null;
        if (src == null) return new Resp(200, m.type, m.data);
        boolean crop = "crop".equals(r.q("method"));
        double sx = (double) w / src.getWidth(), sy = (double) h / src.getHeight();
        double s = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        if (s >= 1) return new Resp(200, m.type, m.data);
        int tw = Math.max(1, (int) Math.round(src.getWidth() * s)), th = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage out = new BufferedImage(crop ? w : tw, crop ? h : th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, crop ? (w - tw) / 2 : 0, crop ? (h - th) / 2 : 0, tw, th, null);
        g.dispose();
        return png(out);
    }

    private static long clamp(String v, long def) {
        try {
            return v == null ? def : Math.max(1, Math.min(800, Long.parseLong(v)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A 5x5 symmetric pattern in a colour, both taken from the id's hash. */
    private static BufferedImage identicon(String id, int w, int h) {
        byte[] b = id.getBytes(StandardCharsets.UTF_8);
        int hash = 7;
        for (byte x : b) hash = hash * 31 + x;
        Color fg = Color.getHSBColor(((hash >>> 8) & 0xff) / 255f, 0.55f, 0.8f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF0F0F0));
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        float cw = w / 5f, ch = h / 5f;
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 5; y++) {
                if (((hash >>> (x * 5 + y)) & 1) == 0) continue;
                g.fillRect(Math.round(x * cw), Math.round(y * ch), Math.round(cw), Math.round(ch));
                g.fillRect(Math.round((4 - x) * cw), Math.round(y * ch), Math.round(cw), Math.round(ch));
            }
        }
        g.dispose();
        return img;
    }

    private static Resp png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray());
    }
}
