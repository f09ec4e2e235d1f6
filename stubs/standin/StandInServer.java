/*
 * A small stand-in for the app's PHP server (the healthtracker *.php calls) and its OTP/SMS
 * services (loginotp.php, sendotp.php, verifyotp.php), which cannot be had here. It listens on
 * 127.0.0.1 only, keeps everything in memory, and computes every answer from what the app sent
 * it before plus the seed file (system property truehb.seed, default
 * stubs/standin/seed.properties): the admin account, the server's app version and the mobile
 * number of users added through Add_User. OTP codes are printed on the console (the `log`
 * stream) as "OTP for <mobile>: <code>" in place of an SMS.
 *
 * Dispatch is on the last path segment, so any base path works. Parameters are read from the
 * form body (application/x-www-form-urlencoded, UTF-8) and the query string. Answers carry
 * charset=UTF-8 (Volley would read ISO-8859-1 otherwise).
 *
 * Rules chosen where the app's code shows none:
 *  - Users added by Add_User (func_num 2) carry no mobile number; their login OTP goes to the
 *    seed's user.mobile. A username already present is refused with "User already exists";
 *    a missing user/name/password with "Required fields are missing".
 *  - user_login.php func_num 1 failure answers {"message":"Invalid username or password"};
 *    func_num 3 (CheckUser) answers all users in the order added as [{name,user,password}],
 *    "[]" when none (a JSON array either way); any other func_num: {"message":"Invalid request"}.
 *  - OTP: one store for all three OTP bases, keyed by mobile number; a new send replaces the
 *    number's code with a different one; a code is 6 random digits, valid until matched once
 *    (then forgotten).
 *    sendotp/loginotp answer {"error":false,"otp":"sent"} (never the code), or
 *    {"error":true,"message":"mobileno required"} without a number.
 *  - addpatient.php keeps one record per ptest_id: a record sent again replaces the earlier one
 *    (the background sync may send a row twice). patient_id everywhere = the record's test id.
 *  - update_patient_tracking_status.php: ptracking_status "YES" (or absent) starts tracking of
 *    ptest_id, anything else ends it. A record's tracking_status is answered as "YES" while it is
 *    tracked, else as uploaded. A tracked patient's name and hb come from the uploaded record
 *    with that test id ("" until it arrives); its mobile is the pmobile sent.
 *  - show_all_patient_medicine_details.php: my_fun 2, or no my_fun but a patient_id -> that
 *    patient's medicine entries; otherwise (my_fun 4) the tracked patients, only those of `user`
 *    when a non-empty user is sent, all of them when not (the admin's list).
 *  - add_patient_tracking_status.php keeps one entry per patient_id + date; saving a date again
 *    replaces its status. Entries are listed in the order their dates were first saved. Any
 *    patient_id is accepted. Without patient_id or date: {"error":true,...}.
 *  - patientTrackingApp_PatientDetails.php: my_fun 4 (Retest_completed) -> every record the user
 *    uploaded; my_fun 5 (MedicineEndedActivity) -> the user's tracked patients with at least one
 *    medicine entry.
 *  - app_version_code.php answers the seed's app.version, or the one set by setAppVersion (so a
 *    run can play a server that has a newer version).
 *  - Every list answers "1" when empty, except user_login func_num 3 ("[]").
 *  - The two admin pages (GET or POST) are plain HTML tables: all uploaded records, and the
 *    tracked patients with their medicine entry counts. Unknown paths answer 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StandInServer {
    /** Output key of user_get_all_patient_details.php : parameter name addpatient.php sends. */
    private static final String[][] RECORD_FIELDS = {
        {"test_id", "ptest_id"}, {"name", "pname"}, {"age", "page"}, {"place", "pplace"},
        {"aadhar", "paadhar_no"}, {"gender", "pgender"}, {"height", "pheight"},
        {"weight", "pweight"}, {"pallor", "ppallor"}, {"pregnant", "ppregnant"}, {"dob", "pdob"},
        {"systolic_blood_pressure", "psystolic_blood_pressure"},
        {"diastolic_blood_pressure", "pdiastolic_blood_pressure"}, {"mobile", "pmobile"},
        {"user", "puser"}, {"tracking_status", "ptracking_status"},
        {"server_status", "ppserver_status"}, {"date", "pdate"}, {"time", "ptime"},
        {"hb", "phb"}, {"rch_portal", "prch_portal"},
        {"health_worker_category", "health_worker_category"}, {"district", "pdistrict"},
        {"health_block", "phealth_block"}, {"parent_institution", "pparent_institution"},
        {"subcentre", "psubcentre"}};

    private final HttpServer server;
    private PrintStream log = System.out;
    private final SecureRandom random = new SecureRandom();
    private final String adminUser, adminPassword, userMobile;
    private String appVersion;
    /** username -> {name, password, mobile} */
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    /** test id -> record, keyed by the output names of RECORD_FIELDS */
    private final Map<String, Map<String, String>> records = new LinkedHashMap<>();
    /** test id -> {mobile, user, dob} of a patient whose tracking started */
    private final Map<String, String[]> tracked = new LinkedHashMap<>();
    /** patient id -> date -> {name, medicine_status} */
    private final Map<String, Map<String, String[]>> medicine = new LinkedHashMap<>();

    private StandInServer(int port, Properties seed) throws IOException {
        adminUser = seed.getProperty("admin.user_id", "").trim();
        adminPassword = seed.getProperty("admin.password", "").trim();
        appVersion = seed.getProperty("app.version", "").trim();
        userMobile = seed.getProperty("user.mobile", "").trim();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        Path seedPath = Paths.get(System.getProperty("truehb.seed", "stubs/standin/seed.properties"));
        Properties seed = new Properties();
        try (InputStream in = new FileInputStream(seedPath.toFile())) {
            seed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("stand-in seed file not readable: " + seedPath.toAbsolutePath(), e);
        }
        StandInServer s = new StandInServer(port, seed);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public void setLog(PrintStream log) { this.log = log; }

    /** Sets the version app_version_code.php answers; returns the one it answered before. */
    public synchronized String setAppVersion(String version) {
        String before = appVersion;
        appVersion = version;
        return before;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String otpBase = s.baseUrl() + "webservice/";
        s.log.println("TrueHb stand-in server listening on " + s.baseUrl());
        s.log.println("-Dtruehb.serverUrl=" + s.baseUrl() + "healthtracker/");
        s.log.println("-Dtruehb.loginOtpUrl=" + otpBase + " -Dtruehb.adminOtpUrl=" + otpBase
                + " -Dtruehb.trackingOtpUrl=" + otpBase);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            log.println("stand-in: " + ex.getRequestMethod() + " " + path);
            String type = "application/json", body;
            int status = 200;
            switch (name) {
                case "app_version_code.php": type = "text/plain"; body = appVersion; break;
                case "admin_login.php": type = "text/plain"; body = adminLogin(p); break;
                case "user_login.php": body = userLogin(p); break;
                case "loginotp.php": case "sendotp.php": body = sendOtp(p); break;
                case "verifyotp.php": body = verifyOtp(p); break;
                case "addpatient.php": body = addPatient(p); break;
                case "user_get_all_patient_details.php": body = userRecords(p); break;
                case "update_patient_tracking_status.php": body = updateTracking(p); break;
                case "show_all_patient_medicine_details.php": body = medicineDetails(p); break;
                case "add_patient_tracking_status.php": body = addMedicine(p); break;
                case "patientTrackingApp_PatientDetails.php": body = trackingAppDetails(p); break;
                case "show_all_patient_details.php": type = "text/html"; body = allPatientsPage(); break;
                case "show_all_patient_details_tracking_approved.php":
                    type = "text/html"; body = trackedPatientsPage(); break;
                default: type = "text/plain"; status = 404; body = "not served by the stand-in: " + path;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
            }
        } catch (RuntimeException | IOException e) {
            log.println("stand-in: failed on " + ex.getRequestURI() + ": " + e);
            throw e;
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private String adminLogin(Map<String, String> p) {
        boolean ok = !adminUser.isEmpty() && adminUser.equals(p.get("user_id")) && adminPassword.equals(p.get("pass"));
        return ok ? "1" : "0";
    }

    private String userLogin(Map<String, String> p) {
        String user = p.getOrDefault("user", ""), password = p.getOrDefault("password", "");
        switch (p.getOrDefault("func_num", "")) {
            case "1": {
                String[] u = users.get(user);
                if (u == null || !u[1].equals(password)) return message("Invalid username or password");
                return json("message", "Login Done", "mobile_no", u[2]);
            }
            case "2": {
                String name = p.getOrDefault("name", "");
                if (user.isEmpty() || name.isEmpty() || password.isEmpty()) return message("Required fields are missing");
                if (users.containsKey(user)) return message("User already exists");
                users.put(user, new String[] {name, password, userMobile});
                return message("User added successfully");
            }
            case "3": {
                List<String> rows = new ArrayList<>();
                users.forEach((id, u) -> rows.add(json("name", u[0], "user", id, "password", u[1])));
                return "[" + String.join(",", rows) + "]";
            }
            default: return message("Invalid request");
        }
    }

    private String sendOtp(Map<String, String> p) {
        String mobile = p.getOrDefault("mobileno", "").trim();
        if (mobile.isEmpty()) return json("error", true, "message", "mobileno required");
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (code.equals(otps.get(mobile)));
        otps.put(mobile, code);
        log.println("OTP for " + mobile + ": " + code);
        log.flush();
        return json("error", false, "otp", "sent");
    }

    private String verifyOtp(Map<String, String> p) {
        String mobile = p.getOrDefault("mobileno", "").trim(), otp = p.getOrDefault("otp", "").trim();
        if (!otp.isEmpty() && otp.equals(otps.get(mobile))) {
            otps.remove(mobile);
            return message("matched");
        }
        return message("not matched");
    }

    private String addPatient(Map<String, String> p) {
        String testId = p.getOrDefault("ptest_id", "");
        if (testId.isEmpty()) return json("error", true, "message", "ptest_id required");
        Map<String, String> r = new LinkedHashMap<>();
        for (String[] f : RECORD_FIELDS) r.put(f[0], p.getOrDefault(f[1], ""));
        records.put(testId, r);
        return json("error", false);
    }

    private String userRecords(Map<String, String> p) {
        String user = p.getOrDefault("user", "");
        List<String> rows = new ArrayList<>();
        for (Map<String, String> r : records.values()) {
            if (!r.get("user").equals(user)) continue;
            List<Object> kv = new ArrayList<>();
            for (String[] f : RECORD_FIELDS) {
                kv.add(f[0]);
                boolean isTracked = f[0].equals("tracking_status") && tracked.containsKey(r.get("test_id"));
                kv.add(isTracked ? "YES" : r.get(f[0]));
            }
            rows.add(json(kv.toArray()));
        }
        return list(rows);
    }

    private String updateTracking(Map<String, String> p) {
        String testId = p.getOrDefault("ptest_id", "");
        if (testId.isEmpty()) return json("error", true, "message", "ptest_id required");
        if (p.getOrDefault("ptracking_status", "YES").equalsIgnoreCase("YES")) {
            tracked.put(testId, new String[] {p.getOrDefault("pmobile", ""), p.getOrDefault("puser", ""), p.getOrDefault("pdob", "")});
        } else {
            tracked.remove(testId);
        }
        return json("error", false);
    }

    /** Row of a tracked patient: patient_id, name, hb, mobile (+ user, dob). */
    private String trackedRow(String testId, String[] t) {
        Map<String, String> r = records.getOrDefault(testId, Map.of());
        return json("patient_id", testId, "name", r.getOrDefault("name", ""), "hb", r.getOrDefault("hb", ""),
                "mobile", t[0], "user", t[1], "dob", t[2]);
    }

    private String medicineDetails(Map<String, String> p) {
        String fun = p.getOrDefault("my_fun", "");
        List<String> rows = new ArrayList<>();
        if (fun.equals("2") || (fun.isEmpty() && p.containsKey("patient_id"))) {
            String id = p.getOrDefault("patient_id", "");
            medicine.getOrDefault(id, Map.of()).forEach((date, e) ->
                    rows.add(json("patient_id", id, "name", e[0], "date", date, "medicine_status", e[1])));
        } else {
            String user = p.getOrDefault("user", "");
            tracked.forEach((id, t) -> { if (user.isEmpty() || t[1].equals(user)) rows.add(trackedRow(id, t)); });
        }
        return list(rows);
    }

    private String addMedicine(Map<String, String> p) {
        String id = p.getOrDefault("patient_id", ""), date = p.getOrDefault("date", "");
        if (id.isEmpty() || date.isEmpty()) return json("error", true, "message", "patient_id and date required");
        medicine.computeIfAbsent(id, k -> new LinkedHashMap<>())
                .put(date, new String[] {p.getOrDefault("name", ""), p.getOrDefault("medicine_status", "")});
        return json("error", false);
    }

    private String trackingAppDetails(Map<String, String> p) {
        String user = p.getOrDefault("user", "");
        List<String> rows = new ArrayList<>();
        if (p.getOrDefault("my_fun", "").equals("5")) {
            tracked.forEach((id, t) -> {
                if (t[1].equals(user) && !medicine.getOrDefault(id, Map.of()).isEmpty()) rows.add(trackedRow(id, t));
            });
        } else {
            for (Map<String, String> r : records.values()) {
                if (r.get("user").equals(user)) {
                    rows.add(json("patient_id", r.get("test_id"), "name", r.get("name"), "hb", r.get("hb"), "mobile", r.get("mobile")));
                }
            }
        }
        return list(rows);
    }

    private String allPatientsPage() {
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> r : records.values()) {
            rows.add(new String[] {r.get("test_id"), r.get("name"), r.get("age"), r.get("gender"), r.get("dob"),
                    r.get("mobile"), r.get("hb"), r.get("date"), r.get("time"), r.get("user"), r.get("district"),
                    r.get("health_block"), r.get("parent_institution"), r.get("subcentre"),
                    tracked.containsKey(r.get("test_id")) ? "YES" : r.get("tracking_status")});
        }
        return page("All Patient Details", new String[] {"Test Id", "Name", "Age", "Gender", "DOB", "Mobile", "Hb",
                "Date", "Time", "User", "District", "Health Block", "Institution", "Subcentre", "Tracking"}, rows);
    }

    private String trackedPatientsPage() {
        List<String[]> rows = new ArrayList<>();
        tracked.forEach((id, t) -> {
            Map<String, String> r = records.getOrDefault(id, Map.of());
            Map<String, String[]> m = medicine.getOrDefault(id, Map.of());
            long yes = m.values().stream().filter(e -> e[1].equals("YES")).count();
            rows.add(new String[] {id, r.getOrDefault("name", ""), t[0], t[2], r.getOrDefault("hb", ""), t[1],
                    String.valueOf(m.size()), String.valueOf(yes)});
        });
        return page("Tracking Approved Patients", new String[] {"Patient Id", "Name", "Mobile", "DOB", "Hb", "User",
                "Medicine Entries", "Days Taken"}, rows);
    }

    // ---- text helpers ----

    private static String message(String m) { return json("message", m); }

    private static String list(List<String> rows) { return rows.isEmpty() ? "1" : "[" + String.join(",", rows) + "]"; }

    /** {"k":v,...} from key, value pairs; a Boolean value is written bare, anything else quoted. */
    private static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote(String.valueOf(kv[i]))).append(':');
            b.append(kv[i + 1] instanceof Boolean ? kv[i + 1].toString() : quote(String.valueOf(kv[i + 1])));
        }
        return b.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String[] head, List<String[]> rows) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(title)).append("</title></head><body>\n<h2>").append(html(title)).append("</h2>\n");
        if (rows.isEmpty()) return b.append("<p>No Data Found</p>\n</body></html>\n").toString();
        b.append("<table border=\"1\">\n<tr>");
        for (String h : head) b.append("<th>").append(html(h)).append("</th>");
        b.append("</tr>\n");
        for (String[] row : rows) {
            b.append("<tr>");
            for (String c : row) b.append("<td>").append(html(c == null ? "" : c)).append("</td>");
            b.append("</tr>\n");
        }
        return b.append("</table>\n</body></html>\n").toString();
    }
}
