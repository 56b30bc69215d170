package flapstub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The static config files (v1/static/<name>), from flapstub/static/ on the classpath or next to this class.
 * "{base}" in a file stands for the server's base URL. Answers an ETag and 304 when the app already has the file.
 */
final class StaticFiles {
    private final String baseUrl;

    StaticFiles(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    FlapStubServer.Resp serve(String name, String ifNoneMatch) {
        if (!name.matches("[A-Za-z0-9_.-]+\\.json")) {
            return FlapStubServer.Resp.text(404, "no such file");
        }
        String text = read("static/" + name);
        if (text == null) {
            return FlapStubServer.Resp.text(404, "no such file: " + name);
        }
        byte[] body = FlapStubServer.utf8(text.replace("{base}", baseUrl));
        String etag = "\"" + sha1(body) + "\"";
        // Only the exact quoted tag gives 304 here; HTTP also counts *, a comma list, or a W/ weak
        // tag in If-None-Match as a match.
        if (etag.equals(ifNoneMatch)) {
            FlapStubServer.Resp notModified = new FlapStubServer.Resp(304, "application/json; charset=utf-8", new byte[0]);
            notModified.headers.put("ETag", etag);
            return notModified;
        }
        FlapStubServer.Resp resp = new FlapStubServer.Resp(200, "application/json; charset=utf-8", body);
        resp.headers.put("ETag", etag);
        return resp;
    }

    /** A file shipped with the server: from the classpath (flapstub/<path>), else from the source folder. */
    static String read(String path) {
        try (InputStream in = StaticFiles.class.getResourceAsStream(path)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Path dir : new Path[]{Paths.get("stubs/server/flapstub"), Paths.get("flapstub"), Paths.get("/work/main/stubs/server/flapstub")}) {
            Path file = dir.resolve(path);
            if (Files.isRegularFile(file)) {
                try {
                    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
