// Stand-in for the app's own server (api.stationapp.example), which cannot be had; see StubServer.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server: the files it serves by URL, kept in memory. Uploaded images
 * (avatars, post photos, chat images) with a scaled-down thumbnail, plain pictures it draws
 * itself (question options, station covers, the advert, the system notice picture), and the
 * update package, deterministic bytes per build number.
 */
class Media {

    /** Size of the update package: 3 MB. */
    static final int PACKAGE_SIZE = 3 * 1024 * 1024;

    private static final int THUMB_MAX = 200;

    static class Blob {
        final String contentType;
        final byte[] bytes;

        Blob(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A stored image: paths of the picture and its thumbnail, with their sizes. */
    static class Image {
        String path;
        String thumbPath;
        int width;
        int height;
        int thumbWidth;
        int thumbHeight;
    }

    private final Map<String, Blob> blobs = new HashMap<String, Blob>();
    private final Map<Integer, byte[]> packages = new HashMap<Integer, byte[]>();
    private int next = 1;

    void reset() {
        blobs.clear();
        next = 1;
    }

    Blob get(String path) {
        return blobs.get(path);
    }

    /**
     * Stores uploaded bytes. When they decode as an image the thumbnail is the picture scaled to
     * at most 200 pixels a side (JPEG); otherwise both URLs serve the bytes as they came, with
     * sizes 0.
     */
    Image storeUpload(byte[] bytes) {
        int n = next++;
        Image image = new Image();
        BufferedImage picture = null;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            picture = null;
        }
        String type = contentType(bytes);
        image.path = "/media/u/" + n + extension(type);
        blobs.put(image.path, new Blob(type, bytes));
        if (picture == null) {
            image.thumbPath = image.path;
            return image;
        }
        image.width = picture.getWidth();
        image.height = picture.getHeight();
        double scale = Math.min(1.0, (double) THUMB_MAX / Math.max(image.width, image.height));
        image.thumbWidth = Math.max(1, (int) Math.round(image.width * scale));
        image.thumbHeight = Math.max(1, (int) Math.round(image.height * scale));
        BufferedImage thumb = new BufferedImage(image.thumbWidth, image.thumbHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, image.thumbWidth, image.thumbHeight, null);
        g.dispose();
        image.thumbPath = "/media/u/" + n + "-thumb.jpg";
        blobs.put(image.thumbPath, new Blob("image/jpeg", encode(thumb, "jpg")));
        return image;
    }

    /**
     * A plain picture of the given size and "#RRGGBB" color with a lighter band across it,
     * drawn once and kept under /media/gen/.
     */
    String drawn(String name, int width, int height, String color) {
        String path = "/media/gen/" + name + "-" + width + "x" + height + ".png";
        if (!blobs.containsKey(path)) {
            Color base = Color.decode(color);
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(base);
            g.fillRect(0, 0, width, height);
            g.setColor(base.brighter());
            g.fillRect(0, height / 3, width, height / 3);
            g.dispose();
            blobs.put(path, new Blob("image/png", encode(picture, "png")));
        }
        return path;
    }

    private static byte[] encode(BufferedImage picture, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static String extension(String contentType) {
        if ("image/jpeg".equals(contentType)) {
            return ".jpg";
        }
        if ("image/png".equals(contentType)) {
            return ".png";
        }
        if ("image/gif".equals(contentType)) {
            return ".gif";
        }
        return ".bin";
    }

    /** The update package of a build: 3 MB from a xorshift generator seeded with the build. */
    synchronized byte[] packageBytes(int build) {
        byte[] bytes = packages.get(build);
        if (bytes == null) {
            bytes = new byte[PACKAGE_SIZE];
            long x = 0x9E3779B97F4A7C15L ^ build;
            for (int i = 0; i < bytes.length; i += 8) {
                x ^= x << 13;
                x ^= x >>> 7;
                x ^= x << 17;
                for (int j = 0; j < 8 && i + j < bytes.length; j++) {
                    bytes[i + j] = (byte) (x >>> (8 * j));
                }
            }
            packages.put(build, bytes);
        }
        return bytes;
    }

    static String md5Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
