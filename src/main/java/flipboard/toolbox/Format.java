/*
 * Builds strings from printf-style patterns without java.util.Formatter, and also offers two
 * helpers for joining iterables. A Format keeps its pattern and arguments, and its toString
 * renders them once into a CharBuf. appendFormatted scans the pattern and parses each specifier's
 * argument index, flags, width and precision into instance fields. It then passes the conversion
 * character and argument to CharBuf.appendArg, which reads those same fields to render and pad
 * text into the shared buffer. Malformed patterns and missing or mismatched arguments never throw:
 * they are reported through logSuppressed, and the output either stops or gets "???" in place of
 * the value.
 */
package flipboard.toolbox;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * String format implementation with a subset of the standard Java formatter options.
 * <ul><li>%s are appended using <code>toString</code>; a nested Format argument is expanded</li>
 * <li>if a width is specified, right alignment is used unless the '-' flag is given</li>
 * </ul>
 */
public class Format {
    /**
     * Digit tables for %X and %x, indexed by the low four bits of the value being printed.
     */
    static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Prefix used by appendThrowable to skip the leading stack frames that belong to Format and
     * its nested classes, so %t and %e dumps start at the caller.
     */
    static final String CLASS_NAME = Format.class.getName();

    /**
     * Builds a throwaway Format and renders it at once; patterns with no '%' and no arguments come
     * back unchanged.
     */
    public static String format(String pattern, Object... args) {
        return new Format(pattern, args).toString();
    }


    /**
     * Utility method for joining an iterable into a string, separated by a delimiter.
     */
    public static String join(String delim, Iterable objs) {
        // The counter puts the delimiter only between elements, so an empty iterable gives "" and
        // a single element gives just its text.
        StringBuilder sb = new StringBuilder();
        int cnt = 0;
        for (Object obj: objs) {
            if (cnt++ > 0) {
                sb.append(delim);
            }
            sb.append(obj.toString());
        }
        return sb.toString();
    }

    public interface Selector<T> {
        String select(T obj);
    }

    /**
     * Join an iterable, but map the objects in the iterable before joining with
     * selector.
     */
    public static <T> String joinMapped(String delim, Iterable<T> objs, Selector<T> selector) {
        // Unlike join, each element goes through the selector before the delimiter is written, and
        // the selected string is appended as returned.
        StringBuilder sb = new StringBuilder();
        int cnt = 0;
        for (T obj: objs) {
            String val = selector.select(obj);
            if (cnt++ > 0) {
                sb.append(delim);
            }
            sb.append(val);
        }
        return sb.toString();
    }

    final String pattern;

    final Object[] args;

    /**
     * Created lazily by toString, sized at three times the pattern length; it stays null when the
     * pattern needs no formatting.
     */
    CharBuf buf; /* output string builder */

    Format(String pattern, Object... args) {
        this.pattern = pattern;
        this.args = args;
    }

    /**
     * Set to -1 when the specifier has no '.', which %f reads as "keep Float.toString output".
     */
    int precision;          /* precision */
    int width;              /* field width */
    boolean widthFromArg;   /* if set, width is using arg */
    boolean zeroPad;        /* '0' */
    boolean groupDigits;    /* ',' */
    boolean leftAlign;      /* '-' */

    /**
     * Appends pattern formatted with args to the output buffer.
     * Supported conversions are %%, %s, %c, %d and %u, %f, %x and %X, %e and %E (a throwable)
     * and %t and %T (the current stack). %e and %t dump on one line, %E and %T over indented lines;
     * frames outside flipboard.* are collapsed to "..." unless the '-' flag is given, and the width
     * limits the number of frames.
     */

    void appendFormatted(String pattern, Object[] args) {
        // cnt is the running position for arguments without an explicit index; '*' widths also
        // consume from it.
        int i;
        int len = pattern.length();
        int cnt = 0;

        i = 0;
        while (i < len) {
            char chr = pattern.charAt(i);
            if (chr != '%') {
                buf.append(chr);
                i++;
                continue;
            }

            // Start of the specifier, kept for the "missing argument" message.
            int pos = i;
            // Width is reset for each specifier; a nonzero value after the index scan means
            // leading digits were a width, and the flags block is skipped.
            width = 0;

            ++i;
            if (reachedEnd(i, len)) {
                return;
            }
            chr = pattern.charAt(i);

            // pick up argument index as per java Formatter; digits without '$' are the width
            int index = 0;
            // Only 1-9 can start an index or width, so a leading '0' is left for the flags loop.
            // For example, "%2$s" gives index 2, while "%5d" stops on 'd' and sets width 5.
            if ('1' <= chr && chr <= '9') {
                int num = chr - '0';
                while (++i < len) {
                    chr = pattern.charAt(i);
                    switch (chr) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            num = num * 10 + chr - '0';
                            continue;
                        case '$':
                            i++;
                            index = num;
                            break;
                        default:
                            width = num;
                            break;
                    }
                    break;
                }
            }

            // Flags are cleared for every specifier because CharBuf reads them while rendering
            // this one.
            widthFromArg = false;
            zeroPad = false;
            groupDigits = false;
            leftAlign = false;
            if (width == 0) {
                // Flags may repeat in any order; for example, "%-,8d" sets leftAlign and
                // groupDigits, and then the digit loop below reads width 8.
                flags:
                while (true) {
                    chr = pattern.charAt(i);
                    switch (chr) {
                        case '0':
                            zeroPad = true;
                            break;
                        case ',':
                            groupDigits = true;
                            break;
                        case '-':
                            leftAlign = true;
                            break;
                        case '*':
                            widthFromArg = true;
                            break;
                        default:
                            break flags;
                    }
                    if (++i >= len) {
                        break;
                    }
                }

                if (reachedEnd(i, len)) {
                    return;
                }

                // A '*' takes the width from the next sequential argument, which must be a Number.
                // Its value can be negative, and appendThrowable uses the absolute value as the
                // frame depth.
                if (widthFromArg) {
                    if (cnt >= args.length) {
                        logSuppressed(new Exception("missing argument for %s at index %d", pattern.substring(pos, i + 1), pos));
                    } else {
                        width = ((Number) args[cnt++]).intValue();
                    }
                } else while (true) {
                    switch (chr) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            width = width * 10 + chr - '0';
                            i++;
                            if (i >= len) {
                                break;
                            }
                            chr = pattern.charAt(i);
                            continue;
                    }
                    break;
                }
            }

            if (reachedEnd(i, len)) {
                return;
            }

            // "%.2f" gives precision 2, and a bare "." gives precision 0. The loop leaves chr on
            // the conversion character.
            precision = -1;
            if (chr == '.') {
                precision = 0;
                while (++i < len) {
                    chr = pattern.charAt(i);
                    switch (chr) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            precision = precision * 10 + chr - '0';
                            continue;
                        default:
                            break;
                    }
                    break;
                }
            }

            if (reachedEnd(i, len)) {
                return;
            }

            // %% and %t/%T use no argument, so cnt does not move.
            if (chr == '%') {
                buf.append('%');
            }
            else if (chr == 't' || chr == 'T') {
                // The new Exception's trace is the current call stack; frames inside Format are
                // trimmed by appendThrowable, and width limits how many frames are shown.
                buf.appendThrowable(new Exception("dump stack"), chr == 'T', width);
            }
            else {
                Object arg;
                int argIdx;
                // "%1$s" reads args[0] and leaves cnt alone, so later plain specifiers continue
                // from where they were.
                if (index > 0) {
                    // Formatter arg index is 1 based and does not advance the running count
                    argIdx = index - 1;
                } else {
                    argIdx = cnt++;
                }
                // A missing argument is rendered as the literal "???" through the 's' path, so
                // padding still applies.
                if (argIdx >= args.length) {
                    logSuppressed(new Exception("missing argument for %s at index %d", pattern.substring(pos, i + 1), pos));
                    arg = "???";
                    chr = 's';
                } else {
                    arg = args[argIdx];
                }
                buf.appendArg(chr, arg);
            }
            i++;
        }
    }

    /**
     * Logs and reports true once the offset passes the end, so a trailing '%' or an unfinished
     * specifier ends output without throwing.
     */
    private boolean reachedEnd(int offset, int len) {
        boolean end = false;
        if (offset >= len) {
            logSuppressed(new Exception("malformed format: %s at index %d", pattern, offset));
            end = true;
        }
        return end;
    }

    /**
     * Growable char array that holds the formatted output; count is the used length, and buf may
     * be longer.
     */
    final class CharBuf implements CharSequence {
        int count;
        char[] buf;

        CharBuf(int size) {
            buf = new char[size];
        }

        @Override
        public final char charAt(int i) {
            if (i >= count) {
                throw new IndexOutOfBoundsException(i + " >= limit=" + count);
            }
            return buf[i];
        }

        @Override
        public final CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final int length() {
            return count;
        }

        /**
         * Grows only when full; ensureCapacity doubles the requested size, so repeated appends are
         * amortized.
         */
        final void append(char chr) {
            if (count == buf.length) {
                ensureCapacity(count + 1);
            }
            buf[count++] = chr;
        }

        /**
         * begin marks where this argument's text starts, so the padding step after the switch can
         * measure and shift exactly that text.
         */
        final void appendArg(char ch, Object arg) {
            int begin = count;

            try {
                switch (ch) {

                    // number formatting
                    case 'd':
                    case 'u':
                        long lval;
                        // The argument is narrowed by its boxed type; Double and Float are
                        // truncated toward zero. Any other Number falls through to byteValue.
                        if (arg instanceof Long || arg instanceof Double) {
                            lval = ((Number) arg).longValue();
                        }
                        else if (arg instanceof Integer || arg instanceof Float) {
                            lval = ((Number) arg).intValue();
                        }
                        else if (arg instanceof Short) {
                            lval = ((Number) arg).shortValue();
                        }
                        else {
                            lval = ((Number) arg).byteValue();
                        }
                        // The sign is written before start, so reverseRange later flips only the
                        // digits.
                        if (lval < 0) {
                            append('-');
                            lval = -lval;
                        }
                        int start = count;
                        int digitCnt = 0;
                        // Digits are produced least significant first, with a comma before every
                        // fourth digit when grouping. For example, 1234567 is written as
                        // "765,432,1", which reverses to "1,234,567".
                        do {
                            if (groupDigits && digitCnt == 3) {
                                append(',');
                                digitCnt = 0;
                            }
                            append((char) ('0' + (lval % 10)));
                            lval = lval / 10;
                            digitCnt++;
                        }
                        while (lval != 0);
                        reverseRange(start);
                        break;

                    case 'f':
                        float fval = ((Number) arg).floatValue();
                        String val = Float.toString(fval);
                        // With a precision, the shortest float text is rounded half-up through
                        // BigDecimal. For example, 3.14159f with ".2" gives "3.14", and 2.5f with
                        // ".0" gives "3". NaN and infinities keep Float.toString text.
                        if (precision >= 0 && !Float.isNaN(fval) && !Float.isInfinite(fval)) {
                            val = new BigDecimal(val).setScale(precision, RoundingMode.HALF_UP).toPlainString();
                        }
                        appendString(val);
                        break;

                    case 'x':
                    case 'X':
                        lval = ((Number) arg).longValue();
                        // Masking to the source width prints negative ints, shorts and bytes as
                        // two's complement of that width; for example, Integer -1 gives "ffffffff"
                        // rather than sixteen digits.
                        if (arg instanceof Integer) {
                            lval &= 0xFFFFffffL;
                        }
                        else if (arg instanceof Short) {
                            lval &= 0xFFFF;
                        }
                        else if (arg instanceof Byte) {
                            lval &= 0xFF;
                        }
                        char[] hex = ch == 'X' ? HEX_UPPER : HEX_LOWER;
                        start = count;
                        // Nibbles are emitted low to high and then reversed; the unsigned shift
                        // lets a negative long end after 16 digits.
                        do {
                            append(hex[(int) (lval & 0xF)]);
                            lval >>>= 4;
                        } while (lval != 0);
                        reverseRange(start);
                        break;

                    case 'c':
                        if (arg instanceof Character) {
                            append(((Character) arg).charValue());
                        }
                        else {
                            Number num = (Number) arg;
                            // Numbers are cast to a char from their low 16 bits.
                            append((char) (num.intValue() & 0xFFFF));
                        }
                        break;

                    case 's':
                        arg = arg == null ? "null" : arg;
                        // A nested Format is expanded straight into this buffer through
                        // appendFormatted instead of through its own toString.
                        if (arg instanceof Format) {
                            Format sub = (Format) arg;
                            appendFormatted(sub.pattern, sub.args);
                        }
                        else {
                            String s = arg.toString();
                            appendString(s);
                        }
                        break;

                    case 'e':
                    case 'E':
                        // The width doubles as the frame depth; a null throwable prints "null".
                        if (!appendThrowable((Throwable) arg, ch == 'E', width)) {
                            appendString("null");
                        }
                        break;

                    default:
                        logSuppressed(new IllegalArgumentException("%" + ch + ": not supported. SORRY!"));
                        break;
                }
            }
            catch (ClassCastException | NullPointerException cce) {
                // A wrong argument type or a null where a value is needed is logged, and "???"
                // stands in the output.
                logSuppressed(new Exception("%s not compatible with %%%s", arg == null ? null : arg.getClass(), ch));
                appendString("???");
            }

            // appendString already pads right-aligned strings on the left, so this step mostly
            // pads numbers, chars and left-aligned text.
            if (width > 0) {
                int fillCnt = width - (count - begin);
                if (fillCnt > 0) {
                    char fillChar = zeroPad ? '0' : ' ';
                    if (leftAlign) {
                        while (count - begin < width) {
                            append(fillChar);
                        }
                    }
                    else {
                        if (count + fillCnt >= buf.length) {
                            ensureCapacity(count + fillCnt);
                        }
                        // For right alignment, the text just written is shifted right by fillCnt
                        // and the gap is filled. For example, "42" at width 5 becomes "   42".
                        System.arraycopy(buf, begin, buf, begin + fillCnt, count - begin);
                        count += fillCnt;
                        while (--fillCnt >= 0) {
                            buf[begin++] = fillChar;
                        }
                    }
                }
            }
        }

        /**
         * Reverse the current buffer starting from start.
         */
        private void reverseRange(int start) {
            // Swaps in place from both ends toward the middle; a range of zero or one chars is
            // left as it is.
            int end = count;
            while (end - start >= 2) {
                char c = buf[start];
                buf[start] = buf[--end];
                buf[end] = c;
                start++;
            }
        }

        private void appendString(String s) {
            int len = s.length();
            char fillChar = zeroPad ? '0' : ' ';
            // Left padding is width minus the string length; a string at or over the width gets
            // none and is never cut.
            if (!leftAlign && width > 0) {
                for (int i = width - len; --i >= 0;) {
                    append(fillChar);
                }
            }
            if (count + len >= buf.length) {
                ensureCapacity(count + len);
            }
            s.getChars(0, len, buf, count);
            count += len;
        }

        final boolean appendThrowable(Throwable t, boolean prettyDump, int depth) {

            if (t == null) {
                return false;
            }

            // The cause chain is printed first through recursion, so output runs from the root
            // cause to t, with a separator after each printed cause.
            if (appendThrowable(t.getCause(), prettyDump, depth)) {
                appendString(prettyDump ? "\n" : ", ");
            }

            // The '-' flag turns off collapsing, so every frame is printed.
            boolean packfilter = leftAlign;
            StackTraceElement[] stelems = t.getStackTrace();

            // The width becomes the number of frames shown: a negative width uses its absolute
            // value, and zero means 20. Collapsed "..." entries do not count against it.
            if (depth < 0) {
                depth = -depth;
            } else if (depth == 0) {
                depth = 20;
            }

            appendString(t.getClass().getName() + ": " + t.getLocalizedMessage());
            boolean packed = false;
            int nplen = 0;
            boolean trimming = true;
            for (int ii = 0; ii < stelems.length && depth > 0; ii++) {
                StackTraceElement e = stelems[ii];
                String cl = e.getClassName();
                // Only the leading run of Format frames is skipped; later frames from Format are
                // treated like any other.
                if (trimming) {
                    if (!cl.startsWith(CLASS_NAME)) {
                        trimming = false;
                    } else {
                        continue;
                    }
                }
                if (packfilter || cl.startsWith("flipboard.")) {
                    depth--;
                    packed = false;
                    String el;
                    // The one-line form shortens each frame to simple class name, method and line,
                    // for example "Foo:bar:12", by calling format itself.
                    if (!prettyDump) {
                        int x = cl.lastIndexOf('.');
                        if (x >= 0) {
                            cl = cl.substring(x + 1);
                        }
                        el = format("%s:%s:%d", cl, e.getMethodName(), e.getLineNumber());
                    } else {
                        el = e.toString();
                    }
                    appendString(prettyDump ? "\n    " : ", ");
                    appendString(el);
                } else {
                    // Consecutive non-flipboard frames collapse into a single "..."; a printed
                    // frame resets this, so later runs get their own marker.
                    if (!packed) {
                        packed = true;
                        appendString(prettyDump ? "\n    " : ", ");
                        appendString("...");
                    }
                }
                nplen++;
            }
            // nplen counts every frame after trimming, printed or collapsed, so this marker
            // appears only when none remain.
            if (nplen == 0) {
                appendString("<no stack trace>");
            }
            return true;
        }

        private void ensureCapacity(int cap) {
            char[] oldBuf = buf;
            // Allocates twice the requested capacity and copies the used part.
            buf = new char[cap * 2];
            System.arraycopy(oldBuf, 0, buf, 0, count);
        }

        @Override
        public final String toString() {
            return new String(buf, 0, count);
        }
    }

    static class Exception extends RuntimeException {
        Exception(String format, Object... args) {
            // The message is built with Format, so callers can use the same specifiers.
            super(new Format(format, args).toString());
        }
    }

    @Override
    public String toString() {
        // With no arguments and no '%', the pattern is returned directly and no buffer is created.
        if (args.length > 0 || pattern.indexOf('%') >= 0) {
            // The buffer is filled only on the first call; later calls return the cached text.
            if (buf == null) {
                buf = new CharBuf(pattern.length() * 3);
                appendFormatted(this.pattern, this.args);
            }
        }
        return buf == null ? pattern: buf.toString();
    }

    static void logSuppressed(RuntimeException re) {
        // Format problems are printed to standard output instead of being thrown.
        System.out.println("ERROR: suppressing format exception: " + re);
    }


}
