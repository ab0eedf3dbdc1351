// Stand-in for the app's own API servers (the runapp, lab and racefeed hosts, all on one local port),
// for the tests and the app's local start. Plain JDK HttpServer + org.json; data in stubs/server/data.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    /** Relative to the working directory, which is the project root for the tests and the local start. */
    private static final Path DATA = Paths.get("stubs", "server", "data");
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String LAB = "/runapp_admin/services/2016WanJinShi/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final ExecutorService pool;

    // Data loaded from the files; accounts also take sign-ups and ID numbers set later.
    private JSONArray products;
    private List<JSONObject> accounts;
    private JSONArray runners;
    private JSONObject weather;

    // What the app did since the last reset.
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, List<String>> subscriptions = new HashMap<>();

    private StandInServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 at the given port (0 = a free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Reloads the data files and forgets issued tokens, sign-ups, ID numbers set and subscriptions. */
    public synchronized void reset() {
        load();
        tokens.clear();
        subscriptions.clear();
    }

    /** The RunNumbers last POSTed to AttentionRunners with this NToken, or null if none were. */
    public synchronized List<String> subscriptions(String pushToken) {
        List<String> list = subscriptions.get(pushToken);
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** The ID number of the account with this e-mail or FBID ("" when it has none), or null if there is no such account. */
    public synchronized String idNumber(String accountOrFbId) {
        for (JSONObject a : accounts) {
            if (a.optString("account").equalsIgnoreCase(accountOrFbId)
                    || (!a.optString("FBID").isEmpty() && a.optString("FBID").equals(accountOrFbId))) {
                return a.optString("idNumber");
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------- data

    private void load() {
        try {
            products = read("products.json").getJSONArray("products");
            JSONArray list = read("accounts.json").getJSONArray("accounts");
            accounts = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                accounts.add(list.getJSONObject(i));
            }
            runners = read("runners.json").getJSONArray("runners");
            weather = read("weather.json");
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + DATA.toAbsolutePath(), e);
        }
    }

    private static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    private JSONObject product(String pkno) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("PKNO").equals(pkno)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    /** The runner whose leaderboard key (RunNumber or IdNr) has this value; ID numbers ignore case. */
    private JSONObject runner(String key, String value) throws Exception {
        for (int i = 0; i < runners.length(); i++) {
            String v = runners.getJSONObject(i).getJSONObject("leaderboard").getString(key);
            if (!value.isEmpty() && v.equalsIgnoreCase(value)) {
                return runners.getJSONObject(i);
            }
        }
        return null;
    }

    private String issueToken(JSONObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") && ex.getRequestMethod().equals("GET")) {
                image(ex, path.substring("/images/".length()));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
            Object reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod() + " " + path, ex.getRequestHeaders(), q, body, base);
            }
            if (reply == null) {
                send(ex, 404, JSON_TYPE, message("No such resource").toString());
            } else {
                send(ex, 200, JSON_TYPE, reply.toString());
            }
        } catch (Exception e) {
            send(ex, 500, JSON_TYPE, "{\"Message\":\"Server error\"}");
        } finally {
            ex.close();
        }
    }

    private Object route(String call, Headers h, Map<String, List<String>> q, String body, String base) throws Exception {
        switch (call) {
            case "GET /runAppAPI/api/ProductID":
                return productId(header(h, "APPID"));
            case "POST /runAppAPI/api/Account/ValidateUserToken":
                return message(tokens.containsKey(header(h, "userToken")) ? "Ok" : "Invalid user token");
            case "POST /runAppAPI/api/Account/ValidateUserPsd":
                return login(header(h, "account"), header(h, "password"));
            case "POST /runAppAPI/api/Account/ValidateFBAccount":
                return facebookLogin(body);
            case "POST /runAppAPI/api/Account/UpdateId_number":
                return updateIdNumber(header(h, "userToken"), header(h, "id_number"));
            case "GET /runAppAPI/api/ProductImages":
                return productImages(header(h, "ProductID"), base);
            case "POST /runAppAPI/api/AttentionRunners":
                return subscribe(header(h, "NToken"), body);
            case "GET /runAppAPI/api/AttentionRunners":
                return attentionRunners(q.getOrDefault("RunNumber", Collections.emptyList()));
            case "GET /runAppAPI/api/Runners":
                return runnerInfo(first(q, "RunNumber"), first(q, "IDNumber"));
            case "GET /runAppAPI/api/FinishPic":
                return finishPic(first(q, "IDNumber"), base, false);
            case "GET /finishapi/api/FinishPic":
                return finishPic(first(q, "IDNumber"), base, true);
            case "POST /v2/Account/ValidateEmail":
                return signUp(body);
            case "GET /runAppAPI/api/AQXes":
                return aqi(first(q, "SiteName"));
            case "GET /runAppAPI/api/Weathers":
                return forecast(first(q, "LocationName"), first(q, "Dataset"));
            case "GET " + LAB + "RUNNERPHOTOALL_.aspx":
                return runnerPhotos(first(q, "EVENT_UID"), first(q, "RUNNER_BIB"), q.get("ID_NUMBER"), base);
            case "GET " + LAB + "EVENTSINGLE_.aspx":
                return eventSingle(first(q, "EVENT_UID"), base);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- runAppAPI: products and accounts

    private JSONObject productId(String appId) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getString("APPID").equals(appId)) {
                return message("Ok").put("PKNO", p.getString("PKNO"));
            }
        }
        return message("Unknown APPID");
    }

    private JSONObject login(String account, String password) throws Exception {
        for (JSONObject a : accounts) {
            if (a.optString("account").equalsIgnoreCase(account) && a.has("password")
                    && a.getString("password").equals(password)) {
                return message("Ok").put("userToken", issueToken(a)).put("userName", a.optString("name"))
                        .put("idNumber", a.optString("idNumber"));
            }
        }
        return message("Account or password is incorrect");
    }

    /** Body: {ProductID, account, FBID, name} (LoginView) or [{account},{name},{FBID}] (WJSApp). */
    private JSONObject facebookLogin(String body) throws Exception {
        JSONObject in = new JSONObject();
        if (body.startsWith("[")) {
            JSONArray parts = new JSONArray(body);
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                for (java.util.Iterator<String> k = part.keys(); k.hasNext(); ) {
                    String key = k.next();
                    in.put(key, part.get(key));
                }
            }
        } else if (body.startsWith("{")) {
            in = new JSONObject(body);
        }
        String fbId = in.optString("FBID");
        if (fbId.isEmpty()) {
            return message("FBID is required");
        }
        JSONObject account = null;
        for (JSONObject a : accounts) {
            if (a.optString("FBID").equals(fbId)) {
                account = a;
                break;
            }
        }
        if (account == null) {
            // A first sign-in by Facebook creates the account.
            account = new JSONObject().put("account", in.optString("account")).put("FBID", fbId)
                    .put("name", in.optString("name")).put("idNumber", "");
            accounts.add(account);
        }
        return message("Ok").put("userToken", issueToken(account)).put("idNumber", account.optString("idNumber"));
    }

    private JSONObject updateIdNumber(String token, String idNumber) throws Exception {
        JSONObject account = tokens.get(token);
        if (account == null) {
            return message("Invalid user token");
        }
        if (idNumber.isEmpty()) {
            return message("id_number is required");
        }
        account.put("idNumber", idNumber);
        return message("Ok").put("userToken", token);
    }

    /** v2/Account/ValidateEmail, body {Email, Password, FirstName, LastName, Region}. */
    private JSONObject signUp(String body) throws Exception {
        JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        for (String key : new String[] {"Email", "Password", "FirstName", "LastName", "Region"}) {
            if (in.optString(key).trim().isEmpty()) {
                return status("0001", "欄位不可空白：" + key);
            }
        }
        String email = in.getString("Email").trim();
        for (JSONObject a : accounts) {
            if (a.optString("account").equalsIgnoreCase(email)) {
                return status("0002", "此電子郵件已經註冊過了");
            }
        }
        accounts.add(new JSONObject().put("account", email).put("password", in.getString("Password"))
                .put("name", in.getString("FirstName") + " " + in.getString("LastName"))
                .put("region", in.getString("Region")).put("idNumber", ""));
        return status("0000", "");
    }

    private JSONArray productImages(String pkno, String base) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject p = product(pkno);
        if (p != null) {
            JSONArray images = p.getJSONArray("Images");
            for (int i = 0; i < images.length(); i++) {
                list.put(new JSONObject().put("Url", base + "images/" + images.getString(i)));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- runAppAPI: runners

    /** Body [{"RunNumber": "news" or a bib}, ...]; replaces the list recorded for this push token. */
    private JSONObject subscribe(String pushToken, String body) throws Exception {
        if (!body.startsWith("[")) {
            return message("Body must be a JSON array");
        }
        JSONArray in = new JSONArray(body);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < in.length(); i++) {
            list.add(in.getJSONObject(i).optString("RunNumber"));
        }
        subscriptions.put(pushToken, list);
        return message("Ok");
    }

    private JSONArray attentionRunners(List<String> bibs) throws Exception {
        JSONArray list = new JSONArray();
        Set<String> seen = new LinkedHashSet<>(bibs);
        for (String bib : seen) {
            JSONObject r = runner("RunNumber", bib);
            if (r != null) {
                list.put(new JSONObject().put("leaderboard", r.getJSONObject("leaderboard")).put("time", r.getJSONObject("time")));
            }
        }
        return list;
    }

    private JSONObject runnerInfo(String bib, String idNumber) throws Exception {
        JSONObject r = !bib.isEmpty() ? runner("RunNumber", bib) : runner("IdNr", idNumber);
        if (r == null) {
            return message("No such runner");
        }
        String runnerId = r.getJSONObject("leaderboard").getString("IdNr");
        String fbId = "";
        for (JSONObject a : accounts) {
            if (a.optString("idNumber").equalsIgnoreCase(runnerId) && !a.optString("FBID").isEmpty()) {
                fbId = a.getString("FBID");
            }
        }
        return new JSONObject().put("Distance", r.getString("Distance")).put("FBID", fbId);
    }

    /** runAppAPI/api/FinishPic answers {Message, Url}; the racefeed finishapi answers {Url} or {Message, ModelState}. */
    private JSONObject finishPic(String idNumber, String base, boolean racefeed) throws Exception {
        JSONObject r = runner("IdNr", idNumber);
        String pic = r == null ? "" : r.optString("FinishPic");
        if (pic.isEmpty()) {
            if (racefeed) {
                return message("The request is invalid.").put("ModelState",
                        new JSONObject().put("IDNumber", new JSONArray().put("No finish picture for this ID number.")));
            }
            return message("No finish picture");
        }
        String url = base + "images/" + pic;
        return racefeed ? new JSONObject().put("Url", url) : message("Ok").put("Url", url);
    }

    // ---------------------------------------------------------------- runAppAPI: air quality and weather

    private JSONObject aqi(String site) throws Exception {
        JSONObject values = weather.getJSONObject("AQI");
        if (!values.has(site)) {
            return message("No such site");
        }
        return new JSONObject().put("SiteName", site).put("AQI", values.getString(site));
    }

    /**
     * F-D0047-071: 12-hour slots (06:00 / 18:00) with PoP, Wx, MinT, MaxT, starting at the slot that holds now.
     * F-D0047-069: 3-hour slots with Wx (startTime/endTime), T and RH (dataTime), starting at the slot that holds now.
     * The data file gives the values slot by slot; the times are laid on today and the next days.
     */
    private JSONObject forecast(String place, String dataset) throws Exception {
        JSONObject p = weather.getJSONObject("places").optJSONObject(place);
        JSONArray slots = p == null ? null : p.optJSONArray(dataset);
        if (slots == null) {
            return message("No forecast for this place and dataset");
        }
        boolean week = dataset.equals("F-D0047-071");
        int hours = week ? 12 : 3;
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start;
        if (week) {
            start = now.toLocalDate().atTime(6, 0);
            if (now.isBefore(start)) {
                start = start.minusHours(12);
            } else if (!now.isBefore(start.plusHours(12))) {
                start = start.plusHours(12);
            }
        } else {
            start = now.toLocalDate().atTime(now.getHour() / 3 * 3, 0);
        }
        String[] names = week ? new String[] {"PoP", "Wx", "MinT", "MaxT"} : new String[] {"Wx", "T", "RH"};
        JSONArray elements = new JSONArray();
        for (String name : names) {
            JSONArray times = new JSONArray();
            for (int i = 0; i < slots.length(); i++) {
                JSONObject v = slots.getJSONObject(i);
                LocalDateTime from = start.plusHours((long) hours * i);
                JSONObject t = new JSONObject();
                if (week || name.equals("Wx")) {
                    t.put("startTime", TIME.format(from)).put("endTime", TIME.format(from.plusHours(hours)));
                } else {
                    t.put("dataTime", TIME.format(from));
                }
                if (name.equals("Wx")) {
                    t.put("elementValue", v.getString("WxText")).put("parameter", new JSONArray().put(
                            new JSONObject().put("parameterName", v.getString("WxText")).put("parameterValue", v.getString("Wx"))));
                } else {
                    t.put("elementValue", v.getString(name));
                }
                times.put(t);
            }
            elements.put(new JSONObject().put("elementName", name).put("time", times));
        }
        JSONObject location = new JSONObject().put("locationName", place).put("weatherElement", elements);
        JSONObject locations = new JSONObject().put("dataid", dataset).put("locationsName", p.getString("locationsName"))
                .put("location", new JSONArray().put(location));
        return new JSONObject()
                .put("Sunrise", new JSONArray().put(new JSONObject().put("Sunrise", p.getString("Sunrise")).put("Sunset", p.getString("Sunset"))))
                .put("Weather", new JSONObject().put("records", new JSONObject().put("locations", new JSONArray().put(locations))));
    }

    // ---------------------------------------------------------------- lab host

    /** Photos of a bib; with ID_NUMBER it answers "0000" only when that ID number is the bib's runner's. */
    private JSONObject runnerPhotos(String eventUid, String bib, List<String> idNumber, String base) throws Exception {
        JSONObject p = product(eventUid);
        if (p == null || !p.getJSONObject("Event").getString("EVENT_ACER_SUPPORTED").equals("1")) {
            return status("0001", "此賽事沒有照片服務");
        }
        JSONObject r = runner("RunNumber", bib);
        if (r == null) {
            return status("0002", "查無此參賽號碼");
        }
        if (idNumber != null && !r.getJSONObject("leaderboard").getString("IdNr").equalsIgnoreCase(idNumber.get(0))) {
            return status("0003", "身分證字號與參賽號碼不符");
        }
        JSONArray content = new JSONArray();
        JSONArray photos = r.getJSONArray("Photos");
        for (int i = 0; i < photos.length(); i++) {
            content.put(new JSONObject()
                    .put("RUNNER_PHOTO_THUMBNAIL", base + "images/" + photos.getJSONArray(i).getString(0))
                    .put("RUNNER_PHOTO_ORIGIN", base + "images/" + photos.getJSONArray(i).getString(1)));
        }
        return status("0000", "").put("RUNNER_PHOTO_CONTENT", content);
    }

    private JSONObject eventSingle(String eventUid, String base) throws Exception {
        JSONObject p = product(eventUid);
        if (p == null) {
            return status("0001", "查無此賽事");
        }
        JSONObject event = new JSONObject(p.getJSONObject("Event").toString())
                .put("EVENT_UID", eventUid)
                .put("EVENT_WEBSITE", base + "v2/Products/ProductIndex?product_Id=" + eventUid);
        return status("0000", "").put("EVENT_CONTENT", event);
    }

    private void image(HttpExchange ex, String name) throws IOException {
        Path file = DATA.resolve("images").resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("Message", text);
    }

    private static JSONObject status(String code, String text) throws Exception {
        return new JSONObject().put("STATUS_CODE", code).put("STATUS_MESSAGE", text);
    }

    private static String header(Headers h, String name) {
        String v = h.getFirst(name);
        return v == null ? "" : v;
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? "" : values.get(0);
    }

    /** Query values may come percent-encoded or raw (the app does not encode them; raw bytes reach us as ISO-8859-1 chars). */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else if (c <= 0xFF) {
                bytes.write(c);
            } else {
                int cp = s.codePointAt(i);
                byte[] utf8 = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf8, 0, utf8.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
