/*
 * Answers each API request against an in-memory Store, holding the Store's lock for the whole
 * request. call() first sets the shared fields p (the request parameters), base (the request's
 * base URL) and me (the user whose session matches "sid", or null). It then picks a handler by the
 * "t" parameter, and an unknown operation gets an empty list. The handlers read those fields
 * rather than taking arguments, so they give correct results only when call() has just set them.
 * Their answers are insertion-ordered maps built by map(), lists, or a raw GPX string. photoUpload
 * is a separate entry point that takes the file bytes and saves them under the caller's photo
 * folder.
 */
package com.mivelin.stubserver;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the hiking web service's main API (ServerLink.SERVER_PREFIX): one endpoint whose
 * operation is chosen by the "t" parameter. Each operation reads and changes the {@link Store}
 * and answers in the shape the app's parsers read. The caller is the user behind "sid"; an
 * unknown sid or a refused change gets {"status":"FAIL","message":..,"response":..}.
 */
class Api {

    private final Store s;
    private Map<String, String> p;
    private Store.User me;
    /** "http://host:port" of the current request, for the absolute picture URLs of feed items. */
    private String base;

    Api(Store store) {
        this.s = store;
    }

    /** Answers one call: a String is sent as it is (GPX, HTML), anything else as JSON. */
    Object call(Map<String, String> params, String baseUrl) {
        synchronized (s) {
            p = params;
            base = baseUrl;
            me = s.user(p.get("sid"));
            String t = p.getOrDefault("t", "");
            switch (t) {
                case "loginValidate": return loginValidate();
                case "registerAccount": return registerAccount();
                case "profileEdit": return profileEdit();
                case "photoUpload": return fail("photoUpload needs a multipart file");
                case "passwordChange": return passwordChange();
                case "loginReset": return s.userByEmail(p.get("email")) != null ? ok() : fail("Email is not registered");
                case "getUserProfile": return getUserProfile();
                case "updateDevice": return updateDevice();
                case "tncAccept": return tncAccept();
                case "logger": return logger();
                case "getRouteTags": return getRouteTags();
                case "getFeaturedRoutes": return routeMap(r -> r.featured, null);
                case "getNearbyRoutes": return routeMap(r -> true, p.get("lat"));
                case "getBookmarkedRoutes": return routeMap(r -> me != null && s.bookmarks.getOrDefault(me.id, Set.of()).contains(r.id), null);
                case "getRoutesByTag": return routesByTag();
                case "bookmarkRoute": case "unbookmarkRoute": return bookmark(t.equals("bookmarkRoute"));
                case "deleteRoute": return deleteRecord(p.get("trailId"), true);
                case "gpx": return gpx();
                case "searchActivities": return searchActivities();
                case "trackCreate": return uploadAnswer(trackCreate());
                case "activityCreate": return "delete".equals(p.get("mode")) ? deleteRecord(p.get("aid"), false) : fail("Unsupported mode");
                case "setCover": return setCover();
                case "getMarkers": return getMarkers();
                case "incidentReport": case "updateIncident": return reportIncident(t.equals("incidentReport"));
                case "getNearbyIncidents": return nearbyIncidents();
                case "getMyIncidents": return myIncidents();
                case "getTrackings": return getTrackings();
                case "getEvents": return getEvents();
                case "createEvent": return createEvent();
                case "cancelEvent": return cancelEvent();
                case "getEventUsers": return getEventUsers();
                case "inviteUserToEvent": return invite();
                case "kickUserFromEvent": return kick();
                case "responseToEvent": return respond();
                case "getEventMarkers": return getEventMarkers();
                case "friends": return p.containsKey("eventId") ? eventLocations() : friendList();
                case "searchUser": return searchUser();
                case "friendRequest": return friendRequest();
                case "friendAccept": return friendAccept();
                case "friendRemove": return friendRemove();
                case "getFeeds": return getFeeds();
                case "notificationRead": return notificationRead();
                default: return new ArrayList<>();
            }
        }
    }

    /** photoUpload: stores the file under the caller's folder, where the app builds its URL. */
    Object photoUpload(Map<String, String> params, String fileName, byte[] data) {
        synchronized (s) {
            Store.User u = s.user(params.get("sid"));
            if (u == null) return fail("Please log in again");
            String name = Store.baseName(params.getOrDefault("file_name", fileName == null ? "" : fileName));
            if (name.isEmpty() || data == null) return fail("No photo received");
            String path = Store.photoDir(u.id) + name;
            s.photos.put(path, data);
            return map("status", "SUCCESS", "response", map("path", path));
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok() {
        return map("status", "SUCCESS");
    }

    static Map<String, Object> fail(String msg) {
        return map("status", "FAIL", "message", msg, "response", msg);
    }

    /** The app reads trackCreate's "response" as an object, so a refusal there carries only the message. */
    private static Object uploadAnswer(Object out) {
        if (!(out instanceof Map) || !"FAIL".equals(((Map<?, ?>) out).get("status"))) return out;
        return map("status", "FAIL", "message", ((Map<?, ?>) out).get("message"));
    }

    private static final Map<String, Object> NO_SESSION = fail("Your session has expired. Please log in again.");

    private String str(String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private int integer(String key) {
        return (int) Store.num(str(key).isEmpty() ? "0" : str(key));
    }

    private static String km(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    /** Pages a list by the "start"/"startAt" offset and "pageSize" (0 or absent: everything). */
    private <T> List<T> page(List<T> all, String startKey) {
        int start = Math.max(0, integer(startKey)), size = integer("pageSize");
        if (start >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(start, size <= 0 ? all.size() : Math.min(all.size(), start + size)));
    }

    private Store.Rec rec(String id) {
        return s.recs.get((int) Store.num(id == null ? "0" : id));
    }

    private Store.Event event(String id) {
        Store.Event e = s.events.get((int) Store.num(id == null ? "0" : id));
        return e == null || e.cancelled ? null : e;
    }

    // ---- account -----------------------------------------------------------------------------

    Map<String, Object> userJson(Store.User u) {
        long acts = 0, secs = 0, cal = 0, markers = 0, routes = 0;
        double dist = 0;
        for (Store.Rec r : s.recs.values()) {
            if (r.owner != u.id) continue;
            if (r.route) {
                routes++;
                continue;
            }
            acts++;
            dist += r.km;
            secs += r.duration;
            cal += r.calories;
            markers += r.wpts.size();
        }
        long events = s.events.values().stream().filter(e -> !e.cancelled && "accepted".equals(e.members.get(u.id))).count();
        return map("userId", "" + u.id, "id", "" + u.id, "name", u.name, "label", u.name, "avator", u.avator,
                "firstName", u.firstName, "lastName", u.lastName, "aboutMe", u.aboutMe, "expLevel", u.expLevel,
                "hikeYears", u.hikeYears, "interests", u.interests, "role", "10",
                "totalActivities", "" + acts, "totalRecords", "" + (acts + routes), "plannedActivities", "" + routes,
                "totalDistance", km(dist), "totalHours", "" + secs, "totalCalories", "" + cal,
                "totalMarkers", "" + markers, "totalEvents", "" + events);
    }

    private Object loginValidate() {
        Store.User u = null;
        String fbtk = str("fbtk");
        if (!fbtk.isEmpty()) {
            // The token is not checked here; the sign-in stand-in's tokens start with the identity's
            // id ("<id>.<random>"), and each identity has one account.
            String fbId = fbtk.split("\\.")[0];
            for (Store.User x : s.users.values()) if (fbId.equals(x.fbId)) u = x;
            if (u == null) {
                u = new Store.User();
                u.id = s.newId();
                u.fbId = fbId;
                u.email = str("email");
                u.name = "Hiker " + u.id;
                s.users.put(u.id, u);
            }
        } else {
            u = s.userByEmail(str("email"));
            if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
                return fail("Wrong email or password");
            }
        }
        Map<String, Object> m = map("status", "SUCCESS", "message", "");
        m.putAll(userJson(u));
        m.put("email", u.email);
        m.put("sessionId", s.newSession(u));
        return m;
    }

    private Object registerAccount() {
        String email = str("email"), pw = nz(p.get("password1"));
        if (!email.contains("@")) return fail("Please enter a valid email");
        if (pw.isEmpty() || !pw.equals(p.get("password2"))) return fail("The passwords do not match");
        if (s.userByEmail(email) != null) return fail("This email is already registered");
        Store.User u = new Store.User();
        u.id = s.newId();
        u.email = email;
        u.password = pw;
        u.name = str("nickName").isEmpty() ? email.substring(0, email.indexOf('@')) : str("nickName");
        u.avator = str("avator");
        s.users.put(u.id, u);
        return ok();
    }

    private Object profileEdit() {
        if (me == null) return NO_SESSION;
        if (!str("nickName").isEmpty()) me.name = str("nickName");
        // Only the fields sent are changed; a single space as avator removes the picture.
        if (p.containsKey("avator")) me.avator = str("avator");
        if (p.containsKey("firstName")) me.firstName = str("firstName");
        if (p.containsKey("lastName")) me.lastName = str("lastName");
        if (p.containsKey("expLevel")) me.expLevel = str("expLevel");
        if (p.containsKey("hikeYears")) me.hikeYears = str("hikeYears");
        if (p.containsKey("aboutMe")) me.aboutMe = str("aboutMe");
        if (p.containsKey("interests")) me.interests = str("interests");
        return ok();
    }

    private Object passwordChange() {
        if (me == null) return NO_SESSION;
        String pw = nz(p.get("firstPass"));
        if (pw.isEmpty() || !pw.equals(p.get("secondPass"))) return fail("The passwords do not match");
        me.password = pw;
        return ok();
    }

    private Object getUserProfile() {
        if (me == null) return NO_SESSION;
        Store.User u = str("uid").isEmpty() ? me : s.users.get(integer("uid"));
        if (u == null) return fail("User not found");
        List<Object> reqs = new ArrayList<>();
        for (int to : s.requests.getOrDefault(u.id, Set.of())) {
            Store.User o = s.users.get(to);
            if (o != null) reqs.add(map("userId", "" + o.id, "name", o.name, "avator", o.avator, "request", "Sent"));
        }
        for (Map.Entry<Integer, Set<Integer>> e : s.requests.entrySet()) {
            Store.User o = s.users.get(e.getKey());
            if (o != null && e.getValue().contains(u.id)) {
                reqs.add(map("userId", "" + o.id, "name", o.name, "avator", o.avator, "request", "Received"));
            }
        }
        Map<String, Object> m = userJson(u);
        m.put("friendRequests", reqs);
        return map("status", "SUCCESS", "response", m);
    }

    private Object updateDevice() {
        if (me == null) return NO_SESSION;
        if ("true".equals(p.get("logout"))) {
            me.device = null;
            s.sessions.remove(p.get("sid"));
        } else {
            me.device = str("rid");
        }
        return ok();
    }

    private Object tncAccept() {
        if (me == null) return NO_SESSION;
        me.tncAt = Store.now();
        return ok();
    }

    private Object logger() {
        s.log.add(Store.now() + " " + (me == null ? "-" : me.id) + " " + str("tag") + " " + str("message"));
        return ok();
    }

    // ---- routes and activities ---------------------------------------------------------------

    /** A record in the shape of ServerRoute / ServerRecord (both read the same names). */
    Map<String, Object> recJson(Store.Rec r) {
        Store.User o = s.users.get(r.owner);
        StringBuilder tagNames = new StringBuilder();
        for (String t : r.tags.split(",")) {
            JsonObject tag = s.tags.get(t);
            if (tag != null) tagNames.append(tagNames.length() > 0 ? "," : "").append(tag.get("tagDesc").getAsString());
        }
        return map("activityId", "" + r.id, "title", r.title, "description", r.description,
                "startTime", "" + r.startTime, "endTime", "" + r.endTime, "duration", r.duration,
                "distance", km(r.km), "calories", "" + r.calories, "privacy", r.privacy,
                "participants", r.participants, "ownerId", "" + r.owner, "name", o == null ? "" : o.name,
                "avator", o == null ? "" : o.avator, "difficulty", r.difficulty, "markers", "" + r.wpts.size(),
                "isEditorChoice", r.featured ? "YES" : "NO", "tags", r.tags, "tagName", tagNames.toString(),
                "districts", r.districts, "startDistrict", r.startDistrict, "photo", r.photo,
                "eventId", r.eventId, "lastUpdate", "" + r.lastUpdate, "status", "ACTIVE",
                "elapsed", "" + r.duration, "pace", "");
    }

    private Object getRouteTags() {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean zh = "2".equals(p.get("l"));
        for (Map.Entry<String, JsonObject> e : s.tags.entrySet()) {
            JsonObject t = e.getValue();
            m.put(e.getKey(), map("tagDesc", t.get(zh ? "tagDescZh" : "tagDesc").getAsString(),
                    "categoryId", t.get("categoryId").getAsString(), "categoryDesc", t.get("categoryDesc").getAsString(),
                    "seq", t.get("seq").getAsString(), "cover", t.get("cover").getAsString()));
        }
        return m;
    }

    /**
     * Visible routes that pass the filter, keyed by id. With lat/lon (nearby) only routes that
     * start within "proximity" km are kept, nearest first.
     */
    private Object routeMap(Predicate<Store.Rec> filter, String lat) {
        List<Store.Rec> list = new ArrayList<>();
        for (Store.Rec r : s.recs.values()) if (r.route && s.canSee(me, r) && filter.test(r)) list.add(r);
        if (lat != null && !lat.isEmpty() && !str("lon").isEmpty()) {
            double[] here = {Store.num(lat), Store.num(str("lon"))};
            double max = str("proximity").isEmpty() ? Double.MAX_VALUE : Store.num(str("proximity"));
            list.removeIf(r -> r.points.isEmpty() || Store.km(here, r.points.get(0)) > max);
            list.sort(Comparator.comparingDouble(r -> Store.km(here, r.points.get(0))));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (Store.Rec r : list) m.put("" + r.id, recJson(r));
        return m;
    }

    private Object routesByTag() {
        List<Object> list = new ArrayList<>();
        for (Store.Rec r : s.recs.values()) {
            if (r.route && s.canSee(me, r) && Arrays.asList(r.tags.split(",")).contains(str("tag"))) list.add(recJson(r));
        }
        return list;
    }

    private Object bookmark(boolean add) {
        if (me == null) return NO_SESSION;
        Store.Rec r = rec(p.get("trailId"));
        Set<Integer> set = s.bookmarks.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        if (!add) {
            set.remove((int) Store.num(str("trailId").isEmpty() ? "0" : str("trailId")));
            return ok();
        }
        if (r == null || !r.route || !s.canSee(me, r)) return fail("Route not found");
        set.add(r.id);
        return ok();
    }

    private Object deleteRecord(String id, boolean route) {
        if (me == null) return NO_SESSION;
        Store.Rec r = rec(id);
        if (r == null || r.route != route) return fail("Record not found");
        if (r.owner != me.id) return fail("Only the owner can delete this record");
        s.recs.remove(r.id);
        for (Set<Integer> b : s.bookmarks.values()) b.remove(r.id);
        return ok();
    }

    private Object gpx() {
        Store.Rec r = rec(p.get("i"));
        if (r == null || !s.canSee(me, r)) return "<?xml version=\"1.0\"?><gpx version=\"1.1\"></gpx>";
        return r.gpx;
    }

    private Object searchActivities() {
        boolean route = "Route".equalsIgnoreCase(p.get("type"));
        String kw = str("keyword").toLowerCase(Locale.ROOT);
        Integer owner = str("uid").isEmpty() ? null : integer("uid");
        List<Store.Rec> list = new ArrayList<>();
        for (Store.Rec r : s.recs.values()) {
            if (r.route != route || !s.canSee(me, r)) continue;
            if (!str("aid").isEmpty()) {
                if (r.id == integer("aid")) list.add(r);
                continue;
            }
            if (owner != null ? r.owner != owner : !"PUBLIC".equalsIgnoreCase(r.privacy)) continue;
            if (!kw.isEmpty() && !(r.title + "\n" + r.description).toLowerCase(Locale.ROOT).contains(kw)) continue;
            list.add(r);
        }
        list.sort(Comparator.comparingLong((Store.Rec r) -> r.startTime).thenComparingLong(r -> r.lastUpdate).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Rec r : page(list, "start")) out.add(recJson(r));
        return out;
    }

    private Object trackCreate() {
        if (me == null) return NO_SESSION;
        boolean route = "Route".equalsIgnoreCase(p.get("recType"));
        Store.Rec r;
        if (integer("aid") != 0) {
            r = rec(p.get("aid"));
            if (r == null || r.route != route) return fail("Record not found");
            if (r.owner != me.id) return fail("Only the owner can change this record");
        } else {
            r = new Store.Rec();
            r.id = s.newId();
            r.owner = me.id;
            r.route = route;
        }
        String gpx = nz(p.get("gpx")).trim();
        if (!gpx.startsWith("<") && gpx.regionMatches(true, 0, "%3C", 0, 3)) {
            gpx = URLDecoder.decode(gpx, StandardCharsets.UTF_8);
        }
        Store.readGpx(r, gpx);
        s.measure(r);
        // Activities send times and duration in milliseconds and distance in metres.
        long start = (long) Store.num(str("start")), end = (long) Store.num(str("end"));
        r.startTime = start >= 100_000_000_000L ? start / 1000 : start;
        long duration = (long) Store.num(str("duration"));
        r.duration = route ? duration : duration / 1000;
        r.endTime = end == 0 ? r.startTime + r.duration : end >= 100_000_000_000L ? end / 1000 : end;
        if (!route && !str("mDistance").isEmpty()) r.km = Store.num(str("mDistance")) / 1000.0;
        r.calories = Math.round(Store.num(str("calories")));
        r.title = str("title");
        r.description = str("description");
        if (!str("privacy").isEmpty()) r.privacy = str("privacy").toUpperCase(Locale.ROOT);
        if (!str("participants").isEmpty()) r.participants = str("participants");
        r.lastUpdate = Store.now();
        Store.Event e = event(p.get("eid"));
        if (e != null && "accepted".equals(e.members.get(me.id))) {
            r.eventId = "" + e.id;
            if (e.owner == me.id) {
                e.activityId = r.id;
                e.status = "FINISHED";
            }
            e.lastUpdate = r.lastUpdate;
        }
        s.recs.put(r.id, r);
        return map("status", "SUCCESS", "response", map("aid", r.id));
    }

    private Object setCover() {
        if (me == null) return NO_SESSION;
        Store.Rec r = rec(p.get("aid"));
        if (r == null || r.owner != me.id) return fail("Record not found");
        r.photo = str("photo").isEmpty() ? "" : Store.photoDir(r.owner) + Store.baseName(str("photo"));
        r.lastUpdate = Store.now();
        return ok();
    }

    private Object getMarkers() {
        Store.Rec r = rec(p.get("i"));
        Map<String, Object> m = new LinkedHashMap<>();
        if (r == null || !s.canSee(me, r)) return m;
        for (Map<String, String> w : r.wpts) {
            if (!w.containsKey("photo")) continue;
            String name = Store.baseName(w.get("photo"));
            m.put("" + m.size(), map("photoFile", name,
                    "uploaded", s.photos.containsKey(Store.photoDir(r.owner) + name) ? "yes" : "no"));
        }
        return m;
    }

    // ---- incidents ---------------------------------------------------------------------------

    /** Joins comma lists, keeping the first entry for each file name; a bare name is in the uploader's folder. */
    private static String photoList(int uploader, String... lists) {
        Map<String, String> byName = new LinkedHashMap<>();
        for (String l : lists) {
            for (String x : l.split(",")) {
                String path = x.trim().contains("/") ? x.trim() : Store.photoDir(uploader) + x.trim();
                if (!x.trim().isEmpty()) byName.putIfAbsent(Store.baseName(path), path);
            }
        }
        return String.join(",", byName.values());
    }

    private Object reportIncident(boolean isNew) {
        if (me == null) return NO_SESSION;
        long t = Store.now();
        Store.Tracking tr = new Store.Tracking();
        tr.id = s.newId();
        tr.owner = me.id;
        tr.photoList = photoList(me.id, str("photoList"), str("photo"));
        tr.createTime = t;
        Store.Incident i;
        if (isNew) {
            i = new Store.Incident();
            i.ticket = s.newId();
            i.owner = me.id;
            i.lat = Store.num(str("lat"));
            i.lon = Store.num(str("lon"));
            i.type = str("type");
            i.desc = str("desc");
            i.photoList = tr.photoList;
            i.time = str("time").isEmpty() ? t : Store.gpxTime(str("time"), t);
            tr.remark = i.desc;
            tr.status = "RECEIVED";
            tr.createTime = i.time;
            s.incidents.put(i.ticket, i);
        } else {
            if (str("ticket").isEmpty()) return ok();
            i = s.incidents.get(integer("ticket"));
            if (i == null) return fail("Incident not found");
            tr.remark = str("remark");
            tr.status = str("status").isEmpty() ? "UPDATE" : str("status");
            i.trackStatus = tr.status;
            i.photoList = photoList(i.owner, i.photoList, tr.photoList);
        }
        i.trackings.add(tr);
        i.lastUpdate = t;
        return ok();
    }

    private Map<String, Object> incidentJson(Store.Incident i) {
        Store.User o = s.users.get(i.owner);
        String first = i.photoList.isEmpty() ? "" : i.photoList.split(",")[0];
        return map("ticket", "" + i.ticket, "id", "" + i.ticket, "ownerId", "" + i.owner,
                "latitude", "" + i.lat, "longitude", "" + i.lon, "altitude", "0", "bearing", "0",
                "delegateName", o == null ? "" : o.name, "delegateAvator", o == null ? "" : o.avator,
                "trackStatus", i.trackStatus, "trackingCount", "" + i.trackings.size(),
                "incidentTime", "" + i.time, "typeName", i.type, "typeIcon", "", "description", i.desc,
                "photo", first, "photoList", i.photoList, "status", "ACTIVE", "lastUpdate", "" + i.lastUpdate,
                "trailId", "", "trailName", "");
    }

    private Object nearbyIncidents() {
        List<Store.Incident> list = new ArrayList<>(s.incidents.values());
        if (!str("lat").isEmpty() && !str("lon").isEmpty()) {
            double[] here = {Store.num(str("lat")), Store.num(str("lon"))};
            list.sort(Comparator.comparingDouble(i -> Store.km(here, new double[]{i.lat, i.lon})));
        }
        int count = integer("count") > 0 ? integer("count") : list.size();
        Map<String, Object> m = new LinkedHashMap<>();
        for (Store.Incident i : list.subList(0, Math.min(count, list.size()))) m.put("" + i.ticket, incidentJson(i));
        return map("incidents", m);
    }

    private Object myIncidents() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Store.Incident> mine = new ArrayList<>();
        for (Store.Incident i : s.incidents.values()) if (me != null && i.owner == me.id) mine.add(0, i);
        for (Store.Incident i : page(mine, "start")) m.put("" + i.ticket, incidentJson(i));
        return map("data", m);
    }

    private Object getTrackings() {
        Store.Incident i = s.incidents.get(integer("ticket"));
        if (i == null) return fail("Incident not found");
        Map<String, Object> m = new LinkedHashMap<>();
        for (Store.Tracking t : i.trackings) {
            Store.User o = s.users.get(t.owner);
            m.put("" + t.id, map("trackId", "" + t.id, "ticket", "" + i.ticket, "ownerId", "" + t.owner,
                    "name", o == null ? "" : o.name, "avator", o == null ? "" : o.avator, "remark", t.remark,
                    "photoList", t.photoList, "status", t.status, "createTime", "" + t.createTime,
                    "lastUpdate", "" + t.createTime, "isAdmin", 0));
        }
        return map("status", "SUCCESS", "response", map("trackings", m));
    }

    // ---- events ------------------------------------------------------------------------------

    private long accepted(Store.Event e) {
        return e.members.values().stream().filter("accepted"::equals).count();
    }

    private Map<String, Object> eventJson(Store.Event e) {
        Store.User o = s.users.get(e.owner);
        Store.Rec r = s.recs.get(e.routeId);
        long going = accepted(e);
        return map("eventId", "" + e.id, "ownerId", "" + e.owner, "name", o == null ? "" : o.name,
                "avator", o == null ? "" : o.avator, "title", e.title, "notes", e.note,
                "eventTime", "" + e.eventTime, "meetAt", e.meetAt, "dismissAt", e.dismissAt,
                "maxHikers", "" + e.maxHikers, "vacancy", "" + Math.max(0, e.maxHikers - going),
                "participants", "" + going, "memberStatus", me == null ? null : e.members.get(me.id),
                "privacy", e.privacy, "status", e.status, "lastUpdate", "" + e.lastUpdate,
                "createTime", "" + e.createTime, "isFeatured", "NO",
                "activityId", e.activityId == 0 ? "" : "" + e.activityId, "routeId", "" + e.routeId,
                "routeTitle", r == null ? "" : r.title, "routeDescription", r == null ? "" : r.description,
                "routeDifficulty", r == null ? null : r.difficulty, "districts", r == null ? "" : r.districts,
                "distance", r == null ? "" : km(r.km), "duration", r == null ? null : "" + r.duration,
                "markers", r == null ? "0" : "" + r.wpts.size(), "tags", r == null ? "" : r.tags,
                "photo", r == null ? "" : r.photo);
    }

    private Object getEvents() {
        List<Store.Event> list = new ArrayList<>();
        String kw = str("keyword").toLowerCase(Locale.ROOT);
        for (Store.Event e : s.events.values()) {
            String st = me == null ? null : e.members.get(me.id);
            if (e.cancelled || st == null || st.equals("declined") || st.equals("quit")) continue;
            if (e.title.toLowerCase(Locale.ROOT).contains(kw)) list.add(e);
        }
        list.sort(Comparator.comparingLong((Store.Event e) -> e.lastUpdate).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Event e : page(list, "start")) out.add(eventJson(e));
        return map("events", out);
    }

    private Object createEvent() {
        if (me == null) return NO_SESSION;
        Store.Event e;
        boolean update = !str("eid").isEmpty();
        if (update) {
            e = event(p.get("eid"));
            if (e == null || e.owner != me.id) return fail("Only the host can change this event");
        } else {
            e = new Store.Event();
            e.id = s.newId();
            e.owner = me.id;
            e.createTime = Store.now();
            e.members.put(me.id, "accepted");
        }
        e.routeId = integer("rid");
        e.title = str("title");
        e.eventTime = (long) Store.num(str("eventTime"));
        e.meetAt = str("meetAt");
        e.dismissAt = str("dismissAt");
        e.maxHikers = integer("maxHikers");
        e.note = str("note");
        if (!str("privacy").isEmpty()) e.privacy = str("privacy").toUpperCase(Locale.ROOT);
        if (!str("status").isEmpty() && e.activityId == 0) e.status = str("status").toUpperCase(Locale.ROOT);
        e.lastUpdate = Store.now();
        s.events.put(e.id, e);
        if (update) {
            for (Map.Entry<Integer, String> m : e.members.entrySet()) {
                if (m.getKey() != me.id && (m.getValue().equals("accepted") || m.getValue().equals("invited"))) {
                    s.feed(m.getKey(), me.id, "EVENTUPDATE", "" + e.id, e.lastUpdate);
                }
            }
        }
        return map("status", "SUCCESS", "id", "" + e.id);
    }

    private Object cancelEvent() {
        if (me == null) return NO_SESSION;
        Store.Event e = event(p.get("eid"));
        if (e == null || e.owner != me.id) return fail("Only the host can cancel this event");
        e.cancelled = true;
        e.lastUpdate = Store.now();
        return ok();
    }

    private Object getEventUsers() {
        Store.Event e = event(p.get("eid"));
        if (me == null || e == null || !e.members.containsKey(me.id)) return map("users", new ArrayList<>());
        List<Object> users = new ArrayList<>();
        for (Map.Entry<Integer, String> m : e.members.entrySet()) {
            Store.User u = s.users.get(m.getKey());
            if (u == null || !(m.getValue().equals("accepted") || m.getValue().equals("invited"))) continue;
            Map<String, Object> j = map("userId", "" + u.id, "id", "" + u.id, "name", u.name, "avator", u.avator,
                    "status", m.getValue(), "duration", null);
            for (Store.Rec r : s.recs.values()) {
                if (!r.route && r.owner == u.id && r.eventId.equals("" + e.id)) j.put("duration", "" + r.duration);
            }
            users.add(j);
        }
        return map("users", users);
    }

    private Object invite() {
        if (me == null) return NO_SESSION;
        Store.Event e = event(p.get("eid"));
        if (e == null || !"accepted".equals(e.members.get(me.id))) return fail("Event not found");
        for (String id : str("uids").split(",")) {
            Store.User u = id.trim().isEmpty() ? null : s.users.get((int) Store.num(id));
            if (u == null || e.members.containsKey(u.id)) continue;
            e.members.put(u.id, "invited");
            s.feed(u.id, me.id, "EVENTINVITE", "" + e.id, Store.now());
        }
        e.lastUpdate = Store.now();
        return ok();
    }

    private Object kick() {
        if (me == null) return NO_SESSION;
        Store.Event e = event(p.get("eid"));
        int uid = integer("uid");
        if (e == null || e.owner != me.id || uid == me.id || !e.members.containsKey(uid)) return fail("Only the host can remove a hiker");
        e.members.put(uid, "kicked");
        e.lastUpdate = Store.now();
        return ok();
    }

    private Object respond() {
        if (me == null) return NO_SESSION;
        Store.Event e = event(p.get("eid"));
        String[] codes = {"invited", "accepted", "declined", "quit"};
        int code = integer("response");
        String st = e == null ? null : e.members.get(me.id);
        if (st == null || st.equals("kicked") || e.owner == me.id || code < 0 || code > 3) return fail("Event not found");
        if (code == 1 && !st.equals("accepted") && accepted(e) >= e.maxHikers) return fail("This event is full");
        e.members.put(me.id, codes[code]);
        e.lastUpdate = Store.now();
        return ok();
    }

    private Object getEventMarkers() {
        Store.Event e = event(p.get("eid"));
        List<Object> out = new ArrayList<>();
        if (me == null || e == null || !e.members.containsKey(me.id)) return map("markers", out);
        for (Store.Rec r : s.recs.values()) {
            if (r.route || !r.eventId.equals("" + e.id)) continue;
            Store.User o = s.users.get(r.owner);
            for (int n = 0; n < r.wpts.size(); n++) {
                Map<String, String> w = r.wpts.get(n);
                String icon = nz(w.get("catIcon")).replace("../images/markers/", "");
                out.add(map("markerId", r.id + "_" + n, "activityId", "" + r.id, "ownerId", "" + r.owner,
                        "name", o == null ? "" : o.name, "userName", o == null ? "" : o.name,
                        "avator", o == null ? "" : o.avator, "latitude", w.get("lat"), "longitude", w.get("lon"),
                        "markerTime", "" + Store.gpxTime(w.get("time"), r.startTime), "markerType", nz(w.get("sym")),
                        "markerTypeName", nz(w.get("sym")), "markerTypeIcon", icon, "description", nz(w.get("desc")),
                        "title", nz(w.get("name")), "trailId", "" + r.id, "lastUpdate", "" + r.lastUpdate,
                        "photo", w.containsKey("photo") ? "." + Store.photoDir(r.owner) + Store.baseName(w.get("photo")) : null));
            }
        }
        return map("markers", out);
    }

    // ---- friends -----------------------------------------------------------------------------

    private Object friendList() {
        List<Object> out = new ArrayList<>();
        if (me == null) return out;
        for (int id : s.friends.getOrDefault(me.id, Set.of())) {
            Store.User u = s.users.get(id);
            if (u != null) out.add(userJson(u));
        }
        return out;
    }

    /** friends with eventId: stores the caller's position and returns the other members'. */
    private Object eventLocations() {
        List<Object> out = new ArrayList<>();
        Store.Event e = event(p.get("eventId"));
        if (me == null || e == null || !e.members.containsKey(me.id)) return out;
        if (!str("lat").isEmpty() && !str("lon").isEmpty()) {
            String seen = str("seen").isEmpty() ? "" + Store.now() : str("seen");
            e.locations.put(me.id, new String[]{str("lat"), str("lon"), seen});
        }
        for (Map.Entry<Integer, String[]> l : e.locations.entrySet()) {
            Store.User u = s.users.get(l.getKey());
            if (u == null || u.id == me.id || !"accepted".equals(e.members.get(u.id))) continue;
            out.add(map("userId", "" + u.id, "name", u.name, "avator", u.avator, "lastLat", l.getValue()[0],
                    "lastLon", l.getValue()[1], "lastSeen", l.getValue()[2], "friendAt", "", "unfriendAt", ""));
        }
        return out;
    }

    private Object searchUser() {
        Map<String, Object> m = new LinkedHashMap<>();
        String term = str("term").toLowerCase(Locale.ROOT);
        if (term.isEmpty()) return m;
        for (Store.User u : s.users.values()) {
            if (me != null && u.id == me.id || u.email.isEmpty() && u.fbId == null) continue;
            if (u.name.toLowerCase(Locale.ROOT).contains(term) || u.email.toLowerCase(Locale.ROOT).contains(term)) {
                m.put("" + m.size(), map("id", "" + u.id, "userId", "" + u.id, "label", u.name, "name", u.name, "avator", u.avator));
            }
        }
        return m;
    }

    private void befriend(int a, int b) {
        s.friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        s.friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
        dropRequests(a, b);
    }

    private Object friendRequest() {
        if (me == null) return NO_SESSION;
        Store.User u = s.users.get(integer("friendId"));
        if (u == null || u.id == me.id) return fail("User not found");
        if (s.areFriends(me.id, u.id)) return ok();
        if (s.requests.getOrDefault(u.id, Set.of()).contains(me.id)) {
            befriend(me.id, u.id);
            s.feed(u.id, me.id, "accept", null, Store.now());
        } else if (s.requests.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(u.id)) {
            s.feed(u.id, me.id, "friend", null, Store.now());
        }
        return ok();
    }

    private Object friendAccept() {
        if (me == null) return NO_SESSION;
        int from = integer("friendId");
        if (!s.requests.getOrDefault(from, Set.of()).contains(me.id)) return fail("No friend request from this user");
        befriend(me.id, from);
        s.feed(from, me.id, "accept", null, Store.now());
        return ok();
    }

    private Object friendRemove() {
        if (me == null) return NO_SESSION;
        int other = integer("friendId");
        s.friends.getOrDefault(me.id, new LinkedHashSet<>()).remove(other);
        s.friends.getOrDefault(other, new LinkedHashSet<>()).remove(me.id);
        dropRequests(me.id, other);
        return ok();
    }

    private void dropRequests(int a, int b) {
        s.requests.getOrDefault(a, new LinkedHashSet<>()).remove(b);
        s.requests.getOrDefault(b, new LinkedHashSet<>()).remove(a);
    }

    // ---- feeds -------------------------------------------------------------------------------

    private Map<String, Object> feedJson(Store.Feed f) {
        Store.User o = s.users.get(f.sender);
        Map<String, Object> m = map("notificationId", "" + f.id, "notificationType", f.type,
                "createTime", "" + f.time, "time", "" + f.time, "senderId", "" + f.sender,
                "status", f.read ? "READ" : "UNREAD", "referenceId", f.ref, "UID", "" + f.sender,
                "name", o == null ? "" : o.name, "avator", o == null ? "" : o.avator);
        switch (f.type) {
            case "feed":
                m.put("title", f.article.get("title").getAsString());
                m.put("message", f.article.get("message").getAsString());
                m.put("picture", base + f.article.get("picture").getAsString());
                String link = f.article.get("actionLink").getAsString();
                m.put("actionLink", link.startsWith("/") ? base + link : link);
                m.put("actionLabel", f.article.get("actionLabel").getAsString());
                return m;
            case "EVENTINVITE": case "EVENTUPDATE": {
                Store.Event e = event(f.ref);
                if (e == null) return null;
                Map<String, Object> ej = eventJson(e);
                List<Object> going = new ArrayList<>();
                for (Map.Entry<Integer, String> mem : e.members.entrySet()) {
                    Store.User u = s.users.get(mem.getKey());
                    if (u != null && mem.getValue().equals("accepted")) {
                        going.add(map("userId", "" + u.id, "name", u.name, "avator", u.avator));
                    }
                }
                m.put("recordStartTime", "" + e.eventTime);
                m.put("eventTitle", e.title);
                m.put("districts", ej.get("districts"));
                m.put("duration", ej.get("duration"));
                m.put("eventMembers", going);
                m.put("picture", e.routeId == 0 || nz((String) ej.get("photo")).isEmpty() ? null : base + ej.get("photo"));
                return m;
            }
            case "FEATUREDROUTE": case "FEATUREDACTIVITY": {
                Store.Rec r = rec(f.ref);
                if (r == null) return null;
                m.put("title", r.title);
                m.put("districts", r.districts);
                m.put("duration", "" + r.duration);
                m.put("distance", km(r.km));
                m.put("markers", "" + r.wpts.size());
                m.put("difficulty", r.difficulty);
                m.put("recordCreateTime", "" + r.startTime);
                m.put("picture", r.photo.isEmpty() ? null : base + r.photo);
                return m;
            }
            default:
                return m;
        }
    }

    private Object getFeeds() {
        List<Store.Feed> list = new ArrayList<>();
        for (Store.Feed f : s.feeds) if (f.to == 0 || me != null && f.to == me.id) list.add(f);
        list.sort(Comparator.comparingLong((Store.Feed f) -> f.time).thenComparingInt(f -> f.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Feed f : list) {
            Map<String, Object> j = feedJson(f);
            if (j != null) out.add(j);
        }
        return map("feed", page(out, "startAt"));
    }

    private Object notificationRead() {
        if (me == null) return NO_SESSION;
        for (Store.Feed f : s.feeds) if (f.to == me.id) f.read = true;
        return ok();
    }
}
