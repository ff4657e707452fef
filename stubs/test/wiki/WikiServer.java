// Stand-in for the wiki image API and a web host, for runs on this machine only (tests and the start
// command): a small local HTTP server. It searches its own few articles, gives their details with a
// thumbnail address, serves those images, and serves files from a folder for the import download.
package wiki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public final class WikiServer {
    /** The port src/test/res's url_wiki_base points at. */
    public static final int PORT = 18765;

    /** Article id -> title; an article listed in NO_IMAGE has no thumbnail. */
    private static final Map<Integer, String> ARTICLES = new LinkedHashMap<>();
    private static final String NO_IMAGE = "Mimic";

    static {
        ARTICLES.put(1001, "Goblin");
        ARTICLES.put(1002, "Wolf");
        ARTICLES.put(1003, "Red dragon");
        ARTICLES.put(1004, "Orc");
        ARTICLES.put(1005, "Owlbear");
        ARTICLES.put(1006, NO_IMAGE);
    }

    private static HttpServer server;
    private static Path filesFolder;

    private WikiServer() {}

    /** Starts the server once; later calls only change the folder that /files/ serves. */
    public static synchronized void start(Path folder) throws IOException {
        filesFolder = folder;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/v1/Search/List", WikiServer::search);
        server.createContext("/api/v1/Articles/Details", WikiServer::details);
        server.createContext("/images/", WikiServer::image);
        server.createContext("/files/", WikiServer::file);
        server.start();
    }

    public static String baseUrl() {
        return "http://localhost:" + PORT;
    }

    private static void search(HttpExchange exchange) throws IOException {
        String query = param(exchange, "query").toLowerCase(Locale.ROOT).trim();
        StringBuilder items = new StringBuilder();
        for (Map.Entry<Integer, String> article : ARTICLES.entrySet()) {
            String title = article.getValue().toLowerCase(Locale.ROOT);
            if (query.isEmpty() || !(title.contains(query) || query.contains(title))) continue;
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":").append(article.getKey())
                 .append(",\"title\":\"").append(article.getValue()).append("\"}");
        }
        send(exchange, 200, "application/json", ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void details(HttpExchange exchange) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String idText : param(exchange, "ids").split(",")) {
            Integer id;
            try { id = Integer.valueOf(idText.trim()); } catch (NumberFormatException e) { continue; }
            String title = ARTICLES.get(id);
            if (title == null) continue;
            String thumbnail = NO_IMAGE.equals(title) ? "null"
                    : "\"" + baseUrl() + "/images/" + slug(title) + ".png/revision/latest/window-crop/width/200\"";
            if (items.length() > 0) items.append(',');
            items.append('"').append(id).append("\":{\"id\":").append(id).append(",\"title\":\"")
                 .append(title).append("\",\"thumbnail\":").append(thumbnail).append('}');
        }
        send(exchange, 200, "application/json", ("{\"items\":{" + items + "}}").getBytes(StandardCharsets.UTF_8));
    }

    // /images/<slug>.png/... : a plain picture of the article, one colour per article
    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        int end = name.indexOf(".png");
        String slug = end > 0 ? name.substring(0, end) : "";
        for (String title : ARTICLES.values()) {
            if (!slug(title).equals(slug) || NO_IMAGE.equals(title)) continue;
            BufferedImage picture = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            int colour = 0x404040 | (title.hashCode() & 0xBFBFBF);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) picture.setRGB(x, y, colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = filesFolder == null ? null : filesFolder.resolve(name).normalize();
        if (file == null || !file.startsWith(filesFolder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
    }

    private static String slug(String title) {
        return title.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static String param(HttpExchange exchange, String key) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
