/*
 * Stand-in for the company's DMS server, which does not exist here (EndPoints.API_URL names it).
 * A JDK HttpServer on a loopback port, with its data in stubs/backend/data.json. Compiled with the
 * tests only; the tests and the start command run it and point the app at it with the "api.url"
 * system property. It does the real work from its data: checks logins and bearer tokens, serves
 * each table's rows filtered by the URL's parameters, and keeps what the app uploads.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    /**
     * Path (lower case, no leading '/') of each table download, to the app's SQLite table it fills.
     * A path that fills several tables names them with commas and answers {"Table": [rows], ...}.
     */
    static final Map<String, String> TABLE_PATHS = new LinkedHashMap<>();

    static {
        String p = "api/categorysync/";
        TABLE_PATHS.put(p + "gettableconfiguration", "Configuration");
        TABLE_PATHS.put(p + "gettablecustomerwithsalesman", "Customer");
        TABLE_PATHS.put(p + "getfrequencystores", "OM_Frequency");
        TABLE_PATHS.put(p + "gettablesalesroute", "SalesRoute");
        TABLE_PATHS.put(p + "gettableroutedetail", "RouteDetail");
        TABLE_PATHS.put(p + "getlistcustomercheckdistance", "CustomerDistance");
        TABLE_PATHS.put(p + "gettableproduct", "Product");
        TABLE_PATHS.put(p + "gettablesalesprice", "SalesPrice,SalesPriceDetail");
        TABLE_PATHS.put(p + "gettablesalespriceapplyfor", "SalesPriceApplyFor");
        TABLE_PATHS.put(p + "gettableunitconversion", "UnitConversion");
        TABLE_PATHS.put(p + "gettabletax", "Tax");
        TABLE_PATHS.put(p + "gettablewhseloc", "WhseLoc");
        TABLE_PATHS.put(p + "gettablereason", "Reason");
        TABLE_PATHS.put(p + "gettabletypeofshoot", "TypeOfShoot");
        TABLE_PATHS.put(p + "gettablediscount", "Discount");
        TABLE_PATHS.put(p + "gettablediscseq", "DiscSeq");
        TABLE_PATHS.put(p + "gettablediscitem", "DiscItem");
        TABLE_PATHS.put(p + "gettablediscitemclass", "DiscItemClass");
        TABLE_PATHS.put(p + "gettabledisccust", "DiscCust");
        TABLE_PATHS.put(p + "gettabledisccustclass", "DiscCustClass");
        TABLE_PATHS.put(p + "gettabledisccpny", "DiscCpny");
        TABLE_PATHS.put(p + "gettableom_discseq_opt", "OM_DiscSeq_Opt");
        TABLE_PATHS.put(p + "gettabledisplayheader", "DisplayHeader");
        TABLE_PATHS.put(p + "gettabledisplaydetail", "DisplayBreak");
        TABLE_PATHS.put(p + "gettableom_displaysalesman", "OM_DisplaySalesman");
        TABLE_PATHS.put(p + "gettablenotice", "Notice");
        TABLE_PATHS.put(p + "getkpi_overviews", "KPI_Overview");
        TABLE_PATHS.put(p + "getkpi_reports", "KPI_Report");
        TABLE_PATHS.put(p + "getdayofwork", "DayOfWork");
        TABLE_PATHS.put(p + "getlistsellout", "ReportSellOut");
    }

    /** URL parameter names, to the row columns that each may filter on (the first one a row has). */
    private static final Map<String, String[]> PARAM_COLUMNS = new LinkedHashMap<>();

    static {
        String[] salesman = {"SalesmanCode", "Salesman", "SlsperID", "UserCode"};
        PARAM_COLUMNS.put("salesman", salesman);
        PARAM_COLUMNS.put("salesmancode", salesman);
        PARAM_COLUMNS.put("usercode", salesman);
        PARAM_COLUMNS.put("salemancode", salesman);
        PARAM_COLUMNS.put("cpnycode", new String[]{"CpnyCode", "CpnyID"});
        PARAM_COLUMNS.put("visitdate", new String[]{"VisitDate"});
        PARAM_COLUMNS.put("currentdate", new String[]{"VisitDate"});
        PARAM_COLUMNS.put("customercode", new String[]{"CustomerCode", "CustCode"});
    }

    private static HttpServer server;
    private static volatile JsonObject data;
    private static final Gson GSON = new Gson();
    /** Where ImageUpload stores the image files it receives. */
    private static File imageDir;
    /** Issued access token to the user's data entry. */
    private static final Map<String, JsonObject> TOKENS = new ConcurrentHashMap<>();
    /** Request bodies received, per path (lower case, no leading '/'), oldest first. */
    public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
    /** Paths (lower case, no leading '/') that answer HTTP 500, as a server that is down would. */
    public static final Set<String> failPaths = ConcurrentHashMap.newKeySet();

    /**
     * Starts the server once per class loader (Robolectric may load this class in several
     * sandboxes, and EndPoints reads "api.url" once in each), and on every call points "api.url"
     * at this loader's server, so call it before any app class reads EndPoints.
     */
    public static synchronized HttpServer start() {
        if (server == null) {
            try {
                data = loadData();
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot start", e);
            }
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.setProperty("api.url", url());
        return server;
    }

    /** The base URL, ending in '/'. */
    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Bodies received on a path such as "api/categorysync/InsertTableOrder" (any case). */
    public static List<String> received(String path) {
        List<String> list = RECEIVED.get(path.toLowerCase(Locale.ROOT));
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** Makes a path (any case) answer HTTP 500 until reset(). */
    public static void fail(String path) {
        failPaths.add(path.toLowerCase(Locale.ROOT));
    }

    /** Sets the lowest app version that CheckVersion accepts. */
    public static void setMinVersion(String version) {
        data.addProperty("minVersion", version);
    }

    /** The file an uploaded image was stored in (ImageUpload), or null if none came by that name. */
    public static synchronized File storedImage(String imageName) {
        File f = imageDir == null ? null : new File(imageDir, new File(imageName).getName());
        return f != null && f.isFile() ? f : null;
    }

    /** Forgets received bodies and failing paths, and reloads data.json (undoing setMinVersion etc.). */
    public static synchronized void reset() {
        RECEIVED.clear();
        failPaths.clear();
        data = loadData();
    }

    private static JsonObject loadData() {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(dataFile().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot read its data", e);
        }
    }

    private static File dataFile() {
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/backend/data.json");
            if (f.isFile()) return f;
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/backend/data.json not found");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").toLowerCase(Locale.ROOT);
            String body = readBody(ex.getRequestBody());
            RECEIVED.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
            if (failPaths.contains(path)) {
                send(ex, 500, "{\"Message\":\"An error has occurred.\"}");
                return;
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.equals("token")) {
                // The form is checked only for username, password and imei, and grant_type is
                // never read. An OAuth 2 password-grant endpoint refuses a request that lacks
                // grant_type=password.
                login(ex, parseForm(body));
                return;
            }
            if (path.equals("api/user/checkversion")) {
                String version = JsonParser.parseString(body).getAsJsonObject().get("Version").getAsString();
                send(ex, 200, success(compareVersions(version, data.get("minVersion").getAsString()) >= 0, ""));
                return;
            }
            // getItemSite is also called without a token by the upload sync; ImageUpload likewise.
            boolean open = path.equals("api/categorysync/getitemsite") || path.equals("api/categorysync/imageupload");
            JsonObject user = userOf(ex);
            if (user == null && !open) {
                send(ex, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
                return;
            }
            String table = TABLE_PATHS.get(path);
            if (path.equals("api/categorysync/getitemsite")) {
                send(ex, 200, GSON.toJson(itemSite()));
            } else if (table != null && "GET".equals(ex.getRequestMethod())) {
                if (table.contains(",")) {
                    JsonObject answer = new JsonObject();
                    for (String t : table.split(",")) answer.add(t, rows(t, query));
                    send(ex, 200, GSON.toJson(answer));
                } else {
                    send(ex, 200, GSON.toJson(rows(table, query)));
                }
            } else if (path.equals("api/categorysync/inserttableorderdetail")) {
                send(ex, 200, orderDetail(JsonParser.parseString(body).getAsJsonObject()));
            } else if (path.equals("api/categorysync/imageupload")) {
                send(ex, 200, imageUpload(JsonParser.parseString(body).getAsJsonObject()));
            } else if ("POST".equals(ex.getRequestMethod())) {
                send(ex, 200, success(true, ""));
            } else {
                send(ex, 404, "{\"Message\":\"No HTTP resource was found that matches the request URI.\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, GSON.toJson(Collections.singletonMap("Message", String.valueOf(e))));
        }
    }

    private static void login(HttpExchange ex, Map<String, String> form) throws IOException {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("username").getAsString().equalsIgnoreCase(form.getOrDefault("username", ""))) continue;
            String error = null;
            if (!u.get("password").getAsString().equals(form.get("password"))) {
                error = "invalid_grant";
            } else if (!u.get("active").getAsBoolean()) {
                error = "unactivated_user";
            } else if (u.has("imei") && !u.get("imei").getAsString().isEmpty()
                    && !u.get("imei").getAsString().equals(form.get("imei"))) {
                error = "invalid_UserImei";
            }
            if (error != null) {
                // For unactivated_user the description carries the user's code, as the app keeps it.
                String description = error.equals("unactivated_user") ? u.get("UserCode").getAsString()
                        : error.equals("invalid_UserImei") ? "The device is not registered for this user."
                        : "The user name or password is incorrect.";
                send(ex, 400, GSON.toJson(errorBody(error, description)));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // Tokens put here are never removed or timed out, so a token stays accepted for as
            // long as this server runs, even though the answer below gives it an expires_in of
            // 86399 seconds. An OAuth 2 token endpoint uses expires_in for the token's lifetime in
            // seconds, and a server that keeps to it refuses the token once that time has passed.
            TOKENS.put(token, u);
            JsonObject answer = u.deepCopy();
            answer.remove("password");
            answer.remove("active");
            answer.remove("imei");
            answer.remove("username");
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "bearer");
            answer.addProperty("expires_in", 86399);
            send(ex, 200, GSON.toJson(answer));
            return;
        }
        send(ex, 400, GSON.toJson(errorBody("invalid_grant", "The user name or password is incorrect.")));
    }

    private static Map<String, String> errorBody(String error, String description) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return m;
    }

    private static JsonObject userOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return TOKENS.get(auth.substring(7).trim());
    }

    /** The table's rows whose columns match the URL's parameters, with @today/@now filled in. */
    private static JsonArray rows(String table, Map<String, String> query) {
        JsonArray out = new JsonArray();
        JsonObject tables = data.getAsJsonObject("tables");
        if (!tables.has(table)) return out;
        for (JsonElement e : tables.getAsJsonArray(table)) {
            JsonObject row = fill(e.getAsJsonObject());
            if (matches(row, query)) out.add(row);
        }
        return out;
    }

    /** The stock ("stock": {company: {product: quantity}}) as getItemSite answers it: {"List": [...]}. */
    private static JsonObject itemSite() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> cpny : data.getAsJsonObject("stock").entrySet()) {
            for (Map.Entry<String, JsonElement> item : cpny.getValue().getAsJsonObject().entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("CpnyCode", cpny.getKey());
                row.addProperty("ProductCode", item.getKey());
                row.addProperty("QtyAvail", item.getValue().getAsInt());
                list.add(row);
            }
        }
        JsonObject out = new JsonObject();
        out.add("List", list);
        return out;
    }

    private static boolean matches(JsonObject row, Map<String, String> query) {
        for (Map.Entry<String, String> q : query.entrySet()) {
            String[] columns = PARAM_COLUMNS.get(q.getKey().toLowerCase(Locale.ROOT));
            if (columns == null) continue;
            for (String c : columns) {
                if (!row.has(c) || row.get(c).isJsonNull()) continue;
                String v = row.get(c).getAsString();
                boolean date = c.equals("VisitDate");
                if (date ? !v.startsWith(q.getValue().length() >= 10 ? q.getValue().substring(0, 10) : q.getValue())
                        : !v.equalsIgnoreCase(q.getValue())) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    private static JsonObject fill(JsonObject row) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                v = new JsonPrimitive(v.getAsString().replace("@now", now).replace("@today", today));
            }
            out.add(e.getKey(), v);
        }
        return out;
    }

    /**
     * InsertTableOrderDetail: refuses the whole upload, naming the products, when the lines of a
     * product ask for more than its stock; otherwise takes the quantities out of the stock.
     */
    private static synchronized String orderDetail(JsonObject body) {
        Map<String, Double> asked = new LinkedHashMap<>();
        for (JsonElement e : body.getAsJsonArray("listOrderDetail")) {
            JsonObject line = e.getAsJsonObject();
            String key = line.get("CpnyCode").getAsString() + "|" + line.get("ProductCode").getAsString();
            asked.merge(key, Double.parseDouble(line.get("Qty").getAsString()), Double::sum);
        }
        JsonObject stock = data.getAsJsonObject("stock");
        List<String> shortProducts = new ArrayList<>();
        for (Map.Entry<String, Double> a : asked.entrySet()) {
            String[] k = a.getKey().split("\\|", 2);
            JsonObject cpny = stock.getAsJsonObject(k[0]);
            double avail = cpny != null && cpny.has(k[1]) ? cpny.get(k[1]).getAsDouble() : 0;
            if (a.getValue() > avail) shortProducts.add(k[1]);
        }
        if (!shortProducts.isEmpty()) {
            return success(false, "Các sản phẩm sau đây không đủ tồn, vui lòng cập nhật lại đơn hàng: " + String.join(", ", shortProducts));
        }
        for (Map.Entry<String, Double> a : asked.entrySet()) {
            String[] k = a.getKey().split("\\|", 2);
            JsonObject cpny = stock.getAsJsonObject(k[0]);
            cpny.addProperty(k[1], (int) Math.round(cpny.get(k[1]).getAsDouble() - a.getValue()));
        }
        return success(true, "");
    }

    /** ImageUpload: stores each {Base64, ImageName, CustCode} of ListImageInfo as a file. */
    private static synchronized String imageUpload(JsonObject body) throws IOException {
        if (imageDir == null) imageDir = Files.createTempDirectory("backend-images").toFile();
        for (JsonElement e : body.getAsJsonArray("ListImageInfo")) {
            JsonObject image = e.getAsJsonObject();
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(image.get("Base64").getAsString());
            if (bytes.length == 0) return success(false, "Ảnh rỗng: " + image.get("ImageName").getAsString());
            Files.write(new File(imageDir, new File(image.get("ImageName").getAsString()).getName()).toPath(), bytes);
        }
        return success(true, "");
    }

    /** The answer the app reads from every POST: Success, and MessageCode for a refusal. */
    static String success(boolean ok, String messageCode) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Success", ok ? "true" : "false");
        m.put("MessageCode", messageCode);
        return GSON.toJson(m);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
