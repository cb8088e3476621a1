package offshore.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the forecast server the app downloads from (it can't be had). A small HTTPS server
 * on localhost, built on the JDK's com.sun.net.httpserver, that answers the app's download URLs
 * from the files of a data folder given at start:
 * <ul>
 * <li>server.p12 - its TLS key and certificate (password "changeit"), also the client's trust store;</li>
 * <li>token_key.pem - the PKCS#8 private key matching the app's res/raw/pw_gd_public;</li>
 * <li>accounts - lines "username password plan expiry" (plan FREE, STANDARD or PROFESSIONAL,
 *     expiry yyyy-mm-dd);</li>
 * <li>plans - lines "path-prefix plan": the plan a path needs;</li>
 * <li>the answers, at the request path below the folder: a file is sent as it is; for a folder,
 *     the file named by the query's "r" (route ticket) or "M" (model) value, else "default".</li>
 * </ul>
 * Account and sync calls, kept in the same folder:
 * <ul>
 * <li>/register/device - no token; answers the device id listed for the query's "deviceuid" in the
 *     file "devices" (lines "deviceuid id"), else makes a new id and adds the line;</li>
 * <li>/register/... (the registration pages) - no token; answered from the files like downloads;</li>
 * <li>/satellite/api/iccid/ICCID (a SIM's plan and minutes) - no token; answered from the files;</li>
 * <li>PUT /offshore/data - the data keys a user syncs, body {"get":[key, time, ...], "set":[key,
 *     value, ...]} (gzip when Content-Encoding says so). Each key is kept in offshore/data/USER/KEY
 *     (first line its time in seconds, then its JSON value); the answer is {"status":"OK", "syncT":
 *     {set key: time}, "data": {key: value}, "dataT": {key: time}} for the asked keys the folder
 *     holds newer than the time given.</li>
 * <li>GET /offshore/data?get=[key, time, ...] - the same without a "set" part (nothing to upload).</li>
 * </ul>
 * Each other request must carry "username" and "token" the way the app adds them (token = "1$" + Base64
 * of the RSA/PKCS#1 encrypted "----------------" + password). Unknown user or wrong password: 401;
 * a plan below the one the path needs: 402; an expired account: 403; no file: 404. An accepted request
 * gets a new session cookie ("sessionid"); a later request without "username" may carry that cookie
 * instead, and stands for its user.
 * Run: java offshore.stub.ForecastServer DATA_FOLDER [PORT [HTTP_PORT]] (prints the URLs it listens on; HTTP_PORT
 * answers plain HTTP, as the satellite methods reach their download hosts, in the same process, so a session given
 * on one port holds on the other).
 */
public class ForecastServer {
    private static final String[] PLANS = {"FREE", "STANDARD", "PROFESSIONAL"};
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    /** The sessions given, by id: their users (kept in memory, shared by the stand-ins of one process). */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private final File data;
    private final HttpServer server;

    public ForecastServer(File data, int port) throws Exception {
        this(data, port, true);
    }

    /** With tls false it answers plain HTTP, as the satellite links' download hosts are reached. */
    public ForecastServer(File data, int port, boolean tls) throws Exception {
        this.data = data;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "server.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (tls) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body = new byte[0];
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            boolean open = path.startsWith("/register/") || path.startsWith("/satellite/api/");
            // a request without credentials may carry the session an earlier answer gave
            boolean bySession = !query.containsKey("username");
            String user = bySession ? sessionUser(exchange.getRequestHeaders().getFirst("Cookie")) : query.get("username");
            status = open ? 200 : authorise(path, user, query.get("token"), bySession);
            if (status == 200 && !open && !bySession) {
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + newSession(user) + "; Path=/");
            }
            if (status == 200 && path.equals("/register/device")) {
                body = deviceId(query.get("deviceuid")).getBytes(StandardCharsets.UTF_8);
            } else if (status == 200 && path.equals("/offshore/data")) {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                // a GET (nothing to upload) carries its "get" array in the query
                String request = query.containsKey("get") ? "{\"get\":" + query.get("get") + "}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                body = sync(user.toLowerCase(), request).getBytes(StandardCharsets.UTF_8);
            } else if (status == 200) {
                File answer = answerFor(path, query);
                if (answer == null) {
                    status = 404;
                } else {
                    body = Files.readAllBytes(answer.toPath());
                }
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int authorise(String path, String username, String token, boolean bySession) throws Exception {
        if (username == null || !bySession && (token == null || !token.startsWith("1$"))) return 401;
        String[] account = null;
        for (String[] line : readLines("accounts")) {
            if (line.length >= 4 && line[0].equalsIgnoreCase(username)) account = line;
        }
        if (account == null || !bySession && !("----------------" + account[1]).equals(decrypt(token.substring(2)))) {
            return 401;
        }
        if (LocalDate.parse(account[3]).isBefore(LocalDate.now())) return 403;
        for (String[] line : readLines("plans")) {
            if (line.length >= 2 && path.startsWith(line[0]) && rank(account[2]) < rank(line[1])) {
                return 402;
            }
        }
        return 200;
    }

    private String decrypt(String base64) {
        try {
            String pem = new String(Files.readAllBytes(new File(data, "token_key.pem").toPath()), StandardCharsets.US_ASCII);
            pem = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private File answerFor(String path, Map<String, String> query) throws IOException {
        File file = new File(data, path).getCanonicalFile();
        if (!file.getPath().startsWith(data.getCanonicalPath() + File.separator)) return null;
        if (file.isDirectory()) {
            String name = query.containsKey("r") ? query.get("r") : query.get("M");
            File chosen = name == null ? null : new File(file, name);
            file = (chosen != null && chosen.isFile() && chosen.getParentFile().equals(file)) ? chosen : new File(file, "default");
        }
        return file.isFile() ? file : null;
    }

    /** The id registered for a device, made and recorded on its first registration. */
    private synchronized String deviceId(String deviceUid) throws IOException {
        String uid = deviceUid == null || deviceUid.isEmpty() ? "new" : deviceUid;
        for (String[] line : readLines("devices")) {
            if (line.length >= 2 && line[0].equals(uid) && !uid.equals("new")) return line[1];
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Files.write(new File(data, "devices").toPath(), ((uid.equals("new") ? id : uid) + " " + id + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return id;
    }

    /** The user of the session a "sessionid" cookie names, null when it names none given. */
    private static String sessionUser(String cookie) {
        Matcher id = Pattern.compile("sessionid=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        return id.find() ? SESSIONS.get(id.group(1)) : null;
    }

    /** A new session for a user whose credentials passed. */
    private static String newSession(String user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(id, user);
        return id;
    }

    /** Stores the "set" keys of a sync request and answers the "get" keys held newer than asked. */
    private synchronized String sync(String user, String request) throws IOException {
        File folder = new File(data, "offshore/data/" + user);
        if (!folder.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator)) throw new IOException("bad user");
        folder.mkdirs();
        long now = System.currentTimeMillis() / 1000;
        StringBuilder syncT = new StringBuilder();
        List<String> set = jsonArray(request, "set");
        for (int i = 0; i + 1 < set.size(); i += 2) {
            String key = unquote(set.get(i));
            Files.write(keyFile(folder, key).toPath(), (now + "\n" + set.get(i + 1)).getBytes(StandardCharsets.UTF_8));
            syncT.append(syncT.length() == 0 ? "" : ",").append(set.get(i)).append(':').append(now);
        }
        StringBuilder values = new StringBuilder();
        StringBuilder times = new StringBuilder();
        List<String> get = jsonArray(request, "get");
        for (int i = 0; i + 1 < get.size(); i += 2) {
            File file = keyFile(folder, unquote(get.get(i)));
            if (!file.isFile()) continue;
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            int newline = stored.indexOf('\n');
            long time = Long.parseLong(stored.substring(0, newline).trim());
            if (time <= Long.parseLong(get.get(i + 1).trim())) continue;
            values.append(values.length() == 0 ? "" : ",").append(get.get(i)).append(':').append(stored.substring(newline + 1));
            times.append(times.length() == 0 ? "" : ",").append(get.get(i)).append(':').append(time);
        }
        return "{\"status\":\"OK\",\"syncT\":{" + syncT + "},\"data\":{" + values + "},\"dataT\":{" + times + "}}";
    }

    private static File keyFile(File folder, String key) throws IOException {
        if (!key.matches("[A-Za-z0-9_.-]+")) throw new IOException("bad key " + key);
        return new File(folder, key);
    }

    /** The elements of the top-level array named <code>name</code>, each as its JSON text. */
    private static List<String> jsonArray(String json, String name) {
        List<String> items = new ArrayList<>();
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return items;
        int i = json.indexOf('[', at) + 1;
        while (i > 0 && i < json.length()) {
            while (Character.isWhitespace(json.charAt(i)) || json.charAt(i) == ',') i++;
            if (json.charAt(i) == ']') break;
            int start = i;
            int depth = 0;
            boolean inString = false;
            for (; i < json.length(); i++) {
                char c = json.charAt(i);
                if (inString) {
                    if (c == '\\') i++;
                    else if (c == '"') inString = false;
                } else if (c == '"') {
                    inString = true;
                } else if (c == '[' || c == '{') {
                    depth++;
                } else if (c == ']' || c == '}') {
                    if (depth == 0) break;
                    depth--;
                } else if (c == ',' && depth == 0) {
                    break;
                }
            }
            items.add(json.substring(start, i).trim());
        }
        return items;
    }

    private static String unquote(String text) {
        return text.startsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static int rank(String plan) {
        for (int i = 0; i < PLANS.length; i++) {
            if (PLANS[i].equalsIgnoreCase(plan)) return i;
        }
        return -1;
    }

    private List<String[]> readLines(String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        File file = new File(data, name);
        if (!file.isFile()) return lines;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) lines.add(line.split("\\s+"));
        }
        return lines;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ForecastServer DATA_FOLDER [PORT [HTTP_PORT]]");
            System.exit(2);
        }
        ForecastServer stub = new ForecastServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("forecast server stand-in on https://localhost:" + stub.getPort());
        if (args.length > 2) {
            ForecastServer plain = new ForecastServer(new File(args[0]), Integer.parseInt(args[2]), false);
            System.out.println("forecast server stand-in on http://localhost:" + plain.getPort());
        }
    }
}
