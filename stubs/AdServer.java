// A plain stand-in for the ad service, not the service itself: it answers the SDK's packet
// protocol (download/PacketCodec, download/AdApi) from the small data file ads.properties and
// serves the files named there, with Range, and the offer wall's page. JDK 17 only, no dependencies.
// Run: java stubs/AdServer.java 8090 [stubs/ads.properties]
// The SDK reaches it through the JVM proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class AdServer {
    /** Session packet (plain JSON body holding the app key as "secretkey"). */
    static final int SESSION = 1001;
    static final int OK = 0, UNKNOWN_SESSION = 3, NOT_FOUND = 1, REFUSED = 10;

    private final Properties data;
    private final HttpServer server;
    private final String base;
    /** session id -> app key; clear it to expire every session. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** "action status request-json" of every packet answered and "page status query" of every page, oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public AdServer(Properties data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (FileReader in = new FileReader(args.length > 1 ? args[1] : "stubs/ads.properties", StandardCharsets.UTF_8)) {
            data.load(in);
        }
        System.out.println("ad-server stand-in on " + new AdServer(data, Integer.parseInt(args[0])).base);
    }

    // Proxy-form requests carry an absolute URI; only its path counts.
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, data.getProperty("file." + path.substring(7)));
            } else if (path.equals("/")) {
                // The offer wall's pages (?c=sdkindex&s=<session>, ?a=detail&...&s=...), for a known session only.
                Matcher session = Pattern.compile("(^|&)s=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
                boolean known = session.find() && sessions.containsKey(session.group(2));
                log.add("page " + (known ? 200 : 404) + " " + ex.getRequestURI().getRawQuery());
                serveFile(ex, known ? Base64.getEncoder().encodeToString(data.getProperty("page.home")
                        .replace("{base}", base).getBytes(StandardCharsets.UTF_8)) : null);
            } else if ("POST".equals(ex.getRequestMethod())) {
                byte[] answer = answer(ex.getRequestBody().readAllBytes());
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String base64) throws IOException {
        if (base64 == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] file = Base64.getDecoder().decode(base64);
        int from = 0, to = file.length - 1, code = 200;
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : to - from + 1);
        if (!head) {
            ex.getResponseBody().write(file, from, to - from + 1);
        }
    }

    /** Request: 64-byte header (short 1, type, action, body length, 32-byte session, 23 zero), body. */
    byte[] answer(byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        in.readShort();
        int type = in.readByte();
        int action = in.readShort();
        byte[] body = new byte[in.readInt()];
        byte[] session = new byte[32];
        in.readFully(session);
        in.skipBytes(23);
        in.readFully(body);
        String sid = new String(session, StandardCharsets.UTF_8).trim();
        int status = OK;
        String json = "{}", request = "";
        try {
            if (action == SESSION) {
                String key = field(new String(decode(body, type, null), StandardCharsets.UTF_8), "secretkey");
                if (data.getProperty("app." + key) == null) {
                    status = REFUSED;
                } else {
                    sid = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(sid, key);
                    json = "{\"session\":\"" + sid + "\"}";
                }
            } else if (!sessions.containsKey(sid)) {
                status = UNKNOWN_SESSION;
            } else {
                request = new String(decode(body, type, data.getProperty("app." + sessions.get(sid))), StandardCharsets.UTF_8);
                if (action == 1005) {
                    json = ads(field(request, "adplace_id"), Integer.parseInt(field(request, "start")));
                } else if (action == 1002 || action == 1009) {
                    json = data.getProperty("detail." + field(request, "adv_id"));
                    status = json == null ? NOT_FOUND : OK;
                } else if (action != 1004 && action != 1006 && action != 1007) {
                    status = NOT_FOUND;
                }
            }
        } catch (Exception e) {
            status = REFUSED;
        }
        log.add(action + " " + status + " " + request);
        byte[] out = gzip(status == OK ? json.replace("{base}", base) : "{}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Response: type (1 = gzip body), version (the action), body length, status, 21 reserved.
        dos.writeByte(1);
        dos.writeShort(action);
        dos.writeInt(out.length);
        dos.writeInt(status);
        dos.write(new byte[21]);
        dos.write(out);
        return bytes.toByteArray();
    }

    private String ads(String slot, int start) {
        StringBuilder list = new StringBuilder();
        for (int i = start; data.containsKey("slot." + slot + "." + i); i++) {
            list.append(list.length() == 0 ? "" : ",").append(data.getProperty("slot." + slot + "." + i));
        }
        return "{\"flag\":" + data.getProperty("slot." + slot + ".flag", "0") + ",\"freq\":"
                + data.getProperty("slot." + slot + ".freq", "0") + ",\"list\":[" + list + "]}";
    }

    /** Body per encryption type: 0 JSON, 1 gzip, 2 DES with the app secret then Base64, 3 gzip then DES. */
    private static byte[] decode(byte[] body, int type, String secret) throws Exception {
        switch (type) {
            case 0: return body;
            case 1: return new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            case 2: return des(Base64.getDecoder().decode(body), secret);
            case 3: return new GZIPInputStream(new ByteArrayInputStream(des(body, secret))).readAllBytes();
            default: throw new IOException("encryption type " + type);
        }
    }

    private static byte[] des(byte[] data, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(secret.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(data);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    // A top-level string or number of the request JSON, enough for the keys the SDK sends.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"([^\"]*)\"|[^,}]*)").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }
}
