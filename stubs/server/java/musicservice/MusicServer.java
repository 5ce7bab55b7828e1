// Stand-in for the music service the app talks to (its .example hosts, mapped to 127.0.0.1 by stubs/hosts):
// a small HTTP (80) and HTTPS (443) server answering the app's dapp/ requests from catalogue.json and from what it
// was sent (new users, sessions, reviews and follows live in memory per start), and serving the posters and mp3
// files its answers name. Run from the project folder as root: MusicServer.start(), or its main.
package musicservice;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class MusicServer {
    /**
     * URL prefixes put into rendered answers; paths under MEDIA are the ones file() serves.
     */
    static final String MEDIA = "http://media.example/", SITE = "http://www.music-portal.example/";
    /**
     * These are the catalogue arrays that find() searches. Their first two letters also name
     * picture files (al for albums), and file() maps the letters back to the kind.
     */
    static final List<String> KINDS = List.of("songs", "albums", "artists", "bannerAds");
    /**
     * IMG takes a two-letter kind, an id and an optional size suffix: /img/so12-slide.jpg gives
     * so, 12 and -slide. MP3 takes an id and an optional -low.
     */
    static final Pattern IMG = Pattern.compile("/img/([a-z]{2})(\\d+)(-600|-slide)?\\.jpg"), MP3 = Pattern.compile("/mp3/(\\d+)(-low)?\\.mp3");
    static HttpServer http, https;
    static ExecutorService pool;
    static JsonObject cat;
    /**
     * Maps session token to username; downloads counts mp3 fetches per song id; playlists keeps
     * each username's lists. answer and file are synchronized, so only one of them at a time
     * touches these maps and the catalogue.
     */
    static Map<String, String> sessions = new HashMap<>();
    static Map<String, Integer> downloads = new HashMap<>();
    static Map<String, List<JsonObject>> playlists = new HashMap<>();
    /**
     * start does not reset this counter, so playlist ids keep rising across restarts in one JVM.
     */
    static int lastPlaylist;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        // A second start while running does nothing; stop clears http so start can run again.
        if (http != null) return;
        String dir = System.getProperty("musicservice.dir", "stubs/server");
        try (Reader r = new InputStreamReader(new FileInputStream(dir + "/catalogue.json"), StandardCharsets.UTF_8)) {
            cat = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Reloading the catalogue and clearing these maps drops users, reviews, sessions and
        // playlists from any earlier run.
        sessions.clear();
        downloads.clear();
        playlists.clear();
        // The same password opens the PKCS12 store and its key. The TLS context gets the default
        // trust managers and randomness.
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/keystore.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (IOException e) {
            h.stop(0);
            throw e;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool();
        for (HttpServer x : List.of(h, s)) {
            x.createContext("/", MusicServer::handle);
            x.setExecutor(pool);
            x.start();
        }
        // These are set only once both servers run, so a failure above leaves start retryable.
        http = h;
        https = s;
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        http = https = null;
    }

    /**
     * Merges the query string and the form body into one map, and a body value wins on a shared
     * key. Paths under /dapp go to answer with trailing slashes cut, so /dapp/album/ becomes
     * /dapp/album. Any other path, or a /dapp path that answer returns null for, goes to file(),
     * and a null from there means 404.
     */
    static void handle(HttpExchange x) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), q);
            form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            String p = x.getRequestURI().getPath();
            JsonElement a = p.startsWith("/dapp") ? answer(p.replaceAll("/+$", ""), q) : null;
            byte[] b = a != null ? a.toString().getBytes(StandardCharsets.UTF_8) : file(p);
            if (b == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", a != null ? "application/json; charset=utf-8" : p.endsWith(".jpg") ? "image/jpeg" : "audio/mpeg");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    /**
     * Splits on &, skips pieces with no = or an empty key, and lets a later key overwrite an
     * earlier one: a=1&b&=2&a=3 leaves only a=3. URLDecoder turns + into a space.
     */
    static void form(String s, Map<String, String> q) {
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /**
     * id defaults to empty text, and s is the song it names, or null. user is null for guests.
     */
    static synchronized JsonElement answer(String p, Map<String, String> q) {
        String user = user(q), id = q.getOrDefault("id", "");
        JsonObject o = new JsonObject(), s = find("songs", id);
        switch (p) {
            case "/dapp/getnewcases": {
                // Slides are the five newest home items, without ads. Each type gets a suffix
                // (song becomes songslide), and each poster URL ends in -slide.jpg, which file()
                // serves at 300 by 100.
                if (q.containsKey("songslide")) {
                    JsonArray a = new JsonArray();
                    sorted(home(false, user), "new").stream().limit(5).forEach(e -> {
                        e.addProperty("type", e.get("type").getAsString() + "slide");
                        e.addProperty("poster_slide", e.get("poster").getAsString().replace(".jpg", "-slide.jpg"));
                        a.add(e);
                    });
                    return a;
                }
                // With signer_id this is an artist page listing the artist's songs, or albums when
                // just_album is sent, sorted by order. A page parameter asks for the bare item
                // array; otherwise the artist and the items come in one object.
                String aid = q.get("signer_id");
                if (aid == null) return page(sorted(home(true, user), "new"), q, 10);
                JsonObject a = find("artists", aid);
                // An unknown artist gets an empty result of the shape the request expects.
                if (a == null) return q.containsKey("page") ? new JsonArray() : o;
                List<JsonObject> l = list(q.containsKey("just_album") ? "albums" : "songs", user);
                l.removeIf(e -> !e.get("artist_id").getAsString().equals(aid));
                JsonArray items = page(sorted(l, q.get("order")), q, 10);
                if (q.containsKey("page")) return items;
                JsonArray arr = new JsonArray();
                arr.add(render("artists", a, user));
                o.add("artist", arr);
                o.add("items", items);
                return o;
            }
            case "/dapp": {
                String t = q.getOrDefault("type", "");
                if (t.equals("add_comment")) {
                    String text = q.getOrDefault("text", "").trim(), rate = q.getOrDefault("rate", "");
                    // rate must be a single digit from 1 to 5, so 0, 6 or 10 are refused. The text
                    // is trimmed before it is checked for being empty.
                    if (s == null || text.isEmpty() || !rate.matches("[1-5]")) return error(s == null ? "Unknown song" : "A review needs a text and a rate from 1 to 5");
                    JsonObject r = new JsonObject();
                    r.addProperty("song", s.get("id").getAsInt());
                    r.addProperty("username", user != null ? user : "guest");
                    r.addProperty("text", text);
                    r.addProperty("rate", Integer.parseInt(rate));
                    // This zero-padded form sorts by time when compared as text, which reviews()
                    // relies on.
                    r.addProperty("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                    cat.getAsJsonArray("reviews").add(r);
                    o.addProperty("msg", "success");
                    return o;
                }
                // Maps the search type to a catalogue kind; an unknown type gives an empty page.
                String kind = Map.of("title", "songs", "album", "albums", "artist", "artists").get(t);
                return page(sorted(kind == null ? new ArrayList<>() : list(kind, user), q.get("order")), q, 10);
            }
            case "/dapp/album": {
                JsonObject a = find("albums", id);
                return a == null ? o : render("albums", a, user);
            }
            case "/dapp/gettrackdetail": {
                if (s == null) return o;
                // r supplies the artist name and the review average; al is the song's album, or
                // null when it has none.
                JsonObject r = render("songs", s, user), info = new JsonObject(), sum = new JsonObject(), al = find("albums", str(s, "album_id"));
                o.addProperty("lyric", str(s, "lyric").replace("\n", "<br>"));
                info.addProperty("dlcount", downloads.getOrDefault(id, 0));
                info.add("view", s.get("view"));
                info.addProperty("descrip", str(s, "songname") + " by " + str(r, "artist") + (al == null ? "" : ", from the album " + str(al, "album")));
                info.addProperty("tags", str(find("artists", str(s, "artist_id")), "genre"));
                // mp3() is 417 × 39 = 16263 bytes, and integer division turns that into 15 KB.
                sum.addProperty("size", mp3().length / 1024 + " KB");
                sum.addProperty("dateadded", str(s, "date"));
                sum.addProperty("format", "mp3");
                sum.addProperty("permission", 1);
                sum.addProperty("rate", Math.round(r.get("rateaverage").getAsDouble()));
                o.add("info", info);
                o.add("summary", sum);
                return o;
            }
            case "/dapp/getlyric": {
                if (s == null) return o;
                String ly = str(s, "lyric");
                String[] lines = ly.isEmpty() ? new String[0] : ly.split("\n");
                String[] t = str(s, "time").split(":");
                double d = (Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) / (double) Math.max(1, lines.length);
                JsonArray a = new JsonArray();
                for (int i = 0; i < lines.length; i++) {
                    JsonObject l = new JsonObject();
                    l.addProperty("start", i * d);
                    l.addProperty("end", (i + 1) * d);
                    l.addProperty("value", lines[i]);
                    a.add(l);
                }
                // The timed lines go out as a JSON string inside the object, not as a nested
                // array.
                o.addProperty("lyricsrt", a.toString());
                return o;
            }
            case "/dapp/comment":
                return page(reviews(id), q, 5);
            case "/dapp/login": {
                JsonObject u = byName(q.get("username"));
                // An unknown username and a wrong password get the same error.
                return u != null && str(u, "password").equals(q.get("password")) ? session(u) : error("Wrong username or password");
            }
            case "/dapp/signup": {
                String n = q.getOrDefault("username", ""), pw = q.getOrDefault("password", ""), mail = q.getOrDefault("email", "");
                // Checked in order: the fields are present, the email has an @, password2 matches,
                // then the username (exact match) and the email (any case) are both unused.
                if (n.isEmpty() || pw.isEmpty() || !mail.contains("@")) return error("A username, a password and an email are needed");
                if (!pw.equals(q.get("password2"))) return error("The passwords differ");
                if (byName(n) != null || byMail(mail) != null) return error("This username or email is taken");
                return session(newUser(n, pw, mail));
            }
            case "/dapp/appgooglelogin": {
                String mail = q.getOrDefault("email", "");
                if (!mail.contains("@") || q.getOrDefault("google_id", "").isEmpty()) return error("Google sign-in needs an email and a Google id");
                // An existing email signs in that user. Otherwise a new user is made, named by
                // username or else by the email, with whatever password was sent, which may be
                // empty.
                JsonObject u = byMail(mail);
                return session(u != null ? u : newUser(q.getOrDefault("username", mail), q.getOrDefault("password", ""), mail));
            }
            case "/dapp/follow": {
                JsonObject a = find("artists", id), u = byName(user);
                if (u == null || a == null) return error(u == null ? "Log in to follow artists" : "Unknown artist");
                JsonArray f = u.getAsJsonArray("follows");
                JsonPrimitive v = new JsonPrimitive(a.get("id").getAsInt());
                // follow=1 turns following on, and any other follow value turns it off; without
                // follow, the state toggles. Removing the id before adding it keeps at most one
                // copy.
                boolean on = q.containsKey("follow") ? q.get("follow").equals("1") : !f.contains(v);
                f.remove(v);
                if (on) f.add(v);
                o.addProperty("msg", "success");
                o.addProperty("following", on ? 1 : 0);
                // Rendered after the change, so fans already counts this user's new state.
                o.add("fans", render("artists", a, user).get("fans"));
                return o;
            }
            // a user's playlists: listed without groupname; sent one by one (no id: new; deleted=1: gone)
            case "/dapp/playlist": {
                if (user == null) return error("Log in to keep playlists");
                // A user's first request gives them an empty list.
                List<JsonObject> l = playlists.computeIfAbsent(user, k -> new ArrayList<>());
                if (!q.containsKey("groupname")) {
                    JsonArray a = new JsonArray();
                    for (JsonObject e : l) {
                        // Works on a copy, so expanding track ids into full songs leaves the
                        // stored ids intact. Stored tracks hold only ids that matched a song, so
                        // find returns one here.
                        JsonObject r = e.deepCopy();
                        JsonArray t = new JsonArray();
                        e.getAsJsonArray("tracks").forEach(i -> t.add(render("songs", find("songs", i.getAsString()), user)));
                        r.add("tracks", t);
                        a.add(r);
                    }
                    return a;
                }
                JsonObject pl = l.stream().filter(e -> str(e, "id").equals(id)).findFirst().orElse(null);
                if ("1".equals(q.get("deleted"))) l.remove(pl);
                else {
                    if (pl == null) {
                        pl = new JsonObject();
                        pl.addProperty("id", ++lastPlaylist);
                        l.add(pl);
                    }
                    JsonArray t = new JsonArray();
                    // Ids with no song are dropped: 1,x,3 keeps 1 and 3 when both are songs.
                    for (String i : q.getOrDefault("tracks", "").split(",")) if (find("songs", i) != null) t.add(Integer.parseInt(i));
                    pl.addProperty("groupname", q.get("groupname"));
                    pl.addProperty("time", System.currentTimeMillis() / 1000);
                    pl.add("tracks", t);
                }
                o.addProperty("msg", "success");
                return o;
            }
        }
        return null;
    }

    // posters and banners: a plain picture of one colour; mp3 files: a second of silent MPEG frames
    static synchronized byte[] file(String p) throws IOException {
        Matcher m = MP3.matcher(p), g = IMG.matcher(p);
        // Any mp3 of a known song, -low included, returns the same bytes and counts one download
        // under its id.
        if (m.matches() && find("songs", m.group(1)) != null) {
            downloads.merge(m.group(1), 1, Integer::sum);
            return mp3();
        }
        // Picks the kind whose name starts with the two letters; an unknown prefix or id gives
        // null, which handle turns into a 404.
        String kind = g.matches() ? KINDS.stream().filter(k -> k.startsWith(g.group(1))).findFirst().orElse("") : "";
        if (kind.isEmpty() || find(kind, g.group(2)) == null) return null;
        // No suffix on a non-banner gives a 300-pixel square. Any suffix, or a banner, makes the
        // height a third of the width, so a banner is 300 by 100.
        int w = "-600".equals(g.group(3)) ? 600 : 300, h = g.group(3) == null && !kind.equals("bannerAds") ? w : w / 3;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        // The colour is the low 24 bits of the path's hash, so one path always gets the same
        // picture.
        Arrays.fill(px, p.hashCode() & 0xffffff);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static byte[] mp3() {
        // Builds 39 blocks of 417 bytes, each starting with the same four bytes and otherwise
        // zero, in a new array on each call.
        byte[] b = new byte[417 * 39];
        for (int i = 0; i < b.length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
            b[i + 3] = (byte) 0xC0;
        }
        return b;
    }

    /**
     * Renders a copy, so the catalogue object keeps its stored fields. Picture paths join img/,
     * the kind's first two letters and the id, so album 7 gets img/al7.jpg under MEDIA. songs
     * holds the songs of this artist, or for other kinds the songs carrying this album id.
     */
    static JsonObject render(String kind, JsonObject c, String user) {
        JsonObject o = c.deepCopy();
        String id = str(c, "id"), img = MEDIA + "img/" + kind.substring(0, 2) + id;
        o.addProperty("poster", img + ".jpg");
        o.addProperty("poster_600x600", img + "-600.jpg");
        List<JsonObject> songs = all("songs");
        songs.removeIf(e -> !str(e, kind.equals("artists") ? "artist_id" : "album_id").equals(id));
        if (c.has("artist_id")) o.addProperty("artist", str(find("artists", str(c, "artist_id")), "artist"));
        switch (kind) {
            case "songs": {
                List<JsonObject> r = reviews(id);
                // Lyrics are left out of listings; gettrackdetail reads them from the catalogue
                // object instead.
                o.remove("lyric");
                o.addProperty("type", "song");
                o.addProperty("url", SITE + str(o, "artist") + "/" + str(c, "songname"));
                o.addProperty("mp3", MEDIA + "mp3/" + id + ".mp3");
                o.addProperty("mp3_low", MEDIA + "mp3/" + id + "-low.mp3");
                o.addProperty("ratecount", r.size());
                o.addProperty("rateaverage", r.stream().mapToInt(e -> e.get("rate").getAsInt()).average().orElse(0));
                return o;
            }
            case "albums": {
                JsonArray t = new JsonArray();
                songs.forEach(e -> t.add(render("songs", e, user)));
                o.addProperty("type", "album");
                o.addProperty("trackcount", t.size());
                o.add("albumtracks", t);
                break;
            }
            case "artists": {
                o.addProperty("type", "artist");
                o.addProperty("url", SITE + str(c, "artist"));
                o.addProperty("thumb", img + ".jpg");
                o.addProperty("tracks", songs.size());
                o.addProperty("albums", all("albums").stream().filter(e -> str(e, "artist_id").equals(id)).count());
                // fans counts the users whose follows hold this artist's id. following reflects
                // the requesting user and is 0 for guests.
                o.addProperty("fans", all("users").stream().filter(u -> u.getAsJsonArray("follows").contains(c.get("id"))).count());
                JsonObject u = byName(user);
                o.addProperty("following", u != null && u.getAsJsonArray("follows").contains(c.get("id")) ? 1 : 0);
                break;
            }
            default:
                o.addProperty("type", "bannerAds");
                o.addProperty("banner", img + ".jpg");
                return o;
        }
        // Albums and artists get view and popularity summed over their songs; songs and banners,
        // returned above, keep their own.
        o.addProperty("view", songs.stream().mapToLong(e -> e.get("view").getAsLong()).sum());
        o.addProperty("popularity", songs.stream().mapToLong(e -> e.get("popularity").getAsLong()).sum());
        return o;
    }

    // the home list: singles, albums and (if asked) ad banners
    static List<JsonObject> home(boolean ads, String user) {
        // Singles are songs with no album_id; songs on albums appear inside their album.
        List<JsonObject> l = list("songs", user);
        l.removeIf(e -> e.has("album_id"));
        l.addAll(list("albums", user));
        if (ads) l.addAll(list("bannerAds", user));
        return l;
    }

    static List<JsonObject> sorted(List<JsonObject> l, String order) {
        // new sorts by date, top by view, and any other order or none by popularity, always
        // highest first. Dates compare as text, and a missing number counts as 0.
        String k = "new".equals(order) ? "date" : "top".equals(order) ? "view" : "popularity";
        Comparator<JsonObject> c = k.equals("date") ? Comparator.comparing(e -> str(e, k)) : Comparator.comparingLong(e -> e.has(k) ? e.get(k).getAsLong() : 0);
        l.sort(c.reversed());
        return l;
    }

    static JsonArray page(List<JsonObject> l, Map<String, String> q, int n) {
        String query = q.getOrDefault("query", "").trim().toLowerCase();
        // query keeps items whose songname, album or artist contains it, ignoring case.
        if (!query.isEmpty()) l.removeIf(e -> Stream.of("songname", "album", "artist").noneMatch(k -> str(e, k).toLowerCase().contains(query)));
        // Pages start at 1: page 3 with n of 10 skips 20 items. Page 0 or lower clamps to the
        // first page.
        int from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * n;
        JsonArray a = new JsonArray();
        l.stream().skip(Math.max(0, from)).limit(n).forEach(a::add);
        return a;
    }

    static List<JsonObject> reviews(String song) {
        List<JsonObject> l = all("reviews");
        l.removeIf(e -> !str(e, "song").equals(song));
        l.sort(Comparator.comparing((JsonObject e) -> str(e, "time")).reversed());
        return l;
    }

    /**
     * Returns a new list holding the catalogue's own objects. Removing from the list leaves the
     * catalogue alone, but changing an object changes the catalogue.
     */
    static List<JsonObject> all(String kind) {
        List<JsonObject> l = new ArrayList<>();
        cat.getAsJsonArray(kind).forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    static List<JsonObject> list(String kind, String user) {
        return all(kind).stream().map(e -> render(kind, e, user)).collect(Collectors.toList());
    }

    /**
     * Only KINDS are searched, so users and reviews are never found here; ids compare as text.
     */
    static JsonObject find(String kind, String id) {
        return KINDS.contains(kind) ? all(kind).stream().filter(e -> str(e, "id").equals(id)).findFirst().orElse(null) : null;
    }

    static String str(JsonObject o, String k) {
        // Gives empty text for a null object or a missing key, so lookups can chain without null
        // checks.
        return o != null && o.has(k) ? o.get(k).getAsString() : "";
    }

    static JsonObject byName(String name) {
        return all("users").stream().filter(u -> str(u, "username").equals(name)).findFirst().orElse(null);
    }

    static JsonObject byMail(String mail) {
        return all("users").stream().filter(u -> str(u, "email").equalsIgnoreCase(mail)).findFirst().orElse(null);
    }

    // the user a request names: by its session token `sid`, or by `username`
    static String user(Map<String, String> q) {
        // A known sid wins. Otherwise a username naming an existing user is taken as it stands,
        // and anything else counts as a guest.
        String u = sessions.get(q.get("sid"));
        return u != null ? u : byName(q.get("username")) != null ? q.get("username") : null;
    }

    static JsonObject newUser(String name, String password, String mail) {
        JsonObject u = new JsonObject();
        u.addProperty("username", name);
        u.addProperty("password", password);
        u.addProperty("email", mail);
        u.add("follows", new JsonArray());
        cat.getAsJsonArray("users").add(u);
        return u;
    }

    static JsonObject session(JsonObject u) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, str(u, "username"));
        JsonObject o = new JsonObject();
        o.addProperty("sid", sid);
        return o;
    }

    static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        o.addProperty("msg", msg);
        return o;
    }
}
