/*
 * Combines int hashes in order; each step sets hash to 32 * hash + h, e.g. (1, 2) gives 34.
 */
package flipboard.toolbox;

public class HashUtil {

    public static int hash(int... hashes) {
        int hash = 0;
        for (int h: hashes) {
            hash += h + hash * 31;
        }
        return hash;
    }
}
