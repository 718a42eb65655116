/*
 * Stands in for the outside hosts the app calls, none of which is reachable here:
 *   https://config.example/app_api/<name>.json           the JSON files in stubs/config/, one per endpoint
 *   https://images.example/other/tuapi_2/                 stubs/images/tuapi_2.png, the banner image
 *   https://api.example/app_api/record_launch.php         counts one launch for its date parameter
 *   https://api.stats-service.example/app_api/fetch_stats.php {"daily_launches":{date:count}} from those counts
 * It listens on this machine's loopback address only, on port 443.
 * stubs/hosts maps the names to this machine (-Djdk.net.hosts.file); the certificate, with every name
 * in its SAN, is made with keytool on the first start, beside a trust store that holds it
 * (-Djavax.net.ssl.trustStore). Both go under -Dstubs.dir (the build folder).
 */
package com.ralteto.blog.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String CONFIG_HOST = "config.example";
    static final String IMAGE_HOST = "images.example";
    static final String LAUNCH_HOST = "api.example";
    static final String STATS_HOST = "api.stats-service.example";

    /**
     * Robolectric loads this class once per sandbox, so the static field below is per class loader;
     * a string literal is interned, one object for the whole JVM, and so is the system property
     * that tells a later sandbox that this JVM already listens.
     */
    private static final String LOCK = "com.ralteto.blog.stubs.StubServer";
    private static final String LISTENING = "stubs.server.listening";
    private static StubServer instance;

    private static final Pattern CONFIG_PATH = Pattern.compile("/app_api/([a-z_]+)\\.json");
    private static final Pattern SIGNATURE = Pattern.compile("[0-9a-f]{32}");

    /** stubs/ of the source tree (the folder of -Djdk.net.hosts.file): hosts, config/ and images/. */
    public final File dataDir;
    /** Build folder for the key store and the trust store. */
    public final File stateDir;
    private final File trustStore;
    private final String storePassword;
    /** Launches recorded by record_launch.php, by day; guarded by itself. */
    private final TreeMap<LocalDate, Integer> launches = new TreeMap<>();

    private StubServer() {
        dataDir = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile();
        stateDir = new File(System.getProperty("stubs.dir", "target/stubs")).getAbsoluteFile();
        trustStore = new File(System.getProperty("javax.net.ssl.trustStore", new File(stateDir, "truststore.p12").getPath()));
        storePassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Starts the hosts once per JVM and returns the server. The key and trust store exist when this
     * returns, before the app's first TLS call reads the trust store. When another process holds the
     * ports (another test run), it waits for them: that process's certificate is not in this trust store.
     */
    public static StubServer start() {
        synchronized (LOCK) {
            if (instance == null) instance = new StubServer();
            if (System.getProperty(LISTENING) == null) {
                try {
                    instance.listen();
                } catch (Exception e) {
                    throw new IllegalStateException("stub server did not start: " + e, e);
                }
                System.setProperty(LISTENING, "443");
            }
            return instance;
        }
    }

    private void listen() throws Exception {
        SSLContext ssl = sslContext();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Map<String, HttpHandler> httpsHosts = new HashMap<>();
        httpsHosts.put(CONFIG_HOST, this::config);
        httpsHosts.put(IMAGE_HOST, this::image);
        httpsHosts.put(LAUNCH_HOST, this::recordLaunch);
        httpsHosts.put(STATS_HOST, this::fetchStats);
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
        for (boolean told = false; ; told = true) {
            HttpsServer https = null;
            try {
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", byHost(httpsHosts));
                startDaemon(https);
                return;
            } catch (BindException busy) {
                if (https != null) https.stop(0);
                if (System.nanoTime() > deadline) throw busy;
                if (!told) System.err.println("stub server: port 443 is held by another process; waiting for it");
                Thread.sleep(1000);
            }
        }
    }

    /** HttpServer's dispatcher thread takes the daemon flag of the thread that starts it. */
    private static void startDaemon(HttpServer server) throws InterruptedException {
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static HttpHandler byHost(Map<String, HttpHandler> hosts) {
        return exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                HttpHandler handler = hosts.get(host.toLowerCase());
                if (handler == null) send(exchange, 404, "text/plain", "no such host here: " + host);
                else handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        };
    }

    // https://config.example/app_api/<name>.json: the file stubs/config/<name>.json
    private void config(HttpExchange exchange) throws IOException {
        Matcher m = CONFIG_PATH.matcher(exchange.getRequestURI().getPath());
        File file = m.matches() ? new File(dataDir, "config/" + m.group(1) + ".json") : null;
        if (file == null || !file.isFile()) {
            send(exchange, 404, "application/json; charset=utf-8", "{\"code\":404,\"message\":\"not found\"}");
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    // https://images.example/other/tuapi_2/: the banner placeholder
    private void image(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/other/tuapi_2/")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, "images/tuapi_2.png").toPath()));
    }

    // https://api.example/app_api/record_launch.php?date=YYYY-MM-DD&timestamp=…&signature=…
    private void recordLaunch(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/app_api/record_launch.php")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> query = query(exchange);
        String timestamp = query.getOrDefault("timestamp", "");
        if (!timestamp.matches("\\d+") || !SIGNATURE.matcher(query.getOrDefault("signature", "")).matches()) {
            send(exchange, 403, "application/json; charset=utf-8", "{\"code\":403,\"message\":\"unsigned request\"}");
            return;
        }
        LocalDate date;
        try {
            date = LocalDate.parse(query.getOrDefault("date", ""));
        } catch (DateTimeParseException e) {
            send(exchange, 400, "application/json; charset=utf-8", "{\"code\":400,\"message\":\"bad date\"}");
            return;
        }
        int count;
        synchronized (launches) {
            count = launches.merge(date, 1, Integer::sum);
        }
        send(exchange, 200, "application/json; charset=utf-8",
            "{\"code\":200,\"message\":\"ok\",\"date\":\"" + date + "\",\"count\":" + count + "}");
    }

    // https://api.stats-service.example/app_api/fetch_stats.php: what record_launch.php counted
    private void fetchStats(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/app_api/fetch_stats.php")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        List<String> days = new ArrayList<>();
        int total = 0;
        synchronized (launches) {
            for (Map.Entry<LocalDate, Integer> e : launches.entrySet()) {
                days.add("\"" + e.getKey() + "\":" + e.getValue());
                total += e.getValue();
            }
        }
        send(exchange, 200, "application/json; charset=utf-8",
            "{\"total_launches\":" + total + ",\"daily_launches\":{" + String.join(",", days) + "}}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Surefire's listener (pom.xml): makes the key and the trust store before the first test, so no
     * client that the app builds before the server starts has read a missing trust store.
     */
    public static class Keys extends org.junit.runner.notification.RunListener {
        @Override
        public void testRunStarted(org.junit.runner.Description description) throws Exception {
            new StubServer().sslContext();
        }
    }

    /** The server key, made with keytool together with the trust store when either is missing. */
    private SSLContext sslContext() throws Exception {
        File keyStore = new File(stateDir, "server.p12");
        if (!keyStore.isFile() || !trustStore.isFile()) {
            stateDir.mkdirs();
            trustStore.getAbsoluteFile().getParentFile().mkdirs();
            keyStore.delete();
            trustStore.delete();
            File cert = new File(stateDir, "server.cer");
            String san = "SAN=dns:" + CONFIG_HOST + ",dns:" + IMAGE_HOST + ",dns:" + LAUNCH_HOST
                + ",dns:" + STATS_HOST + ",dns:localhost";
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + CONFIG_HOST + ", O=Stub hosts", "-ext", san,
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", storePassword);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.getPath(),
                "-storepass", storePassword, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", storePassword);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storePassword.toCharArray());
        // The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS then
        // fails to start (its named groups cannot initialise with Conscrypt answering first).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
    }
}
