// Stand-in for the game platform's server (stubs/): a small in-memory HTTP server speaking the SDK's
// protocol (form POST in, JSON out with "Status" and "Code", "100" for success). It prints each SMS
// code it sends and keeps the last one per phone; orders stay unpaid unless markPaid is called.
// Run it alone with: java platform.PlatformServer [port]
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {

    // Settings: they match the SDK's strings.xml and its sign and AES keys.
    public final int port;
    public String gameId = "1001";
    public String gameSecret = "ugame_client_secret_1001";
    public String signKey = "YOUR_PHONE_SIGN_KEY";
    public String aesKey = "YOUR_AES_KEY_16B";
    public String floatStatus = "0";

    private static class User {
        String uid, phone, password, name = "", idCard = "";
        int age;
    }

    private static class Order {
        String userId, orderId, roleId, ic, priceId;
    }

    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> pendingCodes = new HashMap<String, String>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, User> usersByPhone = new HashMap<String, User>();
    private final Map<String, User> usersById = new HashMap<String, User>();
    private final List<Order> orders = new ArrayList<Order>();
    private final Set<String> paidOrders = new HashSet<String>();
    private final Map<String, Integer> events = new HashMap<String, Integer>();
    private int nextUid = 10001;

    public PlatformServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        System.out.println("platform server on http://localhost:" + server.port + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    public synchronized int eventCount(String event) {
        return events.getOrDefault(event, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath().substring(1);
        String body;
        String type = "application/json";
        synchronized (this) {
            switch (path) {
                case "init":
                    body = gameId.equals(p.get("Ugameid")) && gameSecret.equals(p.get("Ugamekey"))
                            ? ok() : fail("120", "游戏id或秘钥错误");
                    break;
                case "phone/code":
                    body = sendCode(p);
                    break;
                case "phone/register":
                    body = register(p);
                    break;
                case "phone/login":
                    body = login(p);
                    break;
                case "realname/submit":
                    body = submitRealName(p);
                    break;
                case "realname/info":
                    body = realNameInfo(p);
                    break;
                case "pay":
                    body = pay(p);
                    break;
                case "morepay":
                    body = morePay(p);
                    type = "text/html";
                    break;
                case "function":
                    body = function(p);
                    break;
                case "track":
                    events.merge(String.valueOf(p.get("event")), 1, Integer::sum);
                    body = ok();
                    break;
                default:
                    body = null;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String sendCode(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        if (!signOk(phone, p.get("sign"))) {
            return fail("110", "签名错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(phone, code);
        lastCodes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return ok();
    }

    // null when the code is right, which uses it up; else the error answer
    private String useCode(String phone, String code) {
        String expected = pendingCodes.get(phone);
        if (expected == null) {
            return fail("171", "验证码失效");
        }
        if (!expected.equals(code)) {
            return fail("170", "验证码不正确");
        }
        pendingCodes.remove(phone);
        return null;
    }

    private String register(Map<String, String> p) {
        String phone = p.getOrDefault("Phone", "");
        String error = useCode(phone, p.get("Code"));
        if (error != null) {
            return error;
        }
        if (usersByPhone.containsKey(phone)) {
            return fail("104", "手机号已注册");
        }
        User user = newUser(phone);
        user.password = p.get("Password");
        return ok("Sdkuid", user.uid, "IfAuth", "1", "LoginOpenRealname", "1");
    }

    private String login(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        if (!signOk(phone, p.get("sign"))) {
            return fail("110", "签名错误");
        }
        User user = usersByPhone.get(phone);
        if ("1".equals(p.get("type"))) {
            String error = useCode(phone, p.get("Code"));
            if (error != null) {
                return error;
            }
            if (user == null) {
                user = newUser(phone);
            }
        } else if (user == null) {
            return fail("148", "手机号未注册");
        }
        boolean verified = !user.idCard.isEmpty();
        return ok("Sdkuid", user.uid, "isRealName", verified ? "1" : "0", "age", String.valueOf(user.age),
                "IfAuth", verified ? "0" : "1");
    }

    private String submitRealName(Map<String, String> p) {
        User user = usersById.get(p.get("userId"));
        if (user == null) {
            return fail("151", "用户不存在");
        }
        String name = p.getOrDefault("name", "").trim();
        String idCard = decrypt(p.getOrDefault("idCard", ""));
        if (name.isEmpty()) {
            return fail("182", "姓名为空");
        }
        if (idCard == null || idCard.isEmpty()) {
            return fail("181", "身份证号码为空");
        }
        if (!user.idCard.isEmpty()) {
            return fail("186", "已实名");
        }
        int age = ageOf(idCard);
        if (age < 0) {
            return fail("183", "身份证格式不对");
        }
        user.name = name;
        user.idCard = idCard.toUpperCase();
        user.age = age;
        return ok();
    }

    private String realNameInfo(Map<String, String> p) {
        User user = usersById.get(p.get("userId"));
        if (user == null) {
            return fail("151", "用户不存在");
        }
        boolean verified = !user.idCard.isEmpty();
        String masked = verified ? user.idCard.substring(0, 3) + "***********" + user.idCard.substring(14) : "";
        return ok("name", user.name, "idCard", masked, "isRealName", verified ? "1" : "0", "age", String.valueOf(user.age));
    }

    private String pay(Map<String, String> p) {
        Order order = null;
        for (Order o : orders) {
            if (o.orderId.equals(p.get("OrderId"))) {
                order = o;
            }
        }
        if (order == null) {
            order = new Order();
            orders.add(order);
        }
        order.userId = p.get("userId");
        order.orderId = p.getOrDefault("OrderId", "");
        order.roleId = p.get("roleId");
        order.ic = p.get("ic");
        order.priceId = p.get("priceId");
        boolean paid = paidOrders.contains(order.orderId);
        return ok("OrderId", order.orderId, "payStatus", paid ? "1" : "0", "msg", paid ? "支付成功" : "订单未支付");
    }

    private String morePay(Map<String, String> p) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        html.append("<h3>").append(escape(p.get("serverId"))).append("</h3><p>").append(escape(p.get("sPcText"))).append("</p><ul>");
        for (Order o : orders) {
            if (o.userId != null && o.userId.equals(p.get("userId"))) {
                html.append("<li>").append(escape(o.orderId)).append(' ').append(escape(o.priceId))
                        .append(paidOrders.contains(o.orderId) ? " 已支付" : " 未支付").append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private String function(Map<String, String> p) {
        for (Order o : orders) {
            if (o.userId != null && o.userId.equals(p.get("userId")) && !paidOrders.contains(o.orderId)) {
                return ok("type", "1", "OrderId", o.orderId, "priceId", o.priceId, "floatStatus", floatStatus);
            }
        }
        return ok("type", "0", "floatStatus", floatStatus);
    }

    private User newUser(String phone) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.phone = phone;
        usersByPhone.put(phone, user);
        usersById.put(user.uid, user);
        return user;
    }

    private boolean signOk(String data, String sign) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((data + signKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return base64.isEmpty() ? "" : "?";
        }
    }

    // age from an 18-character ID number's birth date, or -1 when the number is malformed
    static int ageOf(String idCard) {
        if (!idCard.matches("\\d{17}[\\dXx]")) {
            return -1;
        }
        try {
            LocalDate birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            LocalDate today = LocalDate.now();
            return birth.isAfter(today) ? -1 : Period.between(birth, today).getYears();
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String ok(String... pairs) {
        String[] all = new String[pairs.length + 4];
        all[0] = "Status";
        all[1] = "1";
        all[2] = "Code";
        all[3] = "100";
        System.arraycopy(pairs, 0, all, 4, pairs.length);
        return json(all);
    }

    private static String fail(String code, String msg) {
        return json("Status", "0", "Code", code, "msg", msg);
    }

    private static String json(String... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
                    .append(pairs[i + 1] == null ? "" : pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
