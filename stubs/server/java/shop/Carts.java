/*
 * Stand-in for the shop's cart and checkout API (api1/addtocart1, guestaddtocart, valuebundle1, gcshoppingcart,
 * guestcart, updateCartItem, removeCartItem, clickncollect, applyCoupen, applyPoints, shipping methods, payment
 * methods and <store>/cartrulewithtime/checkout/applyPaymentMethod): member and guest carts with their totals.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import shop.Db.Cart;
import shop.Db.Customer;
import shop.Db.Line;
import shop.Db.Product;
import shop.ShopServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static shop.Db.money;
import static shop.Db.o;

/** Cart and checkout endpoints. */
final class Carts {
    private Carts() { }

    /** A cart's sums in the request's currency; grand excludes shipping (the app adds it). */
    static final class Totals { double sub, coupon, points, grand, ship, tax; }

    static JsonObject ok(String message) { return o("success", "true", "message", message); }
    static JsonObject fail(String message) { return o("success", "false", "message", message); }

    // ---- finding carts ----

    /** The customer's cart, made when missing. */
    static Cart memberCartOf(Db db, Customer c) {
        for (Cart k : db.carts) if (k.customer.equals(c.id)) return k;
        Cart k = new Cart();
        k.id = db.next();
        k.customer = c.id;
        db.carts.add(k);
        return k;
    }

    /** The guest cart named by id and key, or null. */
    static Cart guestCartOf(Db db, String id, String key) {
        Cart k = db.cart(id);
        return k != null && k.customer.isEmpty() && k.key.equals(key) ? k : null;
    }

    static Cart guestCartFor(Db db, Req r) {
        Cart k = guestCartOf(db, r.s("cartid"), r.s("key"));
        if (k != null) return k;
        k = new Cart();
        k.id = db.next();
        k.key = Db.token();
        db.carts.add(k);
        return k;
    }

    static Line line(Cart k, String item) {
        for (Line l : k.lines) if (l.item.equals(item)) return l;
        return null;
    }

    // ---- adding ----

    /** addtocart1.php: qty, productid, sku, customerid, opid1, opvalue1, opid2, opvalue2, lang. */
    static Object addSimple(Req r) {
        Customer c = r.customer("customerid");
        return c == null ? fail("Please log in to add to your cart") : add(r, memberCartOf(r.db, c), false);
    }

    /** guestaddtocart.php: the same without customerid, plus cartid and key. */
    static Object guestAddSimple(Req r) {
        Cart k = guestCartFor(r.db, r);
        JsonObject res = add(r, k, false);
        res.addProperty("cartid", k.id);
        res.addProperty("key", k.key);
        return res;
    }

    /** valuebundle1.php: qty, productid, sku, customerid, opid1..4, opvalue1..4, lang. */
    static Object addBundle(Req r) {
        Customer c = r.customer("customerid");
        return c == null ? fail("Please log in to add to your cart") : add(r, memberCartOf(r.db, c), true);
    }

    /** guestaddbundle.php: the same without customerid, plus cartid and key. */
    static Object guestAddBundle(Req r) {
        Cart k = guestCartFor(r.db, r);
        JsonObject res = add(r, k, true);
        res.addProperty("cartid", k.id);
        res.addProperty("key", k.key);
        return res;
    }

    /** customizeBundleAddtocartProduct1.php: productid, csku, sku (bundle SKU from cbundle), customerid, opid, qty, opvalue. */
    static Object addCustomBundle(Req r) {
        Db db = r.db;
        Customer c = r.customer("customerid");
        if (c == null) return fail("Please log in to add to your cart");
        Db.Custom cb = null;
        for (Db.Custom x : db.custom) if (x.sku.equals(r.s("sku"))) cb = x;
        if (cb == null) return fail("Bundle " + r.s("sku") + " not found");
        Object res = put(db, memberCartOf(db, c), db.product(cb.parts.get(0)), Math.max(1, r.i("qty", 1)), "", "", cb);
        return res instanceof String ? fail((String) res) : o("success", "true", "qty", String.valueOf(((Line) res).qty), "message", "Bundle added to cart");
    }

    static JsonObject add(Req r, Cart k, boolean bundleCall) {
        Db db = r.db;
        Product p = db.product(r.s("productid"), r.s("sku"));
        if (p == null) return o("success", "false", "qty", "0", "message", "Product not found");
        int qty = r.i("qty", 1);
        if (qty < 1) return o("success", "false", "qty", "0", "message", "Invalid quantity");
        String war = "", swp = "";
        if (p.simple()) {
            if (p.warranty && r.s("opid1").equals(db.warranty.id) && Db.option(db.warranty, r.s("opvalue1")) != null) war = r.s("opvalue1");
            if (p.swap && r.s("opid2").equals(db.swap.id) && Db.option(db.swap, r.s("opvalue2")) != null) swp = r.s("opvalue2");
        } else {
            for (int i = 1; i <= 4; i++) {
                String v = r.s("opvalue" + i);
                if (!v.isEmpty() && !v.equals("0") && !p.items.contains(v))
                    return o("success", "false", "qty", "0", "message", "Invalid bundle option " + v);
            }
        }
        Object res = put(db, k, p, qty, war, swp, null);
        if (res instanceof String) return o("success", "false", "qty", "0", "message", res);
        Line l = (Line) res;
        return o("success", "true", "qty", String.valueOf(l.qty),
                "message", (l.qty == qty ? "Added to cart: " : "Quantity updated: ") + db.name(p, r.lang()));
    }

    /** Adds qty of a product (with options, or a custom bundle) to a cart; returns the line or an error text. */
    static Object put(Db db, Cart k, Product p, int qty, String war, String swp, Db.Custom cb) {
        String csku = cb == null ? "" : cb.sku;
        Line l = null;
        for (Line x : k.lines) if (x.product.equals(p.id) && x.war.equals(war) && x.swp.equals(swp) && x.customSku.equals(csku)) l = x;
        int have = l == null ? 0 : l.qty, avail = available(db, p, cb == null ? null : cb.parts);
        if (avail <= 0) return p.name + " is out of stock";
        if (have + qty > avail) return "Only " + avail + " of " + p.name + " left in stock";
        if (l == null) {
            l = new Line();
            l.item = db.next();
            l.product = p.id;
            l.war = war;
            l.swp = swp;
            if (cb != null) { l.customSku = cb.sku; l.parts = new ArrayList<>(cb.parts); l.customPrice = cb.price; }
            k.lines.add(l);
        }
        l.qty += qty;
        return l;
    }

    static int available(Db db, Product p, List<String> parts) {
        if (parts == null || parts.isEmpty()) return db.stock(p);
        int s = Integer.MAX_VALUE;
        for (String id : parts) s = Math.min(s, db.stock(db.product(id)));
        return s;
    }

    /** Moves a guest cart's lines into a member cart (at login). */
    static void merge(Db db, Cart guest, Cart member) {
        for (Line g : guest.lines) {
            Line same = null;
            for (Line m : member.lines)
                if (m.product.equals(g.product) && m.war.equals(g.war) && m.swp.equals(g.swp) && m.customSku.equals(g.customSku)) same = m;
            if (same == null) member.lines.add(g);
            else same.qty = Math.min(same.qty + g.qty, Math.max(same.qty, available(db, db.product(g.product), g.parts)));
        }
        db.carts.remove(guest);
    }

    // ---- reading carts ----

    /** gcshoppingcart.php: customerid, lang. */
    static Object memberCart(Req r) {
        Customer c = r.customer("customerid");
        if (c == null) return fail("Customer not found");
        return cartJson(r.db, memberCartOf(r.db, c), c, r.lang());
    }

    /** guestcart.php: cartid, key, lang. With no cart yet, an empty one (no id). */
    static Object guestCart(Req r) {
        Cart k = guestCartOf(r.db, r.s("cartid"), r.s("key"));
        if (k != null) return cartJson(r.db, k, null, r.lang());
        JsonObject j = o("success", r.s("cartid").isEmpty() ? "true" : "false", "cartid", "", "key", "", "subtotal", "0",
                "grandtotal", "0", "save", "0", "shipping", "0", "products", new JsonArray());
        if (!r.s("cartid").isEmpty()) j.addProperty("message", "Cart not found");
        return j;
    }

    static JsonObject cartJson(Db db, Cart k, Customer c, String lang) {
        Totals t = totals(db, k, c, lang);
        JsonArray lines = new JsonArray();
        for (Line l : k.lines) lines.add(lineJson(db, l, c, lang));
        String group = c == null ? "normal" : c.group;
        String title = group.equals("vvip") ? db.membership.vvip : group.equals("vip") ? db.membership.vip : db.membership.normal;
        return o("success", "true", "cartId", k.id, "cartid", k.id, "key", k.key, "subtotal", money(t.sub),
                "grandtotal", money(t.grand), "shipping", t.ship == 0 ? "0" : money(t.ship), "coupon_discount", t.coupon > 0 ? "-" + money(t.coupon) : "0",
                "coupon_code", k.coupon.isEmpty() ? "0" : k.coupon, "reward_points", c == null ? "0" : String.valueOf(c.points),
                "points_applied", String.valueOf(k.points), "points_discount", money(t.points), "hide_vip", c == null,
                "group", group, "membership1", money(db.conv(db.membership.membership1, lang)),
                "membership2", money(db.conv(db.membership.membership2, lang)), "discount", java.util.Arrays.asList(o("title", title)),
                "save", money(t.coupon + t.points), "tax_key", db.taxKey(lang), "tax", money(t.tax), "count", k.lines.size(),
                "products", lines);
    }

    static JsonObject lineJson(Db db, Line l, Customer c, String lang) {
        Product p = db.product(l.product);
        boolean custom = !l.customSku.isEmpty();
        List<String> parts = custom ? l.parts : p.items;
        double old = 0;
        JsonArray subs = new JsonArray();
        for (String id : parts) {
            Product s = db.product(id);
            old += db.conv(Db.oldAed(s), lang);
            subs.add(o("id", s.id, "sku", s.sku, "name", db.name(s, lang), "image", Db.image(s)));
        }
        boolean opts = p.simple() && !custom;
        JsonArray selected = new JsonArray();
        if (!l.war.isEmpty()) selected.add(o("opid", db.warranty.id, "opvalue", l.war));
        if (!l.swp.isEmpty()) selected.add(o("opid", db.swap.id, "opvalue", l.swp));
        String country = Db.country(lang);
        String selectedStore = l.delivery.equals("std") ? "Standard Delivery-STD-" + country
                : l.delivery.equals("exp") ? "Express Delivery-yes" : l.delivery;
        return o("id", p.id, "itemid", l.item, "type", custom ? "bundle" : p.type, "sku", custom ? l.customSku : p.sku,
                "name", custom ? "Custom bundle: " + db.name(p, lang) : db.name(p, lang),
                "old-price", money(custom ? old : db.conv(Db.oldAed(p), lang)), "price", money(unit(db, l, c, lang)),
                "qty", String.valueOf(l.qty), "stock", String.valueOf(available(db, p, custom ? l.parts : null)), "small_image", Db.image(p),
                "is_free", "false", "preorder", p.preorder ? "1" : "0",
                "extwar", Catalog.options(db, db.warranty, p, opts && p.warranty, lang),
                "swap", Catalog.options(db, db.swap, p, opts && p.swap, lang), "selected", selected,
                "stores", Catalog.stores(db, p, lang), "selectedstore", selectedStore, "standardstore", "STD-" + country,
                "Standard Delivery", "Standard Delivery (2-4 days)", "Express Delivery", "Express Delivery (same day)",
                "Express_Delivery_Avaialabel", express(p, lang) ? "yes" : "no", "subproducts", subs,
                "row_total", money(lineTotal(db, l, c, lang)));
    }

    static boolean express(Product p, String lang) { return p.express && Db.country(lang).equals("AE"); }

    /** The unit price of a line without options, in the request's currency. */
    static double unit(Db db, Line l, Customer c, String lang) {
        return l.customSku.isEmpty() ? db.conv(db.payAed(db.product(l.product), c), lang) : db.conv(l.customPrice, lang);
    }

    static double lineTotal(Db db, Line l, Customer c, String lang) {
        Product p = db.product(l.product);
        double u = unit(db, l, c, lang);
        Db.Option w = Db.option(db.warranty, l.war), s = Db.option(db.swap, l.swp);
        if (w != null) u += db.optPrice(w, p, lang);
        if (s != null) u += db.optPrice(s, p, lang);
        return Db.round2(u * l.qty);
    }

    /** Subtotal, coupon, points, shipping (free standard delivery for Pride members) and included VAT. */
    static Totals totals(Db db, Cart k, Customer c, String lang) {
        Totals t = new Totals();
        for (Line l : k.lines) t.sub += lineTotal(db, l, c, lang);
        t.sub = Db.round2(t.sub);
        Db.Coupon cp = coupon(db, k.coupon);
        if (cp != null && couponError(db, cp, t.sub / db.rate(lang), lang) == null)
            t.coupon = cp.type.equals("percent") ? Db.round2(t.sub * cp.value / 100) : Math.min(t.sub, db.conv(cp.value, lang));
        else k.coupon = "";
        if (c != null) k.points = Math.min(k.points, c.points);
        t.points = Math.min(db.conv(k.points * db.pointValue, lang), Db.round2(t.sub - t.coupon));
        t.grand = Db.round2(t.sub - t.coupon - t.points);
        Db.ShipMethod m = db.shipMethod(k.ship);
        t.ship = m == null || (c != null && c.pride() && m.code.equals("flatrate")) ? 0 : db.shipCost(m, t.sub / db.rate(lang), lang);
        t.tax = db.vatOf(t.grand + t.ship, lang);
        return t;
    }

    static Db.Coupon coupon(Db db, String code) {
        for (Db.Coupon c : db.coupons) if (c.code.equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    static String couponError(Db db, Db.Coupon c, double subAed, String lang) {
        if (c.expired) return "The coupon code \"" + c.code + "\" has expired.";
        if (subAed < c.min) return "The coupon code \"" + c.code + "\" needs a cart total of " + Db.cur(lang) + " " + money(db.conv(c.min, lang)) + " or more.";
        return null;
    }

    // ---- changing lines ----

    /** updateCartItem.php: cartid, sku, qty, item_id (optional), lang; opid1/opvalue1/opid2/opvalue2 change the options. */
    static Object updateItem(Req r) {
        Db db = r.db;
        Cart k = db.cart(r.s("cartid"));
        if (k == null) return fail("Cart not found");
        Line l = r.s("item_id").isEmpty() ? null : line(k, r.s("item_id"));
        if (l == null && r.s("item_id").isEmpty())
            for (Line x : k.lines) if (db.product(x.product).sku.equals(r.s("sku")) || x.customSku.equals(r.s("sku"))) l = x;
        if (l == null) return fail("Item not found in cart");
        int q = r.i("qty", -1);
        if (q < 0) return fail("Invalid quantity");
        if (q == 0) { k.lines.remove(l); return ok("Item removed from cart"); }
        Product p = db.product(l.product);
        int avail = available(db, p, l.parts);
        if (q > avail) return fail(avail <= 0 ? p.name + " is out of stock" : "Only " + avail + " of " + p.name + " available");
        if (r.s("opid1").equals(db.warranty.id) && p.warranty)
            l.war = Db.option(db.warranty, r.s("opvalue1")) == null ? "" : r.s("opvalue1");
        if (r.s("opid2").equals(db.swap.id) && p.swap)
            l.swp = Db.option(db.swap, r.s("opvalue2")) == null ? "" : r.s("opvalue2");
        l.qty = q;
        return ok("Cart updated");
    }

    /** removeCartItem.php: item_id, customerid (members), lang. */
    static Object removeItem(Req r) {
        Customer c = r.customer("customerid");
        for (Cart k : r.db.carts) {
            if (c != null ? !k.customer.equals(c.id) : !k.customer.isEmpty()) continue;
            Line l = line(k, r.s("item_id"));
            if (l != null) { k.lines.remove(l); return ok(r.db.name(r.db.product(l.product), r.lang()) + " was removed from your cart"); }
        }
        return fail("Item not found in cart");
    }

    /** clickncollect.php?itemid=&productid=&storeid= (GET): "0"/"Standard..." home, "Express..." express, else a store code. */
    static Object clickAndCollect(Req r) {
        Db db = r.db;
        for (Cart k : db.carts) {
            Line l = line(k, r.s("itemid"));
            if (l == null) continue;
            Product p = db.product(l.product);
            String s = r.s("storeid");
            if (s.equals("0") || s.startsWith("Standard")) l.delivery = "std";
            else if (s.startsWith("Express")) {
                if (!p.express) return o("status", "error", "message", "Express delivery is not available for " + p.name);
                l.delivery = "exp";
            } else {
                Db.Store st = db.store(s);
                if (st == null || !p.stores.contains(st.id)) return o("status", "error", "message", p.name + " cannot be collected from that store");
                l.delivery = st.code;
                return o("status", "success", "message", "Collect " + p.name + " from " + st.title);
            }
            return o("status", "success", "message", "Delivery method updated");
        }
        return o("status", "error", "message", "Item not found in cart");
    }

    // ---- coupon and points ----

    /** applyCoupen.php: cartid, coupen, lang. */
    static Object applyCoupon(Req r) {
        Db db = r.db;
        Cart k = db.cart(r.s("cartid"));
        if (k == null || k.lines.isEmpty()) return fail("Your cart is empty");
        Db.Coupon c = coupon(db, r.s("coupen"));
        if (c == null) return fail("The coupon code \"" + r.s("coupen") + "\" is not valid.");
        String lang = r.lang();
        String err = couponError(db, c, totals(db, k, db.customer(k.customer), lang).sub / db.rate(lang), lang);
        if (err != null) return fail(err);
        k.coupon = c.code;
        return ok("You used coupon code \"" + c.code + "\".");
    }

    /** deletCoupen.php: cartid, lang. */
    static Object deleteCoupon(Req r) {
        Cart k = r.db.cart(r.s("cartid"));
        if (k == null || k.coupon.isEmpty()) return fail("No coupon is applied");
        k.coupon = "";
        return ok("You canceled the coupon code.");
    }

    /** applyPoints.php: customer_id, cart_id, points, remove_points ("1" removes). One point is worth pointValue AED. */
    static Object applyPoints(Req r) {
        Db db = r.db;
        Customer c = r.customer("customer_id");
        Cart k = db.cart(r.s("cart_id"));
        if (c == null || k == null || !k.customer.equals(c.id)) return fail("Please log in to use your points");
        if (r.s("remove_points").equals("1")) {
            k.points = 0;
            return o("success", "true", "message", "Reward points removed", "points_applied", "0");
        }
        int n = r.i("points", 0);
        if (n <= 0) return fail("Enter the number of points to use");
        if (n > c.points) return fail("You have only " + c.points + " points");
        Totals t = totals(db, k, c, "s001");
        int max = (int) Math.floor((t.sub - t.coupon) / db.pointValue + 1e-6);
        if (n > max) return fail("You can use at most " + max + " points on this cart");
        k.points = n;
        return o("success", "true", "message", n + " points applied", "points_applied", String.valueOf(n));
    }

    // ---- shipping and payment ----

    /** availableShippingMethod.php: cartId, lang, customerid, addressid. */
    static Object shippingMethods(Req r) {
        Db db = r.db;
        Cart k = db.cart(r.s("cartId"));
        Customer c = r.customer("customerid");
        if (k == null || k.lines.isEmpty()) return fail("Your cart is empty");
        Db.Address a = db.address(r.s("addressid"));
        if (a == null || c == null || !a.customer.equals(c.id)) return fail("Please choose a delivery address");
        double subAed = totals(db, k, c, "s001").sub;
        JsonArray out = new JsonArray();
        for (Db.ShipMethod m : db.shipping) {
            if (!m.countries.contains(a.country)) continue;
            double cost = c.pride() && m.code.equals("flatrate") ? 0 : db.shipCost(m, subAed, r.lang());
            out.add(o("carrier_code", m.code, "method_code", m.code, "carrier_title", m.title, "method_title", m.method, "amount", money(cost)));
        }
        return o("success", "true", "shipping", out);
    }

    /** setshipping.php: cartid, lang, addressid, shipmethod, customerid. */
    static Object setShipping(Req r) {
        Db db = r.db;
        Cart k = db.cart(r.s("cartid"));
        Customer c = r.customer("customerid");
        if (k == null || k.lines.isEmpty()) return fail("Your cart is empty");
        Db.Address a = db.address(r.s("addressid"));
        Db.ShipMethod m = db.shipMethod(r.s("shipmethod"));
        if (a == null || c == null || !a.customer.equals(c.id)) return fail("Please choose a delivery address");
        if (m == null || !m.countries.contains(a.country)) return fail("This delivery method is not available for your address");
        k.ship = m.code;
        k.addr = a.id;
        Totals t = totals(db, k, c, r.lang());
        return o("success", "true", "data", o("shipping", t.ship == 0 ? "0" : money(t.ship), "subtotal", money(t.sub),
                "grand_total", money(t.grand + t.ship), "tax", money(t.tax), "discount", money(t.coupon + t.points)));
    }

    /** avaialblePayment.php: customerid (the app sends the cart id here), lang. */
    static Object paymentMethods(Req r) {
        Db db = r.db;
        Cart k = db.cart(r.s("customerid"));
        if (k == null && db.customer(r.s("customerid")) != null) k = memberCartOf(db, db.customer(r.s("customerid")));
        if (k == null || k.lines.isEmpty()) return fail("Your cart is empty");
        JsonArray out = new JsonArray();
        for (Db.PayMethod m : db.payments)
            out.add(o("title", m.title, "code", m.code, "pay", money(db.conv(m.fee, r.lang())),
                    "image", Db.MEDIA + "pay-" + m.code.toLowerCase(Locale.ROOT) + ".png"));
        return o("success", "true", "pay", out);
    }

    /** <store>/cartrulewithtime/checkout/applyPaymentMethod: payment_method, area, quote_id. */
    static Object applyPaymentMethod(Req r) {
        Cart k = r.db.cart(r.s("quote_id"));
        if (k == null) return o("status", "false", "message", "Cart not found");
        if (r.db.payMethod(r.s("payment_method")) == null) return o("status", "false", "message", "Unknown payment method");
        k.paymethod = r.s("payment_method");
        return o("status", "true", "message", "Payment method saved");
    }
}
