/*
 * Stand-in for the app's PHP/MySQL server, for tests and local runs.
 * It serves the app's *.php endpoints on 127.0.0.1, keeps every table in memory (loaded from a
 * seed JSON file), computes every answer from those tables, and appends the emails it would send
 * to a plain-text outbox file instead of mailing them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** The app reads every reply as ISO-8859-1 and sends its form and JSON bodies in it too. */
    private static final Charset CS = StandardCharsets.ISO_8859_1;
    private static final Set<String> ADDABLE = Set.of("geoPoint", "customer", "contract", "promocontracts", "geoFence");

    private final Map<String, List<JSONObject>> tables = new ConcurrentHashMap<>();
    private final int requestedPort;
    private final Path outbox;
    private volatile String version;
    private HttpServer server;
    private ExecutorService pool;

    public StubServer(int port, String seedPath, String outboxPath) {
        this.requestedPort = port;
        this.outbox = Paths.get(outboxPath);
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            version = seed.optString("version", "1.0");
            JSONObject t = seed.optJSONObject("tables");
            if (t != null) {
                for (Iterator<String> it = t.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONArray arr = t.getJSONArray(name);
                    List<JSONObject> list = rows(name);
                    for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed " + seedPath + ": " + e.getMessage(), e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The live, synchronized row list of a table (created empty if unknown). Iterate it under its own lock. */
    public List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void setVersion(String v) {
        version = v;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        String out = args.length > 2 ? args[2] : "target/server-outbox.txt";
        StubServer s = new StubServer(port, seed, out);
        s.start();
        System.out.println("StubServer serving http://127.0.0.1:" + s.getPort() + "/ (outbox " + out + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply;
        try {
            String name = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String body = new String(ex.getRequestBody().readAllBytes(), charsetOf(ex));
            reply = dispatch(name, body);
            if (reply == null) {
                code = 404;
                reply = "unknown endpoint " + name + "\n";
            }
        } catch (Exception e) {
            code = 500;
            reply = "server error: " + e + "\n";
        }
        byte[] bytes = reply.getBytes(CS);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Charset charsetOf(HttpExchange ex) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int i = ct == null ? -1 : ct.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (i < 0) return CS;
        try {
            return Charset.forName(ct.substring(i + 8).split(";")[0].trim().replace("\"", ""));
        } catch (Exception e) {
            return CS;
        }
    }

    /** Returns the reply text, or null for an unknown endpoint. */
    private String dispatch(String name, String body) throws IOException {
        if (name.equals("getVersionNumber.php")) return version + "\n";
        if (name.equals("getAllrows.php")) return new JSONArray(snapshot("cities")).toString() + "\n";
        if (name.equals("get_promotions.php")) return getItems("promotions", parseForm(body));
        if (name.startsWith("getitem") && name.endsWith(".php")) {
            String table = name.substring(7, name.length() - 4);
            return tables.containsKey(table) ? getItems(table, parseForm(body)) : null;
        }
        if (name.startsWith("additem") && name.endsWith(".php")) {
            String table = name.substring(7, name.length() - 4);
            return ADDABLE.contains(table) ? addItem(table, body) : null;
        }
        switch (name) {
            case "sendcontract_customer.php": return sendContractCustomer(body);
            case "sendcontract_garbageCompany.php": return sendContractCompany(body);
            case "sendinfo_email.php": return sendInfo(body);
            case "sendecontFirst.php": return sendEcontracts();
            default: return null;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, CS), URLDecoder.decode(v, CS));
        }
        return m;
    }

    // ---------------------------------------------------------------- tables

    private static String keyOf(String table) {
        return table.equals("geoFence") ? "gf_UUID" : table.equals("geotypes") ? "ID" : "UUID";
    }

    /** Text of a field, "" when missing or JSON null. */
    private static String str(JSONObject o, String k) {
        return o == null || o.isNull(k) ? "" : o.optString(k, "");
    }

    private List<JSONObject> snapshot(String table) {
        List<JSONObject> list = rows(table);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private JSONObject find(String table, String value) {
        String key = keyOf(table);
        for (JSONObject r : snapshot(table)) if (str(r, key).equals(value)) return r;
        return null;
    }

    private String getItems(String table, Map<String, String> form) {
        String intent = form.getOrDefault("Intent", "");
        String last = form.getOrDefault("lastdate", "");
        List<JSONObject> all = snapshot(table);
        List<JSONObject> after = new ArrayList<>();
        for (JSONObject r : all) if (last.isEmpty() || str(r, "last_update").compareTo(last) > 0) after.add(r);

        List<JSONObject> out;
        if (intent.equals("1") && form.containsKey("limit")) return after.size() + "\n";
        else if (intent.equals("1")) out = all;
        else if (intent.equals("0")) {
            int start = Math.max(0, toInt(form.get("startloc"), 0));
            int max = Math.max(0, toInt(form.get("limitnum"), after.size()));
            out = after.subList(Math.min(start, after.size()), (int) Math.min(after.size(), (long) start + max));
        } else return "unknown Intent '" + intent + "'\n";

        StringBuilder sb = new StringBuilder();
        for (JSONObject r : out) sb.append(r.toString()).append('\n');
        return sb.toString();
    }

    private static int toInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static JSONObject parseObject(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private String addItem(String table, String body) {
        JSONObject o = parseObject(body);
        if (o == null) return "not a JSON object\n";
        String key = keyOf(table), id = str(o, key);
        if (id.isEmpty()) return "missing " + key + "\n";
        List<JSONObject> list = rows(table);
        synchronized (list) {
            int i = 0;
            while (i < list.size() && !str(list.get(i), key).equals(id)) i++;
            if (i < list.size()) list.set(i, o);
            else list.add(o);
        }
        return "success\n";
    }

    // ---------------------------------------------------------------- emails

    private synchronized void mail(String to, String subject, String body) throws IOException {
        if (outbox.toAbsolutePath().getParent() != null) Files.createDirectories(outbox.toAbsolutePath().getParent());
        String block = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n----\n";
        Files.write(outbox, block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String address(JSONObject o) {
        return (str(o, "street_num") + " " + str(o, "street_name") + ", " + str(o, "city") + " " + str(o, "zip")).trim();
    }

    private static String money(JSONObject o, String k) {
        double d = o.optDouble(k);
        return Double.isNaN(d) ? str(o, k) : String.format(Locale.US, "$%.2f", d);
    }

    private static String contractText(JSONObject o, String conUUID) {
        return "Contract: " + conUUID + "\nName: " + str(o, "name") + "\nAddress: " + address(o)
                + "\nMonthly price: " + money(o, "final_price") + "\nFirst day of service: " + str(o, "fdos")
                + (str(o, "promo_text").isEmpty() ? "" : "\nPromotion: " + str(o, "promo_text"));
    }

    private String sendContractCustomer(String body) throws IOException {
        JSONObject o = parseObject(body);
        if (o == null) return "not a JSON object\n";
        if (str(o, "email").isEmpty()) return "no customer email address\n";
        JSONObject gc = find("garbagecompany", str(o, "garcom_UUID"));
        mail(str(o, "email"), "Your service contract " + str(o, "conUUID"),
                "Dear " + str(o, "name") + ",\n\nthank you for signing up"
                        + (gc == null ? "" : " with " + str(gc, "name") + " (" + str(gc, "phone") + ")") + ".\n\n"
                        + contractText(o, str(o, "conUUID")));
        return "success\n";
    }

    private String sendContractCompany(String body) throws IOException {
        JSONObject o = parseObject(body);
        if (o == null) return "not a JSON object\n";
        JSONObject gc = find("garbagecompany", str(o, "garcom_UUID"));
        if (gc == null) return "unknown garbage company '" + str(o, "garcom_UUID") + "'\n";
        if (str(gc, "email").isEmpty()) return "no garbage company email address\n";
        mail(str(gc, "email"), "New contract " + str(o, "conUUID") + " for " + str(o, "name"),
                "New contract for " + str(gc, "name") + ".\n\n" + contractText(o, str(o, "conUUID"))
                        + "\nCustomer email: " + str(o, "email") + "\nCustomer phone: " + str(o, "phone")
                        + "\nSales rep: " + str(o, "salesrepUUID"));
        return "success\n";
    }

    private String sendInfo(String body) throws IOException {
        JSONObject o = parseObject(body);
        if (o == null) return "not a JSON object\n";
        if (str(o, "email").isEmpty()) return "no customer email address\n";
        String gcId = str(o, "garcom_UUID"), cityId = str(o, "city_UUID");
        JSONObject gc = find("garbagecompany", gcId);
        StringBuilder sb = new StringBuilder("Dear " + str(o, "name") + ",\n\nhere is the service information for "
                + address(o) + (gc == null ? "" : " from " + str(gc, "name") + " (" + str(gc, "phone") + ")") + ":\n");
        List<JSONObject> tiers = new ArrayList<>();
        for (JSONObject t : snapshot("garbagetier"))
            if (str(t, "garcom_UUID").equals(gcId) && str(t, "city_UUID").equals(cityId)) tiers.add(t);
        tiers.sort((a, b) -> a.optInt("type") != b.optInt("type") ? a.optInt("type") - b.optInt("type") : a.optInt("item_index") - b.optInt("item_index"));
        for (JSONObject t : tiers) sb.append("  ").append(str(t, "cart_size")).append(": ").append(money(t, "price")).append(" per month\n");
        for (JSONObject p : snapshot("promotions"))
            if (str(p, "garbage_company_UUID").equals(gcId) && str(p, "city_UUID").equals(cityId) && p.optInt("enabled") == 1)
                sb.append("  Promotion: ").append(str(p, "text_name")).append('\n');
        mail(str(o, "email"), "Service information for " + address(o), sb.toString().trim());
        return "success\n";
    }

    private String sendEcontracts() throws IOException {
        int sent = 0;
        for (JSONObject c : snapshot("contract")) {
            int type = c.optInt("conttype", -1);
            if ((type != 1 && type != 2) || c.optInt("emailed_cust", 0) == 1) continue;
            JSONObject cust = find("customer", str(c, "customer_UUID"));
            if (cust == null || str(cust, "email").isEmpty()) continue;
            JSONObject house = find("geoPoint", str(cust, "geoUUID"));
            JSONObject merged = new JSONObject();
            try {
                for (JSONObject part : new JSONObject[]{house, cust, c})
                    if (part != null)
                        for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                            String k = it.next();
                            merged.put(k, part.get(k));
                        }
                mail(str(cust, "email"), "Please sign your electronic contract " + str(c, "UUID"),
                        "Dear " + str(cust, "name") + ",\n\nplease review and sign your contract.\n\n" + contractText(merged, str(c, "UUID")));
                synchronized (rows("contract")) {
                    c.put("emailed_cust", 1);
                    c.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sent++;
        }
        return "success\n" + sent + "\n";
    }
}
