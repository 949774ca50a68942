// Stand-in for the app's remote servers (purchases.example and www.crossbar.example). It is not
// part of the app: only the tests and the start command use it. It answers download.php,
// crossbar_android.php, samsreg.php and the crossbar icons over HTTPS on 127.0.0.1:443, from the
// files in stubs/server/data and the app's catalog (src/main/res/raw/content.json).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final int PORT = 443;
    // Relative to the working directory, which is the project folder when Maven runs the tests.
    private static final Path DATA = Path.of("stubs/server/data");
    private static final Path CATALOG = Path.of("src/main/res/raw/content.json");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> downloads = new CopyOnWriteArrayList<>();

    private StandInServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static StandInServer start() throws Exception {
        String keystore = System.getProperty("server.keystore");
        String password = System.getProperty("server.password");
        if (keystore == null || password == null) {
            throw new IllegalStateException("System properties server.keystore and server.password are required");
        }
        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keystore))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool();
        https.setExecutor(executor);

        StandInServer s = new StandInServer(https, executor);
        https.createContext("/oaa/download.php", guarded(s::download));
        https.createContext("/oaa/crossbar_android.php", guarded(s::crossbar));
        https.createContext("/oaa/samsreg.php", guarded(s::samsungRegistration));
        https.createContext("/oaa/icons/", guarded(s::icon));
        https.start();
        return s;
    }

    /** Stops at once, so that a following start can bind the port again. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The "paymentId/purchaseId" pairs samsreg.php got, in the order they came. */
    public List<String> registrations() {
        return List.copyOf(registrations);
    }

    /** The forms download.php got, in the order they came. */
    public List<Map<String, String>> downloads() {
        return List.copyOf(downloads);
    }

    private void download(HttpExchange ex) throws IOException {
        if (!exact(ex, "/oaa/download.php")) {
            return;
        }
        Map<String, String> form = readForm(ex);
        downloads.add(form);
        String product = form.getOrDefault("product", "");
        // No purchase proof can be checked here, so only products the catalog marks free are given.
        String sku = freeSku(product);
        if (sku == null) {
            send(ex, 403, "text/plain", bytes("not free or unknown: " + product));
            return;
        }
        Path file = DATA.resolve("files").resolve(sku + ".mp3");
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", bytes("no file for " + sku));
            return;
        }
        send(ex, 200, "audio/mpeg", Files.readAllBytes(file));
    }

    private void crossbar(HttpExchange ex) throws IOException {
        if (exact(ex, "/oaa/crossbar_android.php")) {
            send(ex, 200, "application/json", Files.readAllBytes(DATA.resolve("crossbar.json")));
        }
    }

    private void icon(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/oaa/icons/".length());
        Path file = DATA.resolve("icons").resolve(name);
        if (!name.matches("[A-Za-z0-9_-]+\\.png") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", bytes("no icon " + name));
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }

    private void samsungRegistration(HttpExchange ex) throws IOException {
        if (!exact(ex, "/oaa/samsreg.php")) {
            return;
        }
        Map<String, String> form = readForm(ex);
        for (int i = 0; form.containsKey("paymentId[" + i + "]") || form.containsKey("purchaseId[" + i + "]"); i++) {
            String pair = form.getOrDefault("paymentId[" + i + "]", "") + "/"
                    + form.getOrDefault("purchaseId[" + i + "]", "");
            registrations.add(pair);
            System.out.println("samsreg.php: registered " + pair);
        }
        send(ex, 200, "text/plain", bytes("OK"));
    }

    /** The catalog's sku for product if its entry is marked free; null if unknown or not free. */
    private static String freeSku(String product) throws IOException {
        try (Reader r = Files.newBufferedReader(CATALOG, StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                JsonObject title = e.getAsJsonObject();
                // The amazon build changes the case of part of the sku, so compare without case.
                if (title.has("sku") && title.get("sku").getAsString().equalsIgnoreCase(product)) {
                    boolean free = title.has("free") && title.get("free").getAsBoolean();
                    return free ? title.get("sku").getAsString() : null;
                }
            }
        }
        return null;
    }

    /** Reads an URL-encoded (ISO-8859-1) form body; for a repeated name the first value wins. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Map<String, String> form = new HashMap<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.ISO_8859_1);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.ISO_8859_1);
            form.putIfAbsent(name, value);
        }
        return form;
    }

    /** Answers 404 unless the request is for exactly this path. */
    private static boolean exact(HttpExchange ex, String path) throws IOException {
        if (ex.getRequestURI().getPath().equals(path)) {
            return true;
        }
        send(ex, 404, "text/plain", bytes("not found"));
        return false;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Turns a handler failure into a 500 answer instead of a dropped connection. */
    private static HttpHandler guarded(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                System.out.println("stand-in server: " + ex.getRequestURI() + " failed: " + e);
                try {
                    send(ex, 500, "text/plain", bytes("server error"));
                } catch (IOException ignored) {
                    // The answer was already under way; the client sees a broken response.
                }
            } finally {
                ex.close();
            }
        };
    }
}
