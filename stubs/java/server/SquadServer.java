/*
 * Each request goes to the first registered route whose method and pattern match, where each {id}
 * becomes a digit group read by Req.id. The route is dispatched while holding the store's lock,
 * and what it returns is wrapped in the reply envelope. Uploaded files live only in the in-memory
 * map and are served back under /uploads/.
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's REST server: the calls listed in shared/API.md, with all data in memory.
 * Every reply is JSON {"code":0,"msg":"ok","data":...}, or {"code":400|401|403|404,"msg":...} with
 * the same HTTP status. Calls other than the captcha, register, login and uploaded files need
 * "Authorization: Bearer token". One admin account exists from the start; its username and
 * password come from the system properties squad.admin.username and squad.admin.password (default
 * admin / admin123). main() listens on the port in squad.port (default 8080).
 */
public final class SquadServer {
    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Req {
        Store.User me;
        String token;
        JSONObject body;
        byte[] raw;
        String contentType;
        Map<String, String> q = new HashMap<>();
        Matcher path;

        long id(int group) {
            return Long.parseLong(path.group(group));
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path.replace("{id}", "(\\d+)"));
            this.open = open;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Random noise = new Random();

    private SquadServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        routes();
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts a server on the port (0: a free one). */
    public static SquadServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = SquadServer.class.getResourceAsStream("/boards.json")) {
            JSONArray boards = new JSONArray(new String(in.readAllBytes(), UTF_8));
            Store store = new Store(boards, System.getProperty("squad.admin.username", "admin"),
                    System.getProperty("squad.admin.password", "admin123"));
            return new SquadServer(HttpServer.create(new InetSocketAddress(port), 0), store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("boards.json unreadable", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The code issued for a captcha id and not yet used, or null. */
    public String captchaCode(String captchaId) {
        synchronized (store) {
            return store.captchaCode(captchaId);
        }
    }

    public static void main(String[] args) {
        SquadServer s = start(Integer.getInteger("squad.port", 8080));
        System.out.println("Squad stand-in server at http://localhost:" + s.port() + "/");
    }

    // ---------------- routes ----------------

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, path, false, h));
    }

    private void routes() {
        Store s = store;
        routes.add(new Route("GET", "/api/auth/captcha", true, r -> captcha()));
        routes.add(new Route("POST", "/api/auth/register", true, r -> s.register(r.body)));
        routes.add(new Route("POST", "/api/auth/login", true, r -> s.login(r.body)));
        on("GET", "/api/auth/me", r -> s.me(r.me));
        on("POST", "/api/auth/logout", r -> s.logout(r.token));
        on("PUT", "/api/user/profile", r -> s.profile(r.me, r.body));
        on("PUT", "/api/user/password", r -> s.password(r.me, r.body));
        on("DELETE", "/api/user/deactivate", r -> s.deactivate(r.me, r.body));
        on("POST", "/api/role/apply", r -> s.applyRole(r.me, r.body));
        on("GET", "/api/role/my", r -> s.myRoleApplication(r.me));

        on("GET", "/api/admin/stats", r -> s.stats(r.me));
        on("GET", "/api/admin/role-application/page", r -> s.roleApplications(r.me, r.q));
        on("PUT", "/api/admin/role-application/{id}/audit", r -> s.auditRole(r.me, r.id(1), r.body));

        on("GET", "/api/notice", r -> s.notices(r.me, r.q));
        on("GET", "/api/notice/unread-count", r -> s.unreadCount(r.me));
        on("PUT", "/api/notice/read/{id}", r -> s.readNotice(r.me, r.id(1)));
        on("PUT", "/api/notice/read-all", r -> s.readAll(r.me));

        on("GET", "/api/forum/boards", r -> s.boards());
        on("GET", "/api/forum/hot", r -> s.hot(r.q));
        on("GET", "/api/forum/post/page", r -> s.postPage(r.q));
        on("POST", "/api/forum/post", r -> s.createPost(r.me, r.body));
        on("GET", "/api/forum/post/{id}", r -> s.postDetail(r.me, r.id(1)));
        on("DELETE", "/api/forum/post/{id}", r -> s.deletePost(r.me, r.id(1)));
        on("GET", "/api/forum/post/{id}/replies", r -> s.replies(r.me, r.id(1)));
        on("POST", "/api/forum/post/{id}/reply", r -> s.reply(r.me, r.id(1), r.body));
        on("POST", "/api/forum/like/post/{id}", r -> s.likePost(r.me, r.id(1)));
        on("POST", "/api/forum/like/reply/{id}", r -> s.likeReply(r.me, r.id(1)));
        on("POST", "/api/upload/image", r -> upload(r, "jpg"));
        on("POST", "/api/upload/video", r -> upload(r, "mp4"));

        on("GET", "/api/team/page", r -> s.teamPage(r.q));
        on("GET", "/api/team/my", r -> s.myTeam(r.me));
        on("POST", "/api/team", r -> s.createTeam(r.me, r.body));
        on("GET", "/api/team/{id}", r -> s.teamDetail(r.id(1)));
        on("PUT", "/api/team/{id}", r -> s.updateTeam(r.me, r.id(1), r.body));
        on("DELETE", "/api/team/{id}", r -> s.dissolveTeam(r.me, r.id(1)));
        on("GET", "/api/team/{id}/records", r -> s.records(r.id(1)));
        on("POST", "/api/team/{id}/records", r -> s.addRecord(r.me, r.id(1), r.body));
        on("GET", "/api/team/{id}/applications", r -> s.teamApplications(r.me, r.id(1)));
        on("POST", "/api/team/{id}/apply", r -> s.applyTeam(r.me, r.id(1), r.body));
        on("PUT", "/api/team/application/{id}/audit", r -> s.auditTeam(r.me, r.id(1), r.body));
        on("POST", "/api/team/{id}/leave", r -> s.leave(r.me, r.id(1)));
        on("DELETE", "/api/team/{id}/member/{id}", r -> s.kick(r.me, r.id(1), r.id(2)));

        on("GET", "/api/match/page", r -> s.matchPage(r.me, r.q));
        on("POST", "/api/match", r -> s.createMatch(r.me, r.body));
        on("GET", "/api/match/{id}", r -> s.matchDetail(r.me, r.id(1)));
        on("DELETE", "/api/match/{id}", r -> s.cancelMatch(r.me, r.id(1)));
        on("GET", "/api/match/{id}/signups", r -> s.signups(r.id(1)));
        on("POST", "/api/match/{id}/signup", r -> s.signup(r.me, r.id(1), r.body));
        on("DELETE", "/api/match/{id}/signup", r -> s.cancelSignup(r.me, r.id(1)));
        on("PUT", "/api/match/{id}/finish", r -> s.finishMatch(r.me, r.id(1)));
    }

    // ---------------- plumbing ----------------

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        if ("GET".equals(method) && path.startsWith("/uploads/")) {
            byte[] file = files.get(path.substring("/uploads/".length()));
            if (file != null) {
                send(ex, 200, mime(path), file);
                return;
            }
        }
        int status = 200;
        JSONObject out;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object data;
            synchronized (store) {
                data = dispatch(ex, method, path, raw);
            }
            out = Store.obj("code", 0, "msg", "ok", "data", data);
        } catch (Store.Fail f) {
            status = f.code;
            out = Store.obj("code", f.code, "msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Store.obj("code", 500, "msg", "服务器内部错误");
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
    }

    private Object dispatch(HttpExchange ex, String method, String path, byte[] raw) throws Exception {
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!route.method.equals(method) || !m.matches()) continue;
            Req r = new Req();
            r.path = m;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            r.me = store.auth(r.token);
            if (!route.open && r.me == null) throw new Store.Fail(401, "请先登录");
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.q.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            r.raw = raw;
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            try {
                String text = r.contentType != null && r.contentType.startsWith("multipart/") ? "" : new String(raw, UTF_8).trim();
                r.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                throw Store.bad("请求格式错误");
            }
            return route.handler.handle(r);
        }
        throw new Store.Fail(404, path.startsWith("/uploads/") ? "文件不存在" : "接口不存在");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            throw Store.bad("请求格式错误");
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": case "gif": case "webp": case "bmp": return "image/" + ext;
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": case "webm": return "video/" + ext;
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            default: return "application/octet-stream";
        }
    }

    /** Saves the multipart part named "file" and answers its url. */
    private Object upload(Req r, String defaultExt) {
        int at = r.contentType == null ? -1 : r.contentType.indexOf("boundary=");
        if (at < 0) throw Store.bad("请选择要上传的文件");
        String boundary = "--" + r.contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(r.raw, ISO_8859_1); // one char per byte, so offsets are byte offsets
        for (int start = body.indexOf(boundary); start >= 0; ) {
            int end = body.indexOf("\r\n" + boundary, start + boundary.length());
            if (end < 0) break;
            String part = body.substring(start + boundary.length(), end);
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : new String(part.substring(0, split).getBytes(ISO_8859_1), UTF_8);
            if (Pattern.compile("(?i);\\s*name=\"file\"").matcher(head).find()) {
                byte[] data = part.substring(split + 4).getBytes(ISO_8859_1);
                if (data.length == 0) throw Store.bad("文件内容为空");
                Matcher fn = Pattern.compile("(?i)filename=\"[^\"]*\\.([A-Za-z0-9]{1,8})\"").matcher(head);
                String name = UUID.randomUUID().toString().replace("-", "") + "." + (fn.find() ? fn.group(1).toLowerCase() : defaultExt);
                files.put(name, data);
                return Store.obj("url", "/uploads/" + name);
            }
            start = end + 2;
        }
        throw Store.bad("请选择要上传的文件");
    }

    /** Issues a captcha and draws its code into a PNG data URI. */
    private Object captcha() throws IOException {
        String[] c = store.newCaptcha();
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(242, 245, 250));
        g.fillRect(0, 0, 120, 40);
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(150 + noise.nextInt(80), 150 + noise.nextInt(80), 150 + noise.nextInt(80)));
            g.drawLine(noise.nextInt(120), noise.nextInt(40), noise.nextInt(120), noise.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < c[1].length(); i++) {
            AffineTransform saved = g.getTransform();
            g.translate(14 + i * 26, 29);
            g.rotate((noise.nextDouble() - 0.5) * 0.5);
            g.setColor(new Color(noise.nextInt(90), noise.nextInt(90), 60 + noise.nextInt(100)));
            g.drawString(c[1].substring(i, i + 1), -8, 0);
            g.setTransform(saved);
        }
        for (int i = 0; i < 60; i++) img.setRGB(noise.nextInt(120), noise.nextInt(40), noise.nextInt(0xFFFFFF));
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return Store.obj("captchaId", c[0], "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }
}
