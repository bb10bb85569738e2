// Stand-in for the school's ERP server that the app talks to (index.php/user/login/* and
// index.php/core/api/*), and for the Edviron gateway's collect request and return URL.
// Every answer is computed from stubs/server/erp-seed.json and the request; what the app sends is
// kept in memory for the rest of the run. Payments stay unpaid unless a test changes an order.
package erp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ErpServer {

    /** System property that overrides the seed file path. */
    public static final String SEED_PROPERTY = "erp.seed";

    private static final Locale EN = Locale.ENGLISH;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final Pattern REL_DAY = Pattern.compile("@([+-]?\\d+)( \\d{2}:\\d{2})?");
    private static final Pattern REL_YEAR = Pattern.compile("@year([+-]\\d+)?");

    private interface Handler {
        Object answer(Req r) throws Exception;
    }

    /** An answer with another HTTP status than 200 (the gateway's error shape). */
    private static final class Reply {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One request: its form fields (or query), uploaded files and Authorization header. */
    private static final class Req {
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();
        String auth = "";

        String p(String key) {
            String v = form.get(key);
            return v == null ? "" : v.trim();
        }
    }

    private final int port;
    private final JSONObject data;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> sent = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private HttpServer http;
    private int serial = 1;

    public ErpServer(int port) {
        this.port = port;
        String path = System.getProperty(SEED_PROPERTY, "stubs/server/erp-seed.json");
        try {
            data = (JSONObject) resolve(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the seed data " + path, e);
        }
        String u = "index.php/user/login/", a = "index.php/core/api/";
        // session, people
        routes.put(u + "currentversion", this::currentVersion);
        routes.put(u + "applogin", this::appLogin);
        routes.put(u + "studentlist", this::studentList);
        routes.put(u + "profile", this::profile);
        routes.put(a + "saveuserpic", this::saveUserPic);
        routes.put(u + "loginapp", this::loginPage);
        routes.put(u + "employeestudentlist", this::employeeStudentList);
        routes.put(u + "absenteeslist", this::absenteesList);
        // pickup, lunch
        routes.put(u + "Dismissal_settings", this::dismissalSettings);
        routes.put(u + "pickupstudentlist", this::pickupStudentList);
        routes.put(u + "pickuprequest", this::pickupRequest);
        routes.put(u + "requestlunch", this::requestLunch);
        // attendance, leave
        routes.put(a + "monthly_attdet", this::monthlyAttendance);
        routes.put(a + "student_attendance_view", this::attendancePage);
        routes.put(u + "leaveapplication", this::leaveApplication);
        routes.put(u + "leavecategorylist", this::leaveCategories);
        // classroom, timetable, exams
        routes.put(u + "viewtimetabledaywise", this::timetableDaywise);
        routes.put(u + "timetableday", this::timetableDay);
        routes.put(u + "classteacherdetails", this::classTeacher);
        routes.put(u + "mysubjects", this::mySubjects);
        routes.put(a + "zoom_meet_list", this::zoomMeetings);
        routes.put(u + "onlineclassuserlog", this::onlineClassLog);
        routes.put(u + "examlist", this::examList);
        routes.put(u + "academicperformance", this::reportCards);
        // assignments
        routes.put(u + "viewassignment", this::viewAssignments);
        routes.put(u + "courselistforemployee", this::employeeCourses);
        routes.put(u + "batchlist", this::batchList);
        routes.put(u + "subjectlistforassignment", this::assignmentSubjects);
        routes.put(u + "saveassignment", this::saveAssignment);
        // library
        routes.put(u + "bookissuedetails", this::bookIssues);
        routes.put(u + "bookcategorylist", this::bookCategories);
        routes.put(u + "booklistcategorywise", this::booksOfCategory);
        routes.put(u + "bookrequest", this::bookRequest);
        // events, transport
        routes.put(u + "viewevent", this::events);
        routes.put(u + "transportdetails", this::transportDetails);
        routes.put(u + "trackingdetails", this::trackingDetails);
        routes.put(u + "vehicletracking", this::vehicleTracking);
        // notifications, news, circulars, e-mail
        routes.put(a + "user_alerts", this::userAlerts);
        routes.put(a + "update_read_status", this::updateReadStatus);
        routes.put(a + "alerts_unread_count", this::unreadCount);
        routes.put(u + "newsfeeds", this::newsFeeds);
        routes.put(u + "newsfeedsdetails", this::newsDetails);
        routes.put(u + "circulardetails", this::circulars);
        routes.put(u + "circulardetails1", this::circularDetails);
        routes.put(u + "emailinbox", this::emailInbox);
        routes.put(u + "emailinboxdetails", this::emailDetails);
        routes.put(u + "emailpopulate", this::emailRecipients);
        routes.put(u + "emailcreate", this::emailCreate);
        // fees, payments
        routes.put(u + "feepaiddetails", this::feeReceipts);
        routes.put(a + "feetermlist", this::feeTerms);
        routes.put(u + "feedetails", this::feeDetails);
        routes.put(a + "pg_details", this::pgDetails);
        routes.put(u + "onlinepaymentdetails", this::trakNPayDetails);
        routes.put(u + "saveonlinepaymentdetails", this::saveFeeOrder);
        routes.put(u + "tranknpayresponse", this::trakNPayResponse);
        // wallet, canteen
        routes.put(a + "wallet_details", this::walletDetails);
        routes.put(a + "wallet_transactions", this::walletTransactions);
        routes.put(a + "Canteen_Onlinepaymentdetails", this::pgDetails);
        routes.put(a + "Wallet_onlinerequest", this::walletTopUpOrder);
        routes.put(a + "canteen_category_list", this::canteenCategories);
        routes.put(a + "canteen_order", this::canteenOrder);
        // Edviron gateway (payment_request_link = baseUrl() + "edviron")
        routes.put("edviron/erp/create-collect-request", r -> collectRequest(r, false));
        routes.put("edviron/erp/v2/create-collect-request", r -> collectRequest(r, true));
        routes.put("edviron/return", this::edvironReturn);
    }

    // ---------------------------------------------------------------- public API

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The live seed data: tests may read it or change it (version, account_status, pg_active ...). */
    public JSONObject data() {
        return data;
    }

    /** The forms received so far by an endpoint (its last path segment, e.g. "leaveapplication"). */
    public synchronized List<Map<String, String>> sent(String endpoint) {
        return new ArrayList<>(sent.getOrDefault(endpoint, Collections.emptyList()));
    }

    public static void main(String[] args) throws Exception {
        ErpServer server = new ErpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("ERP stand-in serving at " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("files/")) {
                    String name = path.substring(6);
                    byte[] bytes = uploads.containsKey(name) ? uploads.get(name) : generatedFile(name);
                    sendBytes(ex, 200, contentType(name), bytes);
                    return;
                }
                if (path.startsWith("edviron/pay/")) {
                    send(ex, 200, HTML, payPage(path.substring(12)));
                    return;
                }
                Handler handler = routes.get(path);
                if (handler == null) {
                    send(ex, 404, JSON, no("Unknown endpoint").toString());
                    return;
                }
                Req r = parse(ex, body);
                Map<String, String> copy = new LinkedHashMap<>(r.form);
                copy.putAll(r.fileNames);
                sent.computeIfAbsent(path.substring(path.lastIndexOf('/') + 1), k -> new ArrayList<>()).add(copy);
                Object out = handler.answer(r);
                if (out instanceof Reply) send(ex, ((Reply) out).code, JSON, json(((Reply) out).body));
                else if (out instanceof String) send(ex, 200, HTML, (String) out);
                else send(ex, 200, JSON, json(out));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON, "{\"sts\":\"0\",\"msg\":\"Server error\"}");
        }
    }

    /** JSON text without the "\\/" escapes of Android's org.json (they are optional in JSON). */
    private static String json(Object o) {
        return o.toString().replace("\\/", "/");
    }

    private void send(HttpExchange ex, int code, String type, String text) throws IOException {
        sendBytes(ex, code, type, text.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Req parse(HttpExchange ex, byte[] body) throws Exception {
        Req r = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, r.form);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        r.auth = auth == null ? "" : auth.trim();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(EN).startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(type), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.form);
        }
        return r;
    }

    private static void parseForm(String text, Map<String, String> form) throws Exception {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String boundary(String type) {
        String b = type.substring(type.toLowerCase(EN).indexOf("boundary=") + 9);
        if (b.contains(";")) b = b.substring(0, b.indexOf(';'));
        return b.trim().replace("\"", "");
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerAttr(head, "name"), fileName = headerAttr(head, "filename");
            if (name != null && fileName != null) {
                r.files.put(name, content);
                r.fileNames.put(name, fileName);
            } else if (name != null) {
                r.form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerAttr(String head, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- seed helpers

    /** Turns the seed's relative dates ("@-3", "@+2 10:15", "@year+1") into real ones. */
    private static Object resolve(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            o.keys().forEachRemaining(keys::add);
            for (String k : keys) o.put(k, resolve(o.get(k)));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, resolve(a.get(i)));
        } else if (v instanceof String) {
            Matcher m = REL_DAY.matcher((String) v);
            if (m.matches()) return LocalDate.now().plusDays(Long.parseLong(m.group(1))) + (m.group(2) == null ? "" : m.group(2));
            m = REL_YEAR.matcher((String) v);
            if (m.matches()) return String.valueOf(Year.now().getValue() + (m.group(1) == null ? 0 : Integer.parseInt(m.group(1))));
        }
        return v;
    }

    private JSONObject school() throws Exception {
        return data.getJSONObject("school");
    }

    private List<JSONObject> list(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(name);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject find(String name, String key, String value) throws Exception {
        for (JSONObject o : list(name)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    private String nextId(String name, String key) throws Exception {
        int max = 0;
        for (JSONObject o : list(name)) max = Math.max(max, o.optInt(key, 0));
        return String.valueOf(max + 1);
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject ok(Object rlt) throws Exception {
        return new JSONObject().put("sts", "1").put("msg", "").put("rlt", rlt);
    }

    private static JSONObject done(String msg) throws Exception {
        return new JSONObject().put("sts", "1").put("msg", msg);
    }

    private static JSONObject no(String msg) throws Exception {
        return new JSONObject().put("sts", "0").put("msg", msg);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** HTML as plain text, for list rows that show it in a text view. */
    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private static String money(double v) {
        return String.format(EN, "%.2f", v);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    // ---------------------------------------------------------------- dates

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static LocalDate date(String s, String pattern) {
        try {
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(pattern, EN));
        } catch (Exception e) {
            return null;
        }
    }

    private static String fmt(LocalDate d, String pattern) {
        return d == null ? "" : d.format(DateTimeFormatter.ofPattern(pattern, EN));
    }

    /** Seed or stored date ("yyyy-MM-dd") in the given pattern; "" when empty. */
    private static String fmt(String seedDate, String pattern) {
        return fmt(date(seedDate), pattern);
    }

    /** Seed or stored date-time ("yyyy-MM-dd HH:mm") as "dd-MM-yyyy hh:mm a". */
    private static String dateTime(String seed) {
        try {
            return LocalDateTime.parse(seed, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", EN))
                    .format(DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", EN));
        } catch (Exception e) {
            return seed;
        }
    }

    private static String nowStamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", EN));
    }

    private static boolean weekend(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    private static boolean within(LocalDate d, String from, String to) {
        LocalDate f = date(from), t = date(to);
        return f != null && t != null && !d.isBefore(f) && !d.isAfter(t);
    }

    // ---------------------------------------------------------------- people

    /** The users entry of the request's username, checked against its password where one is sent. */
    private JSONObject user(Req r) throws Exception {
        JSONObject u = find("users", "username", r.p("username"));
        if (u == null) return null;
        if (r.form.containsKey("password") && !u.getString("password").equals(r.form.get("password"))) return null;
        return u;
    }

    /** The person a request is about: the student or employee logged in, or a guardian's chosen child. */
    private JSONObject actor(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return null;
        String role = u.getString("role"), id = u.getString("id");
        if (role.equals("guardian")) {
            JSONObject g = find("guardians", "id", id);
            String sid = r.p("studentid");
            return g != null && contains(g.optJSONArray("children"), sid) ? find("students", "id", sid) : null;
        }
        return find(role.equals("employee") ? "employees" : "students", "id", id);
    }

    /** A guardian's children, or the student themself. */
    private List<JSONObject> ownStudents(JSONObject u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if (u.getString("role").equals("guardian")) {
            JSONArray ids = find("guardians", "id", u.getString("id")).getJSONArray("children");
            for (int i = 0; i < ids.length(); i++) out.add(find("students", "id", ids.getString(i)));
        } else if (u.getString("role").equals("student")) {
            out.add(find("students", "id", u.getString("id")));
        }
        return out;
    }

    private JSONObject person(String id) throws Exception {
        JSONObject p = find("students", "id", id);
        if (p == null) p = find("employees", "id", id);
        if (p == null) p = find("guardians", "id", id);
        return p;
    }

    private static boolean isStudent(JSONObject p) {
        return p.has("batchid");
    }

    private static boolean isEmployee(JSONObject p) {
        return p.has("employee_code");
    }

    private static String email(JSONObject p) {
        return p.has("employee_email") ? p.optString("employee_email") : p.has("st_email") ? p.optString("st_email") : p.optString("email");
    }

    private String batchName(String batchId) throws Exception {
        JSONObject b = find("batches", "batchid", batchId);
        return b == null ? "" : b.getString("batchname");
    }

    private String courseName(String batchId) throws Exception {
        JSONObject b = find("batches", "batchid", batchId);
        JSONObject c = b == null ? null : find("courses", "courseid", b.getString("courseid"));
        return c == null ? "" : c.getString("coursename");
    }

    /** The batches of a student, or those an employee teaches or is class teacher of. */
    private Set<String> batchesOf(JSONObject p) throws Exception {
        Set<String> out = new LinkedHashSet<>();
        if (isStudent(p)) {
            out.add(p.getString("batchid"));
            return out;
        }
        for (JSONObject s : list("subjects")) if (s.getString("teacher").equals(p.getString("id"))) out.add(s.getString("batchid"));
        for (JSONObject b : list("batches")) if (b.optString("class_teacher").equals(p.getString("id"))) out.add(b.getString("batchid"));
        return out;
    }

    /** Subjects a student learns or an employee teaches. */
    private List<JSONObject> subjectsOf(JSONObject p) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list("subjects")) {
            if (isStudent(p) ? s.getString("batchid").equals(p.getString("batchid")) : s.getString("teacher").equals(p.getString("id"))) out.add(s);
        }
        return out;
    }

    private List<JSONObject> studentsOf(JSONObject employee) throws Exception {
        Set<String> batches = batchesOf(employee);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list("students")) if (batches.contains(s.getString("batchid"))) out.add(s);
        return out;
    }

    private JSONObject studentRow(JSONObject st) throws Exception {
        JSONObject s = school();
        String batch = st.getString("batchid");
        return new JSONObject().put("name", st.getString("name")).put("course", courseName(batch)).put("batch", batchName(batch))
                .put("img_url", st.getString("photo")).put("std_id", st.getString("id"))
                .put("start_yr", s.getString("start_yr")).put("end_yr", s.getString("end_yr")).put("adm_no", st.getString("st_admissionno"));
    }

    // ---------------------------------------------------------------- session, people

    private Object currentVersion(Req r) throws Exception {
        if (user(r) == null) return no("Invalid user");
        JSONObject s = school();
        return new JSONObject().put("sts", "1").put("msg", "").put("type", r.p("type")).put("version", s.getString("version"))
                .put("iscritical", s.getBoolean("iscritical")).put("account_status", s.getInt("account_status"));
    }

    private Object appLogin(Req r) throws Exception {
        JSONObject u = find("users", "username", r.p("username"));
        if (u == null || !u.getString("password").equals(r.form.get("password"))) return no("Invalid username or password");
        JSONObject s = school(), p = person(u.getString("id"));
        String[] keys = isStudent(p) ? new String[]{"st_email", "st_phone", "st_city", "st_state", "st_pincode", "st_country"}
                : isEmployee(p) ? new String[]{"employee_email", "employee_mobile", "employee_city", "employee_state", "employee_pincode", "employee_country"}
                : new String[]{"email", "mobile", "city", "state", "zipcode", "country"};
        JSONObject rlt = new JSONObject().put("login", u.getString("role")).put("user_name", p.getString("name"))
                .put("user_email", p.optString(keys[0])).put("user_mobile", p.optString(keys[1])).put("user_city", p.optString(keys[2]))
                .put("user_state", p.optString(keys[3])).put("user_zipcode", p.optString(keys[4])).put("user_country", p.optString(keys[5]))
                .put("school_name", s.getString("name")).put("school_logo", s.getString("logo"))
                .put("school_facebook", s.getString("facebook")).put("school_twitter", s.getString("twitter"))
                .put("school_youtube", s.getString("youtube")).put("school_website", s.getString("website"))
                .put("foodorderbutton", s.getBoolean("foodorderbutton")).put("canteenbutton", s.getBoolean("canteenbutton"))
                .put("pickupbutton", s.getBoolean("pickupbutton"))
                .put("start_yr", s.getString("start_yr")).put("end_yr", s.getString("end_yr"));
        if (isStudent(p)) {
            rlt.put("studentid", p.getString("id")).put("student_name", p.getString("name"))
                    .put("student_image", p.getString("photo")).put("student_admissionno", p.getString("st_admissionno"));
        }
        return new JSONObject().put("sts", "1").put("msg", "Welcome " + p.getString("name")).put("rlt", rlt);
    }

    private Object studentList(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null || !u.getString("role").equals("guardian")) return no("No students for this user");
        JSONArray rows = new JSONArray();
        for (JSONObject st : ownStudents(u)) rows.put(studentRow(st));
        return ok(rows);
    }

    private Object profile(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONObject out = new JSONObject();
        List<String> keys = new ArrayList<>();
        p.keys().forEachRemaining(keys::add);
        for (String k : keys) {
            if (!Arrays.asList("id", "batchid", "route", "photo").contains(k)) out.put(k, p.get(k));
        }
        if (isStudent(p)) out.put("course", courseName(p.getString("batchid"))).put("batch", batchName(p.getString("batchid")));
        out.put("proflie_pic", p.getString("photo")).put("userpic_upload", school().getBoolean("userpic_upload"));
        return ok(new JSONArray().put(out));
    }

    private Object saveUserPic(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        if (!school().getBoolean("userpic_upload")) return no("Photo upload is not allowed");
        if (r.files.isEmpty()) return no("No image received");
        String part = r.files.containsKey("attachment") ? "attachment" : r.files.keySet().iterator().next();
        byte[] bytes = r.files.get(part);
        if (bytes.length == 0) return no("The image is empty");
        String original = r.fileNames.get(part), ext = "jpg";
        if (original.contains(".")) ext = original.substring(original.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
        String name = "photo-" + p.getString("id") + "-" + (serial++) + "." + (ext.isEmpty() ? "jpg" : ext.toLowerCase(EN));
        uploads.put(name, bytes);
        p.put("photo", "{base}files/" + name);
        return new JSONObject().put("sts", "1").put("msg", "Profile picture updated").put("url", "{base}files/" + name);
    }

    /** The ERP portal page that the app opens in a WebView with a POST of the credentials. */
    private Object loginPage(Req r) throws Exception {
        JSONObject u = user(r);
        String school = esc(school().getString("name"));
        if (u == null || !r.form.containsKey("password")) {
            return "<html><body><h2>" + school + "</h2><p>Login failed: invalid username or password.</p></body></html>";
        }
        JSONObject p = u.getString("role").equals("guardian") && actor(r) != null ? actor(r) : person(u.getString("id"));
        String line = isStudent(p) ? "<p>" + esc(courseName(p.getString("batchid")) + " - " + batchName(p.getString("batchid"))) + "</p>" : "";
        return "<html><body><h2>" + school + " ERP</h2><p>Welcome, " + esc(person(u.getString("id")).getString("name"))
                + " (" + esc(u.getString("role")) + ")</p>" + (p != null ? "<p>" + esc(p.getString("name")) + "</p>" + line : "") + "</body></html>";
    }

    private Object employeeStudentList(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Only employees have a student list");
        JSONArray rows = new JSONArray();
        for (JSONObject st : studentsOf(p)) {
            rows.put(new JSONObject().put("name", st.getString("name")).put("course", courseName(st.getString("batchid")))
                    .put("batch", batchName(st.getString("batchid"))).put("adm_no", st.getString("st_admissionno")).put("img_url", st.getString("photo")));
        }
        return ok(rows);
    }

    private Object absenteesList(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Only employees have an absentees list");
        LocalDate today = LocalDate.now();
        JSONArray rows = new JSONArray();
        for (JSONObject st : studentsOf(p)) {
            JSONObject day = dayType(st, today);
            if (day == null || !(day.getString("type").equals("absent") || day.getString("type").equals("leave"))) continue;
            rows.put(new JSONObject().put("name", st.getString("name")).put("course", courseName(st.getString("batchid")))
                    .put("batch", batchName(st.getString("batchid"))).put("date", fmt(today, "dd-MM-yyyy"))
                    .put("reason", day.getString("type").equals("leave") ? "Leave: " + day.getString("description") : day.getString("description")));
        }
        return ok(rows);
    }

    // ---------------------------------------------------------------- pickup, lunch

    private Object dismissalSettings(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        return new JSONObject().put("sts", "1").put("msg", "").put("settings", data.getJSONObject("dismissal").getJSONArray("settings"));
    }

    private String pickupStatus(String studentId) throws Exception {
        return data.getJSONObject("dismissal").getJSONObject("status").optString(studentId, "No Request");
    }

    private Object pickupStudentList(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (JSONObject st : ownStudents(u)) rows.put(studentRow(st).put("status", pickupStatus(st.getString("id"))));
        return ok(rows);
    }

    private Object pickupRequest(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return no("Invalid user");
        JSONObject child = null;
        for (JSONObject st : ownStudents(u)) if (st.getString("id").equals(r.p("studentid")) || u.getString("role").equals("student")) child = st;
        if (child == null) return no("Student not found");
        JSONObject settings = data.getJSONObject("dismissal").getJSONArray("settings").optJSONObject(0);
        if (settings == null || !settings.optBoolean("isActive", false)) {
            String msg = settings == null ? "" : settings.optString("message");
            return no(msg.isEmpty() ? "Pickup requests are closed now" : msg);
        }
        if (pickupStatus(child.getString("id")).equals("Pending")) return no("A pickup request for " + child.getString("name") + " is already pending");
        data.getJSONObject("dismissal").getJSONObject("status").put(child.getString("id"), "Pending");
        return done("Pickup request sent");
    }

    private Object requestLunch(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        LocalDate d = date(r.p("date"));
        if (d == null) return no("Invalid date");
        if (d.isBefore(LocalDate.now())) return no("Lunch cannot be ordered for a past date");
        for (JSONObject o : list("lunch_orders")) {
            if (o.getString("person").equals(p.getString("id")) && o.getString("date").equals(d.toString())) {
                return no("Lunch is already ordered for " + fmt(d, "dd-MM-yyyy"));
            }
        }
        data.getJSONArray("lunch_orders").put(new JSONObject().put("person", p.getString("id")).put("date", d.toString()).put("ordered_at", nowStamp()));
        return done("Lunch ordered for " + p.getString("name") + " on " + fmt(d, "dd-MM-yyyy"));
    }

    // ---------------------------------------------------------------- attendance, leave

    /** What a day was for a person: the seed's record, a holiday, a granted leave, or present on a past school day. */
    private JSONObject dayType(JSONObject p, LocalDate d) throws Exception {
        String id = p.getString("id");
        for (JSONObject a : list("attendance")) {
            if (a.getString("person").equals(id) && a.getString("date").equals(d.toString())) {
                return new JSONObject().put("type", a.getString("type")).put("description", a.optString("description"));
            }
        }
        for (JSONObject e : list("events")) {
            if (e.optBoolean("is_holiday") && within(d, e.getString("start"), e.getString("end"))) {
                return new JSONObject().put("type", "holiday").put("description", e.getString("name"));
            }
        }
        if (weekend(d)) return null;
        for (JSONObject l : list("leaves")) {
            if (l.getString("person").equals(id) && l.optString("status").equals("approved") && within(d, l.getString("from"), l.getString("to"))) {
                return new JSONObject().put("type", "leave").put("description", l.optString("reason"));
            }
        }
        LocalDate start = date(school().getString("session_start"));
        if (start != null && !d.isBefore(start) && !d.isAfter(LocalDate.now())) return new JSONObject().put("type", "present").put("description", "");
        return null;
    }

    private Object monthlyAttendance(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        int month = (int) number(r.p("month")), year = (int) number(r.p("year"));
        if (month < 1 || month > 12 || year < 1900) return no("Invalid month");
        JSONArray rows = new JSONArray();
        for (LocalDate d = LocalDate.of(year, month, 1); d.getMonthValue() == month; d = d.plusDays(1)) {
            JSONObject t = dayType(p, d);
            if (t != null) rows.put(t.put("date", d.toString()));
        }
        int total = 0, present = 0;
        LocalDate start = date(school().getString("session_start"));
        for (LocalDate d = start; d != null && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
            JSONObject t = dayType(p, d);
            if (t == null || t.getString("type").equals("holiday")) continue;
            total++;
            if (t.getString("type").equals("present")) present++;
        }
        JSONObject summary = new JSONObject().put("total_days", String.valueOf(total)).put("total_days_present", String.valueOf(present))
                .put("att_percent", total == 0 ? "0%" : String.format(EN, "%.1f%%", present * 100.0 / total));
        return ok(rows).put("summary", summary);
    }

    /** Attendance as a web page (opened in a WebView with a POST of the credentials). */
    private Object attendancePage(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return "<html><body><p>Invalid user</p></body></html>";
        LocalDate now = LocalDate.now();
        StringBuilder sb = new StringBuilder("<html><body><h3>").append(esc(p.getString("name"))).append(" - ")
                .append(fmt(now, "MMMM yyyy")).append("</h3><table border=\"1\"><tr><th>Date</th><th>Status</th><th>Remark</th></tr>");
        for (LocalDate d = now.withDayOfMonth(1); d.getMonth() == now.getMonth(); d = d.plusDays(1)) {
            JSONObject t = dayType(p, d);
            if (t != null) {
                sb.append("<tr><td>").append(fmt(d, "dd-MM-yyyy")).append("</td><td>").append(t.getString("type"))
                        .append("</td><td>").append(esc(t.getString("description"))).append("</td></tr>");
            }
        }
        return sb.append("</table></body></html>").toString();
    }

    private Object leaveApplication(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        LocalDate from = date(r.p("fromdate"), "d-M-yyyy"), to = date(r.p("todate"), "d-M-yyyy");
        if (from == null || to == null || to.isBefore(from)) return no("Invalid dates");
        if (r.p("reason").isEmpty()) return no("Reason is required");
        String category = r.p("leavecategoryid");
        if (isEmployee(p) && find("leave_categories", "leavecategoryid", category) == null) return no("Select a leave category");
        for (JSONObject l : list("leaves")) {
            LocalDate f = date(l.getString("from")), t = date(l.getString("to"));
            if (l.getString("person").equals(p.getString("id")) && f != null && t != null && !from.isAfter(t) && !to.isBefore(f)) {
                return new JSONObject().put("sts", "2").put("msg", "Leave already applied for these dates");
            }
        }
        data.getJSONArray("leaves").put(new JSONObject().put("person", p.getString("id")).put("from", from.toString()).put("to", to.toString())
                .put("reason", r.p("reason")).put("leavecategoryid", category).put("status", "approved").put("applied_on", nowStamp()));
        return done("Leave applied");
    }

    private Object leaveCategories(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Leave categories are for employees");
        return ok(data.getJSONArray("leave_categories"));
    }

    // ---------------------------------------------------------------- classroom, timetable, exams

    /** Timetable periods of a student's batch, or of the subjects an employee teaches, in seed order. */
    private List<JSONObject> periodsOf(JSONObject p, String day) throws Exception {
        List<String> subjects = new ArrayList<>();
        for (JSONObject s : subjectsOf(p)) subjects.add(s.getString("subjectid"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : list("timetable")) {
            if (t.getString("day").equals(day) && subjects.contains(t.getString("subjectid"))) out.add(t);
        }
        return out;
    }

    private Object timetableDaywise(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONObject days = new JSONObject();
        for (String day : DAYS) {
            JSONArray rows = new JSONArray();
            for (JSONObject t : periodsOf(p, day)) {
                JSONObject s = find("subjects", "subjectid", t.getString("subjectid"));
                JSONObject row = new JSONObject().put("sub_code", s.getString("sub_code")).put("subject", s.getString("name"))
                        .put("start_tym", t.getString("start")).put("end_tym", t.getString("end"));
                if (isEmployee(p)) row.put("course", courseName(s.getString("batchid"))).put("batch", batchName(s.getString("batchid")));
                else row.put("employee", person(s.getString("teacher")).getString("name"));
                if (t.has("class_url")) row.put("class_url", t.getString("class_url"));
                rows.put(row);
            }
            if (rows.length() > 0) days.put(day, rows);
        }
        return ok(days);
    }

    private Object timetableDay(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (String day : DAYS) {
            Set<String> names = new LinkedHashSet<>();
            for (JSONObject t : periodsOf(p, day)) names.add(find("subjects", "subjectid", t.getString("subjectid")).getString("name"));
            if (!names.isEmpty()) rows.put(new JSONObject().put("day", "\"" + day + "\"").put("subject", String.join(", ", names)));
        }
        return ok(rows);
    }

    private Object classTeacher(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        JSONObject b = find("batches", "batchid", p.getString("batchid"));
        JSONObject t = b == null ? null : person(b.optString("class_teacher"));
        if (t == null) return no("No class teacher assigned");
        return ok(new JSONArray().put(new JSONObject().put("name", t.getString("name")).put("email", t.getString("employee_email"))
                .put("phone", t.getString("employee_mobile")).put("photo", t.getString("photo"))));
    }

    private Object mySubjects(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (JSONObject s : subjectsOf(p)) {
            JSONObject t = person(s.getString("teacher"));
            rows.put(new JSONObject().put("subject", s.getString("name")).put("sub_code", s.getString("sub_code"))
                    .put("employee_name", t.getString("name")).put("employee_mobile", t.getString("employee_mobile")).put("employee_photo", t.getString("photo")));
        }
        return ok(rows);
    }

    private Object zoomMeetings(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        LocalDate d = date(r.p("date"), "yyyy-M-d");
        if (d == null) return no("Invalid date");
        List<String> subjects = new ArrayList<>();
        for (JSONObject s : subjectsOf(p)) subjects.add(s.getString("subjectid"));
        JSONArray rows = new JSONArray();
        for (JSONObject m : list("zoom_meetings")) {
            if (!m.getString("date").equals(d.toString()) || !subjects.contains(m.getString("subjectid"))) continue;
            rows.put(new JSONObject().put("subject", find("subjects", "subjectid", m.getString("subjectid")).getString("name"))
                    .put("topic", m.getString("topic")).put("userName", p.getString("name")).put("userEmail", email(p))
                    .put("password", m.getString("password")).put("meetingNumber", m.getString("meetingNumber"))
                    .put("start_time", m.getString("start_time")).put("duration", m.getString("duration")).put("role", isEmployee(p) ? 1 : 0));
        }
        return ok(rows);
    }

    private Object onlineClassLog(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        data.getJSONArray("online_class_log").put(new JSONObject().put("person", p.getString("id")).put("status", r.p("status")).put("time", nowStamp()));
        return done("Status saved");
    }

    private Object examList(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        Set<String> batches = batchesOf(p);
        List<JSONObject> exams = new ArrayList<>();
        for (JSONObject e : list("exams")) if (batches.contains(e.getString("batchid"))) exams.add(e);
        exams.sort(Comparator.comparing(e -> e.optString("date")));
        JSONArray rows = new JSONArray();
        for (JSONObject e : exams) {
            String name = e.getString("name") + (isEmployee(p) ? " - " + courseName(e.getString("batchid")) + " " + batchName(e.getString("batchid")) : "");
            rows.put(new JSONObject().put("name", name).put("date", fmt(e.getString("date"), "dd-MM-yyyy")).put("url", "{base}files/" + e.getString("file")));
        }
        return ok(rows);
    }

    private Object reportCards(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        JSONArray rows = new JSONArray();
        for (JSONObject c : list("report_cards")) {
            if (c.getString("student").equals(p.getString("id"))) rows.put(new JSONObject().put("name", c.getString("name")).put("url", "{base}files/" + c.getString("file")));
        }
        if (rows.length() == 0) return no("No report cards yet").put("result", rows);
        return new JSONObject().put("sts", "1").put("msg", "").put("result", rows);
    }

    // ---------------------------------------------------------------- assignments

    private Object viewAssignments(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        List<String> subjects = new ArrayList<>();
        for (JSONObject s : subjectsOf(p)) subjects.add(s.getString("subjectid"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : list("assignments")) {
            boolean mine = isStudent(p) ? a.getString("batchid").equals(p.getString("batchid"))
                    : subjects.contains(a.getString("subjectid")) || a.optString("created_by").equals(p.getString("id"));
            if (mine) found.add(a);
        }
        found.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("id")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject a : found) {
            String subject = find("subjects", "subjectid", a.getString("subjectid")).getString("name");
            if (isEmployee(p)) subject += " (" + courseName(a.getString("batchid")) + " - " + batchName(a.getString("batchid")) + ")";
            String link = a.optString("attachment");
            rows.put(new JSONObject().put("assignment_title", a.getString("title")).put("assignment_description", a.getString("description"))
                    .put("assignment_dateofsubmission", fmt(a.getString("date"), "dd-MM-yyyy")).put("subject", subject)
                    .put("attachment", link.isEmpty() ? "NIL" : link).put("filename", a.optString("filename")));
        }
        return ok(rows);
    }

    private Object employeeCourses(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Only employees have courses");
        Set<String> courses = new LinkedHashSet<>();
        for (JSONObject s : subjectsOf(p)) courses.add(find("batches", "batchid", s.getString("batchid")).getString("courseid"));
        JSONArray rows = new JSONArray();
        for (String c : courses) rows.put(new JSONObject().put("coursename", find("courses", "courseid", c).getString("coursename")).put("courseid", c));
        return ok(rows);
    }

    private Object batchList(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Only employees have batches");
        Set<String> batches = new LinkedHashSet<>();
        for (JSONObject s : subjectsOf(p)) {
            if (find("batches", "batchid", s.getString("batchid")).getString("courseid").equals(r.p("courseid"))) batches.add(s.getString("batchid"));
        }
        if (batches.isEmpty()) return no("No batches for this course");
        JSONArray table = new JSONArray();
        for (String b : batches) table.put(new JSONObject().put("batchname", batchName(b)).put("batchid", b));
        return ok(new JSONObject().put("table", table));
    }

    private Object assignmentSubjects(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Only employees have subjects");
        JSONArray rows = new JSONArray();
        for (JSONObject s : subjectsOf(p)) {
            if (s.getString("batchid").equals(r.p("batchid"))) rows.put(new JSONObject().put("subjectname", s.getString("name")).put("subjectid", s.getString("subjectid")));
        }
        return ok(rows);
    }

    private Object saveAssignment(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isEmployee(p)) return no("Only employees can create assignments");
        JSONObject s = find("subjects", "subjectid", r.p("subjectid"));
        JSONObject b = find("batches", "batchid", r.p("batchid"));
        if (s == null || b == null || !s.getString("teacher").equals(p.getString("id")) || !s.getString("batchid").equals(r.p("batchid"))
                || !b.getString("courseid").equals(r.p("courseid"))) {
            return no("Invalid course, batch or subject");
        }
        LocalDate d = date(r.p("date"), "yyyy-M-d");
        if (d == null) return no("Invalid date");
        if (r.p("title").isEmpty() || r.p("description").isEmpty()) return no("Title and description are required");
        String id = nextId("assignments", "id"), link = "", fileName = "";
        if (r.files.containsKey("attachment")) {
            fileName = r.fileNames.get("attachment");
            String name = "assignment-" + id + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            uploads.put(name, r.files.get("attachment"));
            link = "{base}files/" + name;
        }
        data.getJSONArray("assignments").put(new JSONObject().put("id", id).put("batchid", r.p("batchid")).put("subjectid", r.p("subjectid"))
                .put("title", r.p("title")).put("description", r.p("description")).put("date", d.toString())
                .put("attachment", link).put("filename", fileName).put("created_by", p.getString("id")));
        return done("Assignment created").put("id", id);
    }

    // ---------------------------------------------------------------- library

    private Object bookIssues(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        List<JSONObject> issues = new ArrayList<>();
        for (JSONObject i : list("book_issues")) if (i.getString("person").equals(p.getString("id"))) issues.add(i);
        issues.sort(Comparator.comparing((JSONObject i) -> i.optString("requested")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject i : issues) {
            JSONObject book = find("books", "libraryid", i.getString("libraryid"));
            rows.put(new JSONObject().put("bookname", book.getString("title")).put("isbnno", book.getString("isbn"))
                    .put("issudate", fmt(i.optString("issued"), "dd-MM-yyyy")).put("requesteddate", fmt(i.optString("requested"), "dd-MM-yyyy"))
                    .put("returndate", fmt(i.optString("due"), "dd-MM-yyyy")).put("status", i.optString("status"))
                    .put("book_status", i.getString("book_status")));
        }
        return ok(rows);
    }

    private Object bookCategories(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        return ok(data.getJSONArray("library_categories"));
    }

    private Object booksOfCategory(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (JSONObject b : list("books")) {
            if (!b.getString("categoryid").equals(r.p("bookcategoryid"))) continue;
            String due = "";
            for (JSONObject i : list("book_issues")) {
                if (i.getString("libraryid").equals(b.getString("libraryid")) && i.getString("book_status").equals("1") && i.optString("status").equals("notreturn")) {
                    due = fmt(i.optString("due"), "dd-MM-yyyy");
                }
            }
            rows.put(new JSONObject().put("libraryid", b.getString("libraryid")).put("librarybooks_author", b.getString("author"))
                    .put("librarybooks_isbn", b.getString("isbn")).put("due_date", due).put("librarybooks_title", b.getString("title"))
                    .put("librarybooks_lbookno", b.getString("lbookno")));
        }
        return ok(rows);
    }

    private Object bookRequest(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        if (find("books", "libraryid", r.p("libraryid")) == null) return no("Book not found");
        for (JSONObject i : list("book_issues")) {
            boolean open = i.getString("book_status").equals("2") || (i.getString("book_status").equals("1") && i.optString("status").equals("notreturn"));
            if (i.getString("person").equals(p.getString("id")) && i.getString("libraryid").equals(r.p("libraryid")) && open) {
                return no("This book is already requested or issued");
            }
        }
        data.getJSONArray("book_issues").put(new JSONObject().put("person", p.getString("id")).put("libraryid", r.p("libraryid"))
                .put("book_status", "2").put("status", "").put("requested", LocalDate.now().toString()).put("issued", "").put("due", ""));
        return done("Book request sent").put("rlt", new JSONArray());
    }

    // ---------------------------------------------------------------- events, transport

    private Object events(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        int month = (int) number(r.p("month")), year = (int) number(r.p("year"));
        if (month < 1 || month > 12 || year < 1900) return no("Invalid month");
        List<JSONObject> events = list("events");
        events.sort(Comparator.comparing((JSONObject e) -> e.optString("start")).thenComparingInt(e -> e.optInt("event_id")));
        JSONArray rows = new JSONArray();
        for (JSONObject e : events) {
            LocalDate from = date(e.getString("start")), to = date(e.getString("end"));
            for (LocalDate d = from; d != null && to != null && !d.isAfter(to); d = d.plusDays(1)) {
                if (d.getMonthValue() != month || d.getYear() != year) continue;
                rows.put(new JSONObject().put("event_id", e.getString("event_id")).put("event_date", d.toString())
                        .put("is_holiday", e.optBoolean("is_holiday") ? "is_holiday" : "").put("event_name", e.getString("name"))
                        .put("event_description", e.getString("description")));
            }
        }
        return ok(rows);
    }

    private List<JSONObject> routesOf(JSONObject p) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject route : list("routes")) if (!isStudent(p) || route.getString("route_code").equals(p.optString("route"))) out.add(route);
        return out;
    }

    private Object transportDetails(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (JSONObject route : routesOf(p)) {
            rows.put(new JSONObject().put("route_code", route.getString("route_code")).put("vehicle_no", route.getString("vehicle_no"))
                    .put("time", route.getString("time")).put("driver_phone", route.getString("driver_phone")).put("destination", route.getString("destination")));
        }
        return ok(rows);
    }

    private Object trackingDetails(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        return ok(school().getJSONArray("locations"));
    }

    private Object vehicleTracking(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        List<JSONObject> routes = routesOf(p);
        JSONObject pos = routes.isEmpty() ? null : data.getJSONObject("vehicle_positions").optJSONObject(routes.get(0).getString("vehicle_no"));
        if (pos == null) return no("No vehicle position").put("rlt", new JSONObject());
        return ok(new JSONObject().put("latitude", pos.getString("latitude")).put("longitude", pos.getString("longitude"))
                .put("vehicle_no", routes.get(0).getString("vehicle_no")));
    }

    // ---------------------------------------------------------------- notifications, news, circulars, e-mail

    private List<JSONObject> alertsOf(JSONObject p) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : list("notifications")) if (n.getString("person").equals(p.getString("id"))) out.add(n);
        out.sort(Comparator.comparing((JSONObject n) -> n.optString("datetrack")).reversed());
        return out;
    }

    private Object userAlerts(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (JSONObject n : alertsOf(p)) {
            rows.put(new JSONObject().put("alertid", n.getString("alertid")).put("type", n.getString("type")).put("subject", n.getString("subject"))
                    .put("description", n.getString("description")).put("datetrack", dateTime(n.getString("datetrack")))
                    .put("read_status", n.getString("read_status")).put("icon_url", "{base}files/icon-" + n.getString("type") + ".png")
                    .put("notice_id", n.optString("notice_id")));
        }
        return ok(rows);
    }

    private Object updateReadStatus(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        for (JSONObject n : alertsOf(p)) {
            if (n.getString("alertid").equals(r.p("alertid"))) {
                n.put("read_status", "1");
                return done("Marked as read");
            }
        }
        return no("Alert not found");
    }

    private Object unreadCount(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user").put("unread_count", 0);
        int count = 0;
        for (JSONObject n : alertsOf(p)) if (!n.getString("read_status").equals("1")) count++;
        return new JSONObject().put("sts", "1").put("msg", "").put("unread_count", count);
    }

    private Object newsFeeds(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        List<JSONObject> news = list("news");
        news.sort(Comparator.comparing((JSONObject n) -> n.optString("date")).reversed());
        int limit = r.p("limit").isEmpty() ? news.size() : (int) Math.max(0, Math.min(news.size(), number(r.p("limit"))));
        JSONArray rows = new JSONArray();
        for (JSONObject n : news.subList(0, limit)) {
            rows.put(new JSONObject().put("newsfeedsid", n.getString("newsfeedsid")).put("newsfeeds_title", n.getString("title"))
                    .put("newsfeeds_description", n.getString("description")).put("newsfeeds_image", n.getString("image"))
                    .put("newsfeeds_date", n.getString("date")));
        }
        return ok(rows);
    }

    private Object newsDetails(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        JSONObject n = find("news", "newsfeedsid", r.p("newsfeedsid"));
        if (n == null) return no("News not found");
        JSONArray attachments = n.getJSONArray("attachments");
        JSONObject row = new JSONObject().put("newsfeeds_title", n.getString("title")).put("newsfeeds_date", n.getString("date"))
                .put("newsfeeds_description", n.getString("description")).put("attachment_count", attachments.length())
                .put("newsfeeds_image", n.getString("image")).put("filename", n.getString("filename"));
        for (int i = 0; i < attachments.length(); i++) {
            row.put("attachment" + (i + 1) + "url", attachments.getJSONObject(i).getString("url"))
                    .put("attachment" + (i + 1), attachments.getJSONObject(i).getString("name"));
        }
        return ok(new JSONArray().put(row));
    }

    private JSONObject circularRow(JSONObject c, String none) throws Exception {
        String link = c.optString("attachment");
        return new JSONObject().put("circularid", c.getString("circularid")).put("circular_subject", c.getString("subject"))
                .put("circular_contents", c.getString("contents")).put("circular_date", fmt(c.getString("date"), "dd-MM-yyyy"))
                .put("circular_attachment", link.isEmpty() ? none : link).put("filename", c.optString("filename"));
    }

    private Object circulars(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        List<JSONObject> circulars = list("circulars");
        circulars.sort(Comparator.comparing((JSONObject c) -> c.optString("date")).reversed());
        JSONArray rows = new JSONArray();
        // the list shows the contents as plain text (the circular's own page shows the HTML)
        for (JSONObject c : circulars) rows.put(circularRow(c, "NIL").put("circular_contents", plain(c.getString("contents"))));
        return ok(rows);
    }

    private Object circularDetails(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        JSONObject c = find("circulars", "circularid", r.p("circularid"));
        if (c == null) return no("Circular not found");
        return ok(new JSONArray().put(circularRow(c, "")));
    }

    private JSONObject emailRow(JSONObject e) throws Exception {
        JSONObject from = person(e.getString("from"));
        String fromName = e.has("from_name") ? e.getString("from_name") : from == null ? e.getString("from") : from.getString("name");
        return new JSONObject().put("emailid", e.getString("emailid")).put("to_userid", e.getString("to")).put("from_userid", fromName)
                .put("email_subject", e.getString("subject")).put("email_content", e.getString("content")).put("email_time", dateTime(e.getString("time")));
    }

    private Object emailInbox(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        List<JSONObject> mails = new ArrayList<>();
        for (JSONObject e : list("emails")) if (e.getString("to").equals(p.getString("id"))) mails.add(e);
        mails.sort(Comparator.comparing((JSONObject e) -> e.optString("time")).reversed());
        JSONArray rows = new JSONArray();
        // the inbox shows the content as plain text (the mail's own page shows the HTML)
        for (JSONObject e : mails) rows.put(emailRow(e).put("email_content", plain(e.getString("content"))));
        return ok(rows);
    }

    private Object emailDetails(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONObject e = find("emails", "emailid", r.p("emailid"));
        if (e == null || !(e.getString("to").equals(p.getString("id")) || e.getString("from").equals(p.getString("id")))) return no("Mail not found");
        return ok(new JSONArray().put(emailRow(e)));
    }

    /** Recipients as "<id>-<address>": the staff, and for an employee the students too. */
    private Object emailRecipients(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        JSONArray rows = new JSONArray();
        for (JSONObject e : list("employees")) if (!e.getString("id").equals(p.getString("id"))) rows.put(e.getString("id") + "-" + email(e));
        if (isEmployee(p)) for (JSONObject s : list("students")) rows.put(s.getString("id") + "-" + email(s));
        return ok(rows);
    }

    private Object emailCreate(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null) return no("Invalid user");
        String to = r.p("touser");
        JSONObject recipient = person(to.contains("-") ? to.substring(0, to.indexOf('-')) : to);
        if (recipient == null || recipient.has("children") || recipient.getString("id").equals(p.getString("id"))) return no("Unknown recipient");
        if (r.p("subject").isEmpty() || r.p("description").isEmpty()) return no("Subject and message are required");
        String id = nextId("emails", "emailid");
        JSONObject u = user(r);
        String fromName = u.getString("role").equals("guardian") ? person(u.getString("id")).getString("name") + " (parent of " + p.getString("name") + ")" : p.getString("name");
        data.getJSONArray("emails").put(new JSONObject().put("emailid", id).put("from", p.getString("id")).put("from_name", fromName)
                .put("to", recipient.getString("id")).put("subject", r.p("subject")).put("content", r.p("description")).put("time", nowStamp()));
        return done("Mail sent to " + recipient.getString("name")).put("emailid", id);
    }

    // ---------------------------------------------------------------- fees, payments

    private Object feeReceipts(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        List<JSONObject> receipts = new ArrayList<>();
        for (JSONObject c : list("receipts")) if (c.getString("student").equals(p.getString("id"))) receipts.add(c);
        receipts.sort(Comparator.comparing((JSONObject c) -> c.optString("date")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject c : receipts) {
            rows.put(new JSONObject().put("date", fmt(c.getString("date"), "dd-MM-yyyy")).put("amount", c.getDouble("amount"))
                    .put("invoice", c.getString("invoice")).put("url", "{base}files/receipt-" + c.getString("invoice") + ".pdf")
                    .put("modeofpay", c.getString("modeofpay")));
        }
        if (rows.length() == 0) return no("No receipts").put("result", rows);
        return new JSONObject().put("sts", "1").put("msg", "").put("result", rows);
    }

    private Object feeTerms(Req r) throws Exception {
        JSONObject p = actor(r);
        String catShow = school().getString("cat_show");
        if (p == null || !isStudent(p)) return no("Invalid student").put("cat_show", catShow);
        Set<String> used = new LinkedHashSet<>();
        for (JSONObject f : list("fees")) if (f.getString("student").equals(p.getString("id"))) used.add(f.optString("termid"));
        JSONArray rows = new JSONArray();
        for (JSONObject t : list("fee_terms")) if (used.contains(t.optString("id"))) rows.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")));
        if (rows.length() == 0) return no("No fee terms").put("cat_show", catShow);
        return new JSONObject().put("sts", "1").put("msg", "").put("cat_show", catShow).put("result", rows);
    }

    private Object feeDetails(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        String term = r.p("termid");
        boolean allTerms = term.isEmpty() || term.equals("null");
        JSONArray rows = new JSONArray();
        double due = 0;
        for (JSONObject f : list("fees")) {
            if (!f.getString("student").equals(p.getString("id")) || (!allTerms && !f.optString("termid").equals(term))) continue;
            JSONArray table = new JSONArray(), seed = f.getJSONArray("table");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject row = seed.getJSONObject(i);
                LocalDate d = date(row.getString("due"));
                double amount = row.optDouble("amount", 0), fine = row.optDouble("fine", 0), discount = row.optDouble("discount", 0);
                boolean paid = !row.optString("paid_on").isEmpty();
                JSONObject out = new JSONObject().put("frequency", row.getString("frequency")).put("amount", amount).put("fine", fine)
                        .put("discount", discount).put("due_date", fmt(d, "dd")).put("due_month", fmt(d, "MMMM")).put("due_year", fmt(d, "yyyy"))
                        .put("paymentmandatory", row.optString("paymentmandatory", "0")).put("status", paid ? "1" : "0");
                if (paid) out.put("paid_date", fmt(row.getString("paid_on"), "dd-MM-yyyy"));
                else due += amount + fine - discount;
                table.put(out);
            }
            rows.put(new JSONObject().put("feessubcategory_name", f.getString("feessubcategory_name"))
                    .put("feessubcategoryid", f.getString("feessubcategoryid")).put("table", table));
        }
        if (rows.length() == 0) return no("No fee details for this term");
        JSONObject s = school();
        return ok(rows).put("currency_symbol", s.getString("currency_symbol")).put("currency", s.getString("currency")).put("totaldueamount", money(due));
    }

    /** The active gateway's details with pg_active ("" = no online payment). */
    private JSONObject gateway() throws Exception {
        JSONObject pay = data.getJSONObject("payment");
        String active = pay.optString("pg_active");
        JSONObject out = new JSONObject().put("pg_active", active);
        JSONObject fields = pay.optJSONObject(active);
        if (fields != null) {
            List<String> keys = new ArrayList<>();
            fields.keys().forEachRemaining(keys::add);
            for (String k : keys) out.put(k, fields.get(k));
        }
        return out;
    }

    private Object pgDetails(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        // a school that has chosen no gateway has only the TrakNPay details (onlinepaymentdetails)
        if (!data.getJSONObject("payment").has("pg_active")) return no("No payment gateway chosen");
        return ok(gateway());
    }

    private Object trakNPayDetails(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        JSONObject t = data.getJSONObject("payment").optJSONObject("traknpay");
        JSONObject out = new JSONObject();
        for (String k : new String[]{"api_key", "salt", "mode", "merchant_url", "return_url"}) out.put(k, t == null ? "" : t.optString(k));
        return ok(out);
    }

    /** Saves a payment order, unpaid; answers the split flag when the school has split info. */
    private JSONObject saveOrder(JSONObject p, Req r, String kind, double amount, JSONArray items) throws Exception {
        data.getJSONArray("orders").put(new JSONObject().put("order_id", r.p("order_id")).put("kind", kind).put("person", p.getString("id"))
                .put("username", r.p("username")).put("amount", amount).put("items", items).put("status", "unpaid").put("created", nowStamp()));
        JSONObject out = done("Order saved").put("order_id", r.p("order_id"));
        String split = data.getJSONObject("payment").optString("split_info");
        if (!split.isEmpty()) out.put("split-flag", true).put("split-info", split);
        return out;
    }

    private Object saveFeeOrder(Req r) throws Exception {
        JSONObject p = actor(r);
        if (p == null || !isStudent(p)) return no("Invalid student");
        if (r.p("order_id").isEmpty() || find("orders", "order_id", r.p("order_id")) != null) return no("Invalid order id");
        JSONArray items;
        try {
            items = new JSONArray(r.p("sendarray"));
        } catch (Exception e) {
            return no("Invalid fee selection");
        }
        if (items.length() == 0) return no("No fees selected");
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject fee = find("fees", "feessubcategoryid", item.optString("feessubcategoryid"));
            if (fee == null || !fee.getString("student").equals(p.getString("id"))) return no("Unknown fee " + item.optString("feessubcategoryid"));
            double amount = number(item.optString("amount")), fine = number(item.optString("fine", "0")), discount = number(item.optString("discount", "0"));
            if (Double.isNaN(amount) || Double.isNaN(fine) || Double.isNaN(discount)) return no("Invalid amount");
            total += amount + fine - discount;
        }
        if (total <= 0) return no("Invalid amount");
        return saveOrder(p, r, "fees", total, items);
    }

    private Object trakNPayResponse(Req r) throws Exception {
        if (actor(r) == null) return no("Invalid user");
        String raw = r.p("sendarray");
        Matcher m = Pattern.compile("\"order_id\"\\s*:\\s*\"([^\"]*)\"").matcher(raw);
        JSONObject order = m.find() ? find("orders", "order_id", m.group(1)) : null;
        if (order == null) return no("Order not found");
        order.put("gateway_response", raw);
        return done("Response saved");
    }

    // ---------------------------------------------------------------- wallet, canteen

    private JSONObject wallet(JSONObject p) throws Exception {
        return p == null ? null : data.getJSONObject("wallets").optJSONObject(p.getString("id"));
    }

    private Object walletDetails(Req r) throws Exception {
        JSONObject w = wallet(actor(r));
        if (w == null) return new JSONObject().put("sts", 0).put("msg", "No wallet for this user");
        return new JSONObject().put("sts", 1).put("msg", "").put("rlt", new JSONArray().put(new JSONObject().put("wallet_bal", w.getDouble("balance"))
                .put("wallet_topups", w.getJSONArray("topups")).put("currency", school().getString("currency_symbol"))));
    }

    private Object walletTransactions(Req r) throws Exception {
        JSONObject w = wallet(actor(r));
        if (w == null) return no("No wallet for this user");
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = w.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        list.sort(Comparator.comparing((JSONObject t) -> t.optString("created_at")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject t : list) {
            rows.put(new JSONObject().put("date", fmt(t.getString("date"), "dd-MM-yyyy")).put("type", t.getString("type"))
                    .put("currency", school().getString("currency_symbol")).put("amount", t.getDouble("amount"))
                    .put("details", t.getString("details")).put("created_at", dateTime(t.getString("created_at"))));
        }
        return ok(rows);
    }

    private Object walletTopUpOrder(Req r) throws Exception {
        JSONObject p = actor(r);
        if (wallet(p) == null) return no("No wallet for this user");
        if (r.p("order_id").isEmpty() || find("orders", "order_id", r.p("order_id")) != null) return no("Invalid order id");
        double amount = number(r.p("amount"));
        if (Double.isNaN(amount) || amount <= 0) return no("Invalid amount");
        return saveOrder(p, r, "wallet", amount, new JSONArray());
    }

    /** The next school day, for which the canteen takes orders. */
    private static LocalDate nextSchoolDay() {
        LocalDate d = LocalDate.now().plusDays(1);
        while (weekend(d)) d = d.plusDays(1);
        return d;
    }

    private Object canteenCategories(Req r) throws Exception {
        if (wallet(actor(r)) == null) return new JSONObject().put("sts", 0).put("msg", "Canteen is not available for this user");
        JSONArray rows = new JSONArray();
        for (JSONObject c : list("canteen_categories")) {
            rows.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("amount", c.getDouble("amount"))
                    .put("date", nextSchoolDay().toString()));
        }
        return new JSONObject().put("sts", 1).put("msg", "").put("rlt", rows);
    }

    private Object canteenOrder(Req r) throws Exception {
        JSONObject p = actor(r), w = wallet(p);
        if (w == null) return new JSONObject().put("sts", 0).put("msg", "No wallet for this user");
        JSONObject c = find("canteen_categories", "id", r.p("categories_id"));
        LocalDate d = date(r.p("order_date"));
        if (c == null) return new JSONObject().put("sts", 0).put("msg", "Unknown food item");
        if (d == null || d.isBefore(LocalDate.now())) return new JSONObject().put("sts", 0).put("msg", "Invalid order date");
        double amount = c.getDouble("amount"), balance = w.getDouble("balance");
        if (amount > balance) {
            return new JSONObject().put("sts", 0).put("msg", "Insufficient wallet balance (" + school().getString("currency_symbol") + " " + money(balance) + ")");
        }
        w.put("balance", balance - amount);
        w.getJSONArray("transactions").put(new JSONObject().put("type", "OUT").put("amount", amount).put("details", c.getString("name"))
                .put("date", d.toString()).put("created_at", nowStamp()));
        data.getJSONArray("canteen_orders").put(new JSONObject().put("person", p.getString("id")).put("categories_id", c.getString("id"))
                .put("amount", amount).put("order_date", d.toString()).put("created", nowStamp()));
        return new JSONObject().put("sts", 1).put("msg", c.getString("name") + " ordered for " + fmt(d, "dd-MM-yyyy")).put("wallet_bal", balance - amount);
    }

    // ---------------------------------------------------------------- Edviron gateway

    private static Reply gatewayError(int code, String message) throws Exception {
        return new Reply(code, new JSONObject().put("message", message));
    }

    /** Checks the HS256 "sign" over the posted fields with the school's secret. */
    private static boolean validSign(Req r, String secret) {
        try {
            String[] parts = r.p("sign").split("\\.");
            if (parts.length != 3) return false;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)));
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return sig.equals(parts[2]) && claims.optString("custom_order_id").equals(r.p("custom_order_id")) && claims.optString("amount").equals(r.p("amount"));
        } catch (Exception e) {
            return false;
        }
    }

    private Object collectRequest(Req r, boolean split) throws Exception {
        JSONObject edv = data.getJSONObject("payment").getJSONObject("edviron");
        if (!r.auth.equals("Bearer " + edv.getString("bearer_token"))) return gatewayError(401, "Invalid token");
        if (!r.p("school_id").equals(edv.getString("school_id"))) return gatewayError(400, "Unknown school");
        double amount = number(r.p("amount"));
        if (Double.isNaN(amount) || amount <= 0) return gatewayError(400, "Invalid amount");
        JSONObject order = find("orders", "order_id", r.p("custom_order_id"));
        if (order == null) return gatewayError(404, "Unknown order");
        if (!validSign(r, edv.getString("secret"))) return gatewayError(400, "Invalid sign");
        if (split && r.p("vendors_info").isEmpty()) return gatewayError(400, "vendors_info is required");
        String id = "CR" + (serial++);
        data.getJSONArray("collect_requests").put(new JSONObject().put("collect_id", id).put("order_id", r.p("custom_order_id"))
                .put("amount", amount).put("callback_url", r.p("callback_url")).put("student_name", r.p("student_name"))
                .put("student_id", r.p("student_id")).put("split", split).put("vendors_info", r.p("vendors_info")));
        order.put("collect_id", id);
        return new JSONObject().put("collect_request_id", id).put("collect_request_url", "{base}edviron/pay/" + id);
    }

    /** The gateway's payment page: it takes no payment, it only links back to the school's return URL. */
    private String payPage(String id) throws Exception {
        JSONObject c = find("collect_requests", "collect_id", id);
        if (c == null) return "<html><body><p>Unknown payment request</p></body></html>";
        return "<html><body><h3>Edviron payment</h3><p>Order " + esc(c.getString("order_id")) + " for " + esc(c.getString("student_name"))
                + ": " + school().getString("currency_symbol") + " " + money(c.getDouble("amount")) + "</p><p>Payment not completed.</p>"
                + "<a href=\"" + esc(c.getString("callback_url")) + "\">Return to school</a></body></html>";
    }

    private Object edvironReturn(Req r) throws Exception {
        JSONObject order = find("orders", "order_id", r.p("order_id"));
        if (order == null) return new JSONObject().put("msg", "Order not found").put("status", "unpaid");
        boolean paid = order.optString("status").equals("paid");
        return new JSONObject().put("msg", paid ? "Payment successful" : "Payment not completed")
                .put("order_id", order.getString("order_id")).put("status", paid ? "paid" : "unpaid");
    }

    // ---------------------------------------------------------------- files

    private static String contentType(String name) {
        String n = name.toLowerCase(EN);
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return HTML;
        return "text/plain; charset=utf-8";
    }

    /** A small body for a file the seed names: a one-page PDF, a plain coloured picture, a page or text. */
    private static byte[] generatedFile(String name) throws IOException {
        String n = name.toLowerCase(EN);
        String title = name.replaceAll("[^A-Za-z0-9._ -]", "");
        if (n.endsWith(".pdf")) return pdf(title);
        if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color color = new Color(0x404040 | (name.hashCode() & 0xBFBFBF));
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, n.endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        }
        if (n.endsWith(".html")) return ("<html><body><h3>" + title + "</h3></body></html>").getBytes(StandardCharsets.UTF_8);
        return title.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] pdf(String text) {
        String content = "BT /F1 16 Tf 50 780 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format(EN, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
