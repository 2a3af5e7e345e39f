// Stand-in for the app's own server (api.stationapp.example), which cannot be had; see StubServer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the app's own server (api.stationapp.example and its dev/sandbox variants, the
 * static pages on www.stationapp.example) and for the map service's coordinate converter
 * (api.map.baidu.com/ag/coord/convert), all answered on one http port (80) and one https port
 * (443), whatever the host name. Every answer is computed from the request and the server's own
 * state (see Store); nothing is a fixed reply.
 *
 * Settings are JVM system properties, read when a request comes in:
 * stub.client.key (signing key, default YOUR_HTTP_CLIENT_KEY), stub.token.ttl (token lifetime in
 * seconds, default 30 days), stub.version.build / stub.version.name (the version /version/new
 * offers, default 2 / "2.0"), stub.version.deprecated (the last client build that must update,
 * default 0), stub.star.users (access tokens of the star users, comma-separated),
 * stub.clock.offset (seconds added to the clock, default 0), stub.advert.start /
 * stub.advert.end (advert window, epoch seconds), stub.data.dir (folder of stations.json,
 * questions.json and advert.json, default stubs/server). Read at start: stub.keystore (PKCS12
 * with the https key, default target/stub-keystore.p12), stub.keystore.password (default
 * changeit), stub.http.port (80), stub.https.port (443).
 *
 * The running server registers a JMX control bean, so start(), stop() and reset() called from
 * another class loader (each Robolectric sandbox loads its own copy of this class) reach the one
 * server that holds the ports.
 */
public class StubServer {

    private static final String CONTROL_NAME = "stubserver:type=Control";

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static Store store;

    /** JMX view of the running server, for copies of this class in other class loaders. */
    public interface ControlMBean {
        void reset();

        void stop();
    }

    public static class Control implements ControlMBean {
        @Override
        public void reset() {
            StubServer.reset();
        }

        @Override
        public void stop() {
            StubServer.stop();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server running (http " + httpPort() + ", https " + httpsPort() + ")");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    /**
     * Binds http (and https when the keystore exists) and starts serving. Does nothing when this
     * class already runs a server, or when another class loader's copy does.
     */
    public static synchronized void start() {
        if (store != null || controlRegistered()) {
            return;
        }
        store = new Store();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        Handler handler = new Handler();
        // Both ports listen on the loopback address only, so unlike the real api and map hosts,
        // which clients reach over the network, this stub answers only clients on the same
        // machine, whatever host name they use.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort()), 50);
            http.createContext("/", handler);
            http.setExecutor(executor);
            http.start();
        } catch (IOException e) {
            System.err.println("stub server: http port " + httpPort() + " not bound: " + e);
            http = null;
        }
        try {
            SSLContext ssl = sslContext();
            // https is served only when the keystore file exists; without it this stub answers
            // plain http alone, unlike the real hosts, which take https requests.
            if (ssl != null) {
                https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort()), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", handler);
                https.setExecutor(executor);
                https.start();
            }
        } catch (Exception e) {
            System.err.println("stub server: https port " + httpsPort() + " not bound: " + e);
            https = null;
        }
        try {
            mbeanServer().registerMBean(new Control(), new ObjectName(CONTROL_NAME));
        } catch (Exception e) {
            System.err.println("stub server: control not registered: " + e);
        }
    }

    /** Stops the server (this class loader's, or the one another copy runs). */
    public static synchronized void stop() {
        if (store == null) {
            if (controlRegistered()) {
                invokeControl("stop");
            }
            return;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        executor.shutdownNow();
        executor = null;
        store = null;
        try {
            mbeanServer().unregisterMBean(new ObjectName(CONTROL_NAME));
        } catch (Exception e) {
            // not registered
        }
    }

    /** Forgets every user, token, post, message and upload, and reloads the data files. */
    public static synchronized void reset() {
        if (store == null) {
            if (controlRegistered()) {
                invokeControl("reset");
            }
            return;
        }
        store.reset();
    }

    private static MBeanServer mbeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    private static boolean controlRegistered() {
        try {
            return mbeanServer().isRegistered(new ObjectName(CONTROL_NAME));
        } catch (Exception e) {
            return false;
        }
    }

    private static void invokeControl(String operation) {
        try {
            mbeanServer().invoke(new ObjectName(CONTROL_NAME), operation, new Object[0], new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException("stub server control: " + operation, e);
        }
    }

    private static int httpPort() {
        return Integer.parseInt(System.getProperty("stub.http.port", "80"));
    }

    private static int httpsPort() {
        return Integer.parseInt(System.getProperty("stub.https.port", "443"));
    }

    /** The https key from the PKCS12 keystore, or null (no https) when the file is missing. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-keystore.p12");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        if (!new java.io.File(path).isFile()) {
            System.err.println("stub server: no keystore at " + path + ", https not served");
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One request, with its text parameters (query then body, in order) and file parts. */
    static class Req {
        String method;
        String path;
        /** "http(s)://host[:port]" as the client addressed it; media URLs are built on it. */
        String base;
        String userAgent;
        String range;
        final List<String[]> pairs = new ArrayList<String[]>();
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

        String get(String name) {
            return params.get(name);
        }

        void add(String name, String value) {
            pairs.add(new String[] { name, value });
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    /** A file part of a multipart body. */
    static class Upload {
        final String filename;
        final String contentType;
        final byte[] bytes;

        Upload(String filename, String contentType, byte[] bytes) {
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static class Resp {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        static Resp text(int status, String contentType, String text) {
            Resp r = new Resp();
            r.status = status;
            r.contentType = contentType;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp json(JSONObject envelope) {
            return text(200, "application/json; charset=utf-8", envelope.toString());
        }
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Resp resp;
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            try {
                Req req = parse(exchange);
                Store current = store;
                if (current == null) {
                    resp = Resp.text(503, "text/plain; charset=utf-8", "stopped");
                } else {
                    resp = current.handle(req);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resp = Resp.text(500, "text/plain; charset=utf-8", String.valueOf(e));
            }
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", resp.contentType);
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(resp.body.length));
                exchange.sendResponseHeaders(resp.status, -1);
            } else {
                exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(resp.body);
                out.close();
            }
            exchange.close();
        }
    }

    private static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase();
        req.path = exchange.getRequestURI().getRawPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.length() == 0) {
            host = "api.stationapp.example";
        }
        boolean tls = exchange instanceof HttpsExchange;
        String port = tls ? ":443" : ":80";
        if (host.endsWith(port)) {
            host = host.substring(0, host.length() - port.length());
        }
        req.base = (tls ? "https://" : "http://") + host;
        req.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        req.range = exchange.getRequestHeaders().getFirst("Range");
        addUrlEncoded(req, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && contentType != null) {
            String lower = contentType.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                addUrlEncoded(req, new String(body, StandardCharsets.ISO_8859_1));
            } else if (lower.startsWith("multipart/form-data")) {
                addMultipart(req, body, boundary(contentType));
            }
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds name=value pairs as decoded text; a name without "=" gets an empty value. */
    private static void addUrlEncoded(Req req, String raw) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String part : raw.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            req.add(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return "";
    }

    /**
     * Splits a multipart body on "--boundary"; parts with a filename are files, the others text
     * parameters (UTF-8).
     */
    private static void addMultipart(Req req, byte[] body, String boundary) {
        if (boundary.length() == 0) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            int end = next < 0 ? body.length : next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            if (end > start) {
                addPart(req, body, start, end);
            }
            pos = next;
        }
    }

    private static void addPart(Req req, byte[] body, int start, int end) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, blank, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        int contentStart = headerEnd + blank.length;
        byte[] content = new byte[Math.max(0, end - contentStart)];
        System.arraycopy(body, contentStart, content, 0, content.length);
        String name = null;
        String filename = null;
        String type = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                filename = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        if (filename != null) {
            req.files.put(name, new Upload(filename, type, content));
        } else {
            req.add(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
