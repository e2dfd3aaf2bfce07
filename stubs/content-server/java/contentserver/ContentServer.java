package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content server, which can't be had here (test sources only, nothing of it
 * ships): a small HTTP server on 127.0.0.1 serving the files in stubs/content-server/content for
 * what the app's API classes ask, each in the content language of the "lang" parameter:
 * <ul>
 * <li>{@code /api/v1/app/<appId>/} and {@code /api/1/apps/<appId>/places/}: app_<appId>_<lang>.json
 * (categories, sections, game);</li>
 * <li>{@code <api>/section/<id>/}: section_<id>_<lang>.json; {@code <api>/section/<id>/news/}:
 * section_<id>_news_<lang>.json;</li>
 * <li>{@code <api>/section/<id>/instagram/<module>/content/[?max_tag_id=<photo id>]}: the photos of
 * section_<id>_instagram_<module>_<lang>.json, a page at a time, from the one named by max_tag_id;</li>
 * <li>{@code /<cloud>/image/upload/[<transformations>/]<id>}: the file images/<id>;
 * {@code /media/<path>} (e.g. offline maps): the file media/<path>.</li>
 * </ul>
 * Anything else, or a file it does not hold, gets 404.
 */
public final class ContentServer {

    /** Photos per Instagram page. */
    static final int INSTAGRAM_PAGE_SIZE = 2;

    private static final String API = "/api/(?:v1/app|1/apps/[^/]+)";
    private static final Pattern APP = Pattern.compile("/api/(?:v1/app/([^/]+)|1/apps/([^/]+)/places)/");
    private static final Pattern SECTION = Pattern.compile(API + "/section/([^/]+)/(news/)?");
    private static final Pattern INSTAGRAM = Pattern.compile(API + "/section/([^/]+)/instagram/([^/]+)/content/");
    private static final Pattern IMAGE = Pattern.compile("/[^/]+/image/upload/(?:[^/]+/)?([^/]+)");
    private static final Pattern MEDIA = Pattern.compile("/media/(.+)");

    private final File content;
    private final HttpServer server;
    private final Map<String, byte[]> changed = new ConcurrentHashMap<>();

    private ContentServer(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving stubs/content-server/content (from the project folder) on a free port. */
    public static ContentServer start() throws IOException {
        return new ContentServer(new File("stubs/content-server/content"));
    }

    /** E.g. http://127.0.0.1:40123, the value for the system property panda.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on serves body for the file of this name, as when the content on the server changes. */
    public void change(String name, byte[] body) {
        changed.put(name, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String lang = query.containsKey("lang") ? "_" + query.get("lang") : "";
        byte[] body = null;
        String type = "application/json";
        Matcher m;
        if ((m = APP.matcher(path)).matches()) {
            body = read("app_" + (m.group(1) != null ? m.group(1) : m.group(2)) + lang + ".json");
        } else if ((m = SECTION.matcher(path)).matches()) {
            body = read("section_" + m.group(1) + (m.group(2) != null ? "_news" : "") + lang + ".json");
        } else if ((m = INSTAGRAM.matcher(path)).matches()) {
            body = instagramPage(read("section_" + m.group(1) + "_instagram_" + m.group(2) + lang + ".json"),
                    query.get("max_tag_id"));
        } else if ((m = IMAGE.matcher(path)).matches()) {
            body = read("images/" + m.group(1));
            type = "image/png";
        } else if ((m = MEDIA.matcher(path)).matches()) {
            body = read("media/" + m.group(1));
            type = "application/octet-stream";
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] read(String name) throws IOException {
        if (changed.containsKey(name)) {
            return changed.get(name);
        }
        File file = new File(content, name);
        return !name.contains("..") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * The file holds "instagram_info" and all the photos under "data", newest first. A page is
     * INSTAGRAM_PAGE_SIZE photos from the one whose id is maxTagId (or from the first), with the
     * id of the photo after it as pagination.next_max_tag_id; the last page has no next id. An
     * unknown maxTagId gives 404.
     */
    private static byte[] instagramPage(byte[] file, String maxTagId) {
        if (file == null) {
            return null;
        }
        try {
            JSONObject held = new JSONObject(new String(file, StandardCharsets.UTF_8));
            JSONArray photos = held.getJSONArray("data");
            int from = 0;
            while (maxTagId != null && from < photos.length()
                    && !maxTagId.equals(photos.getJSONObject(from).getString("id"))) {
                from++;
            }
            if (from == photos.length() && maxTagId != null) {
                return null;
            }
            JSONArray page = new JSONArray();
            for (int i = from; i < Math.min(from + INSTAGRAM_PAGE_SIZE, photos.length()); i++) {
                page.put(photos.get(i));
            }
            JSONObject pagination = new JSONObject();
            if (from + INSTAGRAM_PAGE_SIZE < photos.length()) {
                pagination.put("next_max_tag_id", photos.getJSONObject(from + INSTAGRAM_PAGE_SIZE).getString("id"));
            }
            JSONObject reply = new JSONObject();
            reply.put("instagram_info", held.opt("instagram_info"));
            reply.put("instagram_objects", new JSONObject().put("pagination", pagination).put("data", page));
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable Instagram content", e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
