/*
 * Stand-in for the clinic server the app calls over HTTP (the real server can't be had here). It keeps in memory
 * what the app sends and answers every call from that store; records that only other systems create (patients,
 * other doctors, pharmacy, lab/room/service/vaccination templates, in-patients, chats) come from data.json, read
 * at start from the class path (standin/data.json) or the file stubs/standin/data.json (property standin.data).
 * Contract: the callers in the app (NetworkConstants.urlMap and the managers). Run alone: java standin.ClinicServer PORT
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ClinicServer {
    static final String P = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final long DAY = 86400000L;
    static final String[] PAT = {"patId", "patName", "patPhone", "patAddress", "patGender", "patDOB"};

    final Map<String, List<JsonObject>> db = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Handler> routes = new HashMap<>();
    final Gson gson = new Gson();
    final HttpServer http;
    int seq;
    /** The doctor whose token made the call being answered. */
    String caller;

    interface Handler {
        JsonObject run(JsonObject r) throws Exception;
    }

    /** Ends a call with this HTTP status instead of 200. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public ClinicServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        InputStream in = ClinicServer.class.getResourceAsStream("data.json");
        if (in == null) in = new FileInputStream(System.getProperty("standin.data", "stubs/standin/data.json"));
        try (Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(rd).getAsJsonObject().entrySet())
                for (JsonObject o : objs(e.getValue())) {
                    if (!o.has("lastUpdated")) touch(o);
                    c(e.getKey()).add(o);
                }
        }
        routes();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ClinicServer s = new ClinicServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("Stand-in clinic server: http://127.0.0.1:" + s.getPort() + "/api/v2.0/");
    }

    void serve(HttpExchange x) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            String path = x.getRequestURI().getRawPath(), base = "/api/v2.0/";
            Handler h = routes.get(path.startsWith(base) ? path.substring(base.length()) : path);
            if (h == null) throw new Fail(404);
            if (!path.endsWith("/login/") && !path.endsWith("/doctorRegister/")
                    && !tokens.containsKey(x.getRequestHeaders().getFirst("x-access-token"))) throw new Fail(401);
            Scanner sc = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = sc.hasNext() ? sc.next().trim() : "";
            JsonObject r = body.isEmpty() ? new JsonObject() : fix(JsonParser.parseString(body)).getAsJsonObject();
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
                if (!v.isEmpty() && !r.has(k)) r.addProperty(k, v);
            }
            synchronized (this) {
                caller = s(one("users", "user", tokens.get(x.getRequestHeaders().getFirst("x-access-token"))), "docId");
                out = h.run(r);
            }
        } catch (Fail f) {
            code = f.code;
            out = o("status", code, "message", f.getMessage());
        } catch (Exception e) {
            code = 500;
            out = o("status", 500, "message", String.valueOf(e));
        }
        byte[] b = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    static String dec(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    // ---- dates: the app's pattern (wall time, literal Z), plain days, and default Gson's "Dec 17, 2026 10:00:00 AM"

    static long t(String s) {
        if (s == null) return Long.MIN_VALUE;
        for (String p : new String[]{P, "yyyy-MM-dd", "MMM d, yyyy h:mm:ss a"})
            try {
                return new SimpleDateFormat(p, Locale.US).parse(s.replaceAll("(\\d{4}),", "$1").replaceAll("[\\s\u202f\u00a0]", " ")).getTime();
            } catch (ParseException e) {
                // next form
            }
        return Long.MIN_VALUE;
    }

    static String f(long t) {
        return new SimpleDateFormat(P, Locale.US).format(t);
    }

    static String now() {
        return f(System.currentTimeMillis());
    }

    static Calendar cal(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c;
    }

    static long day(long t) {
        Calendar c = cal(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long bucket(long t, String freq) {
        Calendar c = cal(day(t));
        if ("MONTHLY".equals(freq)) c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Whole days from r's day fk to r's day tk (either may be absent). */
    static boolean inDays(long t, JsonObject r, String fk, String tk) {
        return (s(r, fk) == null || t >= day(t(s(r, fk)))) && (s(r, tk) == null || t < day(t(s(r, tk))) + DAY);
    }

    /** Rewrites default-Gson dates in a request body to the app's pattern. */
    static JsonElement fix(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(fix(m.getValue()));
        else if (e.isJsonArray()) for (int i = 0; i < e.getAsJsonArray().size(); i++) e.getAsJsonArray().set(i, fix(e.getAsJsonArray().get(i)));
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && e.getAsString().matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4},? \\d{1,2}:\\d{2}:\\d{2}[\\s\u202f\u00a0][AP]M"))
            return new JsonPrimitive(f(t(e.getAsString())));
        return e;
    }

    // ---- JSON and store helpers

    JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : gson.toJsonTree(kv[i + 1]));
        return o;
    }

    JsonObject ok(Object... kv) {
        JsonObject o = o(kv);
        o.addProperty("status", 200);
        return o;
    }

    static JsonObject err(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean eq(JsonObject o, String k, String v) {
        return Objects.equals(s(o, k), v);
    }

    static double num(JsonObject o, String k) {
        try {
            return o.get(k).getAsDouble();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int i(JsonObject o, String k, int def) {
        return o.has(k) ? (int) num(o, k) : def;
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    static void add(JsonObject o, String k, double v) {
        double n = num(o, k) + v;
        o.addProperty(k, n == Math.rint(n) ? (Number) (long) n : n);
    }

    /** Does any of the keys hold text containing search (no search: yes)? */
    static boolean has(JsonObject o, String search, String... keys) {
        for (String k : keys)
            if (search == null || s(o, k) != null && s(o, k).toUpperCase().contains(search.toUpperCase())) return true;
        return false;
    }

    static boolean same(JsonObject a, JsonObject b, String... keys) {
        for (String k : keys) if (!eq(a, k, s(b, k))) return false;
        return true;
    }

    static List<JsonObject> objs(JsonElement a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null && a.isJsonArray()) for (JsonElement e : a.getAsJsonArray()) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!(o.get(k) instanceof JsonArray)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static JsonObject merge(JsonObject a, JsonObject b) {
        if (a == null) return b;
        for (Map.Entry<String, JsonElement> e : b.entrySet()) a.add(e.getKey(), e.getValue());
        return a;
    }

    static JsonObject copy(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) if (from != null && from.has(k)) to.add(k, from.get(k));
        return to;
    }

    static void touch(JsonObject o) {
        o.addProperty("lastUpdated", now());
    }

    String id() {
        return Long.toString(System.currentTimeMillis(), 36) + (++seq);
    }

    List<JsonObject> c(String n) {
        return db.computeIfAbsent(n, k -> new ArrayList<>());
    }

    /** Records of collection n whose keys hold the given values (pairs key, value). */
    List<JsonObject> find(String n, String... kv) {
        return c(n).stream().filter(o -> {
            for (int i = 0; i < kv.length; i += 2) if (!eq(o, kv[i], kv[i + 1])) return false;
            return true;
        }).collect(Collectors.toList());
    }

    JsonObject one(String n, String... kv) {
        List<JsonObject> l = find(n, kv);
        return l.isEmpty() ? null : l.get(0);
    }

    void drop(String n, String... kv) {
        c(n).removeAll(find(n, kv));
    }

    /** Stores o (new _id if it has none, lastUpdated now) in place of the record with the same key values. */
    JsonObject put(String n, JsonObject o, String... key) {
        if (!o.has("_id")) o.addProperty("_id", id());
        touch(o);
        List<JsonObject> l = c(n);
        for (int i = 0; i < l.size(); i++)
            if (same(l.get(i), o, key.length == 0 ? new String[]{"_id"} : key)) {
                l.set(i, o);
                return o;
            }
        l.add(o);
        return o;
    }

    static List<JsonObject> since(List<JsonObject> l, String syncTime) {
        return syncTime == null ? l : l.stream().filter(o -> t(s(o, "lastUpdated")) >= t(syncTime)).collect(Collectors.toList());
    }

    static <T> List<T> page(List<T> l, int skip, int limit) {
        return l.subList(Math.min(skip, l.size()), Math.min(skip + limit, l.size()));
    }

    JsonObject doc(String docId) {
        return one("doctors", "docId", docId);
    }

    JsonObject hosp(String hospId) {
        return one("hospitals", "hospId", hospId);
    }

    static int credit(JsonObject hosp) {
        return hosp == null || !hosp.has("credit") ? -1 : hosp.get("credit").getAsInt();
    }

    JsonObject user(JsonObject r) {
        JsonObject u = one("users", "user", s(r, "user"));
        return u != null && eq(u, "password", s(r, "password")) ? u : null;
    }

    Handler keep(String n, String... key) {
        return r -> ok("data", put(n, r, key));
    }

    Handler del(String n, String... key) {
        return r -> {
            c(n).removeIf(o -> same(o, r, key));
            return ok();
        };
    }

    void on(Handler h, String... paths) {
        for (String p : paths) routes.put(p, h);
    }

    // ---- patients

    static boolean inHosp(JsonObject p, String hospId) {
        return objs(p.get("hospitals")).stream().anyMatch(h -> eq(h, "hospId", hospId));
    }

    boolean mine(JsonObject p, JsonObject doc) {
        return objs(doc.get("hospitals")).stream().anyMatch(h -> inHosp(p, s(h, "hospId")))
                || objs(p.get("favoriteDoctors")).stream().anyMatch(d -> same(d, doc, "docId"));
    }

    JsonObject pats(List<JsonObject> l) {
        return o("data", l.stream().map(this::view).collect(Collectors.toList()), "lastSyncTime", now(), "count", l.size());
    }

    /** The patient as the calling doctor sees it: its own diagnoses, and the other doctors' as text. */
    JsonObject view(JsonObject p) {
        JsonObject v = p.deepCopy();
        StringBuilder others = new StringBuilder();
        for (JsonObject d : objs(p.get("favoriteDoctors")))
            if (d.has("diagnostics")) {
                v.add("diagnostics", new JsonArray());
                if (!eq(d, "docId", caller)) others.append(s(d, "name")).append(": ")
                        .append(String.join(", ", gson.fromJson(d.get("diagnostics"), String[].class))).append("\n");
            }
        for (JsonObject d : objs(p.get("favoriteDoctors"))) if (eq(d, "docId", caller) && d.has("diagnostics")) v.add("diagnostics", d.get("diagnostics"));
        if (others.length() > 0) v.addProperty("otherDoctorsDiagnostics", others.toString().trim());
        return v;
    }

    /** The doctor's entry in the patient's favoriteDoctors (holding the history), made when missing. */
    JsonObject fav(JsonObject p, String docId) {
        for (JsonObject d : objs(p.get("favoriteDoctors"))) if (eq(d, "docId", docId)) return d;
        JsonObject f = copy(new JsonObject(), doc(docId), "docId", "name", "speciality");
        arr(p, "favoriteDoctors").add(f);
        return f;
    }

    /** Diagnostics, history text and general activity the doctor sends for the patient. */
    void notes(JsonObject p, JsonObject r) {
        if (r.has("diagnostics")) p.add("diagnostics", r.get("diagnostics"));
        if (s(r, "patDocNotes") != null) p.addProperty("docNotes", s(r, "patDocNotes"));
        JsonObject f = fav(p, s(r, "docId"));
        if (r.has("diagnostics")) f.add("diagnostics", r.get("diagnostics"));
        for (String[] k : new String[][]{{"patDocNotes", "history"}, {"generalActivity", "generalActivities"}})
            if (s(r, k[0]) != null && objs(f.get(k[1])).stream().noneMatch(h -> eq(h, "info", s(r, k[0]))))
                arr(f, k[1]).add(o("_id", id(), "info", s(r, k[0]), "date", now()));
        put("patients", p);
    }

    // ---- appointment days and slots

    /** The doctor's (ANY: every doctor's) appointment days from r's day fk to day tk, at r's hospId (absent or ANY: all). */
    List<JsonObject> days(JsonObject r, String docId, String fk, String tk, boolean withDeleted) {
        String hospId = s(r, "hospId");
        return c("appointments").stream().filter(a -> ("ANY".equals(docId) || eq(a, "docId", docId)) && (hospId == null || hospId.equals("ANY") || eq(a, "hospId", hospId))
                && (withDeleted || !bool(a, "isDeleted")) && inDays(t(s(a, "appoDate")), r, fk, tk)).collect(Collectors.toList());
    }

    JsonObject[] slot(String slotId) {
        for (JsonObject a : c("appointments"))
            for (JsonObject sl : objs(a.get("slots"))) if (eq(sl, "_id", slotId)) return new JsonObject[]{a, sl};
        return null;
    }

    JsonObject appo(JsonObject r) {
        JsonObject a = one("appointments", "_id", s(r, "appoId"));
        if (a == null) throw new Fail(422);
        return a;
    }

    JsonObject done(JsonObject appo) {
        touch(appo);
        return ok();
    }

    /**
     * Books the slot that r names (appoId and slotId) when it is still free; without them, the earliest free slot of
     * r's day at or after r's dayTime (now when absent).
     */
    JsonObject book(JsonObject r) {
        int credit = credit(hosp(s(r, "hospId")));
        if (credit == 0) return err(8000, "No credit left for booking");
        long from = r.has("dayTime") ? t(s(r, "dayTime")) : System.currentTimeMillis();
        boolean named = r.has("slotId");
        JsonObject free = null, freeDay = null;
        for (JsonObject a : days(r, s(r, "docId"), "day", "day", false))
            for (JsonObject sl : objs(a.get("slots"))) {
                if (eq(sl, "patId", s(r, "patId")) && !bool(sl, "markDelete")) return err(8001, "The patient has a booking for this day");
                if (eq(sl, "status", "available") && !bool(sl, "markDelete") && (named ? eq(sl, "_id", s(r, "slotId")) && eq(a, "_id", s(r, "appoId"))
                        : t(s(sl, "scheduledTime")) >= from && (free == null || t(s(sl, "scheduledTime")) < t(s(free, "scheduledTime"))))) {
                    free = sl;
                    freeDay = a;
                }
            }
        if (free == null) return named ? err(8003, "The slot picked is no longer free") : err(8002, "No free slot for this day");
        copy(free, r, PAT);
        JsonObject p = one("patients", "_id", s(r, "patId"));
        for (JsonObject h : objs(p == null ? null : p.get("hospitals"))) if (same(h, r, "hospId")) copy(free, h, "hospPatId");
        free.addProperty("status", "booked");
        free.addProperty("bookedOn", now());
        touch(freeDay);
        return ok("credit", credit, "slot", free);
    }

    /** The patient's other consultations, with what was billed for their slots. */
    JsonArray visits(JsonObject slot) {
        JsonArray l = new JsonArray();
        for (JsonObject p : find("phr", "patId", s(slot, "patId")))
            if (!eq(p, "appointmentId", s(slot, "_id"))) {
                JsonObject[] y = slot(s(p, "appointmentId"));
                l.add(o("appoDate", p.get("consultedTime"), "consultType", p.get("consultType"), "docName", p.get("docName"),
                        "billConsFees", y == null ? null : y[1].get("billConsFees")));
            }
        return l;
    }

    JsonObject makeSlots(JsonObject r) {
        Calendar tf = cal(t(s(r, "timeFrom"))), tt = cal(t(s(r, "timeTo")));
        // N or P at the end names the kind of session (the calendar's delete list reads it)
        String range = String.format("%tR-%tR", tf, tt) + Objects.toString(s(r, "appoType"), "");
        int n = i(r, "slots", 1), made = 0;
        for (long d = day(t(s(r, "dayFrom"))); d <= t(s(r, "dayTo")); d = day(d + DAY + 7200000)) {
            Calendar c = cal(d);
            if (r.getAsJsonArray("weekDays").get(c.get(Calendar.DAY_OF_WEEK) - 1).getAsInt() == 0
                    || find("appointments", "docId", s(r, "docId"), "hospId", s(r, "hospId"), "appoDate", f(d), "timeRangeId", range)
                    .stream().anyMatch(a -> !bool(a, "isDeleted"))) continue;
            long from = at(d, tf), step = (at(d, tt) - from) / n;
            JsonArray slots = new JsonArray();
            for (int k = 0; k < n; k++)
                slots.add(o("_id", id(), "slotNum", i(r, "startToken", 1) + k, "scheduledTime", f(from + k * step), "status", "available"));
            put("appointments", copy(o("day", c.get(Calendar.DAY_OF_MONTH), "month", c.get(Calendar.MONTH), "year", c.get(Calendar.YEAR),
                    "hospPlace", s(r, "hospLoc"), "isVisibleToPatients", r.get("visibleToPatients"), "totalSlots", n,
                    "timeRangeId", range, "appoDate", f(d), "timeFrom", f(from), "timeTo", f(at(d, tt)), "isDeleted", false,
                    "isNonSlot", false, "slots", slots), r, "docId", "docName", "docSpeciality", "hospId", "hospName", "consFees", "appoType", "cutoffMin"));
            made++;
        }
        return made > 0 ? ok() : err(8001, "Slots exist for these days");
    }

    static long at(long day, Calendar time) {
        Calendar c = cal(day);
        c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        return c.getTimeInMillis();
    }

    JsonObject calInfo(JsonObject a) {
        JsonObject i = copy(o("date", s(a, "appoDate"), "recordId", s(a, "_id"), "available", 0, "booked", 0, "consulted", 0, "cancelled", 0),
                a, "docId", "hospId", "timeFrom", "timeTo", "timeRangeId", "isVisibleToPatients", "appoType", "cutoffMin", "consFees", "totalSlots", "isDeleted");
        for (JsonObject sl : objs(a.get("slots"))) {
            if (!i.has("startSlot")) i.add("startSlot", sl.get("slotNum"));
            add(i, bool(sl, "markDelete") ? "cancelled" : eq(sl, "status", "available") ? "available" : "booked", 1);
            if (eq(sl, "status", "consulted")) add(i, "consulted", 1);
        }
        return i;
    }

    /** Stores a consultation (the same one sent again replaces it), updates slot, patient and credit. */
    JsonObject consult(JsonObject r) {
        JsonObject h = hosp(s(r, "hospId"));
        int credit = credit(h);
        boolean fresh = find("phr", "patId", s(r, "patId"), "docId", s(r, "docId"), "consultedTime", s(r, "consultedTime")).isEmpty();
        if (fresh && credit == 0) return err(9000, "No credit left");
        if (fresh && credit > 0) h.addProperty("credit", --credit);
        JsonObject p = one("patients", "_id", s(r, "patId"));
        if (p != null) notes(p, r);
        JsonObject rec = copy(o("appointmentId", s(r, "slotId"), "consultDay", s(r, "dayTime"), "status", "consulted"), r,
                "patId", "patName", "patPhone", "patAddress", "patGender", "patDOB", "day", "month", "year", "location", "docObservations",
                "drugPrescriptions", "timeRangeId", "consultType", "docAcademic", "docRegnNo", "consultedTime", "consultStartTime", "docId",
                "docName", "docSpeciality", "hospId", "hospName", "hospPlace", "docNotes", "hospPatId", "imageList", "dentalHistory");
        JsonObject[] x = slot(s(r, "slotId"));
        if (x != null) {
            copy(x[1], r, "consultedTime", "consultType").addProperty("status", "consulted");
            copy(rec, x[1], "bookedOn").add("appointmentTime", x[1].get("scheduledTime"));
            rec.add("appointmentSlotNum", x[1].get("slotNum"));
            touch(x[0]);
        }
        put("phr", rec, "patId", "docId", "consultedTime");
        return ok("credit", credit);
    }

    /** The patient's consultations with the doctor, and the bookings with him not consulted yet. */
    List<JsonObject> patAppos(JsonObject r) {
        List<JsonObject> l = find("phr", "patId", s(r, "patId"), "docId", s(r, "docId"));
        for (JsonObject a : find("appointments", "docId", s(r, "docId")))
            for (JsonObject sl : objs(a.get("slots")))
                if (eq(sl, "patId", s(r, "patId")) && !eq(sl, "status", "consulted"))
                    l.add(copy(copy(o("appointmentId", s(sl, "_id"), "appointmentTime", s(sl, "scheduledTime"), "appointmentSlotNum", sl.get("slotNum"),
                            "isDeleted", bool(sl, "markDelete")), sl, "patId", "patName", "patPhone", "patAddress", "patGender", "patDOB", "bookedOn",
                            "status", "hospPatId", "consultType"), a, "day", "month", "year", "docId", "docName", "docSpeciality", "hospId",
                            "hospName", "hospPlace", "timeRangeId", "lastUpdated"));
        return l;
    }

    // ---- reports

    JsonObject grp(Map<String, JsonObject> g, String key, Object... kv) {
        return g.computeIfAbsent(key, k -> o(kv));
    }

    /** Stores a bill: totals from its items, ACTIVE; marks the billed slot (the items' mapping_id) with the bill. */
    JsonObject bill(JsonObject r) {
        List<JsonObject> items = objs(r.get("items"));
        if (items.isEmpty()) throw new Fail(422);
        for (String[] k : new String[][]{{"totalCost", "cost"}, {"totalDiscount", "discount"}, {"totalGST", "gst"},
                {"netTotalPaymentReceived", "amt_received"}, {"totalOnlinePaymentReceived", "amountOnline"}}) {
            r.addProperty(k[0], 0);
            for (JsonObject it : items) add(r, k[0], num(it, k[1]));
        }
        if (c("bills").stream().anyMatch(b -> eq(b, "reportStatus", "ACTIVE") && same(b, r, "hospId", "patId", "recordId", "module", "remarks", "totalCost")))
            return err(8003, "Duplicate entry?");
        int n = find("bills", "hospId", s(r, "hospId")).size() + 1;
        for (Object[] kv : new Object[][]{{"billCounter", n}, {"billId", "B" + n}, {"reportStatus", "ACTIVE"}, {"logTime", now()}})
            if (s(r, (String) kv[0]) == null) r.add((String) kv[0], gson.toJsonTree(kv[1]));
        put("bills", r);
        for (JsonObject it : items) {
            JsonObject[] x = slot(s(it, "mapping_id"));
            if (x == null) continue;
            x[1].addProperty("billId", s(r, "_id"));
            x[1].add("billConsFees", r.get("netTotalPaymentReceived"));
            x[1].add("billLogTime", r.get("logTime"));
            touch(x[0]);
        }
        return ok("data", r);
    }

    List<JsonObject> bills(JsonObject r) {
        String module = s(r, "module"), status = s(r, "status");
        return find("bills", "hospId", s(r, "hospId"), "billingBeneficiary", s(r, "billingBeneficiary")).stream()
                .filter(b -> inDays(t(s(b, "logTime")), r, "from", "to") && (module == null || module.equals("ANY") || eq(b, "module", module))
                        && (status == null || eq(b, "reportStatus", status))).collect(Collectors.toList());
    }

    Collection<JsonObject> billSummary(JsonObject r) {
        Map<String, JsonObject> g = new LinkedHashMap<>();
        for (JsonObject b : bills(r)) {
            long d = day(t(s(b, "logTime")));
            JsonObject x = grp(g, d + s(b, "module"), "billingBeneficiary", s(b, "billingBeneficiary"), "module", s(b, "module"), "date", f(d));
            add(x, "count", 1);
            for (String k : new String[]{"totalCost", "totalDiscount", "netTotalPaymentReceived"}) add(x, k, num(b, k));
        }
        return g.values();
    }

    /** pharmaSummaryReports: OPD consultations, online bookings, lab tests or medicine sales, from the store. */
    Collection<JsonObject> report(JsonObject r) {
        String type = s(r, "reportType"), sub = String.valueOf(s(r, "reportSubType")), freq = s(r, "frequency"), hospId = s(r, "hospId");
        Map<String, JsonObject> g = new LinkedHashMap<>();
        if ("OPD_CONSULT".equals(type)) {
            boolean online = sub.contains("ONLINE_BOOKING");
            for (JsonObject a : days(r, s(r, "docId"), "from", "to", true))
                for (JsonObject sl : objs(a.get("slots"))) {
                    if (!sl.has("patId")) continue;
                    if (online) {
                        JsonObject x = grp(g, s(a, "_id") + s(sl, "status"), "hospId", s(a, "hospId"), "docId", s(a, "docId"),
                                "date", s(a, "appoDate"), "status", s(sl, "status"));
                        add(x, "count", 1);
                        add(x, "bookFeesApp", num(sl, "bookFeesApp"));
                        add(x, "consFeesApp", num(sl, "consFeesApp"));
                        continue;
                    }
                    JsonObject x = month(g, a, s(a, "appoDate"));
                    add(x, "thruBooking", 1);
                    if (bool(sl, "markDelete")) add(x, "cancelled", 1);
                    else if (!eq(sl, "status", "consulted") && t(s(a, "appoDate")) < day(System.currentTimeMillis())) add(x, "noshow", 1);
                }
            if (!online) for (JsonObject p : c("phr")) {
                if (!eq(r, "docId", "ANY") && !same(p, r, "docId") || !inDays(t(s(p, "consultedTime")), r, "from", "to") || !"ANY".equals(hospId) && !eq(p, "hospId", hospId)) continue;
                JsonObject x = month(g, p, s(p, "consultedTime"));
                add(x, eq(p, "consultType", "review") ? "review" : "consult", 1);
                if (!p.has("appointmentId")) add(x, "walkin", 1);
            }
        } else if ("LABNEW".equals(type)) {
            for (JsonObject l : c("labTests")) {
                long d = t(s(l, l.has("created") ? "created" : "lastUpdated")), b = bucket(d, freq);
                if (!eq(l, "hospId", hospId) && !eq(l, "labId", hospId) || !inDays(d, r, "from", "to")) continue;
                JsonObject x = grp(g, (sub.equals("PATWISE") ? s(l, "patId") : s(l, "testName")) + b,
                        "date", f(b), "patId", s(l, "patId"), "patName", s(l, "patName"), "docId", s(l, "docId"), "test", new JsonArray());
                if (!x.getAsJsonArray("test").contains(new JsonPrimitive(String.valueOf(s(l, "testName"))))) arr(x, "test").add(s(l, "testName"));
                add(x, "cost", num(l, "cost"));
                add(x, "AmountReceived", num(l, "cost"));
            }
        } else for (JsonObject sale : find("sales", "hospId", hospId)) {
            long d = t(s(sale, "purchaseDate")), b = bucket(d, freq);
            if ("OPD_MEDICINE".equals(type) && !eq(sale, "docId", s(r, "docId")) || !inDays(d, r, "from", "to")) continue;
            for (JsonObject m : objs(sale.get("drugList"))) {
                JsonObject st = one("stock", "hospId", hospId, "medicineName", s(m, "medicineName"));
                JsonObject x = grp(g, s(m, "medicineName") + b, "med", s(m, "medicineName"), "mrp", m.get("MRP"), "rp", m.get("RP"),
                        "date", f(b), "docId", s(sale, "docId"), "aqty", st == null ? 0 : st.get("aqty"));
                add(x, "pqty", num(m, "purchasedQty"));
                add(x, "amt", num(m, "totalAmount"));
                add(x, "payment", num(m, "totalAmount"));
            }
        }
        return g.values();
    }

    JsonObject month(Map<String, JsonObject> g, JsonObject rec, String date) {
        Calendar c = cal(t(date));
        return grp(g, s(rec, "docId") + s(rec, "hospId") + c.get(Calendar.YEAR) + "/" + c.get(Calendar.MONTH), "docId", s(rec, "docId"),
                "hospId", s(rec, "hospId"), "year", c.get(Calendar.YEAR), "month", c.get(Calendar.MONTH) + 1);
    }

    // ---- calls

    /** Per-doctor text templates: GET list, add and remove by value. */
    void text(String n, String key, String get, String add, String rem) {
        on(r -> ok("data", since(find(n, "docId", s(r, "docId")), s(r, "lastSyncTime")).stream().map(o -> o.get("v")).collect(Collectors.toList()),
                "lastSyncTime", now()), get);
        on(r -> ok("data", put(n, o("docId", s(r, "docId"), "v", s(r, key)), "docId", "v")), add);
        on(r -> {
            drop(n, "docId", s(r, "docId"), "v", s(r, key));
            return ok();
        }, rem);
    }

    /** In-patient frequencies/durations of a hospital: each call answers with the full list under key k. */
    void ipList(String n, String k, String get, String add, String rem) {
        Handler list = r -> ok("data", o(k, find(n, "hospId", s(r, "hospId"))));
        on(list, get);
        on(r -> list.run(put(n, r)), add);
        on(r -> {
            drop(n, "_id", s(r, "id"));
            return list.run(r);
        }, rem);
    }

    void routes() {
        on(r -> {
            JsonObject u = user(r);
            if (u == null) return err(8003, "Wrong user id or password");
            String token = UUID.randomUUID().toString();
            tokens.put(token, s(u, "user"));
            return ok("token", token, "data", doc(s(u, "docId")));
        }, "login/");
        on(r -> {
            if (s(r, "user") == null || one("users", "user", s(r, "user")) != null) throw new Fail(409);
            String docId = id();
            c("users").add(o("user", s(r, "user"), "password", s(r, "password"), "docId", docId));
            r.remove("password");
            r.addProperty("docId", docId);
            return put("doctors", r, "docId");
        }, "doctorRegister/");
        on(r -> {
            JsonObject u = user(r);
            if (u == null) throw new Fail(400);
            u.addProperty("password", s(r, "newPassword"));
            return ok();
        }, "changePassword/");
        on(r -> {
            JsonObject d = doc(s(r, "docId"));
            return d == null ? err(8003, "No such doctor") : ok("data", put("doctors", merge(d, r), "docId"));
        }, "doctorUpdate/");
        on(r -> {
            JsonObject d = doc(s(r, "docId"));
            return d == null ? err(8003, "No such doctor") : ok("avail", t(s(d, "lastUpdated")) > t(s(r, "lastSyncTime")), "data", d);
        }, "doctorOne/");
        on(r -> {
            JsonObject d = doc(s(r, "docId")), h = r.deepCopy();
            h.remove("docId");
            h.addProperty("hospId", id());
            h.addProperty("credit", 100);
            arr(d, "hospitals").add(copy(new JsonObject(), put("hospitals", h), "hospId", "name", "place"));
            return put("doctors", d, "docId");
        }, "hospitalRegister/");
        on(r -> {
            JsonObject h = hosp(s(r, "id"));
            return o("avail", h != null, "data", h);
        }, "hospital/");
        on(r -> {
            JsonObject d = doc(s(r, "docId"));
            objs(d.get("nurses")).stream().filter(n -> same(n, r, "nurId")).forEach(n -> n.add("accessTo", r.get("access")));
            return put("doctors", d, "docId");
        }, "doctorUpdateNurseAccess/");
        on(r -> ok("data", c("doctors").stream().filter(d -> has(d, s(r, "search"), "name", "speciality")).collect(Collectors.toList())), "getAllDoctors/");
        on(keep("referrals"), "referDr/");
        on(keep("fcm", "user"), "setFcmId/");

        // appointment days and slots
        on(this::makeSlots, "doctorMakeSlots/");
        on(r -> ok("data", days(r, s(r, "docId"), "from", "to", true).stream().map(this::calInfo).collect(Collectors.toList())), "getCalendarInfo/");
        on(r -> {
            List<?> ranges = r.has("timeRangeIdList") ? gson.fromJson(r.get("timeRangeIdList"), List.class) : null;
            for (JsonObject a : days(r, s(r, "docId"), "from", "to", false))
                if (ranges == null || ranges.isEmpty() || ranges.contains(s(a, "timeRangeId"))) cancelDay(a);
            return ok();
        }, "doctorDeleteBookingAll/");
        on(r -> {
            long from = day(t(s(r, "fromDate")));
            for (JsonObject a : find("appointments", "docId", s(r, "docId"), "hospId", s(r, "hospId"), "appoType", s(r, "appoType")))
                if (t(s(a, "appoDate")) >= from) done(copy(a, r, "consFees", "remarks"));
            return ok();
        }, "doctorConsFees/");
        on(r -> {
            String sync = s(r, "lastSyncTime");
            return ok("data", since(days(r, s(r, "id"), "fromDate", "toDate", sync != null), sync).stream().map(a -> {
                JsonObject x = a.deepCopy();
                if (!r.has("includeSlots")) x.remove("slots");
                for (JsonObject sl : objs(x.get("slots"))) if (sl.has("patId")) sl.add("previousVisitInfo", visits(sl));
                return x;
            }).collect(Collectors.toList()), "syncTime", now());
        }, "doctorModifiedAppointmentDoctor/", "doctorAppointment/");
        on(this::book, "patientRegisterSlotQuick/", "patientRegisterSlot/");
        on(r -> {
            JsonObject[] x = slot(s(r, "slotId"));
            for (String k : PAT) x[1].remove(k);
            for (String k : new String[]{"hospPatId", "bookedOn", "arrivalTime"}) x[1].remove(k);
            x[1].addProperty("status", "available");
            return done(x[0]);
        }, "patientCancelSlot/");
        on(r -> {
            JsonObject[] x = slot(s(r, "slotId"));
            String st = s(r, "status");
            x[1].remove("arrivalTime");
            if (st.endsWith(" Done")) // the status list's "Consultaion Done" (paid) and "Review Done" (free)
                copy(x[1], o("status", "consulted", "consultType", st.startsWith("Review") ? "review" : "consult", "consultedTime", r.get("arrivalTime")),
                        "status", "consultType", "consultedTime");
            else copy(x[1], r, "status", st.equals("arrived") ? "arrivalTime" : "status");
            return done(x[0]);
        }, "patientSetArrivalStatus/");
        on(r -> {
            JsonObject[] x = slot(s(r, "slotId"));
            x[1].addProperty("markDelete", true);
            return done(x[0]);
        }, "doctorBookingMarkDeleteBySlot/");
        on(r -> {
            JsonObject a = appo(r);
            objs(a.get("slots")).stream().filter(sl -> sl.has("patId")).forEach(sl -> sl.addProperty("markDelete", true));
            return done(a);
        }, "doctorBookingMarkDelete/");
        on(r -> {
            cancelDay(appo(r));
            return ok();
        }, "doctorDeleteBookingCancel/");
        on(r -> done(copy(appo(r), r, "message")), "doctorBookingMessage/");

        // consultations
        on(this::consult, "patientUpdateConsult/");
        on(r -> ok("data", since(patAppos(r), s(r, "lastSyncTime")), "syncTime", now()), "patientAppointment/");
        on(r -> ok("data", find("phr", "patId", s(r, "patId")), "syncTime", now()), "patientAppointmentForPatient/");
        on(r -> ok("data", put("phr", merge(one("phr", "_id", s(r, "_id")), r))), "modifyOPDPhr/");

        // patients
        on(r -> {
            JsonObject d = doc(s(r, "docId"));
            List<JsonObject> l = since(c("patients").stream().filter(p -> mine(p, d)).collect(Collectors.toList()), s(r, "lastSyncTime"));
            return o("data", page(l, i(r, "skip", 0), i(r, "limit", l.size())).stream().map(this::view).collect(Collectors.toList()),
                    "lastSyncTime", now(), "count", l.size());
        }, "docPatient4/");
        on(r -> pats(find("patients", "_id", s(r, "id"))), "patient/");
        on(r -> {
            List<?> ids = r.has("patIdList") ? gson.fromJson(r.get("patIdList"), List.class) : new ArrayList<>();
            return pats(c("patients").stream().filter(p -> ids.contains(s(p, "_id"))).collect(Collectors.toList()));
        }, "patientsbyIdList/");
        on(r -> pats(c("patients").stream().filter(p -> inHosp(p, s(r, "hospId")) && (has(p, s(r, "search"), "name", "phone")
                || objs(p.get("hospitals")).stream().anyMatch(h -> has(h, s(r, "search"), "hospPatId")))).collect(Collectors.toList())), "anyPatient/");
        on(r -> {
            JsonObject h = r.getAsJsonObject("hospital");
            r.remove("hospital");
            r.remove("doctor");
            JsonObject p = merge(one("patients", "_id", s(r, "_id")), r);
            JsonObject ph = h == null ? null : objs(p.get("hospitals")).stream().filter(x -> same(x, h, "hospId")).findFirst().orElse(null);
            if (h != null && ph == null) {
                if (s(h, "hospPatId") == null) h.addProperty("hospPatId", s(h, "hospId") + "-" + (c("patients").size() + 1));
                arr(p, "hospitals").add(h);
            } else if (ph != null && s(h, "hospPatId") != null && !s(h, "hospPatId").isEmpty()) ph.add("hospPatId", h.get("hospPatId"));
            return ok("data", put("patients", p));
        }, "patientSave/");
        on(r -> {
            JsonObject p = one("patients", "_id", s(r, "patId"));
            notes(p, r);
            return ok("data", view(p));
        }, "savePatientDH/");
        on(r -> ok("data", put("patients", copy(one("patients", "_id", s(r, "_id")), r, "vaccinationChart"))), "updateVaccination/");
        on(r -> ok("data", c("patients").stream().filter(p -> inHosp(p, s(r, "hospId"))
                && objs(p.get("vaccinationChart")).stream().anyMatch(v -> eq(v, "status", "PENDING"))).collect(Collectors.toList())), "pendingVaccinations/");
        on(r -> {
            List<JsonObject> l = find("patients", "phone", s(r, "oldAccount"));
            for (JsonObject p : l) put("patients", copy(p, o("phone", s(r, "newAccount"), "accountId", s(r, "newAccount")), "phone", "accountId"));
            return l.isEmpty() ? err(8200, "Patient not found") : ok();
        }, "patientAccountMigrate/");
        on(r -> {
            JsonObject p = one("patients", "_id", s(r, "patId"));
            JsonArray a = arr(fav(p, s(r, "docId")), s(r, "type"));
            for (JsonObject h : objs(a))
                if (same(h, r, "_id")) {
                    if (r.has("newdata")) h.addProperty("info", s(r, "newdata"));
                    else a.remove(h);
                }
            put("patients", p);
            return ok();
        }, "modifyPhrHistory/");

        // drugs and templates of a doctor
        on(r -> ok("data", since(find("drugs", "docId", s(r, "docId")), s(r, "lastSyncTime")), "lastSyncTime", now()), "drug/");
        on(r -> {
            if (s(r, "drugRefId") == null) r.addProperty("drugRefId", id());
            return ok("data", put("drugs", r, "docId", "refName"));
        }, "drugAddData/");
        on(r -> {
            // stored as addDrug sends it (upper case, trimmed); the delete sends the name as the app keeps it
            if (s(r, "refName") != null) r.addProperty("refName", s(r, "refName").toUpperCase().trim());
            return del("drugs", "docId", "refName").run(r);
        }, "drugRemoveData/");
        on(r -> {
            for (JsonObject d : find("drugs", "docId", s(r, "docId"))) {
                if (eq(d, "refName", s(r, "oldName"))) d.addProperty("refName", s(r, "newName"));
                // the app shows and sends drug names upper case; a template keeps the case it was typed in
                objs(d.get("drugs")).stream().filter(x -> String.valueOf(s(x, "name")).equalsIgnoreCase(s(r, "oldName")))
                        .forEach(x -> x.addProperty("name", s(r, "newName")));
                touch(d);
            }
            return ok();
        }, "renameMedicineDrugRef/");
        text("obs", "obs", "observation/", "observationAddData/", "observationRemoveData/");
        text("notes", "notes", "patientNotes/", "patientNotesAddData/", "patientNotesRemoveData/");
        text("diag", "diagnostics", "diagnosticTemplate/", "addDiagnosticTemplate/", "RemoveDiagnosticTemplate/");
        for (String[] n : new String[][]{{"freq", "drugFrequency/", "drugFrequencyAddData/"}, {"dur", "drugDuration/", "drugDurationAddData/"}}) {
            on(r -> ok("data", find(n[0], "docId", s(r, "docId"))), n[1]);
            on(r -> ok("data", put(n[0], copy(r.getAsJsonObject(n[0]), r, "docId"), "docId", "name")), n[2]);
        }
        on(r -> {
            drop("freq", "docId", s(r, "docId"), "name", s(r, "origName") != null ? s(r, "origName") : s(r.getAsJsonObject("freq"), "name"));
            if (r.has("origName")) put("freq", copy(r.getAsJsonObject("freq"), r, "docId"), "docId", "name");
            return ok();
        }, "drugFrequencyRemoveData/", "drugFrequencyUpdateData/");
        on(r -> {
            String n = eq(r, "type", "DURATION") ? "dur" : "freq";
            drop(n, "docId", s(r, "docId"));
            for (JsonObject x : objs(r.get("list"))) put(n, copy(x, r, "docId"));
            return ok("data", o(n, find(n, "docId", s(r, "docId"))));
        }, "drugSetdDataFreqencyDuration/");
        on(keep("print", "docId", "optionFor"), "printOptionSet/");
        on(r -> ok("data", one("print", "docId", s(r, "docId"), "optionFor", s(r, "optionFor"))), "printOptionGet/");
        on(keep("templates", "hospId", "docId", "tempType"), "printTemplateSet/");
        on(r -> ok("data", find("templates", "hospId", s(r, "hospId")).stream().filter(o -> eq(o, "docId", s(r, "docId")) || eq(o, "docId", "ANY"))
                .collect(Collectors.toList())), "printTemplateGetAll/");
        on(keep("reports"), "addPatMedicalCerti/");
        on(r -> ok("data", find("reports", "patId", s(r, "patId"))), "getPatMedicalCerti/");

        // vitals and lab tests
        on(r -> ok("data", find("vitalTemplates", "id", s(r, "docId"))), "doctorVitalTemplate/");
        on(keep("vitalTemplates", "id", "vitalName"), "addVitalTemplate/");
        on(del("vitalTemplates", "id", "vitalName"), "removeVitalTemplate/");
        on(r -> ok("data", since(find("vitals", "patId", s(r, "patId")), s(r, "lastSyncTime")), "syncTime", now()), "patientVitalSign/");
        on(keep("vitals", "patId", "measureDate"), "patientVitalSignUpdate/");
        on(r -> ok("data", find("labTemplates", "labId", s(r, "labId"))), "labTest/");
        on(r -> {
            if (s(r, "created") == null) r.addProperty("created", now());
            return ok("data", put("labTests", r));
        }, "patientLabTestAddData/");
        // an update changes the fields sent and keeps the rest of the record
        on(r -> ok("data", put("labTests", merge(one("labTests", "_id", s(r, "_id")), r))), "patientLabTestUpdateData/");
        on(r -> ok("data", since(find("labTests", "patId", s(r, "patId")), s(r, "lastSyncTime")), "syncTime", now()), "patientLabTest/");

        // bills, credit, reports
        on(this::bill, "hospAddBillingData/");
        on(r -> ok("data", one("bills", "_id", s(r, "_id"))), "hospBillById/");
        on(r -> {
            put("bills", copy(one("bills", "_id", s(r, "_id")), o("reportStatus", "DELETED", "remarks", s(r, "remarks")), "reportStatus", "remarks"));
            for (JsonObject a : c("appointments"))
                for (JsonObject sl : objs(a.get("slots")))
                    if (eq(sl, "billId", s(r, "_id"))) {
                        for (String k : new String[]{"billId", "billConsFees", "billLogTime"}) sl.remove(k);
                        touch(a);
                    }
            return ok();
        }, "hospDeleteBillingData/");
        on(r -> ok("data", bills(r)), "hospGetBillingData/");
        on(r -> ok("data", billSummary(r)), "hospGetBillingSummary/");
        on(r -> ok("data", report(r)), "pharmaSummaryReports/");
        on(r -> {
            JsonObject h = hosp(s(r, "hospId")), pc = one("patCredits", "hospId", s(r, "hospId"), "patUser", s(r, "patPhone"));
            if (pc == null) c("patCredits").add(pc = o("hospId", s(r, "hospId"), "patUser", s(r, "patPhone"), "patCredit", 0));
            if (r.has("amount")) {
                double a = num(r, "amount");
                if (credit(h) >= 0 && credit(h) < a) return err(8300, "Not enough hospital credit");
                if (credit(h) >= 0) h.addProperty("credit", credit(h) - (int) Math.ceil(a));
                add(pc, "patCredit", a);
            }
            return ok("data", copy(o("hospCredit", credit(h)), pc, "hospId", "patCredit", "patUser"));
        }, "hospitalCredit/", "hospitalTransferCredit/");

        // chats
        on(r -> ok("data", since(find("chats", "docId", s(r, "docId")), s(r, "lastSyncTime")), "syncTime", now()), "chatDocMessageList/");
        on(r -> {
            JsonObject ch = one("chats", "chatId", s(r, "chatId"));
            ch.addProperty("readByDoctor", true);
            return ok("data", put("chats", ch, "chatId"));
        }, "chatMessage/");
        on(r -> {
            JsonObject ch = one("chats", "docId", s(r, "docId"), "patId", s(r, "patId")), p = one("patients", "_id", s(r, "patId"));
            if (ch == null) ch = put("chats", o("chatId", id(), "docId", s(r, "docId"), "patId", s(r, "patId"), "patName", s(p, "name"),
                    "patPhone", s(p, "phone"), "patAddress", s(p, "address"), "patGender", s(p, "gender"), "patDOB", s(p, "dob"),
                    "readByDoctor", true, "messages", new JsonArray()), "chatId");
            return ok("data", ch);
        }, "chatCreateSession/");
        on(r -> {
            JsonObject ch = one("chats", "chatId", s(r, "chatId"));
            JsonArray m = arr(ch, "messages");
            objs(m).stream().filter(x -> eq(x, "_id", s(r, "msgId"))).forEach(m::remove);
            return ok("data", put("chats", ch, "chatId"));
        }, "deleteMessage/");

        // pharmacy and common data of the hospital
        on(r -> ok("data", since(find("medicines", "hospId", s(r, "hospId")), s(r, "lastSyncTime")), "syncTime", now()), "pharmaGetMedicine/");
        on(r -> {
            List<JsonObject> l = since(find("stock", "hospId", s(r, "hospId")), s(r, "lastSyncTime"));
            int skip = i(r, "skip", 0), limit = i(r, "limit", l.size());
            return ok("data", page(l, skip, limit), "syncTime", now(), "skip", skip, "limit", limit);
        }, "getpharmaAvailable2/");
        on(keep("medicines"), "pharmaAddMedicineByDr/");
        on(r -> {
            Set<String> known = find("drugs", "docId", s(r, "docId")).stream().map(d -> s(d, "refName")).collect(Collectors.toSet());
            return ok("data", find("medicines", "hospId", s(r, "hospId")).stream()
                    .filter(m -> !known.contains(String.valueOf(s(m, "medicineName")).toUpperCase().trim())).collect(Collectors.toList()));
        }, "pharmaNewPharmaMedicines/");
        on(r -> ok("data", find("sales", "hospId", s(r, "hospId"), "PatId", s(r, "PatId"))), "pharmaSalesForPatient/");
        on(r -> ok("data", find("commonData", "userId", s(r, "userId"), "datatype", s(r, "datatype"))), "genericGet/");

        // in-patients
        on(r -> ok("data", since(c("inpatients").stream().filter(p -> eq(p.getAsJsonObject("primaryDoctor"), "docId", s(r, "docId"))
                && (eq(r, "hospId", "ANY") || same(p, r, "hospId"))).collect(Collectors.toList()), s(r, "lastSyncTime")), "syncTime", now()), "IPgetHopsAllReservations/");
        on(r -> ok("data", o("rooms", find("rooms", "hospId", s(r, "hospId")))), "IPHospRoomTemplate/");
        on(r -> ok("data", o("services", find("services", "hospId", s(r, "hospId")))), "ipServiceRefGetData/");
        on(r -> ok("data", since(find("ipdrugs", "hospId", s(r, "hospId")), s(r, "lastSyncTime")), "syncTime", now()), "IPHospDrugTemplate/");
        on(keep("ipdrugs"), "ipAddNewDrugsToTemplate/");
        on(r -> {
            drop("ipdrugs", "_id", s(r, "id"));
            return ok();
        }, "ipdrugRemoveData/");
        ipList("ipfreq", "freq", "ipphrDrugFrequency/", "ipdrugFrequencyAddData/", "ipdrugFrequencyRemoveData/");
        ipList("ipdur", "dur", "ipphrDrugDuration/", "ipdrugDurationAddData/", "ipdrugDurationRemoveData/");
        on(r -> ok("data", find("cs", "hospId", s(r, "hospId"))), "ipGetCSTemplats/");
        on(keep("cs"), "ipCSAddData/");
        on(del("cs", "_id"), "ipCSDeleteData/");
        on(r -> {
            arr(ipPhr(s(r, "recordId")), r.has("phr") ? "phrs" : "vitals").add(r.has("phr") ? r.get("phr") : r.get("vital"));
            return ok();
        }, "ipAddPhr/", "IPaddVitals/");
        on(r -> ok("data", ipPhr(s(r, "recordId"))), "ipPHRData/");
    }

    /** Cancels an appointment day: deleted, every slot marked deleted. */
    void cancelDay(JsonObject a) {
        a.addProperty("isDeleted", true);
        objs(a.get("slots")).forEach(sl -> sl.addProperty("markDelete", true));
        touch(a);
    }

    JsonObject ipPhr(String recordId) {
        JsonObject p = one("ipphr", "masterRecordId", recordId);
        if (p == null) c("ipphr").add(p = o("masterRecordId", recordId, "phrs", new JsonArray(), "vitals", new JsonArray()));
        return p;
    }
}
