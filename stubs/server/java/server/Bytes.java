// Replacement server (a stand-in for the app's HTTPS back end, for the app's tests and start):
// byte-level helpers - multipart parsing, a tiny PNG encoder, mime guessing.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Bytes {

    private Bytes() {
    }

    /** One part of a multipart/form-data body. */
    record Part(String name, String filename, String contentType, byte[] data) {
    }

    /**
     * Returns the first part of a multipart body, or null. The boundary comes from the
     * Content-Type header, or from the body's first line when the header has none.
     */
    static Part firstPart(String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = p.substring(9).replace("\"", "");
                }
            }
        }
        // With no boundary in the header, the body's first line is taken as the delimiter if it
        // starts with "--" and is at least three bytes long. For example, a body starting
        // "--xyz\r\n" gives boundary "xyz".
        if (boundary == null) {
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (eol < 3 || body[0] != '-' || body[1] != '-') {
                return null;
            }
            boundary = new String(body, 2, eol - 2, StandardCharsets.ISO_8859_1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        if (start < 0) {
            return null;
        }
        int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
        int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
        if (headStart < 2 || headEnd < 0) {
            return null;
        }
        String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
        int dataStart = headEnd + 4;
        int dataEnd = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
        // A part with no closing delimiter is not refused: its data runs to the end of the body.
        if (dataEnd < 0) {
            dataEnd = body.length;
        }
        byte[] data = new byte[dataEnd - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        String name = null;
        String filename = null;
        String type = null;
        for (String line : head.split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = param(line, "name");
                filename = param(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        return new Part(name, filename, type, data);
    }

    private static String param(String header, String key) {
        // Splitting on ";" ignores quoting, so a quoted filename that contains ";" is cut at that
        // point. Every quote character is then dropped from the value.
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return p.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A mime type from a file name's extension; application/octet-stream when unknown. */
    static String mimeOf(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".doc")) return "application/msword";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        return "application/octet-stream";
    }

    /** Pixel colour (0xRRGGBB) for a coordinate. */
    interface Painter {
        int rgb(int x, int y);
    }

    /** Encodes an RGB image as PNG (8 bit, no interlace). */
    static byte[] png(int w, int h, Painter painter) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each row starts with filter byte 0 (no filtering), followed by three bytes per
            // pixel. That matches colour type 2 and bit depth 8 in the IHDR chunk below.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = painter.rgb(x, y);
                raw.write(c >> 16 & 255);
                raw.write(c >> 8 & 255);
                raw.write(c & 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A 64x64 head-and-shoulders silhouette on a colour derived from the key. */
    static byte[] avatarPng(String key) {
        int hash = key == null ? 0 : key.hashCode();
        int bg = 0x404040 | (hash & 0x7f7f7f);
        return png(64, 64, (x, y) -> {
            double hx = x - 31.5;
            double hy = y - 24;
            double bx = (x - 31.5) / 24;
            double by = (y - 66) / 26.0;
            return hx * hx + hy * hy <= 144 || bx * bx + by * by <= 1 ? 0xf2f2f2 : bg;
        });
    }

    /** A 96x64 picture with a play triangle, used as a video thumbnail and as seeded images. */
    static byte[] picturePng(String key) {
        int hash = key == null ? 0 : key.hashCode();
        int top = 0x3060a0 ^ (hash & 0x1f3f1f);
        return png(96, 64, (x, y) -> {
            boolean play = x >= 38 && x <= 62 && Math.abs(y - 32) <= (62 - x) * 0.6;
            if (play) {
                return 0xffffff;
            }
            return y < 40 ? top : 0x2e7d32 ^ (hash >> 8 & 0x0f0f0f);
        });
    }
}
