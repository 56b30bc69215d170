package flipboard.toolbox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; nothing here keeps state between calls.
 */
@SuppressWarnings("unused")
public class JavaUtil {
    /**
     * Given any string, this will return a 160 bit (40 characters) hexadecimal
     * string representation of an SHA-1 hash of the string argument passed in.
     * This algorithm should have a good uniqueness guarantee and can be used to
     * generate file hash names based off of URLs.
     *
     * @param s a string representation
     *
     * @return a 40 character hexadecimal representation of the SHA-1 byte
     *         array output
     */
    public static String sha1Hex(String s) {
        try {
            // The bytes come from the platform default charset, and a null s throws
            // NullPointerException here.
            byte[] bytes = s.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(bytes, 0, bytes.length);
            byte[] sha1hash = md.digest();

            // Each %08x pads its word to 8 hex digits, so the five 4-byte words of the 20-byte
            // digest always give 40 characters, leading zeros included.
            return Format.format("%08x%08x%08x%08x%08x", bytesToInt(sha1hash, 0), bytesToInt(sha1hash, 4),
                    bytesToInt(sha1hash, 8), bytesToInt(sha1hash, 12), bytesToInt(sha1hash, 16));
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked so callers need no try block.
            throw new RuntimeException("SHA1: " + e.getMessage());
        }
    }

    /**
     * Combines a series of 4 bytes, big-endian, into an int.
     *
     * @param b the input byte array
     * @param o the offset into the byte array to start processing at
     * @return the combined int
     */
    private static int bytesToInt(byte[] b, int o) {
        // The 0xFF masks stop sign extension: byte 0x80 alone would widen to 0xFFFFFF80 and wipe
        // out the higher bytes.
        return (0xFF & b[o]) << 24 | (0xFF & b[o + 1]) << 16 | (0xFF & b[o + 2]) << 8 | (0xFF & b[o + 3]);
    }

    /**
     * Attempts to close a closeable resource quietly. An exception thrown by
     * the close method is only printed.
     *
     * @param closeable the resource to close, may be {@code null}
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Only IOException is swallowed; a runtime exception from close still propagates.
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively delete {@code file} and everything in it.
     *
     * @param file the location on disk to delete
     * @return if the deletion succeeded
     */
    public static boolean deleteRecursively(File file) {
        // Children go first because File.delete cannot remove a non-empty directory; a null file
        // ends up returning false.
        deleteContents(file);
        return file != null && file.delete();
    }

    /** Deletes the directory and everything in it (nothing happens for null). */
    public static boolean deleteDirectory(File directory) {
        return deleteRecursively(directory);
    }

    /**
     * Delete all files and directories in the {@code file} directory, leave the
     * main directory intact.
     *
     * @param file the location on disk to delete
     */
    public static void deleteContents(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            // Directories recurse, plain files are deleted directly, and each delete result is
            // ignored.
            for (File child : file.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
    }

    /**
     * Determines if one Object reference is equal to another. This function
     * allows one of the input references to be {@code null}.
     */
    public static boolean equal(Object lhs, Object rhs) {
        // Equality is decided by lhs.equals, so the result is symmetric only if that equals is.
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }

    /**
     * Returns {@code true} if the given String is {@code null}, is empty or
     * contains only characters up to U+0020.
     *
     * @param str the string to check for blankness
     * @return true if the string is blank
     */
    public static boolean isBlank(String str) {
        // trim drops every character up to U+0020, so tabs and newlines also count as blank.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }


    /**
     * Only ' ' is skipped, not other whitespace; "New York" matches "newyork". Null arguments
     * throw NullPointerException.
     */
    public static boolean equalsIgnoreSpaceAndCase(String one, String two) {
        int oneLen = one.length();
        int twoLen = two.length();
        int oneIndex = 0, twoIndex = 0;

        while (oneIndex < oneLen && twoIndex < twoLen) {
            char oneChar = one.charAt(oneIndex++);
            char twoChar = two.charAt(twoIndex++);

            // Identical characters, including two spaces, advance both strings.
            if (oneChar == twoChar) {
                // Speed up a trivial case
                continue;
            }

            // Stepping twoIndex back makes its current character meet the next character of one.
            if (oneChar == ' ') {
                // keep matching on the the two string
                twoIndex--;
                continue;
            }

            if (twoChar == ' ') {
                // keep matching on the the one string
                oneIndex--;
                continue;
            }

            // Case is compared one char at a time, so "A" matches "a".
            if (Character.toLowerCase(oneChar) != Character.toLowerCase(twoChar)) {
                return false;
            }
        }

        // Leftover trailing spaces do not count: "ab  " matches "ab".
        while (oneIndex < oneLen && one.charAt(oneIndex) == ' ') {
            oneIndex++;
        }
        while (twoIndex < twoLen && two.charAt(twoIndex) == ' ') {
            twoIndex++;
        }

        return (oneIndex == oneLen && twoIndex == twoLen);
    }

    public static String nullToEmpty(CharSequence s) {
        return (s == null) ? "" : s.toString();
    }

    /**
     * A simpler method than {@code String#valueOf(Object)} which handles
     * {@code null} input by returning {@code null} rather than the String
     * "null".
     *
     * @param obj input object which may be {@code null}
     * @return a String value or {@code null} is input is {@code null}
     */
    public static String toStringOrNull(Object obj) {
        return obj != null ? obj.toString() : null;
    }

    /**
     * Nicely formats a numeric byte size so that it shows a reaonable
     * readability.
     *
     * @param n the size in bytes to format
     * @return a pretty-printable representation of the byte size
     */
    public static String formatBytes(long n) {
        // A unit shows a decimal below 10 of it and whole numbers from 10 up (KB from 100 up):
        // 1536 gives "1.5KB", 102400 gives "100KB", 500 gives "500" with no unit.
        return n >= 10L << 40 ? Format.format("%dTB", n / (1L << 40)) : n >= 1L << 40 ? Format.format("%.1fTB", (float) n / (1L << 40)) : n >= 10L << 30 ? Format.format("%dGB", n / (1L << 30)) : n >= 1L << 30 ? Format.format("%.1fGB", (float) n / (1L << 30)) : n >= 10L << 20 ? Format.format("%dMB", n / (1L << 20)) : n >= 1L << 20 ? Format.format("%.1fMB", (float) n / (1L << 20)) : n >= 100L << 10 ? Format.format("%dKB", n / (1L << 10)) : n >= 1L << 10 ? Format.format("%.1fKB", (float) n / (1L << 10)) : n == 0 ? "0" : Format.format("%d", n);
    }

    public static int nextPowerOfTwo(int value) {
        // The result is the smallest power of two not below value: 5 gives 8, 8 stays 8.
        return Integer.highestOneBit(value - 1) << 1;
    }

    public static String ellipsize(String text, int maxChars) {
        // A text exactly maxChars long is shortened too.
        if (text != null && text.length() >= maxChars) {
            // try to take at word to leave a reasonble label
            // minimum of half the max size.
            int index = text.lastIndexOf(' ', maxChars);
            // Cut hard when the last space is in the first half or within 3 of the limit. With
            // maxChars 20, "the quick brown foxes jump" keeps its space at 15 and gives "the quick
            // brown…". The hard cut needs maxChars of at least 3.
            if (index < (maxChars / 2) || (index + 3) >= maxChars) {
                text = text.substring(0, maxChars - 3) + "\u2026";
            } else {
                text = text.substring(0, index) + "\u2026";
            }
        }
        return text;
    }

    public static String capitalize(String text) {
        if (text != null && text.length() > 0) {
            // Only the first char changes, using the default locale.
            text = text.substring(0, 1).toUpperCase() + text.substring(1);
        }
        return text;
    }

    /**
     * Clamps {@code value} to be between {@code min} and {@code max},
     * inclusive.
     *
     * @param value the value to clamp
     * @param min the allowed minimum value
     * @param max the allowed maximum value
     * @return the clamped value
     */
    public static float clampFloat(float value, float min, float max) {
        // The bounds may come in either order; they are also swapped when equal or when either is
        // NaN.
        if (!(min < max)) {
            float temp = min;
            min = max;
            max = temp;
        }
        return Math.max(min, Math.min(value, max));
    }

    /** Clamps {@code value} to be between {@code min} and {@code max}, inclusive. */
    public static float clamp(float value, float min, float max) {
        return clampFloat(value, min, max);
    }

    /** Clamps {@code value} to be between {@code min} and {@code max}, inclusive. */
    public static int clamp(int value, int min, int max) {
        // Reversed bounds are swapped, so clamp(5, 10, 0) gives 5.
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Clamps {@code value} to be between 0 and {@code limit}, inclusive. A
     * negative {@code limit} acts as the minimum, with 0 as the maximum.
     *
     * @param value the value to clamp
     * @param limit the allowed bound opposite 0
     * @return the clamped value
     */
    public static int clampInt(int value, int limit) {
        // A positive limit gives the range [0, limit], otherwise [limit, 0]: clampInt(7, 5) is 5
        // and clampInt(-7, -5) is -5.
        int max = 0;
        if (limit > 0) {
            max = limit;
            limit = 0;
        }
        return Math.max(limit, Math.min(value, max));
    }

    /** A readable, indented rendering of the object's (JSON) string form, for debug screens. */
    public static String toDebugString(Object object) {
        // A null object gives the text "null" instead of throwing.
        return object == null ? "null" : prettyPrintJson(object);
    }

    public static String prettyPrintJson(Object object) {
        return formatJson(object.toString());
    }

    private static String formatJson(String jsonString) {
        try {
            // unescape the '\/' sequences written by JSONObject
            jsonString = new JSONObject(jsonString).toString(8).replaceAll("\\\\/", "/");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }


    public static int max(int... ints) {
        // With no arguments the result is Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int i = 0, sz = ints.length; i < sz; i++) {
            max = Math.max(max, ints[i]);
        }
        return max;
    }

    /**
     * Returns an immutable list of {@code items}.
     *
     * @param items the items to include
     * @param <T> The type of the items
     * @return an immutable list
     */
    /** A mutable list holding the items given (an array or several items). */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Copied into an ArrayList because Arrays.asList alone cannot grow or shrink.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** A mutable list holding the items of the array (same as {@link #asList}). */
    public static <T> List<T> toList(T[] items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Null and empty input share the empty list; one item gets a singleton list.
        if (items == null || items.length == 0) {
            return Collections.emptyList();
        }
        if (items.length == 1) {
            return Collections.singletonList(items[0]);
        }
        return new ImmutableList<T>(items);
    }

    /**
     * Attempts to find the total size of a file or directory upon the disk. If
     * the {@code file} is a directory, it will calculate the total directory
     * size recursively.
     *
     * @param file the directory to calculate size for
     * @return the total byte size of the {@code file}
     */
    public static long sizeOf(File file) {
        long size = 0;
        if (file != null) {
            if (file.isDirectory()) {
                // Directory sizes are the sum over all descendants.
                for (File child : file.listFiles()) {
                    size += sizeOf(child);
                }
            } else {
                // A missing file reports length 0.
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Attempts to find a boolean value in a heterogeneous map, which is a map
     * containing Strings as keys and {@code Object}s containing different
     * primitive objects. If the value for the specified {@code key} is not a
     * boolean, any {@link java.lang.ClassCastException} at runtime will be
     * thrown.
     *
     * @param map the map to search
     * @param key the key to search for
     * @param defaultValue the value to return if the key is not found
     * @return the value found, or the {@code defaultValue} if the key is not
     *         found.
     */
    public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
        // An absent key gives defaultValue, but a key mapped to null throws NullPointerException
        // on unboxing.
        return map.containsKey(key) ? ((Boolean) map.get(key)) : defaultValue;
    }

    public static String getString(Map<String, Object> map, String key) {
        // A value that is not a String throws ClassCastException.
        return map.containsKey(key) ? ((String) map.get(key)) : null;
    }

    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        // An absent key gives null; a value that is not a Map throws ClassCastException.
        return (Map<String, Object>) map.get(key);
    }

}
