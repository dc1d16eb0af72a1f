/*
 * Keeps every change only in this process's memory, so users, sessions, uploads and records added
 * while running are gone when the process stops and each start begins again from seed.json alone,
 * unlike a database, which keeps what was written across restarts.
 */
package com.mivelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the hiking web service's database: the in-memory state of the stub server (users,
 * sessions, routes and activities with their GPX, bookmarks, incidents, events, friendships, feed
 * items and uploaded photos), filled at start from seed.json with what only an operator would
 * enter (route tags, featured routes and records, districts, feed articles, web pages). Callers
 * hold the store's monitor while they read or change it.
 */
class Store {

    static class User {
        int id;
        String email = "", password, fbId, name = "", firstName = "", lastName = "", avator = "";
        String aboutMe = "", expLevel, hikeYears = "", interests = "", device;
        long tncAt;
    }

    /** A route (recType Route) or an activity (recType Activity) with its stored GPX. */
    static class Rec {
        int id, owner;
        boolean route, featured;
        String title = "", description = "", privacy = "PUBLIC", participants = "1", difficulty;
        String tags = "", districts = "", startDistrict = "", photo = "", eventId = "", gpx;
        long startTime, endTime, duration, calories, lastUpdate;
        double km;
        List<double[]> points = new ArrayList<>();
        List<Map<String, String>> wpts = new ArrayList<>();
    }

    static class Tracking {
        int id, owner;
        String remark = "", photoList = "", status;
        long createTime;
    }

    static class Incident {
        int ticket, owner;
        double lat, lon;
        String type = "", desc = "", photoList = "", trackStatus = "RECEIVED";
        long time, lastUpdate;
        List<Tracking> trackings = new ArrayList<>();
    }

    static class Event {
        int id, owner, routeId, activityId, maxHikers;
        String title = "", meetAt = "", dismissAt = "", note = "", privacy = "PUBLIC", status = "PLANNED";
        long eventTime, createTime, lastUpdate;
        boolean cancelled;
        /** user id → invited / accepted / declined / quit / kicked; the host is accepted. */
        Map<Integer, String> members = new LinkedHashMap<>();
        /** user id → {lat, lon, seen} shared while recording the event. */
        Map<Integer, String[]> locations = new HashMap<>();
    }

    /** A feed item; to == 0 shows it to everyone (seed articles, featured routes and records). */
    static class Feed {
        int id, to, sender;
        String type, ref;
        long time;
        boolean read;
        JsonObject article;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Rec> recs = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> bookmarks = new HashMap<>();
    final Map<Integer, Set<Integer>> friends = new HashMap<>();
    /** sender id → ids the sender asked to befriend, still pending. */
    final Map<Integer, Set<Integer>> requests = new HashMap<>();
    final Map<Integer, Incident> incidents = new LinkedHashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final List<Feed> feeds = new ArrayList<>();
    /** "/uploads/users/.../Photos/name" → bytes. */
    final Map<String, byte[]> photos = new HashMap<>();
    final List<String> log = new ArrayList<>();
    final Map<String, JsonObject> tags = new LinkedHashMap<>();
    final List<JsonObject> districts = new ArrayList<>();
    final Map<String, String> pages = new HashMap<>();
    private int nextId = 100;

    int newId() {
        return ++nextId;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    User user(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : users.get(id);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    String newSession(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        return sid;
    }

    static String per1000(int uid) {
        return String.format(Locale.ROOT, "%04d", uid / 1000);
    }

    static String photoDir(int uid) {
        return "/uploads/users/" + per1000(uid) + "/" + uid + "/upload/GPX/Photos/";
    }

    static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    boolean areFriends(int a, int b) {
        return friends.getOrDefault(a, Set.of()).contains(b);
    }

    boolean canSee(User me, Rec r) {
        return (me != null && me.id == r.owner) || "PUBLIC".equalsIgnoreCase(r.privacy)
                || ("FRIENDS".equalsIgnoreCase(r.privacy) && me != null && areFriends(me.id, r.owner));
    }

    // ---- GPX and geometry ------------------------------------------------------------------

    private static final Pattern POINT = Pattern.compile("<(trkpt|wpt)\\b([^>]*?)(/?)>", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<(name|desc|sym|catIcon|photo|thumb|time)>(.*?)</\\1>", Pattern.DOTALL);

    /** Reads the GPX the app writes (TrackingGPXFormatter) into points and waypoints. */
    static void readGpx(Rec r, String gpx) {
        r.gpx = gpx;
        r.points.clear();
        r.wpts.clear();
        Matcher m = POINT.matcher(gpx);
        while (m.find()) {
            double lat = num(attr(m.group(2), "lat")), lon = num(attr(m.group(2), "lon"));
            if (m.group(1).equals("trkpt")) {
                r.points.add(new double[]{lat, lon});
                continue;
            }
            Map<String, String> w = new HashMap<>();
            w.put("lat", String.valueOf(lat));
            w.put("lon", String.valueOf(lon));
            int end = m.group(3).isEmpty() ? gpx.indexOf("</wpt>", m.end()) : m.end();
            Matcher t = TAG.matcher(gpx.substring(m.end(), end < 0 ? gpx.length() : end));
            while (t.find()) {
                String v = t.group(2).trim();
                if (!v.isEmpty() && !v.equals("null")) w.put(t.group(1), v);
            }
            r.wpts.add(w);
        }
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : "0";
    }

    /** Parses a number written with either decimal separator ("22.3" or "22,3"). */
    static double num(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A GPX time (ISO-8601 UTC) or epoch number as epoch seconds; fallback when unreadable. */
    static long gpxTime(String s, long fallback) {
        if (s == null) return fallback;
        try {
            return Instant.parse(s.trim()).getEpochSecond();
        } catch (RuntimeException e) {
            long v = (long) num(s);
            return v <= 0 ? fallback : v >= 100_000_000_000L ? v / 1000 : v;
        }
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double length(List<double[]> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += km(pts.get(i - 1), pts.get(i));
        return d;
    }

    /** The seed district nearest to p within its radius, else null. */
    JsonObject district(double[] p) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject d : districts) {
            double k = km(p, new double[]{d.get("lat").getAsDouble(), d.get("lon").getAsDouble()});
            if (k <= d.get("radiusKm").getAsDouble() && k < bestKm) {
                best = d;
                bestKm = k;
            }
        }
        return best;
    }

    private String districtCode(double[] p) {
        JsonObject d = district(p);
        return d == null ? "OUT" : d.get("code").getAsString();
    }

    /** Sets the distance and districts of a record from its points. */
    void measure(Rec r) {
        r.km = length(r.points);
        Set<String> codes = new LinkedHashSet<>();
        for (double[] p : r.points) codes.add(districtCode(p));
        r.districts = String.join(",", codes);
        r.startDistrict = r.points.isEmpty() ? "" : districtCode(r.points.get(0));
    }

    /** Writes a GPX in the app's own format, for routes that come from the seed file. */
    static String writeGpx(List<double[]> pts, JsonArray pois) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"stub server\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\">");
        for (JsonElement e : pois) {
            JsonObject p = e.getAsJsonObject();
            String name = p.get("name").getAsString(), sym = p.get("sym").getAsString();
            b.append(String.format(Locale.ROOT, "<wpt lat=\"%f\" lon=\"%f\">", p.get("lat").getAsDouble(), p.get("lon").getAsDouble()))
                    .append("<name>").append(name).append("</name><desc>").append(name).append("</desc><sym>").append(sym)
                    .append("</sym><catIcon>../images/markers/").append(p.get("icon").getAsString())
                    .append("</catIcon><photo>null</photo><thumb>null</thumb></wpt>");
        }
        b.append("<trk><name>seed</name><trkseg>");
        for (double[] p : pts) b.append(String.format(Locale.ROOT, "<trkpt lat=\"%f\" lon=\"%f\"></trkpt>", p[0], p[1]));
        return b.append("</trkseg></trk></gpx>").toString();
    }

    // ---- seed ------------------------------------------------------------------------------

    /**
     * Loads seed.json: the path in the system property stubserver.seed, else stubs/server/seed.json
     * or seed.json under the working directory, else /seed.json on the class path.
     */
    void loadSeed() throws Exception {
        JsonObject s = null;
        for (String p : new String[]{System.getProperty("stubserver.seed"), "stubs/server/seed.json", "seed.json"}) {
            Path path = p == null ? null : Paths.get(p);
            if (path != null && Files.isRegularFile(path)) {
                s = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                break;
            }
        }
        if (s == null) {
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in == null) throw new IllegalStateException("seed.json not found");
                s = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("tags").entrySet()) {
            tags.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("districts")) districts.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("pages").entrySet()) {
            pages.put(e.getKey(), e.getValue().getAsString());
        }
        JsonObject op = s.getAsJsonObject("operator");
        User team = new User();
        team.id = op.get("id").getAsInt();
        team.name = op.get("name").getAsString();
        users.put(team.id, team);
        long t = now();
        for (JsonElement e : s.getAsJsonArray("routes")) {
            JsonObject o = e.getAsJsonObject();
            Rec r = new Rec();
            r.id = newId();
            r.route = !o.has("activity");
            r.owner = team.id;
            r.title = o.get("title").getAsString();
            r.description = o.get("description").getAsString();
            r.tags = o.get("tags").getAsString();
            r.difficulty = o.get("difficulty").getAsString();
            r.featured = o.get("featured").getAsBoolean();
            for (JsonElement p : o.getAsJsonArray("points")) {
                r.points.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
            }
            readGpx(r, writeGpx(new ArrayList<>(r.points), o.getAsJsonArray("pois")));
            measure(r);
            r.duration = Math.round(r.km / 3.0 * 3600);
            r.calories = Math.round(r.km * 60);
            r.startTime = r.lastUpdate = t - r.id;
            r.endTime = r.startTime + r.duration;
            recs.put(r.id, r);
            if (r.featured) feed(0, team.id, r.route ? "FEATUREDROUTE" : "FEATUREDACTIVITY", String.valueOf(r.id), r.startTime);
        }
        for (JsonElement e : s.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            feed(0, team.id, "feed", null, t - a.get("daysAgo").getAsLong() * 86400).article = a;
        }
    }

    Feed feed(int to, int sender, String type, String ref, long time) {
        Feed f = new Feed();
        f.id = newId();
        f.to = to;
        f.sender = sender;
        f.type = type;
        f.ref = ref;
        f.time = time;
        feeds.add(f);
        return f;
    }
}
