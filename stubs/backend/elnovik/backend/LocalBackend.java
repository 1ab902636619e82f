package elnovik.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's backend and for the outside hosts the app calls; nothing here reaches
 * outside this machine. One HTTP proxy on 127.0.0.1 (ephemeral port) that the JVM's default
 * ProxySelector points every http/https host to (loopback stays direct). It answers plain
 * absolute-form requests and CONNECT tunnels; for a tunnel it ends TLS itself with a certificate,
 * made at start-up with the JDK's keytool, for the hosts the seed names, which this JVM then trusts.
 * Started once per JVM (per class loader) by the tests and the app's start command.
 */
public final class LocalBackend {

    private static LocalBackend instance;

    private final Store store;
    private final Api api;
    private final ServerSocket server;
    private final SSLContext serverTls;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "local-backend");
        t.setDaemon(true);
        return t;
    });

    private LocalBackend() throws Exception {
        store = Store.load();
        api = new Api(store);
        String pass = Long.toHexString(new SecureRandom().nextLong());
        KeyStore keys = makeKeys(store.tlsHosts(), pass.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass.toCharArray());
        serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);
        trust(keys.getCertificate("backend"), pass);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "local-backend-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
                boolean web = scheme.equals("http") || scheme.equals("https");
                return Collections.singletonList(web && !isLoopback(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /**
     * Starts the stand-in once, installs the proxy selector and the trust store, and returns it.
     */
    public static synchronized LocalBackend start() {
        if (instance == null) {
            try {
                instance = new LocalBackend();
            } catch (Exception e) {
                throw new IllegalStateException("Local backend could not start", e);
            }
        }
        return instance;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** What the app has sent so far: comments, device tokens, invites, share pings, requests. */
    public Store.View state() {
        return store.view();
    }

    private static boolean isLoopback(String host) {
        if (host == null) {
            return true;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("[::1]");
    }

    /** A fresh self-signed key pair for the given host names, made by the JDK's keytool; no key is kept on disk. */
    private static KeyStore makeKeys(List<String> hosts, char[] pass) throws Exception {
        File dir = Files.createTempDirectory("local-backend").toFile();
        File file = new File(dir, "keys.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Elnovik local backend", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            keys.load(in, pass);
        } finally {
            file.delete();
            dir.delete();
        }
        return keys;
    }

    /** Makes this JVM trust the certificate: system trust store (OkHttp), default SSLContext, HttpsURLConnection. */
    private static void trust(Certificate cert, String pass) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("backend", cert);
        File file = File.createTempFile("local-backend-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            ts.store(out, pass.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                workers.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            Request first = Request.read(in, "http", null);
            if (first == null) {
                return;
            }
            if (first.method.equals("CONNECT")) {
                String host = first.target.substring(0, first.target.lastIndexOf(':'));
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                // the client sends its hello only after the 200, so nothing of it is buffered yet
                SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                InputStream tin = new BufferedInputStream(tls.getInputStream());
                Request r;
                while ((r = Request.read(tin, "https", host)) != null && answer(r, tls.getOutputStream())) {
                }
                return;
            }
            Request r = first;
            while (r != null && answer(r, s.getOutputStream())) {
                r = Request.read(in, "http", null);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or spoke no HTTP/TLS
        }
    }

    /** Writes the answer; false when the connection is to be closed. */
    private boolean answer(Request r, OutputStream out) throws IOException {
        Response resp = api.handle(r);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.code).append(' ').append(reason(resp.code)).append("\r\n");
        head.append("Content-Type: ").append(resp.type).append("\r\n");
        head.append("Content-Length: ").append(resp.body.length).append("\r\n");
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        boolean close = "close".equalsIgnoreCase(r.header("connection")) || r.version.equals("HTTP/1.0");
        head.append(close ? "Connection: close\r\n" : "").append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!r.method.equals("HEAD")) {
            out.write(resp.body);
        }
        out.flush();
        return !close;
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Error";
        }
    }

    /** One HTTP/1.1 request: request line, headers, and a Content-Length or chunked body. */
    static final class Request {
        String method;
        String target;
        String version;
        String scheme;
        String host;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The decoded path segments. */
        List<String> segments() {
            List<String> list = new ArrayList<>();
            for (String seg : path.split("/")) {
                if (!seg.isEmpty()) {
                    list.add(decode(seg));
                }
            }
            return list;
        }

        String url() {
            StringBuilder q = new StringBuilder();
            for (Map.Entry<String, String> e : query.entrySet()) {
                q.append(q.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
            return scheme + "://" + host + path + q;
        }

        static String decode(String segment) {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        /** Reads the next request, or null at the end of the stream. */
        static Request read(InputStream in, String scheme, String tunnelHost) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length != 3) {
                throw new IOException("Bad request line: " + line);
            }
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.target = parts[1];
            r.version = parts[2];
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if (r.method.equals("CONNECT")) {
                return r;
            }
            String rawQuery = null;
            if (r.target.startsWith("http://") || r.target.startsWith("https://")) {
                URI uri = URI.create(r.target);
                r.scheme = uri.getScheme();
                r.host = uri.getHost();
                r.path = uri.getRawPath();
                rawQuery = uri.getRawQuery();
            } else {
                String host = tunnelHost != null ? tunnelHost : String.valueOf(r.header("host"));
                r.scheme = scheme;
                r.host = host.replaceFirst(":\\d+$", "");
                int q = r.target.indexOf('?');
                r.path = q < 0 ? r.target : r.target.substring(0, q);
                rawQuery = q < 0 ? null : r.target.substring(q + 1);
            }
            r.host = r.host.toLowerCase(Locale.ROOT);
            if (r.path == null || r.path.isEmpty()) {
                r.path = "/";
            }
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) {
                        r.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                     size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    body.write(in.readNBytes(size));
                    readLine(in);
                }
                for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                    // trailers are ignored
                }
                r.body = body.toByteArray();
            } else if (r.header("content-length") != null) {
                int length = Integer.parseInt(r.header("content-length"));
                r.body = in.readNBytes(length);
                if (r.body.length != length) {
                    throw new IOException("Body ended early");
                }
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type, extra headers and body. */
    static final class Response {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Response(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
