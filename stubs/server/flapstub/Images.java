package flapstub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Small PNG images made from their names (a two-colour gradient picked by the name), served at img/<name>.png. */
final class Images {
    static final int WIDTH = 320;
    static final int HEIGHT = 200;
    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    private Images() {
    }

    /** The image of the name ("tech-1.png"); null for names that aren't png files. */
    static byte[] png(String name) {
        if (!name.endsWith(".png") || name.length() <= 4) {
            return null;
        }
        return cache.computeIfAbsent(name, Images::make);
    }

    private static byte[] make(String name) {
        int h = name.hashCode();
        int[] from = {64 + (h & 0x7f), 64 + ((h >> 7) & 0x7f), 64 + ((h >> 14) & 0x7f)};
        int[] to = {255 - from[1] / 2, 255 - from[2] / 2, 255 - from[0] / 2};
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < HEIGHT; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < WIDTH; x++) {
                    int t = (x + y) * 255 / (WIDTH + HEIGHT);
                    for (int c = 0; c < 3; c++) {
                        raw.write(from[c] + (to[c] - from[c]) * t / 255);
                    }
                }
            }
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
                raw.writeTo(z);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(ihdr);
            header.writeInt(WIDTH);
            header.writeInt(HEIGHT);
            header.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, truecolour, deflate, no filter, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", deflated.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
