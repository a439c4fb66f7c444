/*
 * Answers JSON over HTTP on an ephemeral loopback port. Paths other than login need a Bearer token
 * that this instance issued, otherwise 401; unknown paths give 404, and unparsable bodies give
 * 400. Tokens and orders live only in memory, so a new instance knows none of them.
 */
package ucenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Stand-in for the game's user-center server, which is not rebuilt here. It serves the three calls
 * of MainActivity on a loopback port: implicit login, create a pay order and check a pay order.
 * Payment is a billing service: every order it creates stays unpaid (pay_status 0).
 */
public class UserCenter {

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> orders = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextOrder = new AtomicLong(System.currentTimeMillis());

    public UserCenter() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give LJ_URL. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** 0 is unpaid, 1 paid. */
    protected int payStatus(String orderId) {
        return 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = null;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/users/implicitLogin")) answer = login(body.optString("device_id"));
            else if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) status = 401;
            else if (path.equals("/pays/createPayOrder")) answer = createOrder(body.optString("product_id"), body.optInt("pay_channel"));
            else if (path.equals("/pays/checkPayOrder")) answer = checkOrder(body.optString("order_id"));
            else status = 404;
        } catch (Exception e) {
            status = 400;
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject login(String deviceId) throws Exception {
        if (deviceId.isEmpty()) return new JSONObject().put("result", "DEVICE_ID_REQUIRED");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return ok(new JSONObject().put("access_token", token));
    }

    private JSONObject createOrder(String productId, int payChannel) throws Exception {
        if (productId.isEmpty()) return new JSONObject().put("result", "PRODUCT_NOT_FOUND");
        String orderId = String.valueOf(nextOrder.incrementAndGet());
        orders.add(orderId);
        String orderInfo;
        if (payChannel == 2) {
            JSONObject req = new JSONObject().put("appid", "wx-ucenter").put("partnerid", "1900000109")
                    .put("prepayid", "wx" + orderId).put("noncestr", UUID.randomUUID().toString().replace("-", ""))
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("package", "Sign=WXPay");
            String signed = "appid=" + req.get("appid") + "&noncestr=" + req.get("noncestr") + "&package=" + req.get("package")
                    + "&partnerid=" + req.get("partnerid") + "&prepayid=" + req.get("prepayid") + "&timestamp=" + req.get("timestamp");
            orderInfo = req.put("sign", UUID.nameUUIDFromBytes(signed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")).toString();
        } else {
            orderInfo = "method=alipay.trade.app.pay&out_trade_no=" + orderId + "&subject=" + productId;
        }
        return ok(new JSONObject().put("order_id", orderId).put("order_info", orderInfo));
    }

    private JSONObject checkOrder(String orderId) throws Exception {
        if (!orders.contains(orderId)) return new JSONObject().put("result", "ORDER_NOT_FOUND");
        return ok(new JSONObject().put("pay_status", payStatus(orderId)));
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("result", "OK").put("data", data);
    }
}
