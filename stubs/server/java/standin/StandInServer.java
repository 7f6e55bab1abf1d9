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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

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

    /** The catalogue; a test may change it before the app asks. */
    public JSONObject data;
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
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? parseForm(exchange) : new HashMap<String, String>();
            JSONObject user = sessionUser(exchange);
            Object answer;
            if (path.equals("/base")) {
                answer = base(base);
            } else if (path.equals("/login")) {
                answer = login(exchange, form);
            } else if (path.equals("/load-balancing/userid")) {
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
            } else {
                send(exchange, 404, "", "text/plain");
                return;
            }
            send(exchange, 200, answer.toString(), answer instanceof String ? "text/plain" : "application/json");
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

    /** Ends every session, as when they expire on a real server. */
    public void endSessions() {
        sessions.clear();
    }

    private JSONObject movie(String id) throws JSONException {
        JSONArray movies = data.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            if (movies.getJSONObject(i).getString("id").equals(id)) {
                return movies.getJSONObject(i);
            }
        }
        return null;
    }

    /** A movie's list row, which opens its details. */
    private JSONObject movieRow(JSONObject movie) throws JSONException {
        return new JSONObject().put("image", "/images/movie-" + movie.getString("id")).put("title", movie.getString("title"))
                .put("details", movie.getString("genre") + ", " + movie.getInt("year")).put("item-type", "movie")
                .put("view-type", 6).put("data-url", "/movies/" + movie.getString("id"));
    }

    private JSONArray rentedMovies(JSONObject user) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray rented = user == null ? new JSONArray() : user.getJSONArray("rented");
        for (int i = 0; i < rented.length(); i++) {
            rows.put(movieRow(movie(rented.getJSONObject(i).getString("movie")))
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
