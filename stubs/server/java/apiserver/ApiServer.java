/*
 * Stand-in for the app's API server, in process on 127.0.0.1. A front socket takes the
 * connections of a client that uses it as its http and https proxy: CONNECT opens a TLS tunnel
 * (key for app.sample.example), anything else goes as it is; both are relayed to a JDK HttpServer
 * that answers index.php (the modules), the upload URL and the image and APK URLs of the data.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ApiServer {
    private static final String KEYSTORE = "/app.sample.example.p12";
    private static final String PASSWORD = "yuu1stub";
    private static final Map<String, byte[]> APKS = new HashMap<String, byte[]>();

    public final State state = new State();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "apiserver");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private ServerSocket front;
    private SSLContext tls;

    public ApiServer start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        front = new ServerSocket(0, 50, lo);
        pool.execute(this::accept);
        return this;
    }

    /** The port to use as proxy. */
    public int port() {
        return front.getLocalPort();
    }

    /**
     * Makes this server the JVM's http and https proxy for every host, and trusts its key for
     * the https tunnel.
     */
    public ApiServer useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        try {
            System.setProperty("javax.net.ssl.trustStore",
                    Paths.get(ApiServer.class.getResource(KEYSTORE).toURI()).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return this;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                pool.execute(() -> relay(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the first line; CONNECT becomes a TLS tunnel. Then pipes both ways to the HttpServer. */
    private void relay(Socket c) {
        try {
            InputStream in = c.getInputStream();
            String line = readLine(in);
            if (line == null) {
                c.close();
                return;
            }
            Socket client = c;
            byte[] first = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            if (line.startsWith("CONNECT ")) {
                while (!readLine(in).isEmpty()) {
                }
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket s = (SSLSocket) tls().getSocketFactory().createSocket(c, null, c.getPort(), true);
                s.setUseClientMode(false);
                s.startHandshake();
                client = s;
                first = new byte[0];
            }
            Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
            back.getOutputStream().write(first);
            Socket from = client;
            pool.execute(() -> pipe(from, back));
            pipe(back, client);
        } catch (Exception e) {
            close(c);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return sb.length() == 0 ? null : sb.toString();
            }
            sb.append((char) b);
        }
        return sb.toString().replaceFirst("\r$", "");
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = ApiServer.class.getResourceAsStream(KEYSTORE)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        return tls;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ApiRequest r = new ApiRequest(ex, state);
            if (r.path.endsWith("/index.php")) {
                json(ex, api(r));
            } else if (r.path.endsWith("/app/blv_upload.php")) {
                json(ex, upload(r));
            } else {
                file(ex, r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private JsonObject api(ApiRequest r) {
        JsonObject reply = null;
        synchronized (state) {
            for (Module m : Modules.of(r.tp())) {
                if (reply == null) {
                    reply = m.handle(r, state);
                }
            }
        }
        if (reply == null) {
            System.err.println("apiserver: no endpoint for tp=" + r.tp() + " op=" + r.op());
            reply = Reply.fail("未知接口");
        }
        return reply;
    }

    private void json(HttpExchange ex, JsonObject reply) throws IOException {
        byte[] b = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    /**
     * Keeps the file of field `filedata` and answers its URL (as UploadBean reads it); refuses it
     * while table refused_uploads has a row.
     */
    private JsonObject upload(ApiRequest r) {
        ApiRequest.Upload f = r.files.get("filedata");
        if (f == null) {
            return Reply.fail("没有上传的文件");
        }
        if (!state.table("refused_uploads").isEmpty()) {
            return Reply.fail("图片上传失败");
        }
        int dot = f.filename.lastIndexOf('.');
        String path;
        synchronized (state) {
            path = "/upload/" + (state.uploads.size() + 1) + (dot < 0 ? ".jpg" : f.filename.substring(dot));
            state.uploads.put(path, f.data);
        }
        JsonObject o = Reply.ok("上传成功");
        o.addProperty("url", "http://" + r.host + path);
        return o;
    }

    /** An uploaded file, the APK of a download URL in the data, or a placeholder image. */
    private void file(HttpExchange ex, ApiRequest r) throws IOException {
        String url = "http://" + r.host + r.path;
        byte[] data;
        synchronized (state) {
            data = state.uploads.get(r.path);
            if (data == null && r.path.endsWith(".apk")) {
                JsonObject game = state.find("games", "anddown", url);
                JsonObject v = state.object("version");
                if (game != null) {
                    data = apk(State.str(game, "package"), State.str(game, "ver"));
                } else if (State.str(v, "src").equals(url)) {
                    data = apk("com.android.yuu1", State.str(v, "ver"));
                }
            }
        }
        if (data == null && r.path.matches("(?i).*\\.(png|jpe?g|gif)$")) {
            data = png(r.path);
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        Headers h = ex.getResponseHeaders();
        int from = 0;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-.*")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                h.set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            h.set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            code = 206;
        }
        h.set("Content-Type", r.path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
        ex.sendResponseHeaders(code, data.length - from);
        ex.getResponseBody().write(data, from, data.length - from);
    }

    /**
     * A real APK of the package: built once by aapt (as the build runs it) from a manifest naming
     * the package and version, so the package manager reads it; the same bytes every time.
     */
    static synchronized byte[] apk(String pkg, String ver) throws IOException {
        byte[] b = APKS.get(pkg + " " + ver);
        if (b == null) {
            Path dir = Files.createTempDirectory("apk");
            Path manifest = Files.write(dir.resolve("AndroidManifest.xml"), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + pkg + "\" android:versionName=\"" + ver + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            Path out = dir.resolve("a.apk");
            try {
                Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                        "/usr/share/android-framework-res/framework-res.apk", "-F", out.toString())
                        .redirectErrorStream(true).start();
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (p.waitFor() != 0) {
                    throw new IOException("aapt failed for " + pkg);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            b = Files.readAllBytes(out);
            for (Path f : new Path[] {out, manifest, dir}) {
                Files.delete(f);
            }
            APKS.put(pkg + " " + ver, b);
        }
        return b;
    }

    /** A 64x64 PNG in one colour taken from the path, so different images look different. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[64 * 64];
        Arrays.fill(px, 0x404040 | path.hashCode() & 0xbfbfbf);
        img.setRGB(0, 0, 64, 64, px, 0, 64);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
