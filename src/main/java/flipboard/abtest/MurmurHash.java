/*
 * Computes a 32-bit MurmurHash2-style hash used for bucketing. Long, Integer, Double and Float
 * values are passed to hashLong as their bits widened to a long, and strings are hashed over their
 * bytes. Any other non-null object is turned into its toString() and the loop runs again to hash
 * that string; null yields 0.
 */
package flipboard.abtest;

public class MurmurHash {

    public static int hashObject(Object object) {
        while (object != null) {
            if (object instanceof Long) {
                return hashLong((Long) object);
            } else if (object instanceof Integer) {
                return hashLong((Integer) object);
            } else if (object instanceof Double) {
                return hashLong(Double.doubleToRawLongBits((Double) object));
            } else if (object instanceof Float) {
                return hashLong(Float.floatToRawIntBits((Float) object));
            } else if (object instanceof String) {
                // getBytes() encodes with the platform default charset, so for non-ASCII text the
                // hash depends on that encoding.
                byte[] data = ((String) object).getBytes();
                final int m = 0x5bd1e995;
                final int r = 24;

                // Initialize the hash from the inverted length
                int numberOfBytes = data.length;
                int h = ~numberOfBytes;

                // Mix 4 bytes at a time into the hash
                int offset = 0;
                int length = numberOfBytes;
                while (length >= 4) {
                    // Bytes are combined in little-endian order, and each is masked with 0xFF so
                    // it is treated as unsigned.
                    int k = (data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) << 8) + ((data[offset + 2] & 0xFF) << 16) + ((data[offset + 3] & 0xFF) << 24);

                    k *= m;
                    k ^= k >>> r;
                    k *= m;

                    h *= m;
                    h ^= k;

                    offset += 4;
                    length -= 4;
                }

                // Handle the last few bytes of the input array
                switch (length) {
                    // The cases fall through on purpose: a 3-byte tail mixes in all three
                    // remaining bytes and then multiplies once.
                    case 3:
                        h ^= data[numberOfBytes - 3] << 16;
                    case 2:
                        h ^= data[numberOfBytes - 2] << 8;
                    case 1:
                        h ^= data[numberOfBytes - 1];
                        h *= m;
                }

                // The final shifts and multiply spread the high bits into the low ones.
                h ^= h >>> 13;
                h *= m;
                h ^= h >>> 15;

                return h;
            } else {
                object = object.toString();
            }
        }
        return 0;
    }

    /**
     * Mixes the low 32 bits, then the high 32 bits, as two 4-byte blocks. Because h starts at
     * zero, the first h *= m leaves it zero, so h equals the first mixed block before the second
     * is folded in.
     */
    private static int hashLong(long l) {
        final int m = 0x5bd1e995;
        final int r = 24;

        // The hash starts at zero
        int h = 0;

        // Mix 4 bytes at a time into the hash
        int k = (int) (l & (-1));
        k *= m;
        k ^= k >>> r;
        k *= m;

        h *= m;
        h ^= k;

        k = (int) (l >> 32 & (-1));
        k *= m;
        k ^= k >>> r;
        k *= m;

        h *= m;
        h ^= k;

        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;

        return h;
    }

}
