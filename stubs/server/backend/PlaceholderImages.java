package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The stand-in server's pictures: for an image key, a 96x96 PNG holding one solid shape (circle,
 * rounded square or diamond) whose shape and colour follow from the key, so different keys look
 * different and the same key always looks the same.
 */
final class PlaceholderImages {

    private static final int SIZE = 96;

    private PlaceholderImages() {
    }

    static byte[] png(String key) throws IOException {
        int hash = key.hashCode();
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(((hash >>> 8) & 0xFFFF) / 65536f, 0.55f + (hash & 0x3F) / 256f, 0.9f));
        int m = 8, w = SIZE - 2 * m;
        switch (Math.floorMod(hash, 3)) {
            case 0:
                g.fillOval(m, m, w, w);
                break;
            case 1:
                g.fillRoundRect(m, m, w, w, 24, 24);
                break;
            default:
                g.fillPolygon(new int[]{SIZE / 2, SIZE - m, SIZE / 2, m}, new int[]{m, SIZE / 2, SIZE - m, SIZE / 2}, 4);
                break;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
