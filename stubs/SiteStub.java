/*
 * SiteStub: a small working stand-in for the sign-in site that the Android
 * authenticator app talks to (pairing, approvals), for runs and tests on this
 * machine. Plain JDK 17, in-memory state.
 *
 * Run: java stubs/SiteStub.java [port]
 * Binds 127.0.0.1, port 8080 unless given; port 0 = any free port.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SiteStub {
    record Account(String id, String name, String phone, String email, String secret, byte[] key) {}
    record Raw(String json) {}
    record Reply(int code, String body) {}
    static final class Req {
        String id, phone, site, ip, location, browser, os, device, ref, status = "pending";
        Double lat, lng;
        final long created = System.currentTimeMillis();
    }

    static final String JSON = "application/json; charset=utf-8";
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Req> requests = new LinkedHashMap<>();
    private int seq;

    public SiteStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        System.out.println(new SiteStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base());
    }

    public synchronized String status(String requestId) { Req r = requests.get(requestId); return r == null ? null : r.status; }
    public synchronized String secret(String phone) { Account a = accounts.get(phone); return a == null ? null : a.secret(); }
    public synchronized String pairLink(String phone) { return base() + "/app/pair?token=" + mint(phone) + "&base=" + enc(base()); }

    public synchronized String login(String phone, String site, String ip, String location, Double lat,
                                     Double lng, String browser, String os, String device) {
        if (!accounts.containsKey(phone)) return null;
        Req r = new Req();
        r.id = hex(8); r.ref = hex(3).toUpperCase(); r.phone = phone; r.site = site; r.ip = ip;
        r.location = location; r.lat = lat; r.lng = lng; r.browser = browser; r.os = os; r.device = device;
        requests.put(r.id, r);
        return r.id;
    }

    // Creates the account if new, then a one-time pairing token for it (lock held).
    private String mint(String phone) {
        // A blank or missing phone gets a made-up one from the next account number: on a fresh
        // stub seq is 0, so the phone becomes user1 and its account id 1.
        if (phone == null || phone.isBlank()) phone = "user" + (seq + 1);
        if (!accounts.containsKey(phone)) {
            byte[] key = new byte[20]; rnd.nextBytes(key);
            // Every account gets the fixed name Alvatix and an email built from the phone; the 20
            // random key bytes are kept raw for code checks and as unpadded Base32 for the otpauth
            // link.
            accounts.put(phone, new Account(String.valueOf(++seq), "Alvatix", phone, phone + "@example.test", b32(key), key));
        }
        String t = hex(16); tokens.put(t, phone); return t;
    }

    private String hex(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return HexFormat.of().formatHex(b); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), get = ex.getRequestMethod().equals("GET") ? path : "";
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if (get.equals("/app/pair")) {
                String token = q.containsKey("token") ? q.get("token") : mintSync(q.get("phone"));
                ex.getResponseHeaders().set("Location", "alvatix://pair?token=" + enc(token));
                send(ex, 302, "text/plain", "");
            } else if (get.equals("/app/pair/link")) {
                send(ex, 200, "text/plain; charset=utf-8", pairLink(q.get("phone")));
            } else {
                Reply r = ex.getRequestMethod().equals("POST")
                        ? post(path, parse(new String(ex.getRequestBody().readAllBytes(), UTF_8))) : null;
                if (r == null) r = fail(404, "Not found.");
                send(ex, r.code(), JSON, r.body());
            }
        } catch (Exception e) {
            send(ex, 500, JSON, obj("ok", false, "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized String mintSync(String phone) { return mint(phone); }

    private synchronized Reply post(String path, Map<String, String> f) throws Exception {
        if (path.equals("/api/app/pair/exchange")) {
            // The token is removed on first use, so a second exchange with it gets 400; nothing
            // else removes tokens, so an unused one stays valid while the stub runs.
            String phone = tokens.remove(String.valueOf(f.get("pairing_token")));
            if (phone == null) return fail(400, "Invalid or expired pairing token.");
            Account a = accounts.get(phone);
            Raw acc = new Raw(obj("id", a.id(), "name", a.name(), "phone", a.phone(), "email", a.email()));
            String uri = "otpauth://totp/Alvatix:" + a.phone() + "?secret=" + a.secret() + "&issuer=Alvatix";
            return new Reply(200, obj("ok", true, "account", acc, "otpauth_uri", uri));
        }
        if (path.equals("/login")) {
            String id = login(f.get("phone"), f.get("site"), f.get("ip"), f.get("location"), num(f.get("lat")),
                    num(f.get("lng")), f.get("browser"), f.get("os"), f.get("device"));
            return id == null ? fail(404, "Unknown phone.") : new Reply(200, obj("ok", true, "request_id", id));
        }
        if (!path.equals("/api/app/approvals/list") && !path.equals("/api/app/approvals/decide")) return null;
        String phone = f.get("phone");
        if (!codeOk(accounts.get(phone), f.get("code"))) return fail(401, "Wrong phone or code.");
        if (path.endsWith("/list")) {
            long now = System.currentTimeMillis();
            StringJoiner arr = new StringJoiner(",", "[", "]");
            for (Req r : requests.values())
                if (r.phone.equals(phone) && r.status.equals("pending"))
                    arr.add(obj("id", r.id, "site", r.site, "ip", r.ip, "location", r.location, "lat", r.lat,
                            "lng", r.lng, "browser", r.browser, "os", r.os, "device", r.device, "ref", r.ref,
                            "age", (now - r.created) / 1000));
            return new Reply(200, obj("ok", true, "requests", new Raw(arr.toString())));
        }
        String d = f.get("decision");
        if (!"approve".equals(d) && !"deny".equals(d)) return fail(400, "Decision must be approve or deny.");
        Req r = requests.get(f.get("request_id"));
        if (r == null || !r.phone.equals(phone)) return fail(404, "Unknown request.");
        if (!r.status.equals("pending")) return fail(400, "Request already decided.");
        r.status = d;
        return new Reply(200, obj("ok", true));
    }

    private static boolean codeOk(Account a, String code) throws Exception {
        long step = System.currentTimeMillis() / 30_000;
        // Codes from the 30 s step before and after the current one also pass, so a code typed
        // near a step boundary is still accepted; a missing account or code never matches.
        for (long d = -1; a != null && code != null && d <= 1; d++)
            if (totp(a.key(), step + d).equals(code.trim())) return true;
        return false;
    }

    private static Reply fail(int code, String msg) { return new Reply(code, obj("ok", false, "message", msg)); }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        for (String part : s == null ? new String[0] : s.split("&")) {
            String[] kv = part.split("=", 2);
            if (!part.isEmpty()) m.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    private static Double num(String s) {
        try { Double d = Double.valueOf(s.trim()); return d.isNaN() || d.isInfinite() ? null : d; }
        catch (RuntimeException e) { return null; }
    }

    // JSON object from key/value pairs; values are String, Number, Boolean, null or Raw.
    private static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add(str((String) kv[i]) + ":" + (v == null ? "null" : v instanceof Raw raw ? raw.json()
                    : v instanceof Number || v instanceof Boolean ? v.toString() : str(v.toString())));
        }
        return j.toString();
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    // RFC 4648 Base32, no padding.
    static String b32(byte[] data) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder s = new StringBuilder();
        int buf = 0, bits = 0;
        for (byte x : data) {
            buf = (buf << 8) | (x & 0xff);
            for (bits += 8; bits >= 5; bits -= 5) s.append(abc.charAt((buf >> (bits - 5)) & 31));
        }
        if (bits > 0) s.append(abc.charAt((buf << (5 - bits)) & 31));
        return s.toString();
    }

    // RFC 6238 TOTP for one 30 s step: HMAC-SHA1, dynamic truncation, 6 digits.
    static String totp(byte[] key, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1"); mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 15;
        int v = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
        return String.format("%06d", v % 1_000_000);
    }
}
