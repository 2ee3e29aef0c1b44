/*
 * Stand-in for the shop's web servers (www.shop.example, shop.example, api.shop.example, www.store.example,
 * api.store.example, shop-api.example, www.shoply.example, www.storefront.example) and for the product-content
 * service media.flixcar.com: one HTTPS server on 127.0.0.1:443 that answers every path the app calls from the
 * state in Db. Tests call start() once, reset() before each test; main() runs it by hand.
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** The stand-in shop server: lifecycle, request parsing and dispatch. */
public final class ShopServer {
    /** One endpoint: returns a JsonElement (JSON reply), an Html page, a byte[] PNG, or null for 404. */
    interface Handler { Object handle(Req r) throws Exception; }

    /** An HTML reply. */
    static final class Html { final String text; Html(String text) { this.text = text; } }

    /** A request: its path and its parameters (query string, then form body) plus the state it works on. */
    static final class Req {
        final Db db; final String path; final Map<String, String> p;
        Req(Db db, String path, Map<String, String> p) { this.db = db; this.path = path; this.p = p; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        String raw(String k) { String v = p.get(k); return v == null ? "" : v; }
        int i(String k, int def) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return def; } }
        double d(String k, double def) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return def; } }
        /** The store code (s001..s006) the app sends as lang; s001 when absent. */
        String lang() { String l = s("lang"); return l.matches("s00[1-6]") ? l : "s001"; }
        /** The customer named by the first non-empty parameter among keys, or null. */
        Db.Customer customer(String... keys) {
            for (String k : keys) if (!s(k).isEmpty()) return db.customer(s(k));
            return null;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final byte[] PNG = png(96, 96);
    private static final Pattern API_PATH = Pattern.compile("/api1/([A-Za-z0-9_]+)\\.php");
    private static final Map<String, Handler> API = new HashMap<>();

    static {
        // catalogue (Catalog.java)
        API.put("productview1", Catalog::productView);
        API.put("productoption", Catalog::productOption);
        API.put("productreview", Catalog::productReview);
        API.put("related", Catalog::related);
        API.put("specification", Catalog::specification);
        API.put("getreview", Catalog::getReview);
        API.put("homeviewall1", Catalog::viewAll);
        API.put("brandlisting", Catalog::brandListing);
        API.put("productlist1", Catalog::productList);
        API.put("flashdeal", Catalog::flashDeal);
        API.put("searchResult1", Catalog::searchResult);
        API.put("filterList", Catalog::filterList);
        API.put("searchFilterList", Catalog::searchFilterList);
        API.put("filter1", Catalog::filter);
        API.put("searchFilter", Catalog::searchFilter);
        API.put("searchSuggestion", Catalog::suggestion);
        API.put("subproduct", Catalog::subproduct);
        API.put("searchBundleProduct", Catalog::searchBundleProduct);
        API.put("bundleproducts", Catalog::bundleProducts);
        API.put("cbundle", Catalog::customBundle);
        // carts and checkout (Carts.java)
        API.put("addtocart1", Carts::addSimple);
        API.put("guestaddtocart", Carts::guestAddSimple);
        API.put("valuebundle1", Carts::addBundle);
        API.put("guestaddbundle", Carts::guestAddBundle);
        API.put("customizeBundleAddtocartProduct1", Carts::addCustomBundle);
        API.put("gcshoppingcart", Carts::memberCart);
        API.put("guestcart", Carts::guestCart);
        API.put("updateCartItem", Carts::updateItem);
        API.put("removeCartItem", Carts::removeItem);
        API.put("clickncollect", Carts::clickAndCollect);
        API.put("applyCoupen", Carts::applyCoupon);
        API.put("deletCoupen", Carts::deleteCoupon);
        API.put("applyPoints", Carts::applyPoints);
        API.put("availableShippingMethod", Carts::shippingMethods);
        API.put("setshipping", Carts::setShipping);
        API.put("avaialblePayment", Carts::paymentMethods);
        // orders (Orders.java)
        API.put("placeOrder", Orders::placeOrder);
        API.put("OrderSuccess", Orders::orderSuccess);
        API.put("getOrders", Orders::getOrders);
        API.put("orderCancel", Orders::cancel);
        API.put("orderDetails", Orders::details);
        API.put("addreview", Orders::addReview);
        API.put("returnrequest", Orders::returnRequest);
        // accounts (Accounts.java)
        API.put("login", Accounts::login);
        API.put("register", Accounts::register);
        API.put("updateProfile", Accounts::updateProfile);
        API.put("changePassword", Accounts::changePassword);
        API.put("getcustomer", Accounts::getCustomer);
        API.put("updatecustomer", Accounts::addAddress);
        API.put("shipping", Accounts::updateAddress);
        API.put("deleteaddress", Accounts::deleteAddress);
        API.put("getRegion", Accounts::regions);
        API.put("getCities", Accounts::cities);
        API.put("wishlist", Accounts::wishlist);
        API.put("addtowishlist", Accounts::addWishlist);
        API.put("removewishlist", Accounts::removeWishlist);
        API.put("rewardpoints", Accounts::rewardPoints);
        API.put("referrals", Accounts::referrals);
        // content (Content.java)
        API.put("home", Content::home);
        API.put("cmsPageContent", Content::page);
        API.put("callus", Content::callUs);
        API.put("subscribePage", Content::pridePage);
        API.put("storelist", Content::storeList);
        API.put("emailus", Content::emailUs);
        // payment services (Payments.java)
        API.put("installments", Payments::installments);
        API.put("subscribe", Payments::subscribe);
        API.put("payfort1", Payments::payfortSignature);
    }

    /** System property holding a Runnable that stops the running server: Robolectric loads this class once per
     *  sandbox class loader, so a server started from another loader is stopped before this one binds the port. */
    private static final String OWNER = "shop.server.stopper";
    private static final Runnable STOPPER = ShopServer::stop;
    private static ShopServer instance;
    private static volatile Db db;
    /** Tests: api1 calls whose next reply waits, by name, so that the app's timeout and retry run. */
    private static final Map<String, Integer> DELAYS = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService pool;

    /** Starts the server once (later calls return the running one). */
    public static synchronized ShopServer start() {
        if (instance == null) {
            if (db == null) db = Db.load(seedPath());
            Object other = System.getProperties().get(OWNER);
            if (other instanceof Runnable && other != STOPPER) ((Runnable) other).run();
            instance = new ShopServer();
            System.getProperties().put(OWNER, STOPPER);
        }
        return instance;
    }

    /** Stops the server. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.pool.shutdownNow();
            instance = null;
            System.getProperties().remove(OWNER, STOPPER);
        }
    }

    /** Reloads the state from the seed (fresh carts, orders, stock...). */
    public static synchronized void reset() {
        db = Db.load(seedPath());
        DELAYS.clear();
    }

    /** Tests: the next api1/name.php call does its work at once but replies only after millis. */
    public static void delayNext(String name, int millis) {
        DELAYS.put(name, millis);
    }

    static String seedPath() { return System.getProperty("shop.seed", "stubs/server/seed.json"); }

    private ShopServer() {
        try {
            String dir = System.getProperty("test.tls.dir", "target/test-tls");
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(dir + "/server.jks")) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("shop.port", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "shop-server"); t.setDaemon(true); return t; });
            server.setExecutor(pool);
            server.createContext("/", this::serve);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("shop server cannot start: " + e, e);
        }
    }

    private void serve(HttpExchange ex) {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            Db d = db;
            Object out;
            synchronized (d) { out = route(new Req(d, path, p)); }
            Matcher api = API_PATH.matcher(path);
            Integer wait = api.matches() ? DELAYS.remove(api.group(1)) : null;
            if (wait != null) Thread.sleep(wait);
            if (out == null) send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            else if (out instanceof byte[]) send(ex, 200, "image/png", (byte[]) out);
            else if (out instanceof Html) send(ex, 200, "text/html; charset=utf-8", ((Html) out).text.getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Picks the endpoint for a path; null means no such path (404). */
    static Object route(Req r) throws Exception {
        String path = r.path;
        Matcher m = API_PATH.matcher(path);
        if (m.matches()) { Handler h = API.get(m.group(1)); return h == null ? null : h.handle(r); }
        Matcher s = Pattern.compile("/(s00[1-6])/(payit/payit/callapi|cartrulewithtime/checkout/applyPaymentMethod)/?").matcher(path);
        if (s.matches()) {
            if (!r.p.containsKey("lang")) r.p.put("lang", s.group(1));
            return s.group(2).startsWith("payit") ? Payments.payit(r) : Carts.applyPaymentMethod(r);
        }
        if (path.startsWith("/delivery/webcall/match/")) return Content.flixMatch(r);
        if (path.startsWith("/delivery/mobile/show/")) return Content.flixShow(r);
        if (path.startsWith("/media/") && path.length() > 7) return PNG;
        if (path.startsWith("/knpay/") || path.startsWith("/payit/")) return Payments.page(r);
        return null;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            into.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** The placeholder picture every /media/ path answers: a plain grey square. */
    static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(0x9e); raw.write(0x9e); raw.write(0x9e);
                }
            }
            Deflater def = new Deflater();
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!def.finished()) z.write(buf, 0, def.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** Runs the server by hand: java -Dtest.tls.dir=DIR -cp gson.jar:classes shop.ShopServer */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("shop server on https://127.0.0.1:" + Integer.getInteger("shop.port", 443) + " seed " + seedPath());
        Thread.currentThread().join();
    }
}
