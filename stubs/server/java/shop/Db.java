/*
 * Stand-in for the shop's database (the back end behind the app's api1/*.php calls): catalogue, customers,
 * addresses, carts, coupons, points, wishlists, orders and reviews. Loaded from seed.json, changed by requests.
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The server's whole state: the seed's records (mapped by Gson) plus carts and counters made at run time. */
final class Db {
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    static final String MEDIA = "https://www.shop.example/media/";

    static final class Category { String id, name, name_ar, image, parent = "", next = ""; boolean menu, bundle; Map<String, Double> items = new LinkedHashMap<>(); }
    static final class Brand { String id, name, image; }
    static final class Product {
        String id, sku, model, name, name_ar, type = "simple", brand = "", color = "", desc = "", flix = "";
        List<String> cats = new ArrayList<>(), img = new ArrayList<>(), opts = new ArrayList<>(), stores = new ArrayList<>(), items = new ArrayList<>();
        Map<String, String> specs = new LinkedHashMap<>();
        double price, old, pride; int stock, pop, age; boolean warranty, swap, express, preorder;
        boolean simple() { return "simple".equals(type); }
    }
    static final class Option { String id, title; double pct; }
    static final class OptionSet { String id, image; List<Option> values = new ArrayList<>(); }
    static final class Deal { String product; double price, from, to; int qty; transient long start, end; }
    static final class Store { String id, code, title, address, phone, timing, country; }
    static final class Customer {
        String id, email, password, fname, lname, mobile = "", vip_card = "", is_pride = "0", group = "normal", ref = "";
        int points; List<String> wishlist = new ArrayList<>(), viewed = new ArrayList<>();
        boolean pride() { return "1".equals(is_pride); }
    }
    static final class Address {
        String id, customer, fname = "", lname = "", tel = "", fax = "", company = "", city = "", area = "", land = "",
                street1 = "", street2 = "", region = "", regionid = "", country = "AE", pin = "";
        boolean bill, ship;
    }
    static final class Region { String id, country, code, name; List<String> cities = new ArrayList<>(); }
    static final class Coupon { String code, type; double value, min; boolean expired; }
    static final class ShipMethod { String code, title, method; double amount, free_over; List<String> countries = new ArrayList<>(); }
    static final class PayMethod { String code, title; double fee; }
    static final class Bank { String bank_name, card_bin, issuer_code, logo; int fee; List<Integer> terms = new ArrayList<>(); }
    /** An order line; prices are in the order's currency. */
    static final class OLine {
        String p, w = "", s = "", rma = "", item, name, image, sku, wTitle = "", sTitle = "", rmaDate = "", reason = "";
        int q; double price, wPrice, sPrice; List<String> parts = new ArrayList<>();
    }
    static final class Order {
        String id, inc, customer, store = "s001", status, pay, addr, ship, date, statusDate, coupon = "";
        double days, subtotal, shipping, discount, payfee, tax, total; int points_used, points_earned;
        List<OLine> lines = new ArrayList<>(); Address shipTo;
    }
    static final class Review { String id, product, customer = "", nickname, title, detail, date; double rating, days; }
    static final class Referral { String customer, name, email, status, date; double days; }
    static final class Page { String title, title_ar, content, content_ar; }
    static final class Pride { List<Map<String, String>> subscribe, benefits; List<String> special_offers; Map<String, Double> plans; }
    static final class Slider { String id, name, type, image; }
    static final class Membership { double membership1, membership2; String normal, vip, vvip; }

    /** A cart line: delivery is "std", "exp" or a store's storelocatorid. */
    static final class Line {
        String item, product, war = "", swp = "", delivery = "std", customSku = "";
        int qty; List<String> parts = new ArrayList<>(); double customPrice;
    }
    static final class Cart {
        String id, key = "", customer = "", coupon = "", ship = "", addr = "", paymethod = "", order = "";
        int points; List<Line> lines = new ArrayList<>();
    }
    /** A customised bundle made by cbundle.php. */
    static final class Custom { String sku; List<String> parts = new ArrayList<>(); double price; }

    Map<String, Double> rates, vat; double pointValue, pointsPerAed; Membership membership; Map<String, String> countries;
    List<Category> categories; List<Brand> brands; List<Product> products; OptionSet warranty, swap; List<Deal> deals;
    List<Store> stores; List<Customer> customers; List<Address> addresses; List<Region> regions; List<Coupon> coupons;
    List<ShipMethod> shipping; List<PayMethod> payments; List<Bank> banks; List<Order> orders; List<Review> reviews;
    List<Referral> referrals; Map<String, Page> pages; List<String> callus; Pride pride; List<Slider> sliders;
    List<String> valuebundle;

    transient long t0; transient int seq; transient List<Cart> carts; transient List<Custom> custom;
    transient List<Map<String, String>> messages; transient Map<String, String> tokens;

    /** Reads the seed and fills in the derived parts (dates, order prices, ids). */
    static Db load(String path) {
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            Db d = new Gson().fromJson(r, Db.class);
            d.init();
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load seed " + path + ": " + e, e);
        }
    }

    private void init() {
        t0 = System.currentTimeMillis();
        seq = 5000;
        carts = new ArrayList<>();
        custom = new ArrayList<>();
        messages = new ArrayList<>();
        tokens = new LinkedHashMap<>();
        for (Deal d : deals) { d.start = t0 + (long) (d.from * HOUR); d.end = t0 + (long) (d.to * HOUR); }
        for (Review v : reviews) { v.id = next(); v.date = ts(t0 - (long) (v.days * DAY)).substring(0, 10); }
        for (Referral f : referrals) f.date = ts(t0 - (long) (f.days * DAY));
        for (Order o : orders) {
            o.date = o.statusDate = ts(t0 - (long) (o.days * DAY));
            o.shipTo = copy(address(o.addr));
            for (OLine l : o.lines) {
                Product p = product(l.p);
                fillLine(l, p, o.store, p.price);
                if (!l.rma.isEmpty()) l.rmaDate = ts(t0 - (long) (o.days * DAY) + 3 * DAY);
            }
            totals(o, o.points_used * pointValue);
            Customer c = customer(o.customer);
            if ("Canceled".equals(o.status)) continue;
            o.points_earned = (int) Math.floor(o.subtotal / rate(o.store) * pointsPerAed);
            c.points += o.points_earned - o.points_used;
        }
    }

    /** Prices an order line from the catalogue in the order's currency. */
    void fillLine(OLine l, Product p, String lang, double unitAed) {
        l.item = next(); l.name = name(p, lang); l.image = image(p); l.sku = p.sku;
        l.price = conv(unitAed, lang);
        Option w = option(warranty, l.w), s = option(swap, l.s);
        if (w != null) { l.wTitle = w.title; l.wPrice = optPrice(w, p, lang); }
        if (s != null) { l.sTitle = s.title; l.sPrice = optPrice(s, p, lang); }
    }

    /** Sums an order: subtotal, shipping by method, discount, payment fee, VAT included. */
    void totals(Order o, double discountAed) {
        double sub = 0;
        for (OLine l : o.lines) sub += (l.price + l.wPrice + l.sPrice) * l.q;
        o.subtotal = round2(sub);
        ShipMethod m = shipMethod(o.ship);
        o.shipping = m == null ? 0 : shipCost(m, sub / rate(o.store), o.store);
        o.discount = Math.min(o.subtotal, conv(discountAed, o.store));
        PayMethod pm = payMethod(o.pay);
        o.payfee = pm == null ? 0 : conv(pm.fee, o.store);
        o.total = round2(o.subtotal - o.discount + o.shipping + o.payfee);
        o.tax = vatOf(o.total, o.store);
    }

    /** A snapshot of an address (orders keep the address they were sent to). */
    static Address copy(Address a) { Gson g = new Gson(); return g.fromJson(g.toJson(a), Address.class); }

    // ---- ids, time, money ----
    String next() { return String.valueOf(++seq); }
    static String token() { return UUID.randomUUID().toString().replace("-", "").substring(0, 16); }
    static String ts(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis)); }
    static String now() { return ts(System.currentTimeMillis()); }
    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { return Math.abs(v) < 0.005 ? "0" : String.format(Locale.US, "%.2f", v); }
    static String cur(String lang) { return lang.equals("s003") || lang.equals("s004") ? "OMR" : lang.equals("s005") || lang.equals("s006") ? "QAR" : "AED"; }
    static String country(String lang) { String c = cur(lang); return c.equals("OMR") ? "OM" : c.equals("QAR") ? "QA" : "AE"; }
    static boolean arabic(String lang) { return (lang.charAt(lang.length() - 1) - '0') % 2 == 0; }
    double rate(String lang) { return rates.get(cur(lang)); }
    double conv(double aed, String lang) { return round2(aed * rate(lang)); }
    double vatRate(String lang) { return vat.get(cur(lang)); }
    double vatOf(double gross, String lang) { double r = vatRate(lang); return round2(gross - gross / (1 + r / 100)); }
    String taxKey(String lang) { return "VAT (" + (int) vatRate(lang) + "%)"; }

    // ---- look-ups ----
    Product product(String id) { for (Product p : products) if (p.id.equals(id)) return p; return null; }
    Product bySku(String sku) { for (Product p : products) if (p.sku.equalsIgnoreCase(sku)) return p; return null; }
    Category category(String id) { for (Category c : categories) if (c.id.equals(id)) return c; return null; }
    Brand brand(String id) { for (Brand b : brands) if (b.id.equals(id)) return b; return null; }
    Customer customer(String id) { for (Customer c : customers) if (c.id.equals(id)) return c; return null; }
    Address address(String id) { for (Address a : addresses) if (a.id.equals(id)) return a; return null; }
    Store store(String code) { for (Store s : stores) if (s.code.equalsIgnoreCase(code) || s.id.equals(code)) return s; return null; }
    Region region(String id) { for (Region r : regions) if (r.id.equals(id)) return r; return null; }
    Cart cart(String id) { for (Cart c : carts) if (c.id.equals(id)) return c; return null; }
    ShipMethod shipMethod(String code) { for (ShipMethod m : shipping) if (m.code.equals(code)) return m; return null; }
    PayMethod payMethod(String code) { for (PayMethod m : payments) if (m.code.equals(code)) return m; return null; }
    Order order(String id) { for (Order o : orders) if (o.id.equals(id) || o.inc.equals(id)) return o; return null; }
    static Option option(OptionSet set, String id) { for (Option o : set.values) if (o.id.equals(id)) return o; return null; }

    /** The product a request names by id, else by sku. */
    Product product(String id, String sku) { Product p = product(id); return p != null ? p : sku.isEmpty() ? null : bySku(sku); }

    // ---- catalogue views ----
    String name(Product p, String lang) { return arabic(lang) && p.name_ar != null ? p.name_ar : p.name; }
    String name(Category c, String lang) { return arabic(lang) && c.name_ar != null ? c.name_ar : c.name; }
    static String image(Product p) { return p.img.isEmpty() ? MEDIA + "placeholder.png" : p.img.get(0); }

    /** The running flash deal of a product, if any. */
    Deal deal(Product p) {
        long now = System.currentTimeMillis();
        for (Deal d : deals) if (d.product.equals(p.id) && d.start <= now && now < d.end && d.qty > 0) return d;
        return null;
    }
    double priceAed(Product p) { Deal d = deal(p); return d != null ? d.price : p.price; }
    static double oldAed(Product p) { return Math.max(p.old, p.price); }
    /** What this customer pays for one unit: the deal price, or the Pride price for members when lower. */
    double payAed(Product p, Customer c) {
        double v = priceAed(p);
        return c != null && c.pride() && p.pride > 0 ? Math.min(v, p.pride) : v;
    }
    /** Units that can be sold: a bundle has as many as its scarcest part. */
    int stock(Product p) {
        if (p.items.isEmpty()) return p.stock;
        int s = p.stock;
        for (String id : p.items) s = Math.min(s, product(id).stock);
        return s;
    }
    double optPrice(Option o, Product p, String lang) { return conv(Math.round(p.price * o.pct / 100), lang); }
    double shipCost(ShipMethod m, double subAed, String lang) { return m.free_over > 0 && subAed >= m.free_over ? 0 : conv(m.amount, lang); }

    /** A product row as the list calls send it. */
    JsonObject row(Product p, String lang, Customer c) {
        double price = conv(priceAed(p), lang), old = conv(oldAed(p), lang);
        return o("id", p.id, "sku", p.sku, "type", p.type, "name", name(p, lang), "price", money(price),
                "old-price", money(old), "pride_price", p.pride > 0 && p.pride < priceAed(p) ? money(conv(p.pride, lang)) : "",
                "discount", String.valueOf(old > 0 ? Math.round((old - price) / old * 100) : 0),
                "savings", money(old - price), "small_image", image(p), "stock", stock(p) > 0 ? "true" : "false",
                "wishlist", c != null && c.wishlist.contains(p.id) ? "true" : "false");
    }

    /** A flash-deal row: a product row plus the deal's quantity and times. */
    JsonObject dealRow(Deal d, String lang, Customer c) {
        Product p = product(d.product);
        JsonObject r = row(p, lang, c);
        r.addProperty("qty", String.valueOf(d.qty));
        r.addProperty("show_qty_remain", d.qty <= 10 ? "1" : "0");
        r.addProperty("deal_from_date", ts(d.start));
        r.addProperty("deal_to_date", ts(d.end));
        r.addProperty("current-time", now());
        r.addProperty("deal-value", money(conv(d.price, lang)));
        r.addProperty("deal-status", "1");
        return r;
    }

    // ---- JSON building ----
    /** A JSON object from key, value pairs (values: String, Number, Boolean, JsonElement, Collection, null). */
    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], j(kv[i + 1]));
        return r;
    }
    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) { JsonArray a = new JsonArray(); for (Object x : (Collection<?>) v) a.add(j(x)); return a; }
        if (v instanceof Map) { JsonObject m = new JsonObject(); for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.add(String.valueOf(e.getKey()), j(e.getValue())); return m; }
        if (v instanceof String) return new JsonPrimitive((String) v);
        return new Gson().toJsonTree(v);
    }
}
