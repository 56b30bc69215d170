/*
 * Keeps every account in memory and answers the account routes that register() adds to the
 * server's route map. Each handler takes a FlapStubServer.Req and returns either a JSON answer or
 * the result of FlapStubServer.fail. A request is tied to a User by parsing req.uid() and looking
 * it up in the users map; a missing or unknown uid makes it a guest request. Each check for a free
 * email or username, and the insert or change that follows it, runs while holding this object's
 * monitor, in create, updateProfile, updateEmail and the synchronized attach. Sign-up, login,
 * profile changes and service sign-ins all answer with userInfo(User, boolean).
 */
package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Flipboard accounts: create (v1/flipboard/createAccount or v1/flipboard/connect), log in (v1/flipboard/login) with
 * the right password, log out, user info, profile changes, avatar uploads, accounts of other services signed in
 * through their tokens, and read-later accounts (Pocket) signed in with a username and password that content.json
 * ships. Answers are UserInfo JSON; a refusal is {success:false, errorcode, errormessage}.
 */
final class Accounts {
    /**
     * Handlers pass one of these codes to FlapStubServer.fail as the errorcode of a refusal.
     */
    static final int ERR_NO_SUCH_USER = 1101;
    static final int ERR_WRONG_PASSWORD = 1102;
    static final int ERR_EMAIL_TAKEN = 1103;
    static final int ERR_USERNAME_TAKEN = 1104;
    static final int ERR_BAD_INPUT = 1105;
    static final int ERR_NOT_LOGGED_IN = 1106;

    /**
     * One signed-up account. Only uid and created are fixed; handlers change the other fields in
     * place. Accounts made through a service sign-in get no salt or passwordHash.
     */
    static final class User {
        final int uid;
        String email;
        String username;
        String realName;
        String image;
        String description;
        boolean privateProfile;
        /**
         * Holds 16 random bytes set by setPassword. passwordHash is the hex SHA-256 of this salt
         * followed by the UTF-8 password.
         */
        byte[] salt;
        String passwordHash;
        /**
         * Read from FlapStubServer.now() when the User is built, and reported as createdTime of
         * the Flipboard account.
         */
        final long created = FlapStubServer.now();
        /** Accounts of other services (twitter, facebook, ...) by service id: their UserService JSON. */
        final Map<String, JsonObject> services = new LinkedHashMap<>();
        /** Read-later accounts (pocket, instapaper, ...) by service id. */
        final Map<String, JsonObject> readLater = new LinkedHashMap<>();

        User(int uid) {
            this.uid = uid;
        }

        /**
         * The profile section's remoteid. For example, uid 100001 gives flipboard/user%2F100001,
         * the same form that userLink builds from a uid string.
         */
        String profileId() {
            return "flipboard/user%2F" + uid;
        }
    }

    private final FlapStubServer server;
    /**
     * Uids start at 100001, so uid 0, which userInfo reports for guests, never names a stored
     * user.
     */
    private final AtomicInteger nextUid = new AtomicInteger(100001);
    /**
     * Upload numbers start at 1, giving upload-1.png, upload-2.png and so on.
     */
    private final AtomicInteger nextUpload = new AtomicInteger(1);
    /**
     * findByLogin, search and user() read this map without the lock. A ConcurrentHashMap lets
     * those reads run while another request adds a user.
     */
    final Map<Integer, User> users = new ConcurrentHashMap<>();
    /** Users of other services' accounts, by "service:serviceUserId". */
    private final Map<String, Integer> serviceLogins = new ConcurrentHashMap<>();
    /** The uid, udid and tuuid each handed-out API access token was asked for with. */
    private final Map<String, String[]> apiTokens = new ConcurrentHashMap<>();
    /**
     * Maps each upload's file name to the raw request body. Nothing in this class removes an
     * entry.
     */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /**
     * One random source is shared for salts, API tokens and client ids.
     */
    private final SecureRandom random = new SecureRandom();

    Accounts(FlapStubServer server) {
        this.server = server;
    }

    /**
     * Both createAccount and connect sign up, and both uploadImage and social/imageURL store an
     * image. The lambdas below serve routes that have no method of their own.
     */
    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("flipboard/createAccount", this::create);
        routes.put("flipboard/connect", this::create);
        routes.put("flipboard/login", this::login);
        routes.put("flipboard/logout", this::logout);
        routes.put("flipboard/userInfo", this::userInfo);
        routes.put("flipboard/accountInfo", this::accountInfo);
        routes.put("flipboard/updateAccountProfile", this::updateProfile);
        routes.put("flipboard/updateEmail", this::updateEmail);
        routes.put("flipboard/checkUsername", this::checkUsername);
        routes.put("flipboard/uploadImage", this::uploadImage);
        routes.put("social/imageURL", this::uploadImage);
        // With login true, a service token can sign in or sign up. With false, it only adds the
        // account to the user who is already signed in.
        routes.put("flipboard/loginWithSSOWithToken", req -> serviceToken(req, true));
        routes.put("flipboard/connectWithSSOWithToken", req -> serviceToken(req, false));
        routes.put("flipboard/xauthLogin", this::xauthLogin);
        // Each call makes a fresh client id from 8 random bytes, written as 16 hex digits after
        // flapstub-. Nothing stores it.
        routes.put("flipboard/apiClient", req -> {
            JsonObject o = FlapStubServer.ok();
            o.addProperty("client_id", "flapstub-" + hex(8));
            return o;
        });
        // The access token is the uid, a dot and 32 hex digits. Only the access token is recorded,
        // together with the udid and tuuid parameters, so convertToken cannot resolve the refresh
        // token.
        routes.put("flipboard/apiToken", req -> {
            User user = user(req);
            if (user == null) {
                return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "Not logged in");
            }
            JsonObject o = FlapStubServer.ok();
            String token = user.uid + "." + hex(16);
            apiTokens.put(token, new String[]{String.valueOf(user.uid), req.param("udid"), req.param("tuuid")});
            o.addProperty("access_token", token);
            o.addProperty("refresh_token", user.uid + "." + hex(16));
            o.addProperty("expires_in", 3600);
            return o;
        });
        routes.put("flipboard/convertToken", req -> {
            // String.valueOf turns a missing token into the string "null". No issued token equals
            // that, since each starts with a uid and a dot.
            String[] session = apiTokens.get(String.valueOf(req.param("token")));
            if (session == null) {
                return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "Unknown token");
            }
            JsonObject o = FlapStubServer.ok();
            o.addProperty("userid", session[0]);
            o.addProperty("udid", session[1]);
            o.addProperty("tuuid", session[2]);
            return o;
        });
    }

    /** The signed-up user the request is made for, or null for a guest or an unknown uid. */
    User user(FlapStubServer.Req req) {
        // Integer.parseInt throws NumberFormatException on null as well as on non-numbers. A
        // request without a uid therefore lands in the catch and counts as a guest.
        try {
            return users.get(Integer.parseInt(req.uid()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Looks up a uid given as a string. A null or non-numeric uid gives null.
     */
    User user(String uid) {
        try {
            return uid == null ? null : users.get(Integer.parseInt(uid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------------------------

    private Object create(FlapStubServer.Req req) {
        // trim turns blank parameters into null. realName falls back to the name parameter.
        String email = trim(req.param("email"));
        String username = trim(req.param("username"));
        String password = req.param("password");
        String realName = trim(req.param("realName", req.param("name")));
        // When the username field holds an email and no email is given, it is taken as the email
        // only, and a username is later made from it.
        if (email == null && username != null && username.contains("@")) {
            email = username;
            username = null;
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "Please enter a valid email address");
        }
        // The password is not trimmed, so spaces count toward the 6 characters.
        if (password == null || password.length() < 6) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "Your password must be at least 6 characters");
        }
        // findByLogin compares against both emails and usernames, ignoring case, so a new email
        // also clashes with an equal username. The checks and users.put share one lock, so two
        // sign-ups with the same email cannot both pass.
        synchronized (this) {
            if (findByLogin(email) != null) {
                return FlapStubServer.fail(ERR_EMAIL_TAKEN, "An account with this email already exists");
            }
            if (username != null && findByLogin(username) != null) {
                return FlapStubServer.fail(ERR_USERNAME_TAKEN, "This username is taken");
            }
            User user = new User(nextUid.getAndIncrement());
            user.email = email;
            user.username = username != null ? username : freeUsername(email.substring(0, email.indexOf('@')));
            user.realName = realName != null ? realName : user.username;
            user.image = trim(req.param("image"));
            setPassword(user, password);
            users.put(user.uid, user);
            // a guest who signs up keeps what it set up as a guest
            server.userData.moveGuestData(req.userKey(), String.valueOf(user.uid));
            server.social.moveGuestData(req.userKey(), String.valueOf(user.uid));
            // withExperiments is true, so the sign-up answer carries an empty experiments object.
            return userInfo(user, true);
        }
    }

    private Object login(FlapStubServer.Req req) {
        // The username parameter takes precedence over email. Either one is matched against all
        // emails and usernames, ignoring case.
        String login = trim(req.param("username", req.param("email")));
        String password = req.param("password");
        if (login == null || password == null) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "Please enter your username or email and your password");
        }
        User user = findByLogin(login);
        if (user == null) {
            return FlapStubServer.fail(ERR_NO_SUCH_USER, "There is no account for " + login);
        }
        // A null passwordHash marks an account made through a service sign-in, which gets a
        // wrong-password refusal rather than no-such-user. The password is hashed untrimmed, just
        // as create stored it.
        if (user.passwordHash == null || !user.passwordHash.equals(hash(user.salt, password))) {
            return FlapStubServer.fail(ERR_WRONG_PASSWORD, "The password is not correct");
        }
        return userInfo(user, true);
    }

    private Object logout(FlapStubServer.Req req) {
        // Logging out of flipboard changes nothing here and simply answers ok. Only another
        // service id removes an account.
        String service = req.param("service", "flipboard");
        User user = user(req);
        if (!"flipboard".equals(service)) {
            // The readLater map is tried only when services had no entry for the id. A guest, or
            // an id found in neither map, is refused.
            if (user == null || (user.services.remove(service) == null && user.readLater.remove(service) == null)) {
                return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "No " + service + " account to remove");
            }
            final int uid = user.uid;
            // Drops this user's keys for the service, so a later token sign-in for that account no
            // longer finds this owner. getValue() is unboxed for ==, so this compares uid values,
            // not references.
            serviceLogins.entrySet().removeIf(e -> e.getKey().startsWith(service + ":") && e.getValue() == uid);
        }
        return FlapStubServer.ok();
    }

    private Object userInfo(FlapStubServer.Req req) {
        // A guest gets uid 0 and no services. Its states still come from server.userData under the
        // request's userKey, just as a signed-in user's do.
        User user = user(req);
        if (user == null) {
            JsonObject guest = FlapStubServer.ok();
            guest.addProperty("userid", 0);
            guest.addProperty("hasToc", true);
            guest.add("myServices", new JsonArray());
            guest.add("states", server.userData.states(req.userKey(), req.params("states")));
            return guest;
        }
        // withExperiments is false here. Only create, login and token sign-ins with login true
        // include experiments.
        JsonObject info = userInfo(user, false);
        info.add("states", server.userData.states(req.userKey(), req.params("states")));
        return info;
    }

    private Object accountInfo(FlapStubServer.Req req) {
        User user = user(req);
        if (user == null) {
            return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "Not logged in");
        }
        JsonObject o = FlapStubServer.ok();
        o.addProperty("userid", user.uid);
        o.addProperty("email", user.email);
        o.addProperty("username", user.username);
        o.addProperty("realName", user.realName);
        o.addProperty("image", user.image);
        o.addProperty("description", user.description);
        // confirmedEmail is reported true for every account; nothing here tracks confirmation.
        o.addProperty("confirmedEmail", true);
        return o;
    }

    private Object updateProfile(FlapStubServer.Req req) {
        User user = user(req);
        if (user == null) {
            return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "Not logged in");
        }
        synchronized (this) {
            String username = trim(req.param("username"));
            // equals is case-sensitive here. A change in case only of one's own username still
            // passes, because findByLogin then finds the user itself.
            if (username != null && !username.equals(user.username)) {
                User other = findByLogin(username);
                if (other != null && other != user) {
                    return FlapStubServer.fail(ERR_USERNAME_TAKEN, "This username is taken");
                }
                user.username = username;
            } else if ("true".equals(req.param("generateUsername")) && user.username == null) {
                user.username = freeUsername(user.realName != null ? user.realName : "user");
            }
            String email = trim(req.param("email"));
            // Only an email that differs from the current one, ignoring case, is checked and
            // stored. A change in case alone keeps the old spelling.
            if (email != null && !email.equalsIgnoreCase(user.email)) {
                if (findByLogin(email) != null) {
                    return FlapStubServer.fail(ERR_EMAIL_TAKEN, "An account with this email already exists");
                }
                user.email = email;
            }
        }
        // These fields are set outside the lock. A blank realName leaves the name unchanged, while
        // a blank image clears it so that avatar() falls back to the generated URL.
        String realName = trim(req.param("realName"));
        if (realName != null) {
            user.realName = realName;
        }
        if (req.param("image") != null) {
            user.image = trim(req.param("image"));
        }
        if (req.param("description") != null) {
            // The description is stored untrimmed, and an empty value is stored too.
            user.description = req.param("description");
        }
        if (req.param("privateProfile") != null) {
            // parseBoolean gives true only for "true" in any case; any other value makes the
            // profile public.
            user.privateProfile = Boolean.parseBoolean(req.param("privateProfile"));
        }
        return userInfo(user, false);
    }

    private Object updateEmail(FlapStubServer.Req req) {
        User user = user(req);
        String email = trim(req.param("email"));
        if (user == null) {
            return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "Not logged in");
        }
        // Only an @ is required here, not the dotted form that create checks.
        if (email == null || !email.contains("@")) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "Please enter a valid email address");
        }
        synchronized (this) {
            // The match may be the requester itself, so sending one's own email again succeeds.
            User other = findByLogin(email);
            if (other != null && other != user) {
                return FlapStubServer.fail(ERR_EMAIL_TAKEN, "An account with this email already exists");
            }
            user.email = email;
        }
        JsonObject o = FlapStubServer.ok();
        o.addProperty("result", email);
        return o;
    }

    private Object checkUsername(FlapStubServer.Req req) {
        String username = trim(req.param("username"));
        JsonObject o = FlapStubServer.ok();
        o.addProperty("username", username);
        User owner = username == null ? null : findByLogin(username);
        // Available means 3 to 30 letters, digits or underscores, with no other account using the
        // name as email or username. For example, ab is never available. For a guest, user(req) is
        // null, so the name must be unused by anyone.
        o.addProperty("available", username != null && username.matches("[A-Za-z0-9_]{3,30}")
                && (owner == null || owner == user(req)));
        return o;
    }

    /** Stores an uploaded image; answers the URL it is served from as "result". */
    private Object uploadImage(FlapStubServer.Req req) {
        // An empty body is refused. The bytes are stored as sent, and the .png name does not
        // depend on their format.
        if (req.body.length == 0) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "No image");
        }
        String name = "upload-" + nextUpload.getAndIncrement() + ".png";
        uploads.put(name, req.body);
        JsonObject o = FlapStubServer.ok();
        // The URL is baseUrl() followed by img/ and the name, for example …/img/upload-1.png.
        // upload(name) later returns those bytes.
        o.addProperty("result", server.baseUrl() + "img/" + name);
        return o;
    }

    /**
     * Returns the bytes stored under a name made by uploadImage, or null for any other name.
     */
    byte[] upload(String name) {
        return uploads.get(name);
    }

    /** Sign-in with another service's token: log in (or sign up) as its owner, or add the account to the user. */
    private Object serviceToken(FlapStubServer.Req req, boolean login) {
        String service = trim(req.param("service"));
        String token = trim(req.param("access_token"));
        if (service == null || token == null) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "Missing service or token");
        }
        // the stand-in sign-in SDKs hand out tokens; the account id is derived from the token
        String serviceUserId = hash(service.getBytes(StandardCharsets.UTF_8), token).substring(0, 12);
        // The id is the first 12 hex digits of SHA-256 over the service name bytes and then the
        // token, so the same token always reaches the same account. The display name uses the
        // first four digits; for example, an id starting 3fa9 under twitter gives "twitter user
        // 3fa9".
        return attach(req, service, serviceUserId, service + " user " + serviceUserId.substring(0, 4), login);
    }

    /** Username/password login to a read-later service (xauth): adds the service account to the user if the password is its own. */
    private Object xauthLogin(FlapStubServer.Req req) {
        String service = trim(req.param("service"));
        String username = trim(req.param("username"));
        String password = req.param("password");
        if (service == null || username == null || password == null || password.isEmpty()) {
            return FlapStubServer.fail(ERR_BAD_INPUT, "Please enter your username and password");
        }
        // The password must equal content.readLaterPasswords under service:lowercased username,
        // for example pocket:alice. A missing entry gives null, which no password equals.
        if (!password.equals(server.content.readLaterPasswords.get(service + ":" + username.toLowerCase(Locale.ROOT)))) {
            return FlapStubServer.fail(ERR_WRONG_PASSWORD, "The username or password is not correct");
        }
        // The lowercased name becomes the account id and the name as typed becomes its display
        // name. login is false, so the user must already be signed in to Flipboard.
        return attach(req, service, username.toLowerCase(Locale.ROOT), username, false);
    }

    /**
     * With login, an owner already recorded for service:id wins, even over a different signed-in
     * user. Otherwise a guest gets a new account with no password and a username such as
     * twitter3fa9, and a signed-in user keeps their own account. Without login, a signed-in user
     * is required.
     */
    private synchronized Object attach(FlapStubServer.Req req, String service, String serviceUserId, String name, boolean login) {
        String key = service + ":" + serviceUserId;
        User user = user(req);
        if (login) {
            Integer owner = serviceLogins.get(key);
            if (owner != null) {
                user = users.get(owner);
            } else if (user == null) {
                user = new User(nextUid.getAndIncrement());
                user.realName = name;
                user.username = freeUsername(service + serviceUserId.substring(0, 4));
                users.put(user.uid, user);
                server.userData.moveGuestData(req.userKey(), String.valueOf(user.uid));
                server.social.moveGuestData(req.userKey(), String.valueOf(user.uid));
            }
        } else if (user == null) {
            return FlapStubServer.fail(ERR_NOT_LOGGED_IN, "Sign in to Flipboard first");
        }
        JsonObject account = new JsonObject();
        account.addProperty("service", service);
        account.addProperty("userid", serviceUserId);
        account.addProperty("name", name);
        account.addProperty("screenname", name.replace(' ', '_'));
        account.addProperty("remoteid", service);
        account.addProperty("createdTime", FlapStubServer.now());
        account.add("profileImage", FlapStubServer.image(server.content.imageUrl(service + "-avatar.png"), Images.WIDTH, Images.HEIGHT));
        JsonObject section = new JsonObject();
        section.addProperty("remoteid", "auth/" + service + "/user%2F" + serviceUserId);
        section.addProperty("title", name);
        section.addProperty("service", service);
        section.addProperty("feedType", "profile");
        account.add("profileSection", section);
        // The new account JSON replaces any earlier one for the same service, in the list that
        // isReadLater picks.
        if (isReadLater(service)) {
            user.readLater.put(service, account);
        } else {
            user.services.put(service, account);
        }
        // The key now points at this user, so the next token sign-in for this service account logs
        // into this user.
        serviceLogins.put(key, user.uid);
        return userInfo(user, login);
    }

    /**
     * Only these three ids count as read-later services; any other service goes to services.
     */
    private static boolean isReadLater(String service) {
        return service.equals("readitlater") || service.equals("pocket") || service.equals("instapaper");
    }

    // ------------------------------------------------------------------------------------------------------------

    /** The UserInfo answer for the user. */
    JsonObject userInfo(User user, boolean withExperiments) {
        // myServices starts with the Flipboard account from flipboardService, followed by the
        // other services in the order first added. magazines come from server.magazines for this
        // uid, and both userState counts are 0.
        JsonObject info = FlapStubServer.ok();
        info.addProperty("userid", user.uid);
        info.addProperty("name", user.realName);
        info.addProperty("hasToc", true);
        info.addProperty("privateProfile", user.privateProfile);
        if (withExperiments) {
            info.add("experiments", new JsonObject());
        }
        JsonArray services = new JsonArray();
        services.add(flipboardService(user));
        for (JsonObject account : user.services.values()) {
            services.add(account);
        }
        info.add("myServices", services);
        JsonArray readLater = new JsonArray();
        for (JsonObject account : user.readLater.values()) {
            readLater.add(account);
        }
        info.add("myReadLaterServices", readLater);
        info.add("magazines", server.magazines.listJson(String.valueOf(user.uid), true));
        JsonObject stats = new JsonObject();
        stats.addProperty("contributed_magazine_count", 0);
        stats.addProperty("magazine_contributor_count", 0);
        info.add("userState", stats);
        return info;
    }

    /** The user's Flipboard account in UserService form. */
    JsonObject flipboardService(User user) {
        JsonObject s = new JsonObject();
        s.addProperty("service", "flipboard");
        s.addProperty("userid", String.valueOf(user.uid));
        s.addProperty("email", user.email);
        s.addProperty("name", user.realName);
        s.addProperty("screenname", user.username);
        s.addProperty("remoteid", "flipboard");
        s.addProperty("createdTime", user.created);
        s.addProperty("confirmedEmail", true);
        s.addProperty("description", user.description);
        // The same avatar URL serves the account image and its profile section image. The
        // section's remoteid comes from profileId().
        String avatar = avatar(user);
        s.add("profileImage", FlapStubServer.image(avatar, Images.WIDTH, Images.HEIGHT));
        JsonObject section = new JsonObject();
        section.addProperty("remoteid", user.profileId());
        section.addProperty("title", user.realName);
        section.addProperty("service", "flipboard");
        section.addProperty("feedType", "profile");
        section.addProperty("userid", String.valueOf(user.uid));
        section.addProperty("private", user.privateProfile);
        section.add("image", FlapStubServer.image(avatar, Images.WIDTH, Images.HEIGHT));
        s.add("profileSection", section);
        return s;
    }

    String avatar(User user) {
        // A set or uploaded image takes precedence. Otherwise a per-uid name is used, such as
        // avatar-100001.png for uid 100001, which server.content turns into a URL.
        return user.image != null ? user.image : server.content.imageUrl("avatar-" + user.uid + ".png");
    }

    /** A user's display name for lists of users and comments; a plain id for users this server doesn't know. */
    String displayName(String uid) {
        User user = user(uid);
        // An unknown uid 42 gives "User 42".
        return user != null ? user.realName : "User " + uid;
    }

    /** A user in FeedSectionLink form (for followers, blocks and profiles). */
    JsonObject userLink(String uid, boolean following) {
        JsonObject link = new JsonObject();
        // The link is built from the uid string even for unknown users. Their link carries only
        // the title "User <uid>", with no username, description or image.
        User user = user(uid);
        link.addProperty("type", "profile");
        link.addProperty("service", "flipboard");
        link.addProperty("userID", uid);
        link.addProperty("remoteid", "flipboard/user%2F" + uid);
        link.addProperty("title", displayName(uid));
        if (user != null) {
            link.addProperty("username", user.username);
            link.addProperty("description", user.description);
            link.addProperty("imageURL", avatar(user));
        }
        link.addProperty("isFollowingAuthor", following);
        return link;
    }

    /** The link to a user's profile that the app opens from the user's name on a comment or a caption. */
    JsonObject authorLink(String uid) {
        // Returns the same link with type author and feedType profile; isFollowingAuthor is always
        // false here.
        JsonObject link = userLink(uid, false);
        link.addProperty("type", "author");
        link.addProperty("feedType", "profile");
        return link;
    }

    List<User> search(String query) {
        // query must not be null. It is lowercased once, private profiles are skipped, and
        // Content.matches decides a hit on the real name or the username.
        String q = query.toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (!user.privateProfile && Content.matches(q, user.realName, user.username)) {
                found.add(user);
            }
        }
        return found;
    }

    private User findByLogin(String login) {
        // A linear scan returns the first user whose email or username equals the login, ignoring
        // case. Callers treat any hit as taken, so the map's undefined order does not matter to
        // them.
        for (User user : users.values()) {
            if (login.equalsIgnoreCase(user.email) || login.equalsIgnoreCase(user.username)) {
                return user;
            }
        }
        return null;
    }

    private String freeUsername(String base) {
        // Keeps only letters, digits and underscores, and prefixes "user" when fewer than 3
        // remain. It then appends 2, 3 and so on until no login matches. For example, a.b gives
        // userab, and a taken jodoe gives jodoe2.
        String clean = base.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.length() < 3) {
            clean = "user" + clean;
        }
        String name = clean;
        for (int i = 2; findByLogin(name) != null; i++) {
            name = clean + i;
        }
        return name;
    }

    private void setPassword(User user, String password) {
        // A new random 16-byte salt is drawn on every call.
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.passwordHash = hash(user.salt, password);
    }

    private static String hash(byte[] salt, String password) {
        try {
            // Hashes the salt bytes first and then the UTF-8 password, giving 64 lowercase hex
            // digits. serviceToken reuses this with the service name as salt. Every Java platform
            // must provide SHA-256, so the catch only rethrows unchecked.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        // Produces a random value as 2 hex digits per byte, so hex(16) gives 32 digits.
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /**
     * Missing and whitespace-only parameters both become null, so every handler that trims treats
     * blank input as absent.
     */
    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}
