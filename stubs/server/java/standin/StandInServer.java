/*
 * A local HTTP server built on the JDK's HttpServer answers requests from a JSON catalogue that is
 * read from disk again at each start; start() replaces any running instance, kept in one static
 * field, and stop() ends it. Every request goes through handle, which records its URI, looks up
 * the user for the session cookie that login sets, and picks an answer by path prefix. List pages
 * without a session come back marked anonymous, most JSON is copied through absolute() so that
 * paths become URLs on the requesting host, unknown paths get 404 and any exception a 500.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server, which can't be had. It serves the endpoints the app calls,
 * computing each answer from the request and from the made-up catalogue in
 * stubs/server/catalogue.json. It listens on port 80 of this machine, where the hosts file
 * (stubs/hosts) also sends the fixed host names the code calls. URLs it hands out are absolute,
 * built from the request's Host header.
 */
public class StandInServer {

    public static final int PORT = 80;
    public static final String CATALOGUE = "stubs/server/catalogue.json";

    private static StandInServer running;

    /** Every request's path and query, in order. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());
    /** The catalogue; a test may change it before the app asks. */
    public JSONObject data;
    /** The time of day the programme guide is computed at; null for the current time. */
    public LocalTime clock;
    private final HttpServer server;
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private int nextDeviceId = 1000;

    private StandInServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server with a fresh copy of the catalogue, stopping a running one first. */
    public static synchronized StandInServer start() throws IOException, JSONException {
        stop();
        running = new StandInServer(new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8)));
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? parseForm(exchange) : new HashMap<String, String>();
            JSONObject user = sessionUser(exchange);
            requests.add(exchange.getRequestURI().toString());
            Object answer;
            if (path.equals("/base")) {
                answer = base(base);
            } else if (path.equals("/login")) {
                answer = login(exchange, form);
            } else if (path.startsWith("/load-balancing/userid")) {
                answer = "id=" + (nextDeviceId++);
            } else if (path.startsWith("/images/")) {
                sendImage(exchange, path);
                return;
            } else if (path.equals("/home")) {
                answer = page(user, absolute(base, data.getJSONObject("home").getJSONArray("items")), absolute(base, data.getJSONObject("home")));
            } else if (path.equals("/status")) {
                answer = user != null ? new JSONObject().put("success", true)
                        : new JSONObject().put("success", false).put("message", "Nu sunteti autentificat.");
            } else if (path.equals("/rented/movies")) {
                answer = absolute(base, rentedMovies(user));
            } else if (path.equals("/rented/packages")) {
                answer = absolute(base, user == null ? new JSONArray() : user.getJSONArray("packages"));
            } else if (path.startsWith("/categories/")) {
                JSONObject category = data.getJSONObject("categories").getJSONObject(path.substring("/categories/".length()));
                answer = page(user, absolute(base, category.getJSONArray("items")), category);
            } else if (path.equals("/shows")) {
                answer = page(user, absolute(base, showRows(data.getJSONArray("shows"))), absolute(base, data.getJSONObject("showsBanner")));
            } else if (path.startsWith("/shows/")) {
                answer = absolute(base, show(user, path.substring("/shows/".length())));
            } else if (path.startsWith("/movies/position/")) {
                if (user != null) {
                    user.put("position-" + path.split("/")[3], Integer.parseInt(exchange.getRequestURI().getQuery().split("=")[1]));
                }
                answer = "";
            } else if (path.startsWith("/movies")) {
                answer = absolute(base, movies(user, path, base));
            } else if (path.equals("/live")) {
                answer = page(user, absolute(base, channelRows()), new JSONObject());
            } else if (path.startsWith("/live/")) {
                answer = epg(byId("channels", path.split("/")[2]));
            } else if (path.equals("/football")) {
                answer = absolute(base, football(user));
            } else if (path.startsWith("/football/round/")) {
                JSONObject round = data.getJSONObject("football").getJSONArray("rounds").getJSONObject(Integer.parseInt(path.substring("/football/round/".length())));
                answer = absolute(base, new JSONObject().put("items", matches(round.getJSONArray("groups"))));
            } else if (path.equals("/auth")) {
                String challenge = String.format("%032x", new java.math.BigInteger(128, random));
                challenges.put(query(exchange).get("deviceSign"), challenge);
                answer = challenge;
            } else if (path.equals("/getUrl")) {
                answer = balance(exchange.getRequestHeaders().getFirst("Host").split(":")[0], query(exchange));
            } else if (path.equals("/stations/channels")) {
                answer = absolute(base, stations("TV", channelRows(), "image", "stationListLogo"));
            } else if (path.startsWith("/stations/series/")) {
                answer = absolute(base, series(byId("shows", path.split("/")[3])));
            } else if (path.equals("/stations/trailers")) {
                answer = absolute(base, trailers());
            } else if (path.startsWith("/play/live/")) {
                answer = absolute(base, channelRow(byId("channels", path.split("/")[3])));
            } else if (path.startsWith("/play/trailers/")) {
                answer = absolute(base, new JSONObject().put("stream high url", "/media/trailers/" + path.split("/")[3] + ".mp4").put("stream type", "http"));
            } else if (path.startsWith("/play/auth/")) {
                answer = absolute(base, new JSONObject().put("high quality stream name", path.split("/")[3] + "_hd").put("low quality stream name", path.split("/")[3])
                        .put("application name", "vod").put("application instance", "_definst_").put("stream type", "hls").put("isVOD", true)
                        .put("needsAuth", true).put("index name", base.substring("http://".length()).split(":")[0]).put("index port", PORT));
            } else if (path.equals("/getCountryCode")) {
                answer = data.getString("country");
            } else if (path.startsWith("/pbx/")) {
                answer = pbx(base, path.split("/")[2]);
            } else if (path.equals("/player/resume")) {
                answer = user != null ? new JSONObject().put("success", true)
                        : new JSONObject().put("success", false).put("message", "Sesiunea a expirat. Autentificati-va din nou.");
            } else if (path.startsWith("/restrictions/")) {
                answer = absolute(base, restriction(data.getJSONObject("restrictions").getJSONObject(path.substring("/restrictions/".length()))));
            } else if (path.startsWith("/subtitles/")) {
                answer = String.join("\n", toList(data.getJSONObject("subtitles").getJSONArray(path.split("/")[2].replace(".srt", "")))) + "\n";
            } else if (path.startsWith("/preroll/")) {
                answer = ad(base, path);
            } else if (path.startsWith("/play/shows/")) {
                String[] parts = path.split("/");
                answer = absolute(base, new JSONObject().put("stream high url", "/media/shows/" + parts[3] + "/" + parts[4] + "/" + parts[5] + ".mp4")
                        .put("stream type", "http").put("isVOD", true));
            } else if (path.startsWith("/play/movies/")) {
                answer = absolute(base, playMovie(user, byId("movies", path.split("/")[3])));
            } else if (path.startsWith("/player/")) {
                answer = "";
            } else if (path.startsWith("/search/q/")) {
                answer = absolute(base, search(user, path.substring("/search/q/".length())));
            } else {
                send(exchange, 404, "", "text/plain");
                return;
            }
            send(exchange, 200, answer.toString(), !(answer instanceof String) ? "application/json" : ((String) answer).startsWith("<html>") ? "text/html" : "text/plain");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "", "text/plain");
        }
    }

    private JSONObject base(String base) throws JSONException {
        JSONObject json = new JSONObject()
                .put("publisherId", data.getInt("publisherId"))
                .put("homeUrl", base + "/home")
                .put("login", base + "/login")
                .put("logout", base + "/logout")
                .put("rented-movies", base + "/rented/movies")
                .put("rented-packages", base + "/rented/packages")
                .put("search", base + "/search")
                .put("playerShouldResumeURL", base + "/player/resume")
                .put("statusURL", base + "/status")
                .put("skipLogin", false)
                .put("gaUA", "")
                .put("gaRoot", "")
                .put("needsUpdate", data.optBoolean("needsUpdate"))
                .put("updateMessage", data.optString("updateMessage"))
                .put("updateURL", base + data.optString("updateURL"));
        if (data.has("branding")) {
            json.put("branding", absolute(base, data.getJSONObject("branding")));
        }
        return json;
    }

    /** Checks the form's e-mail and Base64 password against the users; success opens a session. */
    private JSONObject login(HttpExchange exchange, Map<String, String> form) throws JSONException {
        String email = form.getOrDefault("email", "");
        String password;
        try {
            password = new String(Base64.getDecoder().decode(form.getOrDefault("password", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            password = null;
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                return new JSONObject().put("success", true).put("userId", user.getInt("id"));
            }
        }
        return new JSONObject().put("success", false).put("message", "Adresa de e-mail sau parola sunt gresite.");
    }

    /**
     * A live restriction as the player reads it: shown now for the rest of its window, later when
     * the window is still to come today, or never (start -1) once it has passed.
     */
    private JSONObject restriction(JSONObject window) throws JSONException {
        int now = (clock != null ? clock : LocalTime.now()).toSecondOfDay();
        int from = LocalTime.parse(window.optString("from", "00:00")).toSecondOfDay(), to = LocalTime.parse(window.optString("to", "23:59")).toSecondOfDay();
        JSONObject json = new JSONObject(window.toString()).put("show-countdown", true);
        return now < from ? json.put("start", from - now).put("length", to - from) : now < to ? json.put("start", 0).put("length", to - now) : json.put("start", -1);
    }

    /** A movie's stream as a play URL answers it, with the user's saved position and where to report the next one. */
    private JSONObject playMovie(JSONObject user, JSONObject movie) throws JSONException {
        String id = movie.getString("id");
        return new JSONObject().put("stream high url", "/media/movies/" + id + ".mp4").put("stream type", "http").put("isVOD", true)
                .put("announceSecOnStopUrl", "/movies/position/" + id).put("startSec", user == null ? 0 : user.optInt("position-" + id))
                .put("time limit", movie.optDouble("timeLimit", 0));
    }

    private final java.util.Random random = new java.util.Random();
    private final Map<String, String> challenges = new HashMap<String, String>();

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        }
        return query;
    }

    /**
     * The balancer's answer: the server to stream from and the viewer's country; for a device
     * that answers its challenge (SHA-1 of the challenge's bytes and the device key), also a token.
     */
    private String balance(String host, Map<String, String> query) throws Exception {
        String answer = "server=" + host + "&country=" + data.getString("country");
        if (!query.containsKey("authResponse")) {
            return answer;
        }
        for (String device : challenges.keySet()) {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(hex(challenges.get(device)));
            sha.update(hex(data.getJSONObject("devices").optString(device)));
            if (String.format("%040x", new java.math.BigInteger(1, sha.digest())).equalsIgnoreCase(query.get("authResponse"))) {
                return answer + "&token=" + (System.currentTimeMillis() / 1000);
            }
        }
        return "";
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** One station list of the given rows, each with its image under the key a selector reads and a play URL. */
    private JSONArray stations(String title, JSONArray rows, String imageKey, String stationImageKey) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            items.put(new JSONObject().put(stationImageKey, row.getString(imageKey))
                    .put("playURL", row.has("playURL") ? row.getString("playURL") : "/play/live/" + row.getString("epgURL").split("/")[2]));
        }
        return new JSONArray().put(new JSONObject().put("title", title).put("items", items));
    }

    /** A show's seasons as station lists of episodes. */
    private JSONArray series(JSONObject show) throws JSONException {
        JSONArray seasons = show.getJSONArray("seasons"), lists = new JSONArray();
        for (int i = 0; i < seasons.length(); i++) {
            JSONArray episodes = episodes(show, seasons.getJSONObject(i));
            for (int n = 0; n < episodes.length(); n++) {
                episodes.getJSONObject(n).put("thumbnail", episodes.getJSONObject(n).getString("image")).put("caption", episodes.getJSONObject(n).getString("title"));
            }
            lists.put(new JSONObject().put("title", seasons.getJSONObject(i).getString("name")).put("items", episodes));
        }
        return lists;
    }

    /** The movies with trailers, each one opening its movie's details. */
    private JSONArray trailers() throws JSONException {
        JSONArray movies = data.getJSONArray("movies"), items = new JSONArray();
        for (int i = 0; i < movies.length(); i++) {
            JSONObject movie = movies.getJSONObject(i);
            if (movie.optBoolean("trailer")) {
                items.put(new JSONObject().put("thumbnail", "/images/movie-" + movie.getString("id")).put("title", movie.getString("title"))
                        .put("details", movie.getString("genre") + ", " + movie.getInt("year")).put("viewType", 6)
                        .put("url", "/movies/" + movie.getString("id")).put("playURL", "/play/trailers/" + movie.getString("id")));
            }
        }
        return new JSONArray().put(new JSONObject().put("title", "Trailere").put("items", items));
    }

    private static List<String> toList(JSONArray lines) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < lines.length(); i++) {
            list.add(lines.getString(i));
        }
        return list;
    }

    /**
     * A PBX page: its error message, or a refresh tag with the delay and the clip; while the entry
     * has "failures" left, an empty page that counts as a failed try.
     */
    private String pbx(String base, String id) throws JSONException {
        JSONObject entry = data.getJSONObject("pbx").getJSONObject(id);
        if (entry.optInt("failures") > 0) {
            entry.put("failures", entry.getInt("failures") - 1);
            return "";
        }
        if (entry.has("error")) {
            return "<html><body errormessage=\"" + entry.getString("error") + "\"></body></html>";
        }
        return "<html><head><meta http-equiv=\"refresh\" content=\"" + entry.optInt("delay") + ";url=" + base + entry.getString("clip")
                + "\"></head></html>";
    }

    /**
     * The ad host's answers for an ad root: a preroll clip (requests with /type/video) or a banner,
     * as one-element arrays in the ad protocol's encoding (Base64 of the text XORed with the key).
     */
    private String ad(String base, String path) throws JSONException {
        JSONObject ads = data.getJSONObject("ads").optJSONObject(path.split("/")[2]);
        if (ads == null || !path.contains("/get-ads/")) {
            return "";
        }
        JSONObject answer;
        if (path.contains("/type/video/")) {
            answer = new JSONObject().put("time_between_ads", ads.getInt("time_between_ads"))
                    .put("filename", adEncode(base + ads.getString("preroll"))).put("link", base + ads.getString("link"));
        } else {
            answer = absolute(base, ads.getJSONObject("banner"));
        }
        return adEncode(new JSONArray().put(answer).toString());
    }

    private static String adEncode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII), key = "KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The entry of a catalogue list with the given id. */
    private JSONObject byId(String list, String id) throws JSONException {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    /** Ends every session, as when they expire on a real server. */
    public void endSessions() {
        sessions.clear();
    }


    /** A movie's list row, which opens its details. */
    private JSONObject movieRow(JSONObject movie) throws JSONException {
        String details = movie.getString("genre") + ", " + movie.getInt("year");
        return new JSONObject().put("image", "/images/movie-" + movie.getString("id")).put("title", movie.getString("title"))
                .put("details", details).put("subtitle", details).put("item-type", "movie")
                .put("view-type", 6).put("data-url", "/movies/" + movie.getString("id"));
    }

    private static final Pattern PAGE = Pattern.compile("(.*)/start/(\\d+)/limit/(\\d+)");

    /** Rows start..start+limit of a list page "{path}/start/{start}/limit/{limit}", with the list's count. */
    private JSONObject slice(JSONObject user, JSONArray rows, Matcher page) throws JSONException {
        JSONObject json = page(user, new JSONArray(), new JSONObject());
        if (user != null && page.matches()) {
            int start = Integer.parseInt(page.group(2)), end = Math.min(rows.length(), start + Integer.parseInt(page.group(3)));
            for (int i = start; i < end; i++) {
                json.getJSONArray("items").put(rows.get(i));
            }
            json.put("itemsCount", rows.length());
        }
        return json;
    }

    /** /movies/sort/{s}/start/{k}/limit/{n}: the catalogue sorted by year, views, title or IMDB; /movies/{id}: details. */
    private Object movies(JSONObject user, String path, String base) throws JSONException {
        Matcher page = PAGE.matcher(path);
        if (page.matches()) {
            final int sort = Integer.parseInt(page.group(1).substring("/movies/sort/".length()));
            List<JSONObject> sorted = new ArrayList<JSONObject>();
            for (int i = 0; i < data.getJSONArray("movies").length(); i++) {
                sorted.add(data.getJSONArray("movies").getJSONObject(i));
            }
            sorted.sort(Comparator.comparing((JSONObject m) -> sort == 0 ? -m.optInt("year") : sort == 1 ? -m.optInt("views")
                    : sort == 3 ? -m.optDouble("imdb") : 0).thenComparing(m -> m.optString("title")));
            JSONArray rows = new JSONArray();
            for (JSONObject movie : sorted) {
                rows.put(movieRow(movie));
            }
            return slice(user, rows, page);
        }
        String[] parts = path.split("/");
        JSONObject movie = byId("movies", parts[2]);
        if (parts.length > 3) {
            return "<html><body><h1>" + movie.getString("title") + "</h1><p>" + movie.getString("genre") + ", " + movie.getInt("year")
                    + ". Un film din catalogul de proba.</p></body></html>";
        }
        JSONObject json = page(user, new JSONArray(), new JSONObject());
        if (user == null) {
            return json;
        }
        json.remove("items");
        json.put("image", "/images/movie-" + movie.getString("id")).put("title", movie.getString("title"))
                .put("details", movie.getString("genre") + ", " + movie.getInt("year")).put("imdb", String.valueOf(movie.getDouble("imdb")))
                .put("description-url", "/movies/" + movie.getString("id") + "/description")
                .put("stream high url", "/media/movies/" + movie.getString("id") + "-hd.mp4").put("stream low url", "/media/movies/" + movie.getString("id") + ".mp4")
                .put("stream type", "http").put("isVOD", true).put("willStartPlayingUrl", "/player/start/" + movie.getString("id"))
                .put("subtitles", movie.optBoolean("subtitles") ? "/subtitles/" + movie.getString("id") + ".srt" : "")
                .put("adroot", movie.optString("adroot")).put("warning3g", movie.optString("warning3g"));
        JSONArray rented = user.getJSONArray("rented");
        boolean playable = movie.getBoolean("free");
        for (int i = 0; i < rented.length(); i++) {
            playable |= rented.getJSONObject(i).getString("movie").equals(movie.getString("id"));
        }
        if (!playable) {
            json.put("status", "notrented").put("rentMessage", "Filmul " + movie.getString("title") + " nu este inchiriat. Il puteti inchiria de pe site.");
        }
        if (movie.optBoolean("trailer")) {
            json.put("trailer high quality stream name", movie.getString("id") + "-trailer").put("trailer application name", "vod")
                    .put("trailer application instance", "_definst_").put("trailer stream type", "hls")
                    .put("trailer index name", base.substring("http://".length()).split(":")[0]).put("trailer index port", String.valueOf(PORT));
        }
        return json;
    }


    private JSONArray showRows(JSONArray shows) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            rows.put(new JSONObject().put("image", "/images/show-" + show.getString("id")).put("title", show.getString("title"))
                    .put("subtitle", show.getString("subtitle")).put("detail", show.getString("detail")).put("details", show.getString("detail"))
                    .put("item-type", "show").put("view-type", show.optBoolean("paged") ? 5 : 4).put("data-url", "/shows/" + show.getString("id")));
        }
        return rows;
    }

    /** The episodes of a show's season, each playable. */
    private JSONArray episodes(JSONObject show, JSONObject season) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int n = 1; n <= season.getInt("episodes"); n++) {
            String id = show.getString("id") + "/" + season.getInt("id") + "/" + n;
            rows.put(new JSONObject().put("image", "/images/episode-" + id.replace('/', '-')).put("title", "Episodul " + n)
                    .put("subtitle", season.getString("name")).put("detail", show.getString("title"))
                    .put("playURL", "/play/shows/" + id));
        }
        return rows;
    }

    /** /shows/{id}/start/.. (all episodes, with the show's header), /shows/{id}/filter (its seasons), /shows/{id}/list/id/{season}/start/.. */
    private Object show(JSONObject user, String rest) throws JSONException {
        String[] parts = rest.split("/");
        JSONObject show = byId("shows", parts[0]);
        JSONArray seasons = show.getJSONArray("seasons");
        if (parts.length > 1 && parts[1].equals("filter")) {
            JSONArray pages = new JSONArray();
            for (int i = 0; i < seasons.length(); i++) {
                pages.put(new JSONObject().put("id", seasons.getJSONObject(i).getInt("id")).put("name", seasons.getJSONObject(i).getString("name")));
            }
            return pages;
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; i < seasons.length(); i++) {
            if (!parts[1].equals("list") || seasons.getJSONObject(i).getInt("id") == Integer.parseInt(parts[3])) {
                JSONArray season = episodes(show, seasons.getJSONObject(i));
                for (int n = 0; n < season.length(); n++) {
                    rows.put(season.get(n));
                }
            }
        }
        return slice(user, rows, PAGE.matcher(rest)).put("program", show.getString("title")).put("description", show.getString("description"))
                .put("image", "/images/show-" + show.getString("id"));
    }

    /** Movies and shows whose titles hold the query, ignoring case. */
    private JSONObject search(JSONObject user, String rest) throws JSONException {
        Matcher page = PAGE.matcher("/" + rest);
        String query;
        page.matches();
        try {
            query = URLDecoder.decode(page.group(1).substring(1), "UTF-8").toLowerCase(Locale.ROOT);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        JSONArray rows = new JSONArray();
        JSONArray movies = data.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            if (movies.getJSONObject(i).getString("title").toLowerCase(Locale.ROOT).contains(query)) {
                rows.put(movieRow(movies.getJSONObject(i)));
            }
        }
        JSONArray shows = showRows(data.getJSONArray("shows"));
        for (int i = 0; i < shows.length(); i++) {
            if (shows.getJSONObject(i).getString("title").toLowerCase(Locale.ROOT).contains(query)) {
                rows.put(shows.get(i));
            }
        }
        return slice(user, rows, page).put("query", query);
    }


    /** Index of the programme on air: the last that started by now, else the last of the day before. */
    private int onAir(JSONArray schedule) throws JSONException {
        LocalTime now = clock != null ? clock : LocalTime.now();
        int current = schedule.length() - 1;
        for (int i = 0; i < schedule.length(); i++) {
            if (!LocalTime.parse(schedule.getJSONObject(i).getString("time")).isAfter(now)) {
                current = i;
            }
        }
        return current;
    }

    private JSONArray channelRows() throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            rows.put(channelRow(channels.getJSONObject(i)));
        }
        return rows;
    }

    /** A channel's row: its logo, now and next, guide and stream. */
    private JSONObject channelRow(JSONObject channel) throws JSONException {
        JSONArray schedule = channel.getJSONArray("schedule");
        String id = channel.getString("id");
        JSONObject row = new JSONObject().put("image", "/images/channel-" + id).put("title", channel.getString("name"))
                .put("epgURL", "/live/" + id + "/epg").put("stream type", "hls").put("isVOD", false)
                .put("geoProtection", channel.optString("geo")).put("restrictionUrl", channel.has("restriction") ? "/restrictions/" + channel.getString("restriction") : "");
        if (channel.optBoolean("direct")) {
            row.put("stream high url", "/media/live/" + id + ".m3u8");
        } else {
            row.put("high quality stream name", id + "_hd").put("low quality stream name", id + "_sd").put("application name", "live")
                    .put("application instance", "_definst_")
                    .put("index name", "index.streamhost.example").put("index port", PORT);
        }
        if (schedule.length() > 0) {
            int now = onAir(schedule);
            JSONObject current = schedule.getJSONObject(now), next = schedule.getJSONObject((now + 1) % schedule.length());
            row.put("now", current.getString("time") + " " + current.getString("title")).put("next", next.getString("time") + " " + next.getString("title"));
        }
        return row;
    }

    private JSONArray epg(JSONObject channel) throws JSONException {
        JSONArray schedule = channel.getJSONArray("schedule"), epg = new JSONArray();
        int now = schedule.length() > 0 ? onAir(schedule) : -1;
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject programme = schedule.getJSONObject(i);
            epg.put(new JSONObject().put("time", programme.getString("time") + " ").put("title", programme.getString("title"))
                    .put("subtitle", programme.getString("subtitle")).put("current", i == now));
        }
        return epg;
    }

    /** Groups of matches; a live one can be played. */
    private JSONArray matches(JSONArray groups) throws JSONException {
        JSONArray copy = new JSONArray(groups.toString());
        for (int i = 0; i < copy.length(); i++) {
            JSONArray items = copy.getJSONObject(i).getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                if (items.getJSONObject(n).optBoolean("live")) {
                    String id = "match-" + i + "-" + n;
                    items.getJSONObject(n).put("pbx high url", "/pbx/" + id + "/hd").put("pbx low url", "/pbx/" + id).put("pbx fail url", "/pbx/fail")
                            .put("stream type", "hls").put("isVOD", false);
                }
            }
        }
        return copy;
    }

    /** The football page: colours, images, the rounds as pages when there are several, and the standings. */
    private JSONObject football(JSONObject user) throws JSONException {
        JSONObject football = data.getJSONObject("football");
        JSONObject json = page(user, new JSONArray(), new JSONObject());
        if (user == null) {
            return json;
        }
        for (String key : new String[] {"overlay-color", "live-color", "background", "logo", "standings"}) {
            if (football.has(key)) {
                json.put(key, football.get(key));
            }
        }
        JSONArray rounds = football.getJSONArray("rounds");
        json.put("pagingEnabled", rounds.length() > 1).put("items", matches(rounds.getJSONObject(0).getJSONArray("groups")));
        JSONArray pages = new JSONArray();
        for (int i = 0; i < rounds.length(); i++) {
            pages.put(new JSONObject().put("title", rounds.getJSONObject(i).getString("title")).put("url", "/football/round/" + i)
                    .put("isCurrent", rounds.getJSONObject(i).optBoolean("current")));
        }
        return json.put("pages", pages);
    }

    private JSONArray rentedMovies(JSONObject user) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray rented = user == null ? new JSONArray() : user.getJSONArray("rented");
        for (int i = 0; i < rented.length(); i++) {
            rows.put(movieRow(byId("movies", rented.getJSONObject(i).getString("movie")))
                    .put("rented-details", "Inchiriat pana la " + rented.getJSONObject(i).getString("until")));
        }
        return rows;
    }

    private JSONObject sessionUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("session=")) {
                    return sessions.get(cookie.substring("session=".length()));
                }
            }
        }
        return null;
    }

    /** A list page: its items, and the banner of the source when it has slides; anonymous without a session. */
    private JSONObject page(JSONObject user, JSONArray items, JSONObject source) throws JSONException {
        if (user == null) {
            return new JSONObject().put("is-anonim", true);
        }
        JSONObject json = new JSONObject().put("is-anonim", false).put("gaKey", "").put("items", items);
        if (source.has("slides")) {
            json.put("banner", new JSONObject().put("displayTime", source.optInt("displayTime")).put("slides", source.getJSONArray("slides")));
        }
        return json;
    }

    /** Copies the JSON with every string that starts with "/" made an absolute URL on this server. */
    @SuppressWarnings("unchecked")
    private <T> T absolute(String base, T json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            JSONObject source = (JSONObject) json;
            for (java.util.Iterator<String> keys = source.keys(); keys.hasNext();) {
                String key = keys.next();
                copy.put(key, absolute(base, source.get(key)));
            }
            return (T) copy;
        }
        if (json instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            JSONArray source = (JSONArray) json;
            for (int i = 0; i < source.length(); i++) {
                copy.put(absolute(base, source.get(i)));
            }
            return (T) copy;
        }
        if (json instanceof String && ((String) json).startsWith("/")) {
            return (T) (base + json);
        }
        return json;
    }

    /** A plain placeholder: a small PNG of one colour taken from the image's name. */
    private void sendImage(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "ISO-8859-1").useDelimiter("\\A");
        if (scanner.hasNext()) {
            for (String pair : scanner.next().split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "ISO-8859-1"), kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-1") : "");
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
