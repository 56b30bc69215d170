package flapstub;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The web sign-in page ({base}web/login) and its authorization by the app: the page hands out a token, shown as the
 * flipboard://authorize?token=... link its code holds, and v1/flipboard/authorizeToken binds a token it handed out to
 * the signed-in user who scanned it; the page asked again with its token shows who it is signed in as.
 */
final class WebLogin {
    static final int ERR_UNKNOWN_TOKEN = 1107;

    private final Accounts accounts;
    /** The handed-out tokens, and the uid each is bound to ("" until authorized). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    WebLogin(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("flipboard/authorizeToken", req -> {
            Accounts.User user = accounts.user(req);
            if (user == null) {
                return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "Not logged in");
            }
            if (tokens.replace(String.valueOf(req.param("token")), "", String.valueOf(user.uid))) {
                return FlapStubServer.ok();
            }
            return FlapStubServer.fail(ERR_UNKNOWN_TOKEN, "Unknown token");
        });
    }

    /** The page: a new token's link, or for the token it handed out, who authorized it (or the link again). */
    FlapStubServer.Resp page(FlapStubServer.Req req) {
        String token = req.param("token");
        String uid = token == null ? null : tokens.get(token);
        Accounts.User user = accounts.user(uid);
        String body;
        if (user != null) {
            body = "<p>Signed in as " + String.valueOf(user.realName).replace("&", "&amp;").replace("<", "&lt;") + "</p>";
        } else {
            if (uid == null) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                token = HexFormat.of().formatHex(b);
                tokens.put(token, "");
            }
            body = "<p>Scan this code with Flipboard: Settings, Authorize web login</p><p><code>flipboard://authorize?token="
                    + token + "</code></p>";
        }
        return new FlapStubServer.Resp(200, "text/html; charset=utf-8", FlapStubServer.utf8(
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in to Flipboard</title></head><body>"
                        + body + "</body></html>"));
    }
}
