/* Stand-in for the app's backend server (the host engine/ServerApi calls, its proxy-check host and the
 * sync servers SyncManager2 names), which can't be had: a small working replacement written from the
 * client's code. It listens on 127.0.0.1, keeps what it is sent (in memory, in <data>/store.json and
 * blob files under <data>/blobs) and answers from that in the envelope ServerApi parses:
 * {"results":{"data":{...}}}, or {"error":{"code":N,"msg":"..."}}.
 * Start (after mvn test-compile):
 *   java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar server.AppServer PORT DATA_DIR
 * org.json comes from android-all (plain Java classes); nothing else from Android is used.
 * The request "sig" is not checked: checking it would need the client's signing key, which the
 * client never sends. The account sid sent as "account" names the caller. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer implements HttpHandler {
    /** The client's time base: seconds since 2009-09-09 (see ShareModel.acceptFriends). */
    private static final int EPOCH = 1252479600;
    private static final String[] USER_FIELDS = { "nickname", "fullname", "bio", "email", "phone", "birthday",
            "tzoffset", "gender", "privacy", "address", "lat", "lng" };

    private final File dataDir;
    private final File blobDir;
    private final File storeFile;
    /** users, rel ("a b" -> a's stance toward b), calendars, shares ("cid sid"), media, hashes,
     * messages, devices, weather, seq */
    private JSONObject db;
    private String base;

    public AppServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.blobDir = new File(dataDir, "blobs");
        this.storeFile = new File(dataDir, "store.json");
        blobDir.mkdirs();
        db = storeFile.exists() ? new JSONObject(new String(Files.readAllBytes(storeFile.toPath()),
                StandardCharsets.UTF_8)) : new JSONObject();
        String[] tables = { "users", "rel", "calendars", "shares", "media", "hashes", "devices", "weather" };
        for (String t : tables) {
            if (!db.has(t)) {
                db.put(t, new JSONObject());
            }
        }
        if (!db.has("messages")) {
            db.put("messages", new JSONArray());
        }
    }

    public static HttpServer start(int port, File dataDir) throws IOException, JSONException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new AppServer(dataDir));
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AppServer PORT DATA_DIR");
            System.exit(2);
        }
        HttpServer http = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** A refusal sent back as {"error":{"code":..,"msg":..}}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> p = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        byte[] body = readAll(ex.getRequestBody());
        form(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        if (path.startsWith("/nblob/")) {
            File blob = blobFile(path.substring(path.lastIndexOf('/') + 1));
            out = blob != null ? Files.readAllBytes(blob.toPath()) : new byte[0];
            contentType = path.startsWith("/nblob/photo/") ? "image/jpeg" : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(blob != null ? 200 : 404, out.length == 0 ? -1 : out.length);
        } else {
            JSONObject reply;
            try {
                JSONObject data = route(path.substring(path.lastIndexOf('/') + 1).replace(".json", ""), p, files);
                reply = new JSONObject().put("results", new JSONObject().put("data", data));
                save();
            } catch (Fail f) {
                reply = error(f.code, f.getMessage());
            } catch (JSONException | RuntimeException e) {
                reply = error(417, "Bad request: " + e);
            }
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(200, out.length);
        }
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(String call, Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        if (call.equals("register")) {
            return register(p);
        } else if (call.equals("login")) {
            return login(p);
        } else if (call.equals("password")) {
            return password(p);
        } else if (call.equals("check_proxy")) {
            JSONObject r = new JSONObject();
            r.put("url", base);
            return r;
        } else if (call.equals("weather")) {
            JSONObject r = db.getJSONObject("weather").optJSONObject(p.get("day"));
            return r != null ? r : new JSONObject().put("day", p.get("day"));
        } else if (call.equals("get_upload_url")) {
            // The client asks for an upload url without its account.
            return uploadUrl(p);
        }
        String sid = p.get("account");
        JSONObject me = sid != null ? users().optJSONObject(sid) : null;
        if (call.equals("convert_account")) {
            return convert(sid, me, p);
        } else if (me == null) {
            throw new Fail(408, "Unknown account");
        }
        if (p.get("device_id") != null) {
            JSONObject devices = obj(db.getJSONObject("devices"), sid);
            devices.put(p.get("device_id"), now());
        }
        if (call.equals("update") || call.equals("upload_avatar")) {
            return update(me, p, files);
        } else if (call.equals("retrieve_account")) {
            JSONObject user = account(me);
            if (me.has("notification")) {
                user.put("notification", me.get("notification"));
                user.put("notification_token", me.opt("notification_token"));
            }
            return new JSONObject().put("user", user);
        } else if (call.equals("update_token")) {
            JSONObject n = new JSONObject().put("mtime", now());
            for (String k : new String[] { "silence", "sound", "delivery", "chat_id" }) {
                n.put(k, p.get(k));
            }
            me.put("notification", n);
            if (p.get("token") != null) {
                me.put("notification_token", p.get("token"));
            }
            return new JSONObject().put("notification", n);
        } else if (call.equals("search_friend")) {
            return searchFriends(sid, p.get("term"));
        } else if (call.equals("list_friends")) {
            return listFriends(sid);
        } else if (call.equals("retrieve_friend")) {
            JSONArray wanted = new JSONArray(p.get("user"));
            JSONArray found = new JSONArray();
            for (int i = 0; i < wanted.length(); i++) {
                JSONObject u = findUser(wanted.optString(i));
                if (u != null) {
                    found.put(publicUser(sid, u.getString("id")));
                }
            }
            return new JSONObject().put("friends", found);
        } else if (call.equals("fetch_shares")) {
            return fetchShares(sid);
        } else if (call.equals("get_followers")) {
            return followers(sid, p);
        } else if (call.equals("get_common_calendars")) {
            return commonCalendars(sid, p);
        } else if (call.equals("retrieve_media_meta")) {
            JSONObject cal = readableCalendar(sid, p.get("media"));
            return new JSONObject().put("media", p.get("media")).put("calendar", calendarOut(cal, sid))
                    .put("friends", new JSONArray().put(publicUser(sid, cal.getString("owner"))));
        } else if (call.equals("retrieve_content")) {
            JSONObject m = db.getJSONObject("media").optJSONObject(p.get("media"));
            if (m == null || m.optInt("deleted") == 1) {
                throw new Fail(404, "No such media");
            }
            JSONObject cal = readableCalendar(sid, m.getString("calendar"));
            return new JSONObject().put("nickname", p.get("nickname")).put("media", m)
                    .put("calendar", calendarOut(cal, sid))
                    .put("friends", new JSONArray().put(publicUser(sid, m.getString("owner"))));
        } else if (call.equals("publish") || call.equals("upload_chat_photo")) {
            return publish(sid, p, files);
        }
        String[][] defaults = { { "backup_new_calendars", "0" }, { "backup_updated_calendars", "11" },
                { "backup_new_media", "21" }, { "backup_updated_media", "32" }, { "calendar_sync", "14" },
                { "calendar_match", "14" }, { "fetch_calendar_changes", "13" }, { "mark_backup", "15" },
                { "accept_media", "102" }, { "share_media", "103" }, { "update_friend", "104" },
                { "send_direct_msg", "106" }, { "save_chat_history", "105" } };
        for (String[] d : defaults) {
            if (d[0].equals(call)) {
                String action = p.get("action") != null ? p.get("action") : d[1];
                JSONObject json = p.get("json") != null ? new JSONObject(p.get("json")) : new JSONObject(p);
                return sync(sid, Integer.parseInt(action), json, p.get("device_id"));
            }
        }
        throw new Fail(404, "No such call: " + call);
    }

    // ---- accounts

    private JSONObject register(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        String pwd = decode(p.get("password"));
        if (name == null || name.trim().length() == 0 || pwd == null || pwd.length() == 0) {
            throw new Fail(417, "Username and password are needed");
        }
        if (findUser(name) != null || findUser(p.get("email")) != null) {
            throw new Fail(406, "This name is already taken");
        }
        JSONObject u = new JSONObject();
        String sid = next("u");
        u.put("id", sid).put("username", name.trim()).put("password", pwd).put("type", 1);
        u.put("email", p.get("email")).put("email2", p.get("email2")).put("address", p.get("address"));
        u.put("nickname", name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
        u.put("mtime", now()).put("ctime", now());
        users().put(sid, u);
        return account(u).put("msg", "Account created");
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject u = findUser(p.get("username"));
        if (u == null) {
            throw new Fail(404, "No such user");
        }
        if (!u.optString("password").equals(decode(p.get("password")))) {
            throw new Fail(407, "Wrong password");
        }
        return account(u);
    }

    /** Both the reset (a fresh code) and the change (a new password) send "base"; either way it
     * becomes the password. No mail can be sent from here, so the code is printed instead. */
    private JSONObject password(Map<String, String> p) throws JSONException {
        JSONObject u = findUser(p.get("username"));
        JSONObject r = new JSONObject().put("found", u != null);
        if (u == null) {
            return r.put("msg", "No such user");
        }
        String pwd = decode(p.get("base"));
        u.put("password", pwd).put("mtime", now());
        System.out.println("password of " + u.getString("username") + " is now " + pwd);
        return r.put("sent", true).put("email", u.opt("email")).put("user", u.getString("username"))
                .put("another_day", p.get("base"));
    }

    /** Turns a device account (type bits 0) into a synced one, creating it on first sight. */
    private JSONObject convert(String sid, JSONObject u, Map<String, String> p) throws JSONException {
        if (sid == null) {
            throw new Fail(417, "No account");
        }
        if (u == null) {
            u = new JSONObject().put("id", sid).put("ctime", now());
            users().put(sid, u);
        }
        u.put("type", u.optInt("type") | 1).put("tzoffset", p.get("tzoffset")).put("mtime", now());
        return account(u);
    }

    private JSONObject update(JSONObject me, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException {
        if (p.get("json") != null) {
            JSONObject j = new JSONObject(p.get("json"));
            for (String k : USER_FIELDS) {
                if (j.has(k)) {
                    // The profile's email is the contact email (email2); the account's own stays.
                    me.put(k.equals("email") ? "email2" : k, j.get(k));
                }
            }
            // The new password comes Base64-encoded, as login sends it.
            if (j.optString("password").length() > 0) {
                me.put("password", decode(j.getString("password")));
            }
        }
        for (byte[] data : files.values()) {
            String key = next("a");
            writeBlob(key, data);
            me.put("thumbnail", key);
        }
        me.put("mtime", now());
        return account(me).put("msg", "Saved");
    }

    /** The account as the owner sees it: UserStore's columns plus the public fields. */
    private JSONObject account(JSONObject u) throws JSONException {
        JSONObject a = publicUser(null, u.getString("id"));
        a.put("sid", u.getString("id")).put("username", u.opt("username")).put("email", u.opt("email"));
        a.put("email2", u.opt("email2")).put("phone", u.opt("phone")).put("type", u.optInt("type"));
        // UserStore reads type and privacy without a default: both are always sent (0 when never set).
        a.put("privacy", u.optInt("privacy"));
        a.put("avatar", u.opt("thumbnail")).put("upload", 4).put("server", base).put("fixed", false);
        // The owner's password as the app keeps it (Base64), which its password screens compare.
        a.put("pwd", Base64.getEncoder().encodeToString(u.optString("password").getBytes(StandardCharsets.UTF_8)));
        return a;
    }

    private JSONObject publicUser(String viewer, String sid) throws JSONException {
        JSONObject u = users().optJSONObject(sid);
        JSONObject o = new JSONObject().put("id", sid);
        if (u == null) {
            return o;
        }
        for (String k : USER_FIELDS) {
            if (!k.equals("email") && !k.equals("phone")) {
                o.put(k, u.opt(k));
            }
        }
        o.put("hash", u.opt("username")).put("thumbnail", u.opt("thumbnail")).put("mtime", u.optInt("mtime"));
        o.put("account_type", u.optInt("type"));
        if (viewer != null) {
            JSONObject mine = db.getJSONObject("rel").optJSONObject(viewer + " " + sid);
            JSONObject theirs = db.getJSONObject("rel").optJSONObject(sid + " " + viewer);
            o.put("status", status(mine, theirs));
            o.put("friend_since", Math.max(mine != null ? mine.optInt("mtime") : 0,
                    theirs != null ? theirs.optInt("mtime") : 0));
        }
        return o;
    }

    /** As SearchFriendActivity reads it: 1 friends, 0 no request yet or one waiting for the viewer's
     * answer, 0x100 the viewer's request waiting for the other side, negative refused. */
    private static int status(JSONObject mine, JSONObject theirs) {
        int m = mine != null ? mine.optInt("status") : 0;
        int t = theirs != null ? theirs.optInt("status") : 0;
        if (m == 1) {
            return t == 1 ? 1 : t < 0 ? t : 256;
        }
        return mine != null ? m : t < 0 ? t : 0;
    }

    private JSONObject findUser(String name) throws JSONException {
        if (name == null) {
            return null;
        }
        if (users().has(name)) {
            return users().getJSONObject(name);
        }
        for (Iterator<String> it = users().keys(); it.hasNext();) {
            JSONObject u = users().getJSONObject(it.next());
            if (name.equalsIgnoreCase(u.optString("username")) || name.equalsIgnoreCase(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }

    // ---- friends

    private JSONObject searchFriends(String sid, String term) throws JSONException {
        JSONArray found = new JSONArray();
        String t = term == null ? "" : term.trim().toLowerCase(Locale.US);
        for (Iterator<String> it = users().keys(); it.hasNext();) {
            JSONObject u = users().getJSONObject(it.next());
            String text = (u.optString("username") + " " + u.optString("nickname") + " " + u.optString("fullname")
                    + " " + u.optString("email")).toLowerCase(Locale.US);
            if (t.length() > 0 && !u.getString("id").equals(sid) && text.contains(t)) {
                found.put(publicUser(sid, u.getString("id")));
            }
        }
        return new JSONObject().put("data", found);
    }

    private JSONObject listFriends(String sid) throws JSONException {
        JSONArray friends = new JSONArray();
        for (Iterator<String> it = users().keys(); it.hasNext();) {
            String other = it.next();
            if (!other.equals(sid) && (db.getJSONObject("rel").has(sid + " " + other)
                    || db.getJSONObject("rel").has(other + " " + sid))) {
                friends.put(publicUser(sid, other));
            }
        }
        return new JSONObject().put("friends", friends).put("timestamp", now()).put("friend_first_load", 1);
    }

    // ---- calendars and shares

    private JSONObject fetchShares(String sid) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray owners = new JSONArray();
        for (Iterator<String> it = db.getJSONObject("shares").keys(); it.hasNext();) {
            String key = it.next();
            JSONObject cal = db.getJSONObject("calendars").optJSONObject(key.substring(0, key.indexOf(' ')));
            if (key.endsWith(" " + sid) && cal != null && cal.optInt("deleted") == 0) {
                items.put(calendarOut(cal, sid));
                owners.put(publicUser(sid, cal.getString("owner")));
            }
        }
        return new JSONObject().put("items", items).put("calendar_max", items.length()).put("calendar_first_load", 1)
                .put("calendar_timestamp", now()).put("friends", owners);
    }

    private JSONObject followers(String sid, Map<String, String> p) throws JSONException {
        JSONObject cal = readableCalendar(sid, p.get("media"));
        JSONArray list = new JSONArray();
        for (Iterator<String> it = db.getJSONObject("shares").keys(); it.hasNext();) {
            String key = it.next();
            if (key.startsWith(cal.getString("id") + " ")) {
                JSONObject u = publicUser(sid, key.substring(key.indexOf(' ') + 1));
                u.put("share", db.getJSONObject("shares").getJSONObject(key).optInt("share_status"));
                list.put(u);
            }
        }
        JSONObject r = new JSONObject().put("media", cal.getString("id")).put("followers", list).put("first_load", 1);
        // the users come along as friends only when the client asks for them
        return "1".equals(p.get("friends")) ? r.put("friends", list) : r;
    }

    /** my_calendars: ids of the caller's calendars shared with the other user; his_calendars: the
     * other user's calendars shared with the caller. */
    private JSONObject commonCalendars(String sid, Map<String, String> p) throws JSONException {
        String other = p.get("follower") != null && !p.get("follower").equals(sid) ? p.get("follower")
                : p.get("owner");
        JSONArray mine = new JSONArray();
        JSONArray his = new JSONArray();
        JSONObject shares = db.getJSONObject("shares");
        for (Iterator<String> it = calendars().keys(); it.hasNext();) {
            JSONObject cal = calendars().getJSONObject(it.next());
            String id = cal.getString("id");
            if (cal.optInt("deleted") == 0 && cal.getString("owner").equals(sid) && shares.has(id + " " + other)) {
                mine.put(id);
            } else if (cal.optInt("deleted") == 0 && cal.getString("owner").equals(other) && shares.has(id + " " + sid)) {
                his.put(calendarOut(cal, sid));
            }
        }
        return new JSONObject().put("my_calendars", mine).put("his_calendars", his);
    }

    private JSONObject readableCalendar(String sid, String cid) throws JSONException {
        JSONObject cal = cid != null ? calendars().optJSONObject(cid) : null;
        if (cal == null || cal.optInt("deleted") == 1) {
            throw new Fail(404, "No such calendar");
        }
        if (!cal.getString("owner").equals(sid) && !db.getJSONObject("shares").has(cid + " " + sid)) {
            throw new Fail(423, "This calendar is not shared with you");
        }
        return cal;
    }

    private JSONObject calendarOut(JSONObject cal, String viewer) throws JSONException {
        JSONObject o = new JSONObject(cal.toString());
        JSONObject share = db.getJSONObject("shares").optJSONObject(cal.getString("id") + " " + viewer);
        if (share != null) {
            o.put("share_status", share.optInt("share_status")).put("share_time", share.optInt("share_time"));
            o.put("privilege", share.optInt("privilege"));
        }
        return o;
    }

    // ---- uploads and blobs

    private JSONObject uploadUrl(Map<String, String> p) throws JSONException {
        String hash = p.get("file_hash");
        String key = hash != null ? db.getJSONObject("hashes").optString(hash, null) : null;
        JSONObject r = new JSONObject().put("file_hash", hash).put("exists", key != null ? 1 : 0);
        r.put("data_key", key != null ? key : next("b"));
        return r.put("url", base + "/n/media/publish.json");
    }

    /** Keeps each file part as a blob (under the data_key handed out by get_upload_url, or a new
     * one) and, when the fields name a calendar, stores the item they describe. */
    private JSONObject publish(String sid, Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        JSONObject r = new JSONObject();
        String key = null;
        for (byte[] data : files.values()) {
            key = p.get("data_key") != null && key == null ? p.get("data_key") : next("b");
            writeBlob(key, data);
            if (p.get("file_hash") != null) {
                db.getJSONObject("hashes").put(p.get("file_hash"), key);
            }
        }
        r.put("blobkey", key).put("data_key", key).put("file_hash", p.get("file_hash")).put("hash", p.get("hash"));
        r.put("url", key != null ? base + "/nblob/photo/" + key : null);
        if (p.get("calendar_sid") != null) {
            JSONObject item = new JSONObject();
            for (Map.Entry<String, String> e : p.entrySet()) {
                String v = e.getValue();
                item.put(e.getKey(), v.matches("-?\\d{1,9}") ? Integer.valueOf(v)
                        : e.getKey().matches("hashes|blobs") ? new JSONArray(v) : v);
            }
            for (String k : new String[] { "account", "sig", "mobile", "multiparts", "device", "api", "locale" }) {
                item.remove(k);
            }
            if (key != null) {
                item.put("blobkey", key);
            }
            JSONObject m = storeItem(sid, calendarFor(sid, p.get("calendar_sid")), item);
            r.put("id", m.getString("id")).put("sid", m.getString("id")).put("items", new JSONArray().put(ack(m)));
        }
        return r;
    }

    private void writeBlob(String key, byte[] data) {
        try {
            Files.write(new File(blobDir, key).toPath(), data);
        } catch (IOException e) {
            throw new Fail(500, "Cannot store the file");
        }
    }

    /** Blob names come as "<key>" or "<key>.<ext>" (ServerApi adds the attr as extension). */
    private File blobFile(String name) {
        if (name.contains("..") || name.length() == 0) {
            return null;
        }
        File f = new File(blobDir, name);
        if (!f.isFile() && name.indexOf('.') > 0) {
            f = new File(blobDir, name.substring(0, name.indexOf('.')));
        }
        return f.isFile() ? f : null;
    }

    // ---- sync actions (SyncManager2, SyncService, CalendarSync, ShareSyncManager)

    /** json is what the client sends as "json": rows under "data" (an array, or one object), the
     * calendar under "calendar_sid". */
    private JSONObject sync(String sid, int action, JSONObject json, String device) throws JSONException {
        Object d = json.opt("data");
        JSONArray rows = d instanceof JSONArray ? (JSONArray) d : new JSONArray().put(d instanceof JSONObject ? d : json);
        JSONObject first = rows.optJSONObject(0) != null ? rows.optJSONObject(0) : new JSONObject();
        String cid = json.optString("calendar_sid", first.optString("calendar_sid", first.optString("calendar", null)));
        JSONObject r = new JSONObject().put("action", action);
        JSONArray acks = new JSONArray();
        JSONObject devices = db.getJSONObject("devices").optJSONObject(sid);
        r.put("device_count", devices != null ? Math.max(1, devices.length()) : 1).put("poll", 0).put("wifi", 1);
        if (action == 0) {
            for (int i = 0; i < rows.length(); i++) {
                acks.put(ack(storeCalendar(sid, rows.getJSONObject(i))));
            }
        } else if (action >= 1 && action <= 11) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject cal = calendarFor(sid, row.optString("sid", cid));
                int a = row.optInt("action", action);
                if (a == 1) {
                    cal.put("deleted", 1);
                } else if (a == 6) {
                    cal.put("skin", row.optString("svalue", "default"));
                } else if (a == 7 && row.has("svalue")) {
                    cal.put("title", row.getString("svalue"));
                } else if (row.has("title") || row.has("skin")) {
                    copy(row, cal);
                } else {
                    obj(cal, "flags").put(String.valueOf(a), row.optInt("nvalue"));
                }
                cal.put("mtime", row.optInt("mtime", now())).put("timestamp", next());
                acks.put(ack(cal));
            }
        } else if (action == 12 || action == 13) {
            JSONObject cal = readableCalendar(sid, cid);
            int since = first.optInt("timestamp", json.optInt("timestamp", 0));
            JSONArray items = new JSONArray();
            int latest = cal.optInt("timestamp");
            for (Iterator<String> it = db.getJSONObject("media").keys(); it.hasNext();) {
                JSONObject m = db.getJSONObject("media").getJSONObject(it.next());
                if (m.getString("calendar").equals(cal.getString("id"))) {
                    latest = Math.max(latest, m.optInt("timestamp"));
                    if (m.optInt("timestamp") > since) {
                        items.put(m);
                    }
                }
            }
            r.put("calendar", calendarOut(cal, sid)).put("timestamp", latest);
            r.put("ack", new JSONObject().put("timestamp", since).put("new_start", latest));
            if (action == 12) {
                r.put("items", items);
            }
        } else if (action == 14) {
            JSONArray list = new JSONArray();
            for (Iterator<String> it = calendars().keys(); it.hasNext();) {
                JSONObject cal = calendars().getJSONObject(it.next());
                // the caller's calendars and those shared with him that he accepted (1)
                JSONObject share = db.getJSONObject("shares").optJSONObject(cal.getString("id") + " " + sid);
                if (cal.optInt("deleted") == 0 && (cal.getString("owner").equals(sid)
                        || share != null && share.optInt("share_status") == 1)) {
                    list.put(calendarOut(cal, sid));
                }
            }
            r.put("calendars", list).put("timestamp", db.optInt("seq"));
        } else if (action == 15) {
            users().getJSONObject(sid).put("backup", first.optInt("status", json.optInt("status")));
            r.put("timestamp", db.optInt("seq"));
        } else if (action >= 21 && action <= 99) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // a change the client logged for an item it has the sid of: a removal (22, 34, 49,
                // 62) or a move to another day (31, 42, 57, 70)
                int a = row.optInt("action", action);
                if (a == 22 || a == 34 || a == 49 || a == 62) {
                    row = new JSONObject().put("sid", row.getString("sid")).put("deleted", 1);
                } else if (a == 31 || a == 42 || a == 57 || a == 70) {
                    row = new JSONObject().put("sid", row.getString("sid")).put("day", row.getInt("day"))
                            .put("month", row.getInt("day") / 100).put("mtime", row.optInt("mtime"));
                }
                String key = row.optString("file_hash", row.optString("svalue", null));
                if (key != null && db.getJSONObject("hashes").has(key)) {
                    row.put("blobkey", db.getJSONObject("hashes").getString(key));
                }
                acks.put(ack(storeItem(sid, calendarFor(sid, row.optString("calendar_sid", cid)), row)));
            }
        } else if (action >= 102 && action <= 107) {
            JSONArray friends = new JSONArray();
            JSONArray shared = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                shareChange(sid, action, row);
                if (action == 104 && users().has(row.optString("svalue"))) {
                    friends.put(publicUser(sid, row.getString("svalue")));
                } else if (action == 102 && calendars().has(row.optString("sid"))) {
                    shared.put(calendarOut(calendars().getJSONObject(row.getString("sid")), sid));
                    friends.put(publicUser(sid, calendars().getJSONObject(row.getString("sid")).getString("owner")));
                }
            }
            // a friendship change answers with the users as the caller now sees them, a share
            // answer or offer with the calendars shared with the caller that it changed; a share
            // answer also with their owners, as fetch_shares does
            if (action == 104 || action == 102) {
                r.put("friends", friends);
            }
            if (action == 102 || action == 103) {
                r.put("items", shared);
            }
            r.put("timestamp", db.optInt("seq"));
        } else if (action >= 111 && action <= 118) {
            r.put("data", changesFor(sid, action, first.optInt("timestamp", json.optInt("timestamp", 0))));
            r.put("timestamp", db.optInt("seq"));
        } else if (action != 10 && action != 16) {
            throw new Fail(417, "Unknown action " + action);
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < acks.length(); i++) {
            ids.put(acks.getJSONObject(i).getString("sid"));
        }
        if (acks.length() > 0) {
            r.put("items", acks).put("remote_ids", ids).put("timestamp", db.optInt("seq"));
        }
        return r;
    }

    private JSONObject storeCalendar(String sid, JSONObject row) throws JSONException {
        JSONObject cal = null;
        for (Iterator<String> it = calendars().keys(); it.hasNext() && row.has("local");) {
            JSONObject c = calendars().getJSONObject(it.next());
            if (c.getString("owner").equals(sid) && row.getString("local").equals(c.optString("local"))) {
                cal = c;
            }
        }
        if (cal == null) {
            cal = new JSONObject().put("id", next("c")).put("owner", sid);
            calendars().put(cal.getString("id"), cal);
        }
        copy(row, cal);
        cal.put("deleted", 0).put("timestamp", next());
        return cal;
    }

    /** Adds or updates (by its "local" key) an item of a calendar the caller owns; nvalue < 0 or
     * deleted=1 removes it. */
    private JSONObject storeItem(String sid, JSONObject cal, JSONObject row) throws JSONException {
        JSONObject media = db.getJSONObject("media");
        JSONObject m = row.has("sid") ? media.optJSONObject(row.getString("sid")) : null;
        for (Iterator<String> it = media.keys(); m == null && it.hasNext() && row.has("local");) {
            JSONObject c = media.getJSONObject(it.next());
            if (c.getString("calendar").equals(cal.getString("id")) && row.getString("local").equals(c.optString("local"))) {
                m = c;
            }
        }
        if (m == null) {
            m = new JSONObject().put("id", next("m")).put("owner", sid).put("calendar", cal.getString("id"));
            m.put("target", row.optInt("mimetype") == 4 ? 262148 : 131074).put("attr", "jpg");
            media.put(m.getString("id"), m);
        }
        copy(row, m);
        m.remove("sid");
        m.remove("calendar_sid");
        if (row.has("description")) {
            m.put("desc", row.get("description"));
        }
        boolean gone = row.optInt("deleted") == 1 || row.optInt("nvalue") < 0;
        m.put("deleted", gone ? 1 : 0).put("timestamp", next());
        return m;
    }

    /** 102 the follower's answer to a share, 103 the owner shares (nvalue > 0) or withdraws a
     * calendar, 104 one's stance toward another user, 105-107 chat messages. */
    private void shareChange(String sid, int action, JSONObject row) throws JSONException {
        JSONObject shares = db.getJSONObject("shares");
        int value = row.optInt("nvalue", row.optInt("type"));
        if (action == 102) {
            JSONObject s = shares.optJSONObject(row.optString("sid") + " " + sid);
            if (s != null) {
                // accepted is 1: the app reads 0x100 and 0x200 as waiting for an answer
                s.put("share_status", value < 0 ? 65536 : value >= 1 ? 1 : 256).put("timestamp", next());
            }
        } else if (action == 103) {
            JSONObject cal = calendarFor(sid, row.optString("sid"));
            String key = cal.getString("id") + " " + row.optString("svalue");
            if (value > 0 && users().has(row.optString("svalue"))) {
                JSONObject s = shares.optJSONObject(key) != null ? shares.getJSONObject(key)
                        : new JSONObject().put("share_status", 256);
                shares.put(key, s.put("privilege", value).put("share_time", now()).put("timestamp", next()));
            } else {
                shares.remove(key);
            }
        } else if (action == 104) {
            String other = row.optString("svalue");
            if (users().has(other) && !other.equals(sid)) {
                db.getJSONObject("rel").put(sid + " " + other, new JSONObject().put("status", value)
                        .put("mtime", now()).put("timestamp", next()));
            }
        } else {
            JSONObject msg = new JSONObject(row.toString()).put("id", next("t")).put("action", action);
            msg.put("account", sid).put("friend", row.optString("friend", row.optString("sid")));
            msg.put("msg", row.optString("msg", row.optString("svalue"))).put("timestamp", next());
            msg.put("mtime", now());
            db.getJSONArray("messages").put(msg);
        }
    }

    /** Changes after since for the download actions: 111 shares offered to the caller, 113 the
     * shares of the caller's calendars, 115 friendships, 117 chat messages. */
    private JSONArray changesFor(String sid, int action, int since) throws JSONException {
        JSONArray out = new JSONArray();
        if (action == 117 || action == 118) {
            JSONArray msgs = db.getJSONArray("messages");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                if (m.optInt("timestamp") > since && (sid.equals(m.optString("friend")) || sid.equals(m.optString("account")))) {
                    out.put(m);
                }
            }
            return out;
        }
        HashSet<String> seen = new HashSet<String>();
        JSONObject table = db.getJSONObject(action == 115 || action == 116 ? "rel" : "shares");
        for (Iterator<String> it = table.keys(); it.hasNext();) {
            String key = it.next();
            String a = key.substring(0, key.indexOf(' '));
            String b = key.substring(key.indexOf(' ') + 1);
            JSONObject v = table.getJSONObject(key);
            if (v.optInt("timestamp") <= since) {
                continue;
            }
            if (action == 115 || action == 116) {
                String other = a.equals(sid) ? b : a;
                if ((a.equals(sid) || b.equals(sid)) && !seen.contains(other)) {
                    seen.add(other);
                    JSONObject u = publicUser(sid, other);
                    out.put(new JSONObject().put("action", 104).put("sid", sid).put("svalue", other)
                            .put("nvalue", u.getInt("status")).put("mtime", u.getInt("friend_since")));
                }
                continue;
            }
            JSONObject cal = calendars().optJSONObject(a);
            boolean offered = action <= 112 && b.equals(sid);
            boolean own = action >= 113 && cal != null && cal.getString("owner").equals(sid);
            if (cal != null && (offered || own)) {
                out.put(calendarOut(cal, b).put("action", offered ? 102 : 103).put("sid", a).put("svalue", b)
                        .put("nvalue", offered ? v.optInt("share_status") : v.optInt("privilege")));
            }
        }
        return out;
    }

    /** A calendar the caller owns, or a refusal. */
    private JSONObject calendarFor(String sid, String cid) throws JSONException {
        JSONObject cal = cid != null ? calendars().optJSONObject(cid) : null;
        if (cal == null) {
            throw new Fail(404, "No such calendar");
        }
        if (!cal.getString("owner").equals(sid)) {
            throw new Fail(423, "Not your calendar");
        }
        return cal;
    }

    private static JSONObject ack(JSONObject o) throws JSONException {
        return new JSONObject().put("sid", o.getString("id")).put("local", o.opt("local"))
                .put("mtime", o.opt("mtime")).put("timestamp", o.optInt("timestamp")).put("blobkey", o.opt("blobkey"));
    }

    // ---- helpers

    private static final String[] SKIP = { "id", "owner", "calendar", "action", "account", "timestamp", "deleted" };

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String k = it.next();
            if (!Arrays.asList(SKIP).contains(k)) {
                to.put(k, from.get(k));
            }
        }
    }

    private JSONObject users() throws JSONException {
        return db.getJSONObject("users");
    }

    private JSONObject calendars() throws JSONException {
        return db.getJSONObject("calendars");
    }

    private static JSONObject obj(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONObject(key) == null) {
            parent.put(key, new JSONObject());
        }
        return parent.getJSONObject(key);
    }

    private int next() throws JSONException {
        db.put("seq", db.optInt("seq") + 1);
        return db.getInt("seq");
    }

    private String next(String prefix) throws JSONException {
        return prefix + next() + Integer.toHexString((int) (Math.random() * 0xffff));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000) - EPOCH;
    }

    private static String decode(String b64) {
        try {
            return b64 == null ? null : new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void save() {
        try {
            File tmp = new File(dataDir, "store.json.tmp");
            Files.write(tmp.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(String text, Map<String, String> p) throws IOException {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body into text fields and file parts (by field name). */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = NAME.matcher(head);
            Matcher file = FILENAME.matcher(head);
            if (name.find()) {
                if (file.find()) {
                    files.put(name.group(1), data);
                } else {
                    p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
