/*
 * Helpers for web text and payloads. They cover URL encoding and decoding in UTF-8, pulling the
 * host or file extension out of a URL, reducing HTML to plain text, picking a MIME type from an
 * extension or a file's first bytes, and zlib compression. The methods are independent static
 * calls that share only the regex patterns and entity table built when the class loads. The
 * encoding, domain and HTML helpers return null for null input.
 */
package flipboard.toolbox;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class HttpUtil {

    /**
     * Only these four named entities are decoded; stripHtml turns any other entity, numeric ones
     * included, into "?".
     */
    static final Map<String, String> ENTITIES = new ArrayMap<>();

    static {
        ENTITIES.put("quot", "\"");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("amp", "&");
    }
    static final Pattern WHITESPACE = Pattern.compile("[ \t\r\n]+");
    static final Pattern BREAK_TAG = Pattern.compile("<(br|p)>");
    static final Pattern ENTITY = Pattern.compile("&([^&;]+);");
    static final Pattern TAG = Pattern.compile("<[^>]+>");
    /**
     * Applied after tags are removed, so leftover spaces and newlines merge into one space.
     */
    static final Pattern MULTI_WHITESPACE = Pattern.compile("[\n\t\r ][\n\t\r ]+");

    public static String urlEncode(String s) {
        try {
            // URLEncoder does form encoding, so a space becomes "+" rather than "%20".
            s = s == null ? null: URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Can't happen
        }
        return s;
    }

    public static String urlDecode(String s) {
        try {
            // URLDecoder also turns "+" into a space.
            s = decodeWithCharset(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Can't happen
        }
        return s;
    }

    public static String decodeWithCharset(String s, String charset) throws UnsupportedEncodingException {
        return s == null ? null: URLDecoder.decode(s, charset);
    }

    public static String htmlEncode(String s) {
        return s != null ? TextUtils.htmlEncode(s) : null;
    }

    public static String getDomain(final String url) {
        String domain = null;
        if (url != null) {
            int i = url.indexOf("://");
            if (i >= 0) {
                int por = url.indexOf('/', i+3);
                if (por < 0) {
                    por = url.length();
                }
                // lastIndexOf searches backward from por, so only a colon inside the host part is
                // taken as a port.
                if (url.lastIndexOf(':', por) > i+3) {
                    por = url.lastIndexOf(':', por);
                }
                int start = i + 3;
                if (url.startsWith("www")) {
                    start += 3;
                }
                domain = url.substring(start, por).toLowerCase();
            }
        }
        return domain;
    }

    /*
     * Return the file extension part of url (path part of url),
     * or return null if not found.
     */
    public static String getFileExtension(String url) {
        String path;
        int qti = url.indexOf('?');
        if (qti >= 0) {
            path = url.substring(0, qti);
        } else {
            path = url;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return slash < 0 || dot <= slash ? null: path.substring(dot + 1).toLowerCase();
    }


    /**
     * Strip text of basic HTML constructs. This is far from a sophisticated HTML parser but only intended
     * for limited use, removing HTML tags from the given text. This should <b>not</b> be used to sanitize
     * potentially hostile input.
     */
    public static String stripHtml(String html)
    {
        String text;
        if (html == null)
            text = null;
        else {
            // Raw whitespace is flattened first, so only lowercase <br> and <p> without attributes
            // become newlines. A break with spaces beside it, e.g. "a <br> b", is then merged to
            // "a b" by the multi-whitespace pass.
            text = WHITESPACE.matcher(html).replaceAll(" ");
            text = BREAK_TAG.matcher(text).replaceAll("\n");
            text = TAG.matcher(text).replaceAll("");
            text = MULTI_WHITESPACE.matcher(text).replaceAll(" ");
            Matcher matcher = ENTITY.matcher(text);
            // appendReplacement treats '$' and '\' in a replacement specially; the table values
            // and "?" contain neither.
            if (matcher.find()) {
                StringBuffer sb = new StringBuffer();
                do {
                    String replacement = ENTITIES.get(matcher.group(1));
                    if (replacement == null)
                        replacement = "?";
                    matcher.appendReplacement(sb, replacement);
                } while (matcher.find());
                matcher.appendTail(sb);
                text = sb.toString();
            }
            text = text.trim();
        }
        return text;
    }

    /**
     * Get mime type from file path. Get ext from path first.
     * If no maching mime type, use the file header to decide the image type
     */
    public static String getMimeType(File file) {
        String ext = getFileExtension(file.getPath());
        return resolveMimeType(file, ext);
    }


    /**
     * Resolve the mime type from ext if it is given.
     * If no maching mime type, use the file header to decide the image type
     */
    public static String resolveMimeType(File file, String ext) {

        // Common image extensions skip the platform table; if the table has no entry, content
        // sniffing follows.
        if (ext != null) {
            if (ext.equals("jpg")) {
                return "image/jpeg";
            } else if (ext.equals("png")) {
                return "image/png";
            } else if (ext.equals("gif")) {
                return "image/gif";
            }
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null)
                return mime;
        }

        if (file != null) {
            try {
                FileInputStream is = new FileInputStream(file);
                try {
                    byte[] bytes = new byte[32];
                    // Sniffing needs a full 32-byte first read, so shorter files or a short read
                    // yield null. Only the leading JPEG, PNG and GIF signatures are compared.
                    if (is.read(bytes, 0, bytes.length) == bytes.length) {
                        String mime = null;
                        if ((bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) {
                            mime = "image/jpeg";
                        } else if ((bytes[0] & 0xff) == 0x89 && (bytes[1] & 0xff) == 0x50
                                && (bytes[2] & 0xff) == 0x4E && (bytes[3] & 0xff) == 0x47) {
                            mime = "image/png";
                        } else if ((bytes[0] & 0xff) == 0x47 && (bytes[1] & 0xff) == 0x49
                                && (bytes[2] & 0xff) == 0x46 && (bytes[3] & 0xff) == 0x38) {
                            mime = "image/gif";
                        }
                        if (mime != null)
                            return mime;
                    }
                } finally {
                    // Closed in finally; an IOException from opening, reading or closing ends in a
                    // null result.
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static byte[] deflate(byte[] bytes) {
        // Level 9 is maximum compression; the output has the zlib wrapper since nowrap isn't set.
        Deflater deflater = new Deflater(9);
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Drains output in 1 KB chunks until all input, marked complete by finish, is consumed;
        // end then frees the native deflater.
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            baos.write(buf, 0, n);
        }
        deflater.end();
        return baos.toByteArray();
    }

}
