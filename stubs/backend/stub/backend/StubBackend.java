/*
 * Stand-in for the merchant back end, which cannot be reached from here: the .asmx SOAP services
 * at service.merchant.example and the JSON REST API at api.shop.example, api.store.example and
 * api.merchant.example. One in-memory store, seeded from seed.json beside this file, answers every
 * call: it filters, pages, counts and sums from its data and changes it on every write.
 *
 * The app reaches it without changing its URLs: with the JVM settings http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port> every request arrives here with its absolute URI.
 * Run alone: mvn -q test-compile exec:java -Dexec.args="8089"
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubBackend {
    static final String NS = "http://www.merchant.example/";
    static final int PAGE_SIZE = 10;

    private final JSONObject db;
    private final Map<String, List<String>> outbox = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private HttpServer server;

    public StubBackend(String seedPath) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = new StubBackend(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stand-in back end listening on 127.0.0.1:" + port);
    }

    /** Binds the loopback address (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The store itself, as the calls have left it. */
    public synchronized JSONObject store() {
        return db;
    }

    /** SMS sent to a phone through SendCheckMessage, oldest first. */
    public synchronized List<String> outbox(String phone) {
        return new ArrayList<>(outbox.getOrDefault(phone, Collections.emptyList()));
    }

    /** Parameters of the latest call of a SOAP method or REST path (e.g. "GetCustomerOrders", "/api/Login"). */
    public synchronized Map<String, String> lastRequest(String name) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (name.equals(requests.get(i).get("_call"))) {
                return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            String path = uri.getPath().replaceAll("/+", "/");
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (host.equals("service.merchant.example") && path.endsWith(".asmx")) {
                    type = "text/xml; charset=utf-8";
                    answer = soap(body).getBytes(StandardCharsets.UTF_8);
                } else if (host.equals("service.merchant.example") && path.equals("/download/merchant.apk")) {
                    type = "application/vnd.android.package-archive";
                    answer = apk();
                } else if (host.startsWith("api.")) {
                    Map<String, String> params = query(uri.getRawQuery());
                    if (body.length > 0) {
                        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        for (String key : keys(json)) {
                            params.put(key, json.getString(key));
                        }
                    }
                    log(path, params);
                    answer = rest(path, params).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    answer = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (SoapFault e) {
            status = 500;
            type = "text/xml; charset=utf-8";
            answer = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage())
                    + "</faultstring></soap:Fault>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    // ---------------------------------------------------------------- SOAP

    static class SoapFault extends Exception {
        SoapFault(String message) {
            super(message);
        }
    }

    private String soap(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element call = firstChild(firstChild(root, "Body"), null);
        if (call == null || !NS.equals(call.getNamespaceURI())) {
            throw new SoapFault("no method in the SOAP body");
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                p.put(n.getLocalName(), n.getTextContent());
            }
        }
        String method = call.getLocalName();
        log(method, p);
        JSONObject result = call(method, p);
        return envelope("<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + escape(result.toString())
                + "</" + method + "Result></" + method + "Response>");
    }

    private JSONObject call(String method, Map<String, String> p) throws Exception {
        switch (method) {
            case "GetVersion":
                return ok(new JSONArray().put(db.getJSONObject("version")));
            case "SendCheckMessage":
                outbox.computeIfAbsent(p.get("strPhone"), k -> new ArrayList<>()).add(p.get("strMessage"));
                return ok(new JSONArray().put(new JSONObject().put("Phone", p.get("strPhone")).put("Message", p.get("strMessage"))));
            case "ChangePassword": {
                JSONObject user = find("users", "UserId", p.get("strUserId"));
                if (user == null || !user.getString("Password").equals(p.get("strOldPassword"))) {
                    return fail("原密码不正确");
                }
                user.put("Password", p.get("strNewPassword"));
                return ok(new JSONArray());
            }
            case "ResetPassword": {
                JSONObject user = find("users", "RegisterPhone", p.get("strPhone"));
                if (user == null) {
                    return fail("该手机号尚未注册");
                }
                user.put("Password", p.get("strNewPassword"));
                return ok(new JSONArray());
            }
            case "GetMessageInfo": {
                List<JSONObject> rows = select("messages", "UserId", p.get("strUserId"));
                // Unread ones first (the homes read the badge from row 0), each group newest first.
                rows.sort(Comparator.comparing((JSONObject m) -> "2".equals(m.optString("MessageStatus")))
                        .thenComparing(m -> m.optString("CreateTime"), Comparator.reverseOrder()));
                return ok(window(rows, p, "MessageId", "MessageTitle", "MessageStatus", "CreateTime"));
            }
            case "GetMessageDetial":
                return ok(pick(select("messages", "MessageId", p.get("strMessageId")), "MessageTitle", "MessageContent", "CreateTime"));
            case "UpdateMessageStatus":
                for (JSONObject m : selectIn("messages", "MessageId", p.get("strMessageIds"))) {
                    m.put("MessageStatus", "2");
                }
                return ok(new JSONArray());
            case "DeleteMessageInfo":
                remove("messages", "MessageId", p.get("strMessageIds"));
                return ok(new JSONArray());
            case "GetRebateInfo":
            case "GetRebateInfoNew": {
                String status = new JSONObject(p.get("strQueryTerms")).optString("RebateStatus");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject r : select("rebates", "UserId", p.get("strUserId"))) {
                    if (status.isEmpty() || status.equals(r.getString("RebateStatus"))) {
                        rows.add(r);
                    }
                }
                return ok(window(rows, p, REBATE_FIELDS));
            }
            case "GetDetailRebate":
                return ok(window(select("rebateOrders", "RebateTotalId", p.get("strRebateTotalId")), p, "CreateTime", "OrderSn",
                        "ShopName", "OneLevelRebate", "HeadPortrait", "ProductSKUName", "MarketPrice", "ProductSKUAmount", "ProductThumbnail"));
            case "SubmitRebateApply": {
                // a dealer's unrebated batches (status 1) become requested (status 2)
                JSONArray changed = new JSONArray();
                for (JSONObject r : selectIn("rebates", "RebateTotalId", p.get("strRebateTotalId"))) {
                    if (r.getString("UserId").equals(p.get("strUserId")) && "1".equals(level(r.getString("UserId")))
                            && "1".equals(r.getString("RebateStatus"))) {
                        r.put("RebateStatus", "2").put("ApplyTime", now("yyyy-MM-dd HH:mm:ss"));
                        changed.put(pick(r, REBATE_FIELDS));
                    }
                }
                return ok(changed);
            }
            case "DeleteTotalRebateinfo":
                remove("rebates", "RebateTotalId", p.get("strRebateTotalIdS"));
                return ok(new JSONArray());
            case "GetInventoryInfo": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject i : select("inventory", "UserId", p.get("strUserId"))) {
                    if (i.getString("InventoryType").equals(p.get("strInventoryType"))
                            && i.getString("ProductSKUName").contains(nonNull(p.get("strProductSKUName")))) {
                        rows.add(i);
                    }
                }
                return ok(window(rows, p, "ProductSKUName", "ProductSKUNumber"));
            }
            case "GetCustomerOrders": {
                JSONObject terms = new JSONObject(p.get("strQueryTerms"));
                String from = terms.optString("StartDate"), to = terms.optString("EndDate"), info = terms.optString("OrderInfo");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject o : select("customerOrders", "UserId", p.get("strUserId"))) {
                    JSONObject order = o.getJSONObject("Orders");
                    String day = order.getString("CreateTime").substring(0, 10);
                    if (o.getString("IsFreeShipping").equals(p.get("strIsFreeShipping"))
                            && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)
                            && (info.isEmpty() || order.getString("OrderSn").contains(info) || order.getString("RegisterPhone").contains(info))) {
                        rows.add(o);
                    }
                }
                rows.sort((a, b) -> b.optJSONObject("Orders").optString("CreateTime").compareTo(a.optJSONObject("Orders").optString("CreateTime")));
                JSONArray page = new JSONArray();
                for (JSONObject o : slice(rows, p)) {
                    page.put(new JSONObject().put("Orders", pick(o.getJSONObject("Orders"), "OrderId", "OrderSn", "OrderStatus", "PayStatus",
                            "OrderAmount", "CreateTime", "RegisterPhone")).put("OrderProducts", o.getJSONArray("OrderProducts")));
                }
                return ok(page);
            }
            case "GetCustomerOrderDetail": {
                JSONArray rows = new JSONArray();
                for (JSONObject o : select("customerOrders", null, null)) {
                    if (o.getJSONObject("Orders").getString("OrderId").equals(p.get("strOrderId"))) {
                        rows.put(o);
                    }
                }
                return ok(rows);
            }
            case "OrderDelivery": {
                for (JSONObject o : select("customerOrders", null, null)) {
                    JSONObject order = o.getJSONObject("Orders");
                    if (order.getString("OrderId").equals(p.get("strOrderId"))) {
                        for (String k : new String[] {"ShipSn", "ShipFee", "ShippingName", "ShipFriendName", "ShipFriendPhone"}) {
                            order.put(k, p.get("str" + k));
                        }
                        order.put("OrderStatus", "1");
                        return ok(new JSONArray());
                    }
                }
                return fail("订单不存在");
            }
            case "GetMerchantInfo":
                return ok(pick(select("merchants", "UserId", p.get("strUserId")), MERCHANT_FIELDS));
            case "UpdateMerchantInfo": {
                JSONObject info = new JSONObject(p.get("strMerchantInfo"));
                JSONObject merchant = find("merchants", "MerchantId", info.getString("MerchantId"));
                if (merchant == null) {
                    return fail("商户不存在");
                }
                for (String k : MERCHANT_FIELDS) {
                    if (info.has(k)) {
                        merchant.put(k, info.get(k));
                    }
                }
                return ok(new JSONArray().put(pick(merchant, MERCHANT_FIELDS)));
            }
            case "GetPurchaseOrderDetail": {
                JSONObject order = find("purchaseOrders", "PurchaseOrderId", p.get("strPurchaseOrderId"));
                if (order == null) {
                    return fail("订单不存在");
                }
                return ok(new JSONArray().put(new JSONObject().put("PurchaseOrderSn", order.get("PurchaseOrderSn"))
                        .put("ProductSKUName", order.getJSONArray("Lines").getJSONObject(0).get("ProductSKUName"))
                        .put("OrderAmount", order.get("OrderAmount")).put("SurplusMoney", money(dec(order, "OrderAmount").subtract(dec(order, "PaidMoney"))))));
            }
            case "DeleteOrder":
                remove("purchaseOrders", "PurchaseOrderId", p.get("strPurchaseOrders"));
                return ok(new JSONArray());
            case "CreateWeixinOrder": {
                JSONObject order = find("purchaseOrders", "PurchaseOrderId", p.get("strOrderId"));
                if (order == null || !"0".equals(order.getString("OrderStatus"))) {
                    return fail("订单不存在或已支付");
                }
                JSONObject pay = new JSONObject().put("partnerid", "1900000109").put("prepayid", "wx" + md5(order.getString("PurchaseOrderSn") + System.nanoTime()).substring(0, 26))
                        .put("package", "Sign=WXPay").put("noncestr", md5(String.valueOf(System.nanoTime()))).put("timestamp", now("s"));
                // The hashed string holds neither an appid nor a merchant key, whereas WeChat
                // Pay's app signature covers the appid among the sorted fields and appends the
                // merchant API key before hashing.
                String signed = "noncestr=" + pay.get("noncestr") + "&package=" + pay.get("package") + "&partnerid=" + pay.get("partnerid")
                        + "&prepayid=" + pay.get("prepayid") + "&timestamp=" + pay.get("timestamp");
                return ok(new JSONArray().put(pay.put("sign", md5(signed).toUpperCase())));
            }
            case "GetProductCatorgory": {
                List<JSONObject> rows = select("categories", "IsFreeShipping", p.get("strIsFreeShipping"));
                return ok(pick(rows, "ProductCategoryId", "ProductCategoryName", "ShowOrder"));
            }
            case "GetPurchaseProductList":
            case "GetPurchaseProductSearch": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject pr : select("products", "IsFreeShipping", p.get("strIsFreeShipping"))) {
                    if (method.endsWith("List") ? pr.getString("ProductCategoryId").equals(p.get("strProductCategoryId"))
                            : pr.getString("ProductSKUName").contains(nonNull(p.get("strProductName")))) {
                        rows.add(pr);
                    }
                }
                return ok(window(rows, p, "ProductSKUId", "ProductSKUName", "MerchantPrice", "ProductThumbnail", "MerchantRecruitment", "MerchantInitiaQuantity"));
            }
            case "GetProductDetail":
                return ok(pick(select("products", "ProductSKUId", p.get("strProductSKUId")),
                        "ProductSKUName", "MarketPrice", "MerchantPrice", "ProductThumbnail", "ProductDescription"));
            case "GetShoppingCartInfo": {
                List<JSONObject> lines = cartLines(p.get("strUserId"));
                if (lines.isEmpty()) {
                    return ok(new JSONArray());
                }
                int quantity = 0;
                JSONArray rows = new JSONArray();
                for (JSONObject line : lines) {
                    quantity += line.getInt("Quantity");
                }
                for (JSONObject line : slice(lines, p)) {
                    rows.put(pick(line, "ProductSKUId", "ProductSKUName", "SellPrice", "Quantity", "MerchantRecruitment", "MerchantInitiaQuantity"));
                }
                return ok(new JSONArray().put(new JSONObject().put("ShoppingCart", rows).put("TotalShoppingCart",
                        new JSONArray().put(new JSONObject().put("TotalQuantity", quantity).put("ProductAmount", money(payment(lines)))))));
            }
            case "AddShoppingCartInfo":
            case "UpdateShoppingCartInfo": {
                if (find("products", "ProductSKUId", p.get("strProductSKUId")) == null) {
                    return fail("商品不存在");
                }
                JSONArray cart = cart(p.get("strUserId"));
                int change = Integer.parseInt(p.get("strNumber"));
                for (int i = 0; i < cart.length(); i++) {
                    JSONObject line = cart.getJSONObject(i);
                    if (line.getString("ProductSKUId").equals(p.get("strProductSKUId"))) {
                        line.put("Quantity", line.getInt("Quantity") + change);
                        if (line.getInt("Quantity") <= 0) {
                            cart.remove(i);
                        }
                        return ok(new JSONArray());
                    }
                }
                if (change > 0) {
                    cart.put(new JSONObject().put("ProductSKUId", p.get("strProductSKUId")).put("Quantity", change));
                }
                return ok(new JSONArray());
            }
            case "DeleteShoppingCartInfo":
                removeCartLines(p.get("strUserId"), p.get("strProductSKUId"));
                return ok(new JSONArray());
            case "SubmitShoppingCartInfo": {
                String orderId = submitCart(p.get("strUserId"));
                return orderId == null ? fail("购物车是空的") : ok(new JSONObject().put("OrderId", orderId));
            }
            default:
                throw new SoapFault("unknown method " + method);
        }
    }

    static final String[] REBATE_FIELDS = {"RebateTotalId", "RebateStatus", "RebateMoney", "RebateAmount", "Rebateyear", "RebateMonth", "ApplyTime", "RebateTime"};
    static final String[] MERCHANT_FIELDS = {"MerchantId", "ShopName", "ShopContact", "ShopMobile", "Province", "City", "County",
            "DetailAddress", "Longitude", "Latitude"};

    // ---------------------------------------------------------------- REST

    private JSONObject rest(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/Login": {
                JSONObject user = find("users", "RegisterPhone", p.get("RegisterPhone"));
                if (user == null) {
                    return result("5", null);
                } else if (!user.getString("Password").equals(p.get("Password"))) {
                    return result("4", null);
                } else if ("disabled".equals(user.getString("State"))) {
                    return result("2", null);
                } else if ("review".equals(user.getString("State"))) {
                    return result("3", null);
                }
                return result("1", pick(user, "UserId", "RegisterPhone", "HeadPortrait", "UserLevel"));
            }
            case "/api/Store/Register": {
                for (String k : new String[] {"RegisterPhone", "Password", "Companyname", "Contacts", "Address", "Province", "City", "County"}) {
                    if (nonNull(p.get(k)).isEmpty()) {
                        return result("3", null);
                    }
                }
                if (find("users", "RegisterPhone", p.get("RegisterPhone")) != null) {
                    return result("2", null);
                }
                String id = nextId();
                db.getJSONArray("users").put(new JSONObject().put("UserId", "U" + id).put("RegisterPhone", p.get("RegisterPhone"))
                        .put("Password", p.get("Password")).put("HeadPortrait", "").put("UserLevel", "2").put("State", "review"));
                db.getJSONArray("merchants").put(new JSONObject().put("UserId", "U" + id).put("MerchantId", "M" + id)
                        .put("ShopName", decode(p.get("Companyname"))).put("ShopContact", decode(p.get("Contacts")))
                        .put("ShopMobile", p.get("RegisterPhone")).put("Province", p.get("Province")).put("City", p.get("City"))
                        .put("County", p.get("County")).put("DetailAddress", decode(p.get("Address"))).put("Longitude", "").put("Latitude", ""));
                return result("1", null);
            }
            case "/api/Purchase/OrderList": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject o : select("purchaseOrders", "UserId", p.get("UserId"))) {
                    if (nonNull(p.get("StateId")).isEmpty() || o.getString("OrderStatus").equals(p.get("StateId"))) {
                        int count = 0;
                        for (JSONObject line : list(o.getJSONArray("Lines"))) {
                            count += line.getInt("BuyCount");
                        }
                        rows.add(pick(o, "PurchaseOrderId", "PurchaseOrderSn", "OrderStatus", "OrderAmount", "CreateTime").put("ProductCount", count));
                    }
                }
                rows.sort((a, b) -> b.optString("CreateTime").compareTo(a.optString("CreateTime")));
                return result("1", page(rows, p));
            }
            case "/api/Purchase/OrderProductList": {
                JSONObject order = find("purchaseOrders", "PurchaseOrderId", p.get("OrderId"));
                return result("1", page(order == null ? new ArrayList<>() : list(order.getJSONArray("Lines")), p));
            }
            case "/api/PShoppingCart/List": {
                List<JSONObject> rows = new ArrayList<>();
                List<JSONObject> lines = cartLines(p.get("UserId"));
                int quantity = 0;
                for (JSONObject line : lines) {
                    int q = line.getInt("Quantity");
                    int freight = q * line.getInt("Freight");
                    quantity += q;
                    rows.add(new JSONObject().put("SkuId", line.get("ProductSKUId")).put("SkuName", line.get("ProductSKUName"))
                            .put("SellPrice", line.get("SellPrice")).put("Quantity", q).put("SubTotalQuantity", q).put("SubTotalFreight", freight));
                }
                return result("1", page(rows, p).put("Total", new JSONObject().put("PaymentAmount", money(payment(lines)))
                        .put("ActualTotalQuantity", quantity).put("TotalQuantity", rows.size())));
            }
            case "/api/PShoppingCart/Clean":
                db.getJSONObject("carts").put(p.get("UserId"), new JSONArray());
                return result("1", null);
            case "/api/PShoppingCart/Delete":
                removeCartLines(p.get("UserId"), p.get("SkuId"));
                return result("1", null);
            case "/api/PShoppingCart/DeleteList":
                removeCartLines(p.get("UserId"), p.get("Ids"));
                return result("1", null);
            case "/api/Purchase/ProductList":
            case "/api/Purchase/ProductSearchList": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject pr : select("products", null, null)) {
                    if (path.endsWith("ProductList") ? pr.getString("ProductCategoryId").equals(p.get("CId"))
                            : pr.getString("ProductSKUName").contains(nonNull(p.get("Name")))) {
                        rows.add(pick(pr, "ProductSKUId", "ProductSKUName", "CumulativeSales", "ScanPrice", "MarketPrice")
                                .put("ProductPicture", pr.get("ProductThumbnail")));
                    }
                }
                return result("1", page(rows, p));
            }
            default:
                return result("0", null);
        }
    }

    // ---------------------------------------------------------------- store helpers

    private List<JSONObject> select(String table, String field, String value) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : list(db.getJSONArray(table))) {
            if (field == null || row.optString(field).equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private List<JSONObject> selectIn(String table, String field, String commaList) throws JSONException {
        List<String> ids = Arrays.asList(nonNull(commaList).split(","));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : list(db.getJSONArray(table))) {
            if (ids.contains(row.optString(field))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JSONObject find(String table, String field, String value) throws JSONException {
        List<JSONObject> rows = select(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void remove(String table, String field, String commaList) throws JSONException {
        List<String> ids = Arrays.asList(nonNull(commaList).split(","));
        JSONArray kept = new JSONArray();
        for (JSONObject row : list(db.getJSONArray(table))) {
            if (!ids.contains(row.optString(field))) {
                kept.put(row);
            }
        }
        db.put(table, kept);
    }

    private String level(String userId) throws JSONException {
        JSONObject user = find("users", "UserId", userId);
        return user == null ? "" : user.getString("UserLevel");
    }

    private JSONArray cart(String userId) throws JSONException {
        JSONObject carts = db.getJSONObject("carts");
        if (!carts.has(userId)) {
            carts.put(userId, new JSONArray());
        }
        return carts.getJSONArray(userId);
    }

    /** The user's cart lines joined with their products. */
    private List<JSONObject> cartLines(String userId) throws JSONException {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : list(cart(userId))) {
            JSONObject product = find("products", "ProductSKUId", line.getString("ProductSKUId"));
            lines.add(pick(product, "ProductSKUId", "ProductSKUName", "MerchantRecruitment", "MerchantInitiaQuantity", "Freight", "ProductThumbnail")
                    .put("SellPrice", product.get("MerchantPrice")).put("Quantity", line.getInt("Quantity")));
        }
        return lines;
    }

    private void removeCartLines(String userId, String commaList) throws JSONException {
        List<String> ids = Arrays.asList(nonNull(commaList).split(","));
        JSONArray kept = new JSONArray();
        for (JSONObject line : list(cart(userId))) {
            if (!ids.contains(line.getString("ProductSKUId"))) {
                kept.put(line);
            }
        }
        db.getJSONObject("carts").put(userId, kept);
    }

    /** Turns the cart into an unpaid purchase order (goods plus freight) and empties it. */
    private String submitCart(String userId) throws JSONException {
        List<JSONObject> lines = cartLines(userId);
        if (lines.isEmpty()) {
            return null;
        }
        String id = nextId();
        JSONArray orderLines = new JSONArray();
        for (JSONObject line : lines) {
            orderLines.put(new JSONObject().put("ProductSKUId", line.get("ProductSKUId")).put("ProductSKUName", line.get("ProductSKUName"))
                    .put("BuyCount", line.getInt("Quantity")).put("ProductPrice", line.get("SellPrice")).put("ThumbnailsUrl", line.get("ProductThumbnail")));
        }
        db.getJSONArray("purchaseOrders").put(new JSONObject().put("PurchaseOrderId", "P" + id).put("PurchaseOrderSn", "PO" + now("yyyyMMdd") + id)
                .put("UserId", userId).put("OrderStatus", "0").put("OrderAmount", money(payment(lines))).put("PaidMoney", "0.00")
                .put("CreateTime", now("yyyy-MM-dd HH:mm:ss")).put("Lines", orderLines));
        db.getJSONObject("carts").put(userId, new JSONArray());
        return "P" + id;
    }

    /** What the cart costs: goods plus freight per unit, as the cart list shows it and as the order is billed. */
    private static BigDecimal payment(List<JSONObject> lines) throws JSONException {
        BigDecimal amount = BigDecimal.ZERO;
        for (JSONObject line : lines) {
            int q = line.getInt("Quantity");
            amount = amount.add(dec(line, "SellPrice").multiply(BigDecimal.valueOf(q))).add(BigDecimal.valueOf((long) q * line.getInt("Freight")));
        }
        return amount;
    }

    private String nextId() throws JSONException {
        int id = db.getInt("nextId");
        db.put("nextId", id + 1);
        return String.valueOf(id);
    }

    // ---------------------------------------------------------------- paging and shaping

    /** Rows start..end (1-based, inclusive) of strStartNumber/strEndNumber. */
    static List<JSONObject> slice(List<JSONObject> rows, Map<String, String> p) {
        int start = Math.max(1, Integer.parseInt(p.get("strStartNumber")));
        int end = Math.min(rows.size(), Integer.parseInt(p.get("strEndNumber")));
        return start > end ? new ArrayList<>() : rows.subList(start - 1, end);
    }

    static JSONArray window(List<JSONObject> rows, Map<String, String> p, String... fields) throws JSONException {
        return pick(slice(rows, p), fields);
    }

    /** Page PageIndex of 10 with {Records, Paging:{Pages, PageIndex}}. */
    static JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
        int index = Integer.parseInt(p.get("PageIndex"));
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray records = new JSONArray();
        for (int i = (index - 1) * PAGE_SIZE; i >= 0 && i < Math.min(rows.size(), index * PAGE_SIZE); i++) {
            records.put(rows.get(i));
        }
        return new JSONObject().put("Records", records).put("Paging", new JSONObject().put("Pages", pages).put("PageIndex", index));
    }

    static JSONObject pick(JSONObject row, String... fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String f : fields) {
            out.put(f, row.opt(f));
        }
        return out;
    }

    static JSONArray pick(List<JSONObject> rows, String... fields) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(pick(row, fields));
        }
        return out;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("Flag", "0").put("Message", "").put("data", data);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("Flag", "1").put("Message", message);
    }

    static JSONObject result(String code, Object data) throws JSONException {
        JSONObject out = new JSONObject().put("Result", code);
        return data == null ? out : out.put("Data", data);
    }

    static BigDecimal dec(JSONObject row, String field) {
        return new BigDecimal(row.optString(field, "0"));
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String now(String pattern) {
        return "s".equals(pattern) ? String.valueOf(System.currentTimeMillis() / 1000) : new SimpleDateFormat(pattern).format(new Date());
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- wire helpers

    private void log(String call, Map<String, String> params) {
        Map<String, String> entry = new LinkedHashMap<>(params);
        entry.put("_call", call);
        requests.add(entry);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    static String decode(String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static String nonNull(String text) {
        return text == null ? "" : text;
    }

    static Element firstChild(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The update package GetVersion points at: its bytes, made from the store's version. */
    private byte[] apk() throws JSONException {
        // The bytes are a repeated line of text, not an Android package, which is a ZIP archive;
        // they only have the right size and content type.
        byte[] data = new byte[64 * 1024];
        byte[] mark = ("stand-in update package, version " + db.getJSONObject("version").get("UpdateSoftwareVersion") + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] = mark[i % mark.length];
        }
        return data;
    }
}
