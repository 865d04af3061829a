// Stand-in for the app's backend, which cannot be had here: see the class comment below.
package backend;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

/**
 * Stand-in for the app's backend: the calls of utils/Api.java (and Updater's update check) over
 * real HTTP, with the rules of ../shared/SERVER.md, on data kept in memory and seeded from
 * seed.json beside this file. The SMS gateway's stand-in prints each PIN on stdout.
 * NanoHTTPD does the HTTP and the form and multipart parsing (held, not extended: its own
 * start(int) would clash with start(port) here); org.json the JSON.
 */
public class BackendServer {
    private static final double EARTH_R = 6371000, MERCATOR_R = 6378137;
    private static final Set<String> INTS = new HashSet<>(Arrays.asList(
            "sex", "birthday", "driveDate", "carId", "openTs", "closeTs", "trailable", "fuel", "trailer"));
    private static final Set<String> DOUBLES = new HashSet<>(Arrays.asList(
            "latitude", "longitude", "latitude_", "longitude_"));
    private static final String[] MECH_FIELDS = {"name", "mobile", "address", "openTs", "closeTs", "trailable",
            "fuel", "vendors", "latitude", "longitude", "latitude_", "longitude_", "bankName", "bankUsername",
            "bankAccount", "scope"};
    private static final String[] DRIVER_FIELDS = {"name", "mobile", "sex", "birthday", "driveDate", "carId"};
    /** Calls that carry passwords: taken only as POST, so no password stands in a URL. */
    private static final Set<String> PASSWORD_CALLS = new HashSet<>(Arrays.asList("signin", "changepwd", "resetpassword"));

    private final SecureRandom random = new SecureRandom();
    private List<JSONObject> users, cars, stations, codes, orders;
    private JSONArray vendors;
    private JSONObject version;
    private final Map<String, String> tokens = new HashMap<>(); // uid -> token
    private final Map<String, String> pins = new HashMap<>();   // mobile -> last PIN
    private final Map<String, byte[]> images = new HashMap<>(); // name -> JPEG bytes

    /** A refusal: answered as {code, msg} without data. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static Refused refuse(String msg) {
        return new Refused(1, msg);
    }

    private final NanoHTTPD http;

    private BackendServer(int port) {
        reset();
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return BackendServer.this.serve(session);
            }
        };
    }

    public static BackendServer start(int port) {
        BackendServer server = new BackendServer(port);
        try {
            server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    public int port() {
        return http.getListeningPort();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ---- for the tests and the start

    public synchronized void reset() {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            users = list(seed.getJSONArray("users"));
            cars = list(seed.getJSONArray("cars"));
            stations = list(seed.getJSONArray("stations"));
            codes = list(seed.getJSONArray("codes"));
            orders = list(seed.getJSONArray("orders"));
            vendors = seed.getJSONArray("vendors");
            version = seed.getJSONObject("version");
        } catch (Exception e) {
            throw new IllegalStateException("cannot load backend/seed.json", e);
        }
        tokens.clear();
        pins.clear();
        images.clear();
    }

    public synchronized String lastPin(String mobile) {
        return pins.get(mobile);
    }

    public synchronized void setLatestVersion(int verCode, String verName, String message, String url) {
        try {
            version = new JSONObject().put("verCode", verCode).put("verName", verName)
                    .put("message", message).put("url", url);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy of the stored user with that account (password included), or null. */
    public synchronized JSONObject user(String account) {
        try {
            JSONObject u = find(users, "account", account);
            return u == null ? null : new JSONObject(u.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored order with that id, or null. */
    public synchronized JSONObject order(int id) {
        try {
            JSONObject o = find(orders, "id", String.valueOf(id));
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP

    private Response serve(IHTTPSession session) {
        String path = session.getUri().replaceAll("/+", "/").replaceFirst("^/", "");
        Map<String, String> files = new HashMap<>();
        Map<String, String> params;
        byte[] file = null;
        if (PASSWORD_CALLS.contains(path) && session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "passwords go in a POST body");
        }
        try {
            if (session.getMethod() == Method.POST) {
                // parts and bodies without a charset are UTF-8 (NanoHTTPD would read them as ASCII)
                String type = session.getHeaders().get("content-type");
                if (type != null && !type.toLowerCase().contains("charset")) {
                    session.getHeaders().put("content-type", type + "; charset=UTF-8");
                }
                session.parseBody(files);
            }
            params = new HashMap<>(session.getParms());
            for (Map.Entry<String, String> f : files.entrySet()) {
                String key = f.getKey(), value = f.getValue();
                if (key.equals("postData")) continue;
                byte[] bytes = value.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(value));
                if (key.equals("file")) {
                    file = bytes;
                } else {
                    // a text part sent with its own Content-Type (as httpmime does) arrives as a file
                    params.put(key, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        return answer(path, params, file, files.get("postData"));
    }

    private synchronized Response answer(String path, Map<String, String> p, byte[] file, String body) {
        try {
            Object data;
            switch (path) {
                case "image": return image(p.get("file"));
                case "update": return json(update(body));
                case "signin": data = signin(p); break;
                case "pin": data = pin(p); break;
                case "resetpassword": data = resetPassword(p); break;
                case "vendors": data = vendors; break;
                case "signup": data = signup(p, file); break;
                case "changepwd": data = changePassword(signedIn(p), p); break;
                case "auth/userinfo": data = profile(signedIn(p)); break;
                case "auth/code": data = faultCode(signedIn(p), p); break;
                case "auth/gaslist": data = gasList(signedIn(p), p); break;
                case "auth/driveredit": data = driverEdit(signedIn(p), p, file); break;
                case "auth/mechedit": data = mechEdit(signedIn(p), p, file); break;
                case "auth/cars": data = carList(signedIn(p), p); break;
                case "auth/neworder": data = newOrder(signedIn(p), p); break;
                case "auth/orderscancel": data = cancelOrder(signedIn(p), p); break;
                case "auth/activeorderid": data = activeOrderId(signedIn(p)); break;
                case "auth/orderdetail": data = orderDetail(signedIn(p), p); break;
                case "auth/orderslist": data = ordersList(signedIn(p), p); break;
                case "auth/ordersaccept": data = acceptOrder(signedIn(p), p); break;
                default: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such call");
            }
            return json(new JSONObject().put("code", 0).put("msg", "ok").putOpt("data", data));
        } catch (Refused r) {
            return envelope(r.code, r.getMessage());
        } catch (NumberFormatException e) {
            return envelope(1, "参数错误");
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private Response envelope(int code, String msg) {
        try {
            return json(new JSONObject().put("code", code).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", o.toString());
    }

    /** The user whose uid and token the query carries; -999 when the pair is not valid. */
    private JSONObject signedIn(Map<String, String> p) throws Refused {
        String uid = p.get("uid"), token = p.get("token");
        JSONObject u = uid == null || token == null || !token.equals(tokens.get(uid)) ? null : find(users, "id", uid);
        if (u == null) throw new Refused(-999, "登录已失效，请重新登录");
        return u;
    }

    // ---- calls without sign-in

    private Response image(String name) {
        byte[] bytes = name == null ? null : images.get(name);
        if (bytes == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such image");
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(bytes), bytes.length);
    }

    private JSONObject update(String body) throws JSONException {
        JSONObject req = new JSONObject(body == null ? "{}" : body);
        if (req.optInt("vc") >= version.optInt("verCode")) return new JSONObject().put("success", false);
        return new JSONObject().put("success", true).put("verName", version.optString("verName"))
                .put("verCode", version.optInt("verCode")).put("message", version.optString("message"))
                .put("url", version.optString("url"));
    }

    private JSONObject signin(Map<String, String> p) throws Exception {
        JSONObject u = find(users, "account", p.get("account"));
        if (u == null || !u.optString("password").equals(p.get("password"))) throw refuse("账号或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.optString("id"), token);
        return new JSONObject().put("token", token).put("user", profile(u));
    }

    private Object pin(Map<String, String> p) throws Refused {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) throw refuse("手机号码格式不正确");
        boolean exists = find(users, "account", mobile) != null;
        if ("true".equals(p.get("reset")) && !exists) throw refuse("该手机号尚未注册");
        if (!"true".equals(p.get("reset")) && exists) throw refuse("该手机号已注册");
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(mobile, pin);
        System.out.println("[SMS] " + mobile + " PIN " + pin);
        return null;
    }

    private Object resetPassword(Map<String, String> p) throws Exception {
        JSONObject u = find(users, "account", p.get("account"));
        if (u == null) throw refuse("该手机号尚未注册");
        if (!pinMatches(p.get("account"), p.get("pin"))) throw refuse("验证码错误");
        if (isEmpty(p.get("password"))) throw refuse("请输入密码");
        u.put("password", p.get("password"));
        return null;
    }

    private Object signup(Map<String, String> p, byte[] file) throws Exception {
        String account = p.get("account");
        if (account == null || !account.matches("\\d{11}")) throw refuse("手机号码格式不正确");
        if (find(users, "account", account) != null) throw refuse("该手机号已注册");
        if (!pinMatches(account, p.get("pin"))) throw refuse("验证码错误");
        if (isEmpty(p.get("password"))) throw refuse("请输入密码");
        JSONObject u = new JSONObject().put("id", nextId(users)).put("type", -1)
                .put("account", account).put("password", p.get("password")).put("image", "");
        copy(u, p, MECH_FIELDS);
        if (file != null) u.put("image", storeImage(file));
        users.add(u);
        return null;
    }

    // ---- calls signed in

    private Object changePassword(JSONObject u, Map<String, String> p) throws Exception {
        if (!u.optString("password").equals(p.get("oldpass"))) throw refuse("原密码错误");
        if (isEmpty(p.get("password"))) throw refuse("请输入新密码");
        u.put("password", p.get("password"));
        return null;
    }

    private JSONObject faultCode(JSONObject u, Map<String, String> p) throws Exception {
        String code = p.get("code") == null ? "" : p.get("code").trim();
        for (JSONObject c : codes) {
            if (c.optString("code").equalsIgnoreCase(code)) return pick(c, "code", "comment", "solution");
        }
        throw refuse("未找到该故障码");
    }

    private JSONArray gasList(JSONObject u, Map<String, String> p) throws Exception {
        List<JSONObject> list = new ArrayList<>(stations);
        list.sort(Comparator.comparingInt(s -> s.optInt("id")));
        if (p.get("latitude") != null && p.get("longitude") != null) {
            // Baidu Mercator metres (spherical Mercator) back to degrees
            double y = Double.parseDouble(p.get("latitude")), x = Double.parseDouble(p.get("longitude"));
            double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_R)) - Math.PI / 2);
            double lng = Math.toDegrees(x / MERCATOR_R);
            list.sort(Comparator.comparingDouble(s -> distance(lat, lng, s.optDouble("latitude"), s.optDouble("longitude"))));
        }
        JSONArray page = new JSONArray();
        for (JSONObject s : page(list, p)) {
            page.put(pick(s, "id", "name", "fuel", "address", "latitude", "longitude", "image"));
        }
        return page;
    }

    private Object driverEdit(JSONObject u, Map<String, String> p, byte[] file) throws Exception {
        role(u, -3);
        edit(u, p, file, DRIVER_FIELDS);
        return null;
    }

    private Object mechEdit(JSONObject u, Map<String, String> p, byte[] file) throws Exception {
        role(u, -1);
        edit(u, p, file, MECH_FIELDS);
        return null;
    }

    /** Parameters left out keep their value; a mobile of another account is refused. */
    private void edit(JSONObject u, Map<String, String> p, byte[] file, String[] fields) throws Exception {
        String mobile = p.get("mobile");
        if (mobile != null) {
            for (JSONObject other : users) {
                if (other != u && (mobile.equals(other.optString("mobile")) || mobile.equals(other.optString("account")))) {
                    throw refuse("该手机号已被其他账号使用");
                }
            }
        }
        copy(u, p, fields);
        if (file != null) u.put("image", storeImage(file));
    }

    private JSONArray carList(JSONObject u, Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : cars) {
            if (c.optString("ownerId").equals(p.get("oid"))) list.put(pick(c, "id", "carNo", "vendor", "model"));
        }
        return list;
    }

    private JSONObject newOrder(JSONObject u, Map<String, String> p) throws Exception {
        role(u, -3);
        if (activeOrderId(u) != null) throw refuse("您还有未完成的订单");
        if (p.get("carId") == null || find(cars, "id", p.get("carId")) == null) throw refuse("请选择车辆");
        long now = System.currentTimeMillis() / 1000;
        JSONObject o = new JSONObject().put("id", nextId(orders)).put("driverId", u.optInt("id"))
                .put("carId", Integer.parseInt(p.get("carId"))).put("status", 1).put("createts", now);
        copy(o, p, "mobile", "latitude", "longitude", "latitude_", "longitude_", "address", "errorcode", "errordesc", "trailer");
        JSONArray plans = new JSONArray();
        for (JSONObject m : users) {
            if (m.optInt("type") != -1) continue;
            double metres = distance(m.optDouble("latitude"), m.optDouble("longitude"), o.optDouble("latitude"), o.optDouble("longitude"));
            plans.put(new JSONObject().put("mechId", m.optInt("id")).put("planStatus", 1)
                    .put("planCreatets", now).put("planDistance", Math.round(metres * 100)));
        }
        o.put("plans", plans);
        orders.add(o);
        return orderView(o);
    }

    private Object cancelOrder(JSONObject u, Map<String, String> p) throws Exception {
        JSONObject o = find(orders, "id", p.get("oid"));
        if (o == null || o.optInt("driverId") != u.optInt("id")) throw refuse("订单不存在");
        if (o.optInt("status") != 1) throw refuse("订单已被接单，不能取消");
        o.put("status", -1);
        JSONArray plans = o.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).optInt("planStatus") == 1) plans.getJSONObject(i).put("planStatus", -2);
        }
        return null;
    }

    private Integer activeOrderId(JSONObject u) {
        for (JSONObject o : orders) {
            if (o.optInt("driverId") == u.optInt("id") && active(o)) return o.optInt("id");
        }
        return null;
    }

    private JSONObject orderDetail(JSONObject u, Map<String, String> p) throws Exception {
        JSONObject o = find(orders, "id", p.get("id"));
        if (o == null) throw refuse("订单不存在");
        return orderView(o);
    }

    private JSONArray ordersList(JSONObject u, Map<String, String> p) throws Exception {
        if (u.optInt("type") != -1) throw refuse("仅限修理工");
        boolean working = "1".equals(p.get("type"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders) {
            boolean mine = working ? o.optInt("mechId") == u.optInt("id") && active(o) : plan(o, u) != null;
            if (mine) list.add(o);
        }
        list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("createts")).thenComparingInt(o -> o.optInt("id")).reversed());
        JSONArray page = new JSONArray();
        for (JSONObject o : page(list, p)) {
            JSONObject item = pick(o, "id", "status", "createts", "address");
            JSONObject plan = plan(o, u);
            item.putOpt("planCreatets", plan == null ? null : plan.opt("planCreatets"));
            if (!working) item.put("planStatus", plan.opt("planStatus")).put("planDistance", plan.opt("planDistance"));
            item.put("driver", pick(find(users, "id", o.optString("driverId")), "image"));
            item.put("car", pick(find(cars, "id", o.optString("carId")), "carNo"));
            page.put(item);
        }
        return page;
    }

    private String acceptOrder(JSONObject u, Map<String, String> p) throws Exception {
        JSONObject o = find(orders, "id", p.get("oid"));
        JSONObject plan = o == null ? null : plan(o, u);
        if (plan == null) throw refuse("订单不存在");
        if (plan.optInt("planStatus") != 1 || o.optInt("status") != 1) throw refuse("该订单已被接走或已取消");
        if (!"true".equals(p.get("accept"))) {
            plan.put("planStatus", -1);
            return "已拒绝";
        }
        o.put("status", 2).put("mechId", u.optInt("id"));
        JSONArray plans = o.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).optInt("planStatus") == 1) plans.getJSONObject(i).put("planStatus", -2);
        }
        plan.put("planStatus", 2);
        return "接单成功";
    }

    // ---- helpers

    /** The stored user less password, a driver's carId given as car {id, carNo, vendor, model} (null: no car). */
    private JSONObject profile(JSONObject u) throws JSONException {
        JSONObject v = new JSONObject(u.toString());
        v.remove("password");
        if (u.optInt("type") == -3) {
            v.remove("carId");
            JSONObject car = find(cars, "id", u.optString("carId"));
            v.put("car", car == null ? JSONObject.NULL : pick(car, "id", "carNo", "vendor", "model"));
        }
        return v;
    }

    private JSONObject orderView(JSONObject o) throws JSONException {
        JSONObject v = pick(o, "id", "createts", "status", "trailer", "comment", "address", "latitude", "longitude",
                "errorcode", "errordesc", "mobile", "checkData");
        JSONObject car = find(cars, "id", o.optString("carId"));
        v.put("car", car == null ? JSONObject.NULL : pick(car, "carNo", "vendor", "model"));
        v.put("driver", pick(find(users, "id", o.optString("driverId")), "name", "sex", "image"));
        if (o.has("mechId")) {
            v.put("mech", pick(find(users, "id", o.optString("mechId")), "name", "mobile", "address", "latitude", "longitude"));
        }
        return v;
    }

    /** Neither cancelled (status < 0) nor done (status % 10 == 0). */
    private static boolean active(JSONObject o) {
        int status = o.optInt("status");
        return status >= 0 && status % 10 != 0;
    }

    private static JSONObject plan(JSONObject o, JSONObject mech) {
        JSONArray plans = o.optJSONArray("plans");
        for (int i = 0; plans != null && i < plans.length(); i++) {
            if (plans.optJSONObject(i).optInt("mechId") == mech.optInt("id")) return plans.optJSONObject(i);
        }
        return null;
    }

    private static void role(JSONObject u, int type) throws Refused {
        if (u.optInt("type") != type) throw refuse(type == -1 ? "仅限修理工" : "仅限司机");
    }

    private boolean pinMatches(String mobile, String pin) {
        return pin != null && pin.equals(pins.get(mobile));
    }

    private String storeImage(byte[] jpeg) {
        String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        images.put(name, jpeg);
        return name;
    }

    /** Copies the given parameters that are present, numbers as numbers. */
    private static void copy(JSONObject to, Map<String, String> p, String... keys) throws JSONException {
        for (String k : keys) {
            String value = p.get(k);
            if (value == null) continue;
            if (INTS.contains(k)) to.put(k, Integer.parseInt(value.trim()));
            else if (DOUBLES.contains(k)) to.put(k, Double.parseDouble(value.trim()));
            else to.put(k, value);
        }
    }

    /** A new object holding those keys of src that it has; empty when src is null. */
    private static JSONObject pick(JSONObject src, String... keys) throws JSONException {
        JSONObject v = new JSONObject();
        for (String k : keys) {
            if (src != null) v.putOpt(k, src.opt(k));
        }
        return v;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (value != null && value.equals(o.optString(key))) return o;
        }
        return null;
    }

    private static List<JSONObject> page(List<JSONObject> list, Map<String, String> p) {
        int page = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
        int count = p.get("count") == null ? 10 : Integer.parseInt(p.get("count"));
        int from = Math.min(list.size(), Math.max(0, (page - 1) * count));
        return list.subList(from, Math.min(list.size(), from + Math.max(0, count)));
    }

    private static int nextId(List<JSONObject> list) {
        int max = 0;
        for (JSONObject o : list) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_R * Math.asin(Math.sqrt(a));
    }
}
