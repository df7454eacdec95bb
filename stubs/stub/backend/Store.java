/*
 * Stand-in for the app's backend (which cannot be had here): the data of the stub server, kept in
 * memory, and the rules and sums worked out from it. BackendServer does the HTTP side.
 * Times are real wall-clock milliseconds (new Date(), never System.currentTimeMillis(), which
 * Robolectric fakes in the classes it loads); calendar days are those of the default time zone.
 */
package stub.backend;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class Store {

    static final long SMS_VALID_MS = 10 * 60 * 1000L;

    static class User {
        int id;
        String phone;
        String pwdHash;
        String weixin;
        int type;               // 1 phone, 2 WeChat
        String username = "";
        int sex = 1;
        Long birthday;          // null until the profile is filled
        Float weight;           // null until the profile is filled: the app's "new user" test
        Float height;
        String icon;
        String address;
        String email;
        String recommendHeartRate;
    }

    /** One run; the field names are those of the app's SportData. */
    static class Run {
        transient int owner;
        int id;
        long timestamp;
        int time;
        String weather, windSpeed, temperature, humidity;
        float calorie;
        String cadence, hr, ae, hrrc;
        int zaobo, loubo, zaoboAppearMostKm, zaoboAppearMostAe;
        String ec;              // URL of the uploaded ECG file
        String ecAbnormalKm, climbTotal, pictureUrls;
        float distance;         // metres
        int ahr, aae;           // average heart rate; aae = average pace, s/km
        String latitudeLongitude, ras;
        int ra, maxhr, minhr, cadenceAverage, maxcadence, state, sportEvaluate;
        String sportEvaluateChoose, feeling;
        int intervalstate = 1;  // 2 = interval run
        int section;
        String sectionfortrendarr, hrrecoveryarr;
    }

    /** Field names of the app's CommentEntity: "from" is the run's owner, "to" the commenter. */
    static class Comment {
        int id, fromuid, touid, frommarathonid;
        long updatetime;
        String comment, toicon, touname, pictureurl;
        transient boolean seen;
    }

    static class Share {
        int fromUid, toUid;     // fromUid lets toUid see his runs
        boolean seen;
    }

    static class Sms {
        String code;
        long expires;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, String> wxTokens = new HashMap<>();   // WeChat access_token -> openid
    final Set<String> wxCodes = new HashSet<>();            // WeChat codes already exchanged
    final Map<Integer, Run> runs = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Share> shares = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    private int nextUser = 1, nextRun = 1, nextComment = 1;
    private final SecureRandom random = new SecureRandom();

    static long now() {
        return new Date().getTime();
    }

    // ---------------------------------------------------------------- accounts

    String issueSms(String phone) {
        Sms s = new Sms();
        s.code = String.format("%04d", random.nextInt(10000));
        s.expires = now() + SMS_VALID_MS;
        sms.put(phone, s);
        return s.code;
    }

    /** null when the code is right (and uses it up), else the message to show. */
    String checkSms(String phone, String code) {
        Sms s = sms.get(phone);
        if (s == null || code == null || !s.code.equals(code.trim())) return "验证码错误";
        if (s.expires < now()) return "验证码已过期，请重新获取";
        sms.remove(phone);
        return null;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (phone != null && phone.equals(u.phone)) return u;
        return null;
    }

    User byWeixin(String openid) {
        for (User u : users.values()) if (openid != null && openid.equals(u.weixin)) return u;
        return null;
    }

    User newUser() {
        User u = new User();
        u.id = nextUser++;
        users.put(u.id, u);
        return u;
    }

    static String hash(String phone, String pwd) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((phone + ":" + pwd).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String newSession(User u) {
        String sid = randomHex(16);
        sessions.put(sid, u.id);
        return sid;
    }

    User bySession(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : users.get(id);
    }

    void deleteUser(User u) {
        users.remove(u.id);
        sessions.values().removeIf(id -> id == u.id);
        for (Iterator<Run> it = runs.values().iterator(); it.hasNext(); ) {
            Run r = it.next();
            if (r.owner == u.id) it.remove();
        }
        comments.removeIf(c -> c.touid == u.id || !runs.containsKey(c.frommarathonid));
        shares.removeIf(s -> s.fromUid == u.id || s.toUid == u.id);
    }

    /** The profile as the app's UserInfoEntity reads it; height/weight absent = not filled yet. */
    Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("userid", String.valueOf(u.id));
        m.put("username", u.username);
        m.put("phone", u.phone);
        m.put("weixin", u.weixin);
        m.put("type", u.type);
        m.put("sex", u.sex);
        if (u.birthday != null) {
            m.put("birthday", u.birthday);
            Calendar b = Calendar.getInstance();
            b.setTimeInMillis(u.birthday);
            m.put("age", Math.max(0, Calendar.getInstance().get(Calendar.YEAR) - b.get(Calendar.YEAR)));
        }
        m.put("weight", u.weight);
        m.put("height", u.height);
        m.put("icon", u.icon);
        m.put("address", u.address);
        m.put("email", u.email);
        m.put("recommendHeartRate", u.recommendHeartRate);
        m.putAll(totals(u.id));
        return m;
    }

    // ---------------------------------------------------------------- runs

    /**
     * Adds a run from the request's fields. A second upload of the same start time (MainAct re-sends
     * cached runs, with pictureUrls "") updates that run and keeps its texts where the new ones are empty.
     */
    Run addRun(int owner, Map<String, String> p) {
        long ts = parseLong(p.get("timestamp"));
        Run r = null;
        for (Run x : runs.values()) if (x.owner == owner && x.timestamp == ts) r = x;
        if (r == null) {
            r = new Run();
            r.id = nextRun++;
            r.owner = owner;
            runs.put(r.id, r);
            fill(r, p, false);
        } else {
            fill(r, p, true);
        }
        return r;
    }

    /** Sets every Run field named in p (except id and ec), parsed to the field's type. */
    static void fill(Run r, Map<String, String> p, boolean keepTexts) {
        for (Field f : Run.class.getDeclaredFields()) {
            String name = f.getName();
            if (Modifier.isTransient(f.getModifiers()) || name.equals("id") || name.equals("ec")
                    || !p.containsKey(name)) continue;
            String v = p.get(name);
            try {
                Class<?> t = f.getType();
                if (t == String.class) {
                    if (!keepTexts || (v != null && !v.isEmpty())) f.set(r, v);
                }
                else if (t == int.class) f.setInt(r, (int) parseDouble(v));
                else if (t == long.class) f.setLong(r, parseLong(v));
                else if (t == float.class) f.setFloat(r, (float) parseDouble(v));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static double parseDouble(String v) {
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (Exception e) {
            return 0;
        }
    }

    static long parseLong(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (Exception e) {
            return (long) parseDouble(v);
        }
    }

    /** The user's runs, newest first, optionally only those of a year (and month 1-12). */
    List<Run> runsOf(int owner, int year, int month) {
        List<Run> list = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        for (Run r : runs.values()) {
            if (r.owner != owner) continue;
            c.setTimeInMillis(r.timestamp);
            if (year > 0 && c.get(Calendar.YEAR) != year) continue;
            if (month > 0 && c.get(Calendar.MONTH) + 1 != month) continue;
            list.add(r);
        }
        Collections.sort(list, new Comparator<Run>() {
            @Override
            public int compare(Run a, Run b) {
                return Long.compare(b.timestamp, a.timestamp);
            }
        });
        return list;
    }

    List<Integer> monthsWithRuns(int owner, int year) {
        TreeSet<Integer> months = new TreeSet<>();
        Calendar c = Calendar.getInstance();
        for (Run r : runsOf(owner, year, 0)) {
            c.setTimeInMillis(r.timestamp);
            months.add(c.get(Calendar.MONTH) + 1);
        }
        return new ArrayList<>(months);
    }

    List<Comment> commentsOf(int runId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) if (c.frommarathonid == runId) list.add(c);
        return list;
    }

    Comment addComment(User by, Run run, String text, String pictureurl) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.fromuid = run.owner;
        c.frommarathonid = run.id;
        c.touid = by.id;
        c.touname = by.username;
        c.toicon = by.icon;
        c.comment = text;
        c.pictureurl = pictureurl == null ? "[]" : pictureurl;
        c.updatetime = now();
        c.seen = by.id == run.owner;
        comments.add(c);
        return c;
    }

    // ---------------------------------------------------------------- sharing

    Share share(int fromUid, int toUid) {
        for (Share s : shares) if (s.fromUid == fromUid && s.toUid == toUid) return s;
        return null;
    }

    /** May viewer see owner's runs? */
    boolean canSee(int viewer, int owner) {
        return viewer == owner || share(owner, viewer) != null;
    }

    long lastRunTime(int owner) {
        long t = 0;
        for (Run r : runs.values()) if (r.owner == owner) t = Math.max(t, r.timestamp);
        return t;
    }

    // ---------------------------------------------------------------- sums

    /** Sums of a set of runs; ahr is a sum too (the app divides it by the count). */
    static class Sum {
        int times, ahr, zaobo, loubo;
        long time;
        double distance, calorie;

        void add(Run r) {
            times++;
            time += r.time;
            distance += r.distance;
            calorie += r.calorie;
            ahr += r.ahr;
            zaobo += r.zaobo;
            loubo += r.loubo;
        }

        /** prefix + Times/TimeLong/Distance/AHR/Zaobo/Loubo, as the history entities name them. */
        Map<String, Object> json(String prefix) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(prefix + "Times", times);
            m.put(prefix + "TimeLong", time);
            m.put(prefix + "Distance", round(distance));
            m.put(prefix + "AHR", ahr);
            m.put(prefix + "Zaobo", zaobo);
            m.put(prefix + "Loubo", loubo);
            return m;
        }

        /** Average pace in s/km, 0 without distance. */
        double pace() {
            return distance > 0 ? time / (distance / 1000d) : 0;
        }

        /** Average speed in m/s, 0 without time. */
        double speed() {
            return time > 0 ? distance / time : 0;
        }
    }

    static double round(double d) {
        return Math.round(d * 100) / 100d;
    }

    Sum sum(int owner, long from, long to) {
        Sum s = new Sum();
        for (Run r : runs.values())
            if (r.owner == owner && r.timestamp >= from && r.timestamp < to) s.add(r);
        return s;
    }

    static Calendar startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Monday 00:00 of the week holding t. */
    static Calendar monday(long t) {
        Calendar c = startOfDay(t);
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;   // Monday 0 ... Sunday 6
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c;
    }

    /** count periods of one field (DAY_OF_MONTH or MONTH) from start: per-period sums and the total. */
    Map<String, Object> periods(int owner, Calendar start, int field, int count,
                                String itemPrefix, String listName, String totalPrefix, String totalName) {
        List<Map<String, Object>> items = new ArrayList<>();
        Calendar c = (Calendar) start.clone();
        for (int i = 0; i < count; i++) {
            long from = c.getTimeInMillis();
            c.add(field, 1);
            items.add(sum(owner, from, c.getTimeInMillis()).json(itemPrefix));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(totalName, sum(owner, start.getTimeInMillis(), c.getTimeInMillis()).json(totalPrefix));
        m.put(listName, items);
        return m;
    }

    /** The seven days from Monday (the app sends that Monday's 00:00 as time, or year + week). */
    Map<String, Object> week(int owner, long time, int year, int week) {
        Calendar start;
        if (time > 0) {
            start = monday(time);
        } else {
            start = Calendar.getInstance();
            start.clear();
            start.setFirstDayOfWeek(Calendar.MONDAY);
            start.setWeekDate(year, Math.max(week, 1), Calendar.MONDAY);
        }
        return periods(owner, start, Calendar.DAY_OF_MONTH, 7,
                "everydayTotal", "oneWeekEverydayDatas", "oneWeek", "oneWeekTotalDatas");
    }

    /** Every day of the month (index 0 is day 1). */
    Map<String, Object> month(int owner, int year, int month) {
        Calendar start = startOfDay(now());
        start.set(year, month - 1, 1);
        return periods(owner, start, Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH),
                "everydayTotal", "oneMonthEverydayDatas", "oneMonth", "oneMonthTotalDatas");
    }

    /** The twelve months of the year (index 0 is January). */
    Map<String, Object> year(int owner, int year) {
        Calendar start = startOfDay(now());
        start.set(year, Calendar.JANUARY, 1);
        return periods(owner, start, Calendar.MONTH, 12,
                "everyMonthTotal", "oneYearEveryMonthDatas", "oneYear", "oneYearTotalDatas");
    }

    /** MeFrag's totals: this week (from Monday) and all time. */
    Map<String, Object> totals(int owner) {
        Sum week = sum(owner, monday(now()).getTimeInMillis(), Long.MAX_VALUE);
        Sum all = sum(owner, Long.MIN_VALUE, Long.MAX_VALUE);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("oneWeekTimeLong", week.time);
        m.put("OneWeekDistance", round(week.distance));
        m.put("OneWeekCalorie", round(week.calorie));
        m.put("totalTimeLong", all.time);
        m.put("totalTimes", all.times);
        m.put("totalDistance", round(all.distance));
        return m;
    }

    /** HomeFrag: this week against last week, all-time distance and the last run. */
    Map<String, Object> index(int owner) {
        long thisMonday = monday(now()).getTimeInMillis();
        Calendar last = monday(now());
        last.add(Calendar.DAY_OF_MONTH, -7);
        Sum now = sum(owner, thisMonday, Long.MAX_VALUE);
        Sum before = sum(owner, last.getTimeInMillis(), thisMonday);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nowSpeed", Math.round(now.pace()));
        m.put("nowDistance", round(now.distance));
        m.put("totalDistance", round(sum(owner, Long.MIN_VALUE, Long.MAX_VALUE).distance));
        m.put("distanceChange", change(now.distance, before.distance));
        m.put("speedChange", change(now.speed(), before.speed()));
        List<Run> mine = runsOf(owner, 0, 0);
        if (!mine.isEmpty()) {
            Run r = mine.get(0);
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("id", r.id);
            l.put("userid", String.valueOf(owner));
            l.put("timestamp", r.timestamp);
            l.put("time", r.time);
            l.put("distance", r.distance);
            l.put("calorie", r.calorie);
            l.put("section", r.section);
            l.put("state", r.state);
            l.put("intervalstate", r.intervalstate);
            l.put("aae", r.aae);
            l.put("ahr", r.ahr);
            m.put("lastData", l);
        }
        return m;
    }

    /** Relative change as a fraction (0.25 = +25%); from nothing to something counts as +100%. */
    static double change(double now, double before) {
        if (before <= 0) return now > 0 ? 1 : 0;
        return Math.round((now - before) / before * 10000) / 10000d;
    }
}
