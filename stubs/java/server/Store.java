/*
 * Every record gets its id from the one nextId counter, so each TreeMap's key order is creation
 * order, and newest() walks it backwards for newest-first lists.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's data, kept in memory, and the rules each call applies to it. Not thread
 * safe: SquadServer calls it under the store's lock. Methods return the reply's data (a
 * JSONObject, JSONArray, Integer or null) or throw Fail with the message the app shows.
 */
final class Store {
    /** A refused call: the HTTP status doubles as the envelope's code. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class User {
        long id;
        String username, salt, hash, nickname, role, gameId = "", soldierClass = "", createdAt;
    }

    static final class Team {
        long id, leaderId;
        String name, tag, region, intro, createdAt;
        int maxMembers, status;
        final Set<Long> members = new LinkedHashSet<>();
        final List<JSONObject> records = new ArrayList<>();
    }

    static final class Application {
        long id, userId, targetId;
        String text, createdAt;
        int status;
    }

    static final class Notice {
        long id, userId;
        String title, content, createdAt;
        boolean read;
    }

    static final class Post {
        long id, boardId, authorId;
        String title, content, video, createdAt;
        JSONArray images;
        int views, replyCount;
        final Set<Long> likes = new HashSet<>();
    }

    static final class Reply {
        long id, postId, authorId;
        String content, createdAt;
        JSONArray images;
        final Set<Long> likes = new HashSet<>();
    }

    static final class Match {
        long id, creatorId;
        String title, content, matchTime, createdAt;
        int maxPlayers, status;
        final Map<Long, String[]> signups = new LinkedHashMap<>(); // userId -> {remark, createdAt}
    }

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String[] APP_STATUS = {"pending", "approved", "rejected"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final User GONE = new User();

    static {
        GONE.username = "";
        GONE.nickname = "已注销用户";
        GONE.role = "user";
    }

    private final SecureRandom rnd = new SecureRandom();
    private long nextId = 1;
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final TreeMap<Long, User> users = new TreeMap<>();
    private final TreeMap<Long, Application> roleApps = new TreeMap<>();
    private final TreeMap<Long, Notice> notices = new TreeMap<>();
    private final TreeMap<Long, Post> posts = new TreeMap<>();
    private final TreeMap<Long, Reply> replies = new TreeMap<>();
    private final TreeMap<Long, Team> teams = new TreeMap<>();
    private final TreeMap<Long, Application> teamApps = new TreeMap<>();
    private final TreeMap<Long, Match> matches = new TreeMap<>();
    private final JSONArray boards;
    private final Map<Long, String> boardNames = new HashMap<>();

    Store(JSONArray boards, String adminName, String adminPassword) {
        this.boards = boards;
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            boardNames.put(b.optLong("id"), b.optString("name"));
        }
        addUser(adminName, adminPassword, "admin");
    }

    // ---------------- helpers ----------------

    static JSONObject obj(Object... kv) {
        return put(new JSONObject(), kv);
    }

    /** Puts key/value pairs; a null value is written as JSON null. */
    static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static Fail bad(String msg) {
        return new Fail(400, msg);
    }

    private static String raw(JSONObject b, String k) {
        return b.isNull(k) ? "" : b.optString(k);
    }

    private static String str(JSONObject b, String k) {
        return raw(b, k).trim();
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private long next() {
        return nextId++;
    }

    private static <T> List<T> newest(TreeMap<Long, T> m, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : m.descendingMap().values()) if (keep.test(t)) out.add(t);
        return out;
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> q) {
        int p = Math.max(1, num(q.getOrDefault("page", ""), 1));
        int s = Math.min(100, Math.max(1, num(q.getOrDefault("size", ""), 10)));
        JSONArray list = new JSONArray();
        for (long i = (long) (p - 1) * s; i < Math.min(all.size(), (long) p * s); i++) list.put(all.get((int) i));
        return obj("list", list, "total", all.size(), "page", p, "size", s);
    }

    private static boolean has(String text, String kw) {
        return text.toLowerCase(Locale.ROOT).contains(kw);
    }

    private static JSONArray urls(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++) if (!a.optString(i).trim().isEmpty()) out.put(a.optString(i).trim());
        return out;
    }

    private static JSONObject toggle(Set<Long> likes, long uid) {
        boolean liked = likes.add(uid);
        if (!liked) likes.remove(uid);
        return obj("liked", liked, "count", likes.size());
    }

    private String hash(String salt, String pwd) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + pwd).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken() {
        byte[] b = new byte[18];
        rnd.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private User user(long id) {
        return users.getOrDefault(id, GONE);
    }

    private static boolean admin(User u) {
        return "admin".equals(u.role);
    }

    private static void requireAdmin(User u) {
        if (!admin(u)) throw new Fail(403, "需要管理员权限");
    }

    private static void requireManager(User u, String msg) {
        if (!admin(u) && !"manager".equals(u.role)) throw new Fail(403, msg);
    }

    private void notify(long userId, String title, String content) {
        Notice n = new Notice();
        n.id = next();
        n.userId = userId;
        n.title = title;
        n.content = content;
        n.createdAt = now();
        notices.put(n.id, n);
    }

    // ---------------- accounts ----------------

    /** Issues a captcha: {id, code}. */
    String[] newCaptcha() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length())));
        String id = randomToken();
        captchas.put(id, code.toString());
        return new String[]{id, code.toString()};
    }

    String captchaCode(String id) {
        return captchas.get(id);
    }

    /** A captcha is good for one check, whatever its outcome. */
    private void checkCaptcha(JSONObject b) {
        String code = captchas.remove(str(b, "captchaId"));
        if (code == null) throw bad("验证码已失效");
        if (!code.equalsIgnoreCase(str(b, "captchaCode"))) throw bad("验证码错误");
    }

    private static void checkLength(String pwd, String msg) {
        if (pwd.length() < 6 || pwd.length() > 32) throw bad(msg);
    }

    private User addUser(String name, String pwd, String role) {
        User u = new User();
        u.id = next();
        u.username = name;
        u.nickname = name;
        u.role = role;
        u.createdAt = now();
        setPassword(u, pwd);
        users.put(u.id, u);
        return u;
    }

    private void setPassword(User u, String pwd) {
        u.salt = randomToken();
        u.hash = hash(u.salt, pwd);
    }

    private boolean matches(User u, String pwd) {
        return u.hash.equals(hash(u.salt, pwd));
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.username.equals(name)) return u;
        return null;
    }

    static JSONObject info(User u) {
        return obj("id", u.id, "username", u.username, "nickname", u.nickname, "role", u.role,
                "gameId", u.gameId, "soldierClass", u.soldierClass);
    }

    private JSONObject session(User u) {
        String token = randomToken();
        tokens.put(token, u.id);
        return obj("token", token, "userInfo", info(u));
    }

    /** The user a token belongs to, or null. */
    User auth(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    Object register(JSONObject b) {
        checkCaptcha(b);
        String name = str(b, "username"), pwd = raw(b, "password");
        if (name.isEmpty()) throw bad("请输入用户名");
        checkLength(pwd, "密码长度须为 6~32 位");
        if (byName(name) != null) throw bad("用户名已存在");
        return session(addUser(name, pwd, "user"));
    }

    Object login(JSONObject b) {
        checkCaptcha(b);
        User u = byName(str(b, "username"));
        if (u == null || !matches(u, raw(b, "password"))) throw bad("用户名或密码错误");
        return session(u);
    }

    Object logout(String token) {
        tokens.remove(token);
        return null;
    }

    Object me(User u) {
        return obj("userInfo", info(u));
    }

    Object profile(User u, JSONObject b) {
        String nick = str(b, "nickname");
        if (nick.isEmpty()) throw bad("昵称不能为空");
        u.nickname = nick;
        u.gameId = str(b, "gameId");
        u.soldierClass = str(b, "soldierClass");
        return info(u);
    }

    Object password(User u, JSONObject b) {
        if (!matches(u, raw(b, "oldPassword"))) throw bad("原密码错误");
        String pwd = raw(b, "newPassword");
        checkLength(pwd, "新密码长度须为 6~32 位");
        setPassword(u, pwd);
        return null;
    }

    /** Removes the account: teams it leads are dissolved, it leaves its team and open matches. */
    Object deactivate(User u, JSONObject b) {
        if (!matches(u, raw(b, "password"))) throw bad("密码错误");
        for (Team t : teams.values()) {
            if (t.status != 2 && t.leaderId == u.id) dissolve(t);
            else if (t.members.remove(u.id)) refresh(t);
        }
        for (Match m : matches.values()) if (m.status == 0) m.signups.remove(u.id);
        teamApps.values().removeIf(a -> a.userId == u.id && a.status == 0);
        roleApps.values().removeIf(a -> a.userId == u.id && a.status == 0);
        tokens.values().removeIf(id -> id == u.id);
        users.remove(u.id);
        return null;
    }

    // ---------------- role applications and admin ----------------

    Object applyRole(User u, JSONObject b) {
        if (!"manager".equals(str(b, "applyRole"))) throw bad("只能申请成为战队管理");
        if (!"user".equals(u.role)) throw bad("你已拥有战队管理权限");
        for (Application a : roleApps.values()) if (a.userId == u.id && a.status == 0) throw bad("已有审核中的申请，请耐心等待");
        Application a = new Application();
        a.id = next();
        a.userId = u.id;
        a.text = str(b, "reason");
        a.createdAt = now();
        roleApps.put(a.id, a);
        return null;
    }

    Object myRoleApplication(User u) {
        List<Application> mine = newest(roleApps, a -> a.userId == u.id);
        if (mine.isEmpty()) return null;
        Application a = mine.get(0);
        return obj("id", a.id, "applyRole", "manager", "reason", a.text, "status", a.status, "createdAt", a.createdAt);
    }

    Object roleApplications(User u, Map<String, String> q) {
        requireAdmin(u);
        String st = q.getOrDefault("status", "");
        List<JSONObject> all = new ArrayList<>();
        for (Application a : newest(roleApps, a -> st.isEmpty() || APP_STATUS[a.status].equals(st))) {
            User w = user(a.userId);
            all.add(obj("id", a.id, "userId", a.userId, "username", w.username, "nickname", w.nickname,
                    "applyRole", "manager", "reason", a.text, "status", APP_STATUS[a.status], "createdAt", a.createdAt));
        }
        return page(all, q);
    }

    Object auditRole(User u, long id, JSONObject b) {
        requireAdmin(u);
        Application a = roleApps.get(id);
        if (a == null) throw new Fail(404, "申请不存在");
        if (a.status != 0) throw bad("该申请已处理");
        boolean ok = b.optBoolean("approve");
        a.status = ok ? 1 : 2;
        User w = user(a.userId);
        if (ok && "user".equals(w.role)) w.role = "manager";
        notify(a.userId, ok ? "等级申请已通过" : "等级申请未通过",
                ok ? "你已成为战队管理，现在可以创建战队、发起约战。" : "你申请成为战队管理未通过审核。");
        return null;
    }

    Object stats(User u) {
        requireAdmin(u);
        String today = now().substring(0, 10);
        int fresh = 0, teamCount = 0, pending = 0;
        for (User w : users.values()) if (w.createdAt.startsWith(today)) fresh++;
        for (Team t : teams.values()) if (t.status != 2) teamCount++;
        for (Application a : roleApps.values()) if (a.status == 0) pending++;
        return obj("userCount", users.size(), "todayNewUsers", fresh, "teamCount", teamCount, "pendingRoleApplications", pending);
    }

    // ---------------- notices ----------------

    Object notices(User u, Map<String, String> q) {
        List<JSONObject> all = new ArrayList<>();
        for (Notice n : newest(notices, n -> n.userId == u.id))
            all.add(obj("id", n.id, "title", n.title, "content", n.content, "createdAt", n.createdAt, "read", n.read ? 1 : 0));
        return page(all, q);
    }

    Object unreadCount(User u) {
        int c = 0;
        for (Notice n : notices.values()) if (n.userId == u.id && !n.read) c++;
        return c;
    }

    Object readNotice(User u, long id) {
        Notice n = notices.get(id);
        if (n == null || n.userId != u.id) throw new Fail(404, "通知不存在");
        n.read = true;
        return null;
    }

    Object readAll(User u) {
        for (Notice n : notices.values()) if (n.userId == u.id) n.read = true;
        return null;
    }

    // ---------------- forum ----------------

    Object boards() {
        return boards;
    }

    private Post post(long id) {
        Post p = posts.get(id);
        if (p == null) throw new Fail(404, "帖子不存在");
        return p;
    }

    private JSONObject postItem(Post p) {
        return obj("id", p.id, "title", p.title, "boardId", p.boardId, "boardName", boardNames.get(p.boardId),
                "authorId", p.authorId, "authorName", user(p.authorId).nickname, "createdAt", p.createdAt,
                "viewCount", p.views, "replyCount", p.replyCount, "likeCount", p.likes.size(),
                "cover", p.images.length() > 0 ? p.images.optString(0) : "", "hasVideo", p.video.isEmpty() ? 0 : 1);
    }

    private static int score(Post p) {
        return p.views + p.replyCount * 3 + p.likes.size() * 5;
    }

    Object hot(Map<String, String> q) {
        int limit = Math.min(50, Math.max(1, num(q.getOrDefault("limit", ""), 10)));
        List<Post> all = newest(posts, p -> true);
        all.sort(Comparator.comparingInt(Store::score).reversed());
        JSONArray out = new JSONArray();
        for (Post p : all.subList(0, Math.min(limit, all.size()))) out.put(postItem(p));
        return out;
    }

    Object postPage(Map<String, String> q) {
        long board = num(q.getOrDefault("boardId", ""), 0);
        String kw = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> all = new ArrayList<>();
        for (Post p : newest(posts, p -> (board <= 0 || p.boardId == board) && (has(p.title, kw) || has(p.content, kw))))
            all.add(postItem(p));
        return page(all, q);
    }

    Object createPost(User u, JSONObject b) {
        Post p = new Post();
        p.boardId = b.optLong("boardId");
        p.title = str(b, "title");
        p.content = str(b, "content");
        p.images = urls(b.optJSONArray("images"));
        p.video = str(b, "video");
        if (!boardNames.containsKey(p.boardId)) throw bad("请选择板块");
        if (p.title.isEmpty()) throw bad("请输入标题");
        if (p.content.isEmpty() && p.images.length() == 0 && p.video.isEmpty()) throw bad("正文、图片、视频至少填一项");
        p.id = next();
        p.authorId = u.id;
        p.createdAt = now();
        posts.put(p.id, p);
        return postItem(p);
    }

    Object postDetail(User u, long id) {
        Post p = post(id);
        p.views++;
        return put(postItem(p), "content", p.content, "images", p.images, "video", p.video, "liked", p.likes.contains(u.id));
    }

    Object replies(User u, long id) {
        post(id);
        JSONArray out = new JSONArray();
        for (Reply r : replies.values()) {
            if (r.postId != id) continue;
            out.put(obj("id", r.id, "authorId", r.authorId, "authorName", user(r.authorId).nickname, "createdAt", r.createdAt,
                    "content", r.content, "images", r.images, "liked", r.likes.contains(u.id), "likeCount", r.likes.size()));
        }
        return out;
    }

    Object reply(User u, long id, JSONObject b) {
        Post p = post(id);
        Reply r = new Reply();
        r.content = str(b, "content");
        r.images = urls(b.optJSONArray("images"));
        if (r.content.isEmpty() && r.images.length() == 0) throw bad("回复内容不能为空");
        r.id = next();
        r.postId = id;
        r.authorId = u.id;
        r.createdAt = now();
        replies.put(r.id, r);
        p.replyCount++;
        if (p.authorId != u.id) notify(p.authorId, "你的帖子有新回复", u.nickname + " 回复了你的帖子「" + p.title + "」");
        return obj("id", r.id);
    }

    Object likePost(User u, long id) {
        return toggle(post(id).likes, u.id);
    }

    Object likeReply(User u, long id) {
        Reply r = replies.get(id);
        if (r == null) throw new Fail(404, "回复不存在");
        return toggle(r.likes, u.id);
    }

    Object deletePost(User u, long id) {
        Post p = post(id);
        if (p.authorId != u.id && !admin(u)) throw new Fail(403, "只能删除自己的帖子");
        posts.remove(id);
        replies.values().removeIf(r -> r.postId == id);
        return null;
    }

    // ---------------- teams ----------------

    private Team team(long id) {
        Team t = teams.get(id);
        if (t == null) throw new Fail(404, "战队不存在");
        return t;
    }

    /** The team, for a call only its leader may make. */
    private Team led(User u, long id) {
        Team t = team(id);
        if (t.leaderId != u.id) throw new Fail(403, "仅队长可操作");
        if (t.status == 2) throw bad("战队已解散");
        return t;
    }

    /** The user's team; dissolved teams have no members, so at most one matches. */
    private Team teamOf(long userId) {
        for (Team t : teams.values()) if (t.members.contains(userId)) return t;
        return null;
    }

    private static void refresh(Team t) {
        if (t.status != 2) t.status = t.members.size() >= t.maxMembers ? 1 : 0;
    }

    private static void dissolve(Team t) {
        t.status = 2;
        t.members.clear();
    }

    private static JSONObject teamItem(Team t) {
        return obj("id", t.id, "name", t.name, "tag", t.tag, "region", t.region, "intro", t.intro, "status", t.status,
                "memberCount", t.members.size(), "maxMembers", t.maxMembers, "leaderId", t.leaderId, "createdAt", t.createdAt);
    }

    /** Checks and applies name, tag, region, maxMembers and intro. */
    private static void edit(Team t, JSONObject b) {
        String name = str(b, "name");
        int max = b.optInt("maxMembers");
        if (name.isEmpty()) throw bad("请输入战队名称");
        if (max < 3 || max > 50) throw bad("人数上限须为 3~50");
        if (max < t.members.size()) throw bad("人数上限不能少于当前成员数");
        t.name = name;
        t.tag = str(b, "tag");
        t.region = str(b, "region");
        t.intro = str(b, "intro");
        t.maxMembers = max;
        refresh(t);
    }

    Object teamPage(Map<String, String> q) {
        String kw = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> all = new ArrayList<>();
        for (Team t : newest(teams, t -> has(t.name, kw) || has(t.tag, kw) || has(t.intro, kw))) all.add(teamItem(t));
        return page(all, q);
    }

    Object createTeam(User u, JSONObject b) {
        requireManager(u, "仅战队管理或管理员可创建战队");
        if (teamOf(u.id) != null) throw bad("你已在战队中，不能再创建");
        Team t = new Team();
        t.members.add(u.id);
        edit(t, b);
        t.id = next();
        t.leaderId = u.id;
        t.createdAt = now();
        teams.put(t.id, t);
        return teamItem(t);
    }

    Object teamDetail(long id) {
        Team t = team(id);
        JSONArray members = new JSONArray();
        for (long m : t.members) {
            User w = user(m);
            members.put(obj("userId", m, "memberRole", m == t.leaderId ? "leader" : "member", "nickname", w.nickname,
                    "gameId", w.gameId, "soldierClass", w.soldierClass));
        }
        return put(teamItem(t), "members", members);
    }

    Object myTeam(User u) {
        Team t = teamOf(u.id);
        return obj("team", t == null ? null : teamItem(t));
    }

    Object updateTeam(User u, long id, JSONObject b) {
        Team t = led(u, id);
        edit(t, b);
        return teamItem(t);
    }

    Object dissolveTeam(User u, long id) {
        dissolve(led(u, id));
        return null;
    }

    Object records(long id) {
        List<JSONObject> rs = team(id).records;
        JSONArray out = new JSONArray();
        for (int i = rs.size() - 1; i >= 0; i--) out.put(rs.get(i));
        return out;
    }

    Object addRecord(User u, long id, JSONObject b) {
        Team t = led(u, id);
        String result = str(b, "result");
        if (!result.matches("win|lose|draw")) throw bad("战绩结果无效");
        JSONObject r = obj("id", next(), "result", result, "mapName", str(b, "mapName"), "matchDate", str(b, "matchDate"),
                "kills", b.optInt("kills"), "note", str(b, "note"), "createdAt", now());
        t.records.add(r);
        return r;
    }

    Object teamApplications(User u, long id) {
        led(u, id);
        JSONArray out = new JSONArray();
        for (Application a : newest(teamApps, a -> a.targetId == id && a.status == 0)) {
            User w = user(a.userId);
            out.put(obj("id", a.id, "userId", a.userId, "nickname", w.nickname, "username", w.username, "message", a.text,
                    "gameId", w.gameId, "soldierClass", w.soldierClass, "createdAt", a.createdAt));
        }
        return out;
    }

    Object applyTeam(User u, long id, JSONObject b) {
        Team t = team(id);
        if (teamOf(u.id) != null) throw bad("你已加入战队");
        if (t.status != 0) throw bad("该战队已停止招募");
        for (Application a : teamApps.values())
            if (a.userId == u.id && a.targetId == id && a.status == 0) throw bad("你已提交过申请，请等待队长审核");
        Application a = new Application();
        a.id = next();
        a.userId = u.id;
        a.targetId = id;
        a.text = str(b, "message");
        a.createdAt = now();
        teamApps.put(a.id, a);
        return null;
    }

    Object auditTeam(User u, long appId, JSONObject b) {
        Application a = teamApps.get(appId);
        if (a == null) throw new Fail(404, "申请不存在");
        Team t = led(u, a.targetId);
        if (a.status != 0) throw bad("该申请已处理");
        boolean ok = b.optBoolean("approve");
        if (ok && teamOf(a.userId) != null) throw bad("对方已加入其他战队");
        if (ok && t.members.size() >= t.maxMembers) throw bad("战队已满员");
        a.status = ok ? 1 : 2;
        if (ok) {
            t.members.add(a.userId);
            refresh(t);
        }
        notify(a.userId, ok ? "入队申请已通过" : "入队申请未通过",
                "你申请加入战队「" + t.name + "」" + (ok ? "已通过，欢迎加入！" : "未通过审核。"));
        return null;
    }

    Object leave(User u, long id) {
        Team t = team(id);
        if (!t.members.contains(u.id)) throw bad("你不是该战队成员");
        if (t.leaderId == u.id) throw bad("队长不能退出战队，如需离开请解散战队");
        t.members.remove(u.id);
        refresh(t);
        return null;
    }

    Object kick(User u, long id, long userId) {
        Team t = led(u, id);
        if (userId == u.id) throw bad("不能移除自己");
        if (!t.members.remove(userId)) throw new Fail(404, "该成员不在战队中");
        refresh(t);
        return null;
    }

    // ---------------- matches ----------------

    private Match match(long id) {
        Match m = matches.get(id);
        if (m == null) throw new Fail(404, "比赛不存在");
        return m;
    }

    private static Match open(Match m) {
        if (m.status != 0) throw bad("比赛已结束或已取消");
        return m;
    }

    /** An open match, for a call only its creator or an admin may make. */
    private Match own(User u, long id) {
        Match m = match(id);
        if (m.creatorId != u.id && !admin(u)) throw new Fail(403, "仅发起人或管理员可操作");
        return open(m);
    }

    private JSONObject matchItem(User u, Match m) {
        return obj("id", m.id, "title", m.title, "content", m.content, "status", m.status, "creatorId", m.creatorId,
                "creatorName", user(m.creatorId).nickname, "matchTime", m.matchTime, "signupCount", m.signups.size(),
                "maxPlayers", m.maxPlayers, "signedUp", m.signups.containsKey(u.id), "createdAt", m.createdAt);
    }

    Object matchPage(User u, Map<String, String> q) {
        int st = num(q.getOrDefault("status", ""), -1);
        List<JSONObject> all = new ArrayList<>();
        for (Match m : newest(matches, m -> st < 0 || m.status == st)) all.add(matchItem(u, m));
        return page(all, q);
    }

    Object createMatch(User u, JSONObject b) {
        requireManager(u, "仅战队管理或管理员可发起约战");
        Match m = new Match();
        m.title = str(b, "title");
        m.content = str(b, "content");
        m.maxPlayers = b.optInt("maxPlayers");
        m.matchTime = str(b, "matchTime").isEmpty() ? null : str(b, "matchTime");
        if (m.title.isEmpty()) throw bad("请输入比赛标题");
        if (m.maxPlayers < 0) throw bad("人数上限无效");
        m.id = next();
        m.creatorId = u.id;
        m.createdAt = now();
        matches.put(m.id, m);
        return matchItem(u, m);
    }

    Object matchDetail(User u, long id) {
        return matchItem(u, match(id));
    }

    Object signups(long id) {
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, String[]> e : match(id).signups.entrySet()) {
            User w = user(e.getKey());
            out.put(obj("userId", e.getKey(), "nickname", w.nickname, "gameId", w.gameId, "soldierClass", w.soldierClass,
                    "remark", e.getValue()[0], "createdAt", e.getValue()[1]));
        }
        return out;
    }

    Object signup(User u, long id, JSONObject b) {
        Match m = open(match(id));
        if (m.signups.containsKey(u.id)) throw bad("你已报名");
        if (m.maxPlayers > 0 && m.signups.size() >= m.maxPlayers) throw bad("报名人数已满");
        m.signups.put(u.id, new String[]{str(b, "remark"), now()});
        return null;
    }

    Object cancelSignup(User u, long id) {
        if (open(match(id)).signups.remove(u.id) == null) throw bad("你还没有报名");
        return null;
    }

    Object finishMatch(User u, long id) {
        own(u, id).status = 1;
        return null;
    }

    Object cancelMatch(User u, long id) {
        own(u, id).status = 2;
        return null;
    }
}
