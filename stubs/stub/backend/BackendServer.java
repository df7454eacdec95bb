/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that serves every URL of request.HttpConstants plus "sms/send", in the
 * request and answer shapes the app's callers use: {"ret":200,"errDesc":...}, errDesc holding a
 * message or, where the caller reads it so, the data object/array. Data lives in Store (memory).
 * Session: cookie "sid", set at login, register, password reset and WeChat login.
 * Uploads go to a temp folder and are served back under <base>/files/<name>; the base is taken
 * from the request's Host, so the URLs are the ones the app used. Static data (weather.json,
 * firmware/, wx_head.png) is read from stubs/stub/backend (system property backend.home).
 * Start by hand: java -cp target/classes:<dependencies> stub.backend.BackendServer [port]
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;
    private static File filesDir;
    private static List<Map<String, String>> cities = Collections.emptyList();
    private static final Properties firmware = new Properties();
    private static int fileSeq;

    /** Starts the server (port 0 = a free one) and returns the bound port; already running: its port. */
    public static synchronized int start(int port) {
        if (server != null) return server.getAddress().getPort();
        try {
            store = new Store();
            filesDir = Files.createTempDirectory("backend-files").toFile();
            loadStaticData();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", BackendServer::handle);
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Test hook: the last code sent by "SMS" to the phone and not used yet, or null. */
    public static String lastSmsCode(String phone) {
        Store s = store;
        if (s == null) return null;
        synchronized (s) {
            Store.Sms sms = s.sms.get(phone);
            return sms == null ? null : sms.code;
        }
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/ (uploads in " + filesDir + ")");
    }

    // ---------------------------------------------------------------- static data

    private static File home() {
        String prop = System.getProperty("backend.home");
        if (prop != null) return new File(prop);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File h = new File(d, "stubs/stub/backend");
            if (h.isDirectory()) return h;
        }
        return new File("stubs/stub/backend");
    }

    private static void loadStaticData() throws IOException {
        File home = home();
        File weather = new File(home, "weather.json");
        if (weather.isFile()) {
            try (Reader r = new InputStreamReader(Files.newInputStream(weather.toPath()), StandardCharsets.UTF_8)) {
                cities = GSON.fromJson(GSON.fromJson(r, JsonObject.class).get("cities"),
                        new TypeToken<List<Map<String, String>>>() {
                        }.getType());
            }
        } else {
            System.err.println("[backend] no " + weather + ": weather answers will be empty");
        }
        firmware.clear();
        File props = new File(home, "firmware/firmware.properties");
        if (props.isFile()) {
            try (Reader r = new InputStreamReader(Files.newInputStream(props.toPath()), StandardCharsets.UTF_8)) {
                firmware.load(r);
            }
            copyIn(new File(home, "firmware/" + firmware.getProperty("file", "")));
        }
        copyIn(new File(home, "wx_head.png"));
    }

    /** Served files that ship with the stand-in go into the same folder as the uploads. */
    private static void copyIn(File f) throws IOException {
        if (f.isFile()) Files.copy(f.toPath(), new File(filesDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- HTTP

    static class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    static class Req {
        String path, base, sid;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();

        /** The first value; the text "null" (String.valueOf(null) on the app's side) counts as absent. */
        String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() || "null".equals(v.get(0)) ? null : v.get(0);
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        int getInt(String name, int def) {
            String v = get(name);
            return v == null || v.trim().isEmpty() ? def : (int) Store.parseDouble(v);
        }

        Map<String, String> single() {
            Map<String, String> m = new HashMap<>();
            for (String k : params.keySet()) m.put(k, get(k));
            return m;
        }

        void add(String name, String value) {
            List<String> l = params.get(name);
            if (l == null) params.put(name, l = new ArrayList<>());
            l.add(value);
        }
    }

    static class Answer {
        int status = 200;
        String type = JSON_TYPE;
        byte[] body;
        String cookie;

        Answer(Object json) {
            body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        }

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Answer login(Store s, Store.User u) {
            cookie = "sid=" + s.newSession(u) + "; Path=/; Max-Age=2592000; HttpOnly";
            return this;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Req q = parse(ex);
            Store s = store;
            Answer a;
            synchronized (s) {
                a = route(s, q);
            }
            if (a.cookie != null) ex.getResponseHeaders().add("Set-Cookie", a.cookie);
            ex.getResponseHeaders().set("Content-Type", a.type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(a.status, head ? -1 : a.body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(a.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] b = GSON.toJson(fail(500, "服务器错误")).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").replaceFirst("^/+", "");
        String host = ex.getRequestHeaders().getFirst("Host");
        q.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
        parseForm(q, ex.getRequestURI().getRawQuery());
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    c = c.trim();
                    if (c.startsWith("sid=")) q.sid = c.substring(4);
                }
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return q;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(q, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(q, body, m.group(1));
        }
        return q;
    }

    private static void parseForm(Req q, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void parseMultipart(Req q, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        Pattern filename = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headerEnd = indexOf(body, blank, start);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, end);
            Matcher n = name.matcher(headers);
            if (n.find()) {
                Matcher f = filename.matcher(headers);
                if (f.find()) q.files.put(n.group(1), new Part(f.group(1), data));
                else q.add(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Answer ok(Object errDesc) {
        return new Answer(obj("ret", 200, "errDesc", errDesc));
    }

    private static Map<String, Object> fail(int ret, String msg) {
        return obj("ret", ret, "errDesc", msg);
    }

    private static Answer err(int ret, String msg) {
        return new Answer(fail(ret, msg));
    }

    // ---------------------------------------------------------------- routes

    private static final List<String> USER_PATHS = Arrays.asList(
            "user/info", "user/edit", "user/destroy",
            "sport/add", "sport/uploadHeart", "upload/image", "sport/list", "sport/detail", "sport/delete",
            "sport/remark", "sport/index", "sport/total",
            "history/week", "history/month", "history/year", "history/years",
            "share/list", "share/search", "share/add", "share/delete", "share/deleteUser", "share/toMe",
            "share/sportList", "comment/add", "comment/delete", "feedback/add");

    private static Answer route(Store s, Req q) throws IOException {
        switch (q.path) {
            case "sms/send":
                return smsSend(s, q);
            case "user/register":
                return register(s, q);
            case "user/login":
                return login(s, q);
            case "user/resetPwd":
                return resetPwd(s, q);
            case "user/registerByWx":
                return registerByWx(s, q);
            case "sns/oauth2/access_token":
                return wxToken(s, q);
            case "sns/userinfo":
                return wxUser(s, q);
            case "weather/live":
                return weatherLive(q);
            case "weather/air":
                return weatherAir(q);
            case "device/version":
                return deviceVersion(q);
            case "page/agreement":
            case "page/disclaimer":
            case "page/company":
            case "user/quickLogin":
                return Pages.page(q.path);
        }
        if (q.path.startsWith("files/")) return file(q.path.substring("files/".length()));
        if (!USER_PATHS.contains(q.path))
            return new Answer(404, JSON_TYPE, GSON.toJson(fail(404, "接口不存在")).getBytes(StandardCharsets.UTF_8));
        Store.User u = s.bySession(q.sid);
        if (u == null) return err(401, "登录已失效，请重新登录");
        switch (q.path) {
            case "user/info":
                return ok(s.userJson(u));
            case "user/edit":
                return editUser(u, q);
            case "user/destroy":
                s.deleteUser(u);
                return ok("账号已注销");
            case "sport/add":
                return addRun(s, u, q);
            case "sport/uploadHeart":
                return uploadHeart(u, q);
            case "upload/image": {
                Part p = q.files.containsKey("picture") ? q.files.get("picture")
                        : q.files.isEmpty() ? null : q.files.values().iterator().next();
                return p == null ? err(400, "没有收到图片") : ok(save(q, p, "p203_"));
            }
            case "sport/list":
                return runList(s, u, u.id, q);
            case "share/sportList": {
                int from = q.getInt("fromUid", 0);
                if (from == u.id || !s.canSee(u.id, from)) return err(403, "对方没有向你分享运动数据");
                return runList(s, u, from, q);
            }
            case "sport/detail":
                return runDetail(s, u, q);
            case "sport/delete":
            case "sport/remark": {
                Store.Run r = s.runs.get(q.getInt("id", 0));
                if (r == null) return err(404, "运动记录不存在");
                if (r.owner != u.id) return err(403, "只能修改自己的运动记录");
                if (q.path.equals("sport/delete")) {
                    s.runs.remove(r.id);
                    s.comments.removeIf(c -> c.frommarathonid == r.id);
                    return ok("删除成功");
                }
                Map<String, String> p = new HashMap<>();
                for (String k : new String[]{"sportEvaluate", "sportEvaluateChoose", "feeling", "pictureUrls"})
                    if (q.params.containsKey(k)) p.put(k, q.get(k));
                Store.fill(r, p, false);
                return ok("保存成功");
            }
            case "sport/index":
                return ok(s.index(u.id));
            case "sport/total":
                return ok(s.totals(u.id));
            case "history/week":
                return ok(s.week(u.id, Store.parseLong(q.get("time", "0")), q.getInt("year", 0), q.getInt("week", 0)));
            case "history/month": {
                Calendar c = Calendar.getInstance();
                long time = Store.parseLong(q.get("time", "0"));
                if (time > 0) c.setTimeInMillis(time);
                int month = q.getInt("month", c.get(Calendar.MONTH) + 1);
                if (month < 1 || month > 12) return err(400, "月份不正确");
                return ok(s.month(u.id, q.getInt("year", c.get(Calendar.YEAR)), month));
            }
            case "history/year":
                return ok(s.year(u.id, q.getInt("year", Calendar.getInstance().get(Calendar.YEAR))));
            case "history/years": {
                int owner = q.getInt("uid", u.id);
                if (!s.canSee(u.id, owner)) return err(403, "对方没有向你分享运动数据");
                return ok(s.monthsWithRuns(owner, q.getInt("year", Calendar.getInstance().get(Calendar.YEAR))));
            }
            case "share/list":
            case "share/toMe":
                return shareList(s, u, q.path.equals("share/toMe"));
            case "share/search":
                return search(s, u, q.get("id", "").trim());
            case "share/add": {
                Store.User to = s.users.get(q.getInt("toUid", 0));
                if (to == null) return err(404, "用户不存在");
                if (to.id == u.id) return err(400, "不能分享给自己");
                if (s.share(u.id, to.id) != null) return err(409, "已经向TA分享过了");
                Store.Share sh = new Store.Share();
                sh.fromUid = u.id;
                sh.toUid = to.id;
                s.shares.add(sh);
                return ok("分享成功");
            }
            case "share/delete":
            case "share/deleteUser": {
                Store.Share sh = q.path.equals("share/delete") ? s.share(u.id, q.getInt("toUid", 0))
                        : s.share(q.getInt("fromUid", 0), u.id);
                if (sh == null) return err(404, "分享关系不存在");
                s.shares.remove(sh);
                return ok("已取消分享");
            }
            case "comment/add":
                return addComment(s, u, q);
            case "comment/delete": {
                int id = q.getInt("sportCommentid", 0);
                Store.Comment c = null;
                for (Store.Comment x : s.comments) if (x.id == id) c = x;
                if (c == null) return err(404, "评论不存在");
                if (c.touid != u.id) return err(403, "只能删除自己的评论");
                s.comments.remove(c);
                return ok("删除成功");
            }
            case "feedback/add": {
                String text = q.get("suggest", "").trim();
                if (text.isEmpty()) return err(400, "反馈内容不能为空");
                s.feedback.add(obj("uid", u.id, "suggest", text, "pictureurl", q.get("pictureurl", "[]"), "time", Store.now()));
                System.out.println("[FEEDBACK] from user " + u.id + ": " + text + " " + q.get("pictureurl", "[]"));
                return ok("感谢您的反馈");
            }
            default:
                throw new IllegalStateException(q.path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private static boolean phoneOk(String phone) {
        return phone != null && phone.matches("\\d{6,15}");
    }

    private static Answer smsSend(Store s, Req q) {
        String phone = q.get("phone");
        if (!phoneOk(phone)) return err(400, "手机号格式不正确");
        String code = s.issueSms(phone);
        System.out.println("[SMS] to " + phone + ": " + code);
        return ok("验证码已发送");
    }

    private static String checkPassword(String pwd) {
        return pwd == null || pwd.length() < 6 || pwd.length() > 20 ? "密码长度应为6-20位" : null;
    }

    private static Answer register(Store s, Req q) {
        String phone = q.get("phone"), pwd = q.get("userpwd");
        if (!phoneOk(phone)) return err(400, "手机号格式不正确");
        if (checkPassword(pwd) != null) return err(400, checkPassword(pwd));
        if (s.byPhone(phone) != null) return err(409, "该手机号已注册，请直接登录");
        String bad = s.checkSms(phone, q.get("code"));
        if (bad != null) return err(400, bad);
        Store.User u = s.newUser();
        u.phone = phone;
        u.type = 1;
        u.pwdHash = Store.hash(phone, pwd);
        return ok("注册成功").login(s, u);
    }

    private static Answer login(Store s, Req q) {
        String phone = q.get("phone"), pwd = q.get("userpwd");
        Store.User u = s.byPhone(phone);
        if (u == null) return err(404, "该手机号未注册");
        if (pwd == null || !Store.hash(phone, pwd).equals(u.pwdHash)) return err(403, "密码错误");
        return ok(s.userJson(u)).login(s, u);
    }

    private static Answer resetPwd(Store s, Req q) {
        String phone = q.get("phone"), pwd = q.get("newPassword");
        Store.User u = s.byPhone(phone);
        if (u == null) return err(404, "该手机号未注册");
        if (checkPassword(pwd) != null) return err(400, checkPassword(pwd));
        String bad = s.checkSms(phone, q.get("code"));
        if (bad != null) return err(400, bad);
        u.pwdHash = Store.hash(phone, pwd);
        return ok("密码重置成功").login(s, u);
    }

    private static Answer registerByWx(Store s, Req q) {
        String openid = q.get("weixinId");
        if (openid == null || openid.trim().isEmpty()) return err(400, "微信授权失败，请重试");
        Store.User u = s.byWeixin(openid);
        if (u == null) {
            u = s.newUser();
            u.type = 2;
            u.weixin = openid;
            u.username = q.get("userName", "");
            u.icon = q.get("pictureUrl");
            u.sex = q.getInt("sex", 1) == 2 ? 2 : 1;
        }
        return ok(s.userJson(u)).login(s, u);
    }

    /**
     * WeChat's code-to-token step. A code is good once, and is "account-n": the WeChat account that
     * authorised it and that authorisation's number, so each sign-in of one account brings a new
     * code and the same openid.
     */
    private static Answer wxToken(Store s, Req q) throws IOException {
        String code = q.get("code");
        // WeChat's own endpoint also checks appid and secret and lets a code expire after a few
        // minutes, but this stub reads neither and never expires a code, so any non-empty code
        // sent with grant_type authorization_code is accepted once.
        if (code == null || code.isEmpty() || !"authorization_code".equals(q.get("grant_type")))
            return new Answer(obj("errcode", 40029, "errmsg", "invalid code"));
        if (!s.wxCodes.add(code)) return new Answer(obj("errcode", 40163, "errmsg", "code been used"));
        String openid = "o" + Store.hash("wx", code.replaceFirst("-[^-]*$", "")).substring(0, 27);
        String token = s.randomHex(16);
        s.wxTokens.put(token, openid);
        return new Answer(obj("access_token", token, "expires_in", 7200, "refresh_token", s.randomHex(16),
                "openid", openid, "scope", "snsapi_userinfo", "unionid", "u" + openid.substring(1)));
    }

    private static Answer wxUser(Store s, Req q) {
        String openid = q.get("openid");
        if (openid == null || !openid.equals(s.wxTokens.get(q.get("access_token"))))
            return new Answer(obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest"));
        // WeChat answers with the account's own profile, but this stub gives every openid the same
        // sex, language and place, and a nickname made from the openid's last four characters.
        return new Answer(obj("openid", openid, "nickname", "微信用户" + openid.substring(openid.length() - 4),
                "sex", 1, "language", "zh_CN", "city", "北京", "province", "北京", "country", "中国",
                "headimgurl", q.base + "files/wx_head.png", "privilege", new ArrayList<String>(),
                "unionid", "u" + openid.substring(1)));
    }

    private static Answer editUser(Store.User u, Req q) throws IOException {
        String name = q.get("username", "").trim();
        if (name.isEmpty()) return err(400, "昵称不能为空");
        u.username = name;
        u.sex = q.getInt("sex", u.sex) == 2 ? 2 : 1;
        float w = (float) Store.parseDouble(q.get("weight", "0")), h = (float) Store.parseDouble(q.get("height", "0"));
        if (w > 0) u.weight = w;
        if (h > 0) u.height = h;
        List<String> birthdays = q.params.get("birthday");   // the entity's millis and the y-M-d text
        if (birthdays != null) {
            for (String b : birthdays) {
                try {
                    if (b.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                        u.birthday = new SimpleDateFormat("yyyy-MM-dd").parse(b).getTime();
                        break;
                    } else if (b.matches("-?\\d+")) {
                        u.birthday = Long.parseLong(b);
                    }
                } catch (Exception ignored) {
                    // not a date: keep the old one
                }
            }
        }
        if (q.params.containsKey("address")) u.address = q.get("address");
        if (q.params.containsKey("email")) u.email = q.get("email");
        Part icon = q.files.get("icon");
        if (icon != null) u.icon = save(q, icon, "icon_");
        else if (q.get("icon", "").startsWith("http")) u.icon = q.get("icon");
        return ok("保存成功");
    }

    /** The band's heart rate from BaseHRAct / MainAct; kept as the profile's recommendHeartRate. */
    private static Answer uploadHeart(Store.User u, Req q) {
        int hr = q.getInt("heartRate", 0);
        if (hr < 30 || hr > 250) return err(400, "心率数值无效");
        u.recommendHeartRate = String.valueOf(hr);
        return ok("心率已保存");
    }

    // ---------------------------------------------------------------- runs

    private static Answer addRun(Store s, Store.User u, Req q) throws IOException {
        if (Store.parseLong(q.get("timestamp", "0")) <= 0) return err(400, "运动数据不完整");
        Store.Run r = s.addRun(u.id, q.single());
        Part ec = q.files.get("ecFile");
        if (ec != null) r.ec = save(q, ec, "ecg_");
        return ok(r.id);
    }

    private static Answer runList(Store s, Store.User viewer, int owner, Req q) {
        int year = q.getInt("year", 0), month = q.getInt("month", 0);
        int size = Math.max(1, q.getInt("numbers", 20)), page = Math.max(1, q.getInt("page", 1));
        List<Store.Run> all = s.runsOf(owner, year, month);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            Store.Run r = all.get(i);
            boolean newComments = false;
            for (Store.Comment c : s.commentsOf(r.id)) newComments |= !c.seen;
            list.add(obj("id", r.id, "uid", String.valueOf(owner), "timestamp", r.timestamp, "time", r.time,
                    "distance", r.distance, "calorie", r.calorie, "section", r.section, "state", r.state,
                    "intervalState", r.intervalstate, "AHR", r.ahr, "AAE", r.aae,
                    "newComments", String.valueOf(owner == viewer.id && newComments), "showEc", r.ec != null ? 1 : 0));
        }
        int fans = 0;
        if (owner == viewer.id) for (Store.Share sh : s.shares) if (sh.toUid == viewer.id && !sh.seen) fans++;
        Map<String, Object> m = obj("list", list, "newFromUsers", fans);
        if (year > 0 && month > 0) {
            m.put("year", year);
            m.put("month", month);
        }
        return ok(m);
    }

    /** The run as SportData; its comments ride in allowance5 (a JSON text), where the reports read them. */
    private static Answer runDetail(Store s, Store.User u, Req q) {
        Store.Run r = s.runs.get(q.getInt("id", 0));
        if (r == null) return err(404, "运动记录不存在");
        if (!s.canSee(u.id, r.owner)) return err(403, "对方没有向你分享运动数据");
        JsonObject o = GSON.toJsonTree(r).getAsJsonObject();
        o.addProperty("userid", String.valueOf(r.owner));
        List<Store.Comment> comments = s.commentsOf(r.id);
        if (!comments.isEmpty()) o.addProperty("allowance5", GSON.toJson(comments));
        if (u.id == r.owner) for (Store.Comment c : comments) c.seen = true;
        return ok(o);
    }

    private static Answer addComment(Store s, Store.User u, Req q) {
        Store.Run r = s.runs.get(q.getInt("frommarathonid", 0));
        if (r == null) return err(404, "运动记录不存在");
        if (!s.canSee(u.id, r.owner)) return err(403, "对方没有向你分享运动数据");
        String text = q.get("comment", "").trim();
        if (text.isEmpty()) return err(400, "评论内容不能为空");
        String pics = q.get("pictureurl", "[]");
        try {
            GSON.fromJson(pics, new TypeToken<List<String>>() {
            }.getType());
        } catch (RuntimeException e) {
            return err(400, "图片地址格式不正确");
        }
        s.addComment(u, r, text, pics);
        return ok("评论成功");
    }

    // ---------------------------------------------------------------- sharing

    /** mine: the people I share with (DataShareData); toMe: the people sharing with me (ShareToMeEntity). */
    private static Answer shareList(Store s, Store.User u, boolean toMe) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Share sh : s.shares) {
            if ((toMe ? sh.toUid : sh.fromUid) != u.id) continue;
            Store.User other = s.users.get(toMe ? sh.fromUid : sh.toUid);
            long last = s.lastRunTime(other.id);
            list.add(obj("id", other.id, "userName", other.username, "icon", other.icon,
                    "lastSportTime", toMe ? (Object) last : String.valueOf(last)));
            if (toMe) sh.seen = true;
        }
        return ok(list);
    }

    /** By phone, or by the user id (the app strips the 100000 it adds when showing ids). */
    private static Answer search(Store s, Store.User u, String key) {
        Store.User found = s.byPhone(key);
        if (found == null && key.matches("\\d{1,9}")) found = s.users.get(Integer.parseInt(key));
        if (found == null) return err(404, "没有找到该用户");
        if (found.id == u.id) return err(400, "不能分享给自己");
        return ok(obj("id", found.id, "username", found.username, "icon", found.icon));
    }

    // ---------------------------------------------------------------- other

    private static Map<String, String> city(String name) {
        if (name == null) return null;
        String n = name.trim().replaceAll("市$", "");
        for (Map<String, String> c : cities) {
            if (n.isEmpty()) break;
            if (n.equals(c.get("city").replaceAll("市$", "")) || n.equals(c.get("adcode"))) return c;
        }
        return null;
    }

    private static Answer weatherLive(Req q) {
        Map<String, String> c = city(q.get("city"));
        if (c == null)
            return new Answer(obj("status", "0", "count", "0", "info", "INVALID_PARAMS", "infocode", "20000",
                    "lives", new ArrayList<>()));
        Map<String, Object> live = obj("province", c.get("province"), "city", c.get("city"), "adcode", c.get("adcode"),
                "weather", c.get("weather"), "temperature", c.get("temperature"), "winddirection", c.get("winddirection"),
                "windpower", c.get("windpower"), "humidity", c.get("humidity"),
                "reporttime", new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new Date()));
        return new Answer(obj("status", "1", "count", "1", "info", "OK", "infocode", "10000",
                "lives", Collections.singletonList(live)));
    }

    private static Answer weatherAir(Req q) {
        Map<String, String> c = city(q.get("cityName"));
        if (c == null) return err(404, "暂无该城市的空气质量数据");
        return ok(obj("city", c.get("city"), "quality", c.get("quality"), "aqi", c.get("aqi"), "pm25", c.get("pm25")));
    }

    /** status 0 = answered; errDesc [ {firmware, parth, remark}, {forcedFirmware} ] as UpdateManager reads it. */
    private static Answer deviceVersion(Req q) {
        String device = q.get("parent1");
        if (device == null) return new Answer(obj("ret", 400, "status", 1, "errDesc", "缺少设备类型"));
        List<Map<String, Object>> list = new ArrayList<>();
        if (device.equals(firmware.getProperty("device"))) {
            list.add(obj("firmware", firmware.getProperty("version"), "parth", q.base + "files/" + firmware.getProperty("file"),
                    "remark", firmware.getProperty("remark", "")));
            list.add(obj("forcedFirmware", firmware.getProperty("forcedVersion", "")));
        }
        return new Answer(obj("ret", 200, "status", 0, "errDesc", list));
    }

    /**
     * Keeps an upload and returns its http URL (RunReportEditAct tells a run's old pictures from
     * new local files by it).
     */
    private static String save(Req q, Part p, String prefix) throws IOException {
        String original = new File(p.filename == null ? "" : p.filename).getName().replaceAll("[^A-Za-z0-9._-]", "");
        String name;
        synchronized (BackendServer.class) {
            name = prefix + (++fileSeq) + "_" + (original.isEmpty() ? "file" : original);
        }
        Files.write(new File(filesDir, name).toPath(), p.data);
        return q.base + "files/" + name;
    }

    private static Answer file(String name) throws IOException {
        File f = new File(filesDir, name);
        if (!name.matches("[A-Za-z0-9._-]+") || !f.isFile())
            return new Answer(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        String n = name.toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        return new Answer(200, type, Files.readAllBytes(f.toPath()));
    }
}
