package com.mivelin.stubserver;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-ins for the map services that need map data nothing here serves: the elevation profile
 * (ServerLink.SERVER_ELEVATION), routing (ServerLink.GET_MIVELIN_ROUTE) and the Nominatim-like
 * reverse and forward place search (SEARCH_NAME_BY_LOCATION, SEARCH_LOCATION_BY_NAME). Each one
 * computes its answer from its input and from the places the store knows: the seed districts,
 * and the start points and points of interest of public routes.
 */
class MapServices {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");
    /** Walking speed used for routing times, km/h. */
    private static final double SPEED = 5.0;

    private final Store s;

    MapServices(Store store) {
        this.s = store;
    }

    /**
     * Elevation: latLngCollection holds lat,lng pairs (every number in order, paired). Answers
     * {"elevationProfile":[{"distance":km from the first point,"height":metres}, ...]}, one entry
     * per point, the height a smooth made-up terrain of the position and the distance.
     */
    Object elevation(String latLngCollection) {
        List<double[]> pts = pairs(latLngCollection == null ? "" : latLngCollection);
        List<Object> profile = new ArrayList<>();
        double d = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            if (i > 0) d += Store.km(pts.get(i - 1), p);
            double h = Math.max(0, 180 + 140 * Math.sin(p[0] * 420) * Math.cos(p[1] * 380) + 25 * Math.sin(d * 2.5));
            profile.add(Api.map("distance", round(d, 3), "height", round(h, 1)));
        }
        return Api.map("elevationProfile", profile);
    }

    /**
     * Routing, an OSRM-like "viaroute": takes the waypoints from each loc=lat,lon (in order; also
     * point=lat,lon) of the query and joins them with straight lines. Answers JSON:
     * <pre>
     * {"status":0, "status_message":"Found route between points",
     *  "route_geometry":[[lat,lon], ...],            // the waypoints in order
     *  "legs":[{"distance":metres,"time":seconds}, ...], // one per pair of consecutive waypoints
     *  "route_summary":{"total_distance":metres,"total_time":seconds,
     *                   "start_point":"place name","end_point":"place name"}}
     * </pre>
     * Distances are whole metres along the great circle, times whole seconds at 5 km/h.
     * With fewer than two waypoints: {"status":207,"status_message":"Cannot find route between points"}.
     * Any "output" parameter is ignored: the answer is always JSON.
     */
    Object route(String rawQuery) {
        List<double[]> pts = new ArrayList<>();
        for (String kv : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            if ((k.equals("loc") || k.equals("point")) && eq > 0) {
                List<double[]> p = pairs(URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                if (!p.isEmpty()) pts.add(p.get(0));
            }
        }
        if (pts.size() < 2) return Api.map("status", 207, "status_message", "Cannot find route between points");
        List<Object> geometry = new ArrayList<>(), legs = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < pts.size(); i++) {
            geometry.add(new double[]{pts.get(i)[0], pts.get(i)[1]});
            if (i == 0) continue;
            double km = Store.km(pts.get(i - 1), pts.get(i));
            total += km;
            legs.add(Api.map("distance", Math.round(km * 1000), "time", Math.round(km / SPEED * 3600)));
        }
        return Api.map("status", 0, "status_message", "Found route between points", "route_geometry", geometry,
                "legs", legs, "route_summary", Api.map("total_distance", Math.round(total * 1000),
                        "total_time", Math.round(total / SPEED * 3600),
                        "start_point", nearest(pts.get(0)).get("display_name"),
                        "end_point", nearest(pts.get(pts.size() - 1)).get("display_name")));
    }

    /** Reverse place search: the known place nearest to lat/lon. */
    Object reverse(String lat, String lon) {
        return nearest(new double[]{Store.num(lat == null ? "0" : lat), Store.num(lon == null ? "0" : lon)});
    }

    /** Forward place search: known places whose name contains q, as a bare array. */
    Object search(String q) {
        List<Object> out = new ArrayList<>();
        String term = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) return out;
        for (Map<String, Object> place : places()) {
            if (((String) place.get("name")).toLowerCase(Locale.ROOT).contains(term) && out.size() < 10) {
                place.remove("name");
                out.add(place);
            }
        }
        return out;
    }

    private Map<String, Object> nearest(double[] p) {
        Map<String, Object> best = null;
        double bestKm = Double.MAX_VALUE;
        for (Map<String, Object> place : places()) {
            double k = Store.km(p, new double[]{Store.num((String) place.get("lat")), Store.num((String) place.get("lon"))});
            if (k < bestKm) {
                best = place;
                bestKm = k;
            }
        }
        if (best == null) best = Api.map("display_name", String.format(Locale.ROOT, "%.5f, %.5f", p[0], p[1]));
        best.remove("name");
        best.put("lat", "" + p[0]);
        best.put("lon", "" + p[1]);
        return best;
    }

    /** Districts, then the start and points of interest of each public route. */
    private List<Map<String, Object>> places() {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (s) {
            for (JsonObject d : s.districts) {
                if (d.has("lat")) add(out, d.get("name").getAsString(), d.get("lat").getAsDouble(), d.get("lon").getAsDouble());
            }
            for (Store.Rec r : s.recs.values()) {
                if (!r.route || !"PUBLIC".equalsIgnoreCase(r.privacy) || r.points.isEmpty()) continue;
                add(out, r.title, r.points.get(0)[0], r.points.get(0)[1]);
                for (Map<String, String> w : r.wpts) {
                    if (w.containsKey("name")) add(out, w.get("name"), Store.num(w.get("lat")), Store.num(w.get("lon")));
                }
            }
        }
        return out;
    }

    private void add(List<Map<String, Object>> out, String name, double lat, double lon) {
        JsonObject d = s.district(new double[]{lat, lon});
        String area = d == null ? "" : d.get("name").getAsString();
        String display = area.isEmpty() || area.equals(name) ? name : name + ", " + area;
        out.add(Api.map("name", name, "display_name", display, "lat", "" + lat, "lon", "" + lon));
    }

    private static List<double[]> pairs(String text) {
        List<Double> n = new ArrayList<>();
        Matcher m = NUMBER.matcher(text);
        while (m.find()) n.add(Double.parseDouble(m.group()));
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i + 1 < n.size(); i += 2) out.add(new double[]{n.get(i), n.get(i + 1)});
        return out;
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }
}
