/*
 * Stand-in for the shop's order API (api1/placeOrder, OrderSuccess, getOrders, orderCancel, orderDetails, addreview,
 * returnrequest): orders made from carts, their payment outcome, cancellation, returns and product ratings.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import shop.Db.Cart;
import shop.Db.Customer;
import shop.Db.OLine;
import shop.Db.Order;
import shop.Db.Product;
import shop.ShopServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static shop.Carts.fail;
import static shop.Carts.ok;
import static shop.Db.money;
import static shop.Db.o;

/** Order endpoints. */
final class Orders {
    /** The shop's own methods: the order is placed at once. Others wait for the payment service's answer. */
    static final List<String> OFFLINE = Arrays.asList("cashondelivery", "checkmo");

    private Orders() { }

    /** placeOrder.php: customerid, cartid, addressid, shipmethod, paymethod, lang. */
    static Object placeOrder(Req r) {
        Db db = r.db;
        String lang = r.lang();
        Customer c = r.customer("customerid");
        if (c == null) return fail("Please log in to place your order");
        Cart k = db.cart(r.s("cartid"));
        if (k == null || !k.customer.equals(c.id)) return fail("Cart not found");
        if (k.lines.isEmpty()) return fail("Your cart is empty");
        Db.Address a = db.address(r.s("addressid").isEmpty() ? k.addr : r.s("addressid"));
        if (a == null || !a.customer.equals(c.id)) return fail("Please choose a delivery address");
        Db.ShipMethod m = db.shipMethod(r.s("shipmethod").isEmpty() ? k.ship : r.s("shipmethod"));
        if (m == null || !m.countries.contains(a.country)) return fail("Please choose a delivery method");
        Db.PayMethod pm = db.payMethod(r.s("paymethod").isEmpty() ? k.paymethod : r.s("paymethod"));
        if (pm == null) return fail("Please choose a payment method");
        if (!k.order.isEmpty()) {
            Order stale = db.order(k.order);
            if (stale != null && stale.status.equals("Pending Payment")) cancel(db, stale);
            k.order = "";
        }
        for (Db.Line l : k.lines) {
            Product p = db.product(l.product);
            int avail = Carts.available(db, p, l.parts);
            if (l.qty > avail) return fail(avail <= 0 ? p.name + " is out of stock" : "Only " + avail + " of " + p.name + " left in stock");
        }
        k.ship = m.code;
        k.addr = a.id;
        k.paymethod = pm.code;
        Carts.Totals t = Carts.totals(db, k, c, lang);
        Order o = new Order();
        int n = 1000;
        long inc = 100000100L;
        for (Order x : db.orders) { n = Math.max(n, Integer.parseInt(x.id)); inc = Math.max(inc, Long.parseLong(x.inc)); }
        o.id = String.valueOf(n + 1);
        o.inc = String.valueOf(inc + 1);
        o.customer = c.id;
        o.store = lang;
        o.status = OFFLINE.contains(pm.code) ? "Pending" : "Pending Payment";
        o.pay = pm.code;
        o.addr = a.id;
        o.shipTo = Db.copy(a);
        o.ship = m.code;
        o.date = o.statusDate = Db.now();
        o.coupon = k.coupon;
        for (Db.Line l : k.lines) {
            Product p = db.product(l.product);
            OLine ol = new OLine();
            ol.p = p.id; ol.w = l.war; ol.s = l.swp; ol.q = l.qty; ol.parts = new ArrayList<>(l.parts);
            db.fillLine(ol, p, lang, l.customSku.isEmpty() ? db.payAed(p, c) : l.customPrice);
            if (!l.customSku.isEmpty()) { ol.name = "Custom bundle: " + ol.name; ol.sku = l.customSku; }
            o.lines.add(ol);
        }
        o.subtotal = t.sub;
        o.shipping = t.ship;
        o.discount = Db.round2(t.coupon + t.points);
        o.payfee = db.conv(pm.fee, lang);
        o.total = Db.round2(t.grand + t.ship + o.payfee);
        o.tax = db.vatOf(o.total, lang);
        o.points_used = k.points;
        o.points_earned = (int) Math.floor(t.sub / db.rate(lang) * db.pointsPerAed);
        stock(db, o, -1);
        c.points -= o.points_used;
        db.orders.add(o);
        if (o.status.equals("Pending")) { c.points += o.points_earned; clear(k); } else k.order = o.id;
        return o("success", "true", "message", "Thank you, your order #" + o.inc + " has been placed.", "id", o.inc,
                "order_id", o.id, "payfort", Arrays.asList(o("id", o.inc, "realId", o.id)), "total", money(o.total),
                "status", o.status);
    }

    /** Empties a cart after its order went through. */
    static void clear(Cart k) {
        k.lines.clear(); k.coupon = ""; k.points = 0; k.ship = ""; k.paymethod = ""; k.order = "";
    }

    /** Takes (-1) or gives back (+1) the stock of an order's lines, and of running flash deals. */
    static void stock(Db db, Order o, int sign) {
        for (OLine l : o.lines) {
            Product p = db.product(l.p);
            List<String> ids = new ArrayList<>(l.parts.isEmpty() ? p.items : l.parts);
            if (l.parts.isEmpty()) ids.add(p.id);
            for (String id : ids) { Product x = db.product(id); x.stock = Math.max(0, x.stock + sign * l.q); }
            Db.Deal d = db.deal(p);
            if (d != null && sign < 0) d.qty = Math.max(0, d.qty - l.q);
        }
    }

    /** Cancels an order: stock and used points come back, earned points go. */
    static void cancel(Db db, Order o) {
        Customer c = db.customer(o.customer);
        if (c != null) c.points = Math.max(0, c.points + o.points_used - (o.status.equals("Pending Payment") ? 0 : o.points_earned));
        stock(db, o, +1);
        o.status = "Canceled";
        o.statusDate = Db.now();
        for (Cart k : db.carts) if (k.order.equals(o.id)) k.order = "";
    }

    /** OrderSuccess.php: lang, orderid, paystatus (yes/no), platform. Settles an order waiting for its payment. */
    static Object orderSuccess(Req r) {
        Db db = r.db;
        Order o = db.order(r.s("orderid"));
        if (o == null) return fail("Order not found");
        if (o.status.equals("Pending Payment")) {
            if (r.s("paystatus").equalsIgnoreCase("yes")) {
                o.status = "Pending";
                o.statusDate = Db.now();
                Customer c = db.customer(o.customer);
                if (c != null) c.points += o.points_earned;
                for (Cart k : db.carts) if (k.order.equals(o.id)) clear(k);
            } else cancel(db, o);
        }
        return o("success", "true", "status", o.status, "order_id", o.inc, "message",
                o.status.equals("Canceled") ? "Payment failed, order #" + o.inc + " was cancelled" : "Order #" + o.inc + " is confirmed");
    }

    /** getOrders.php: lang, cid, page (10 a page, newest first). */
    static Object getOrders(Req r) {
        Db db = r.db;
        Customer c = r.customer("cid");
        if (c == null) return o("status", "false", "message", "Customer not found");
        List<Order> mine = new ArrayList<>();
        for (Order o : db.orders) if (o.customer.equals(c.id)) mine.add(o);
        mine.sort((a, b) -> a.date.equals(b.date) ? b.inc.compareTo(a.inc) : b.date.compareTo(a.date));
        JsonArray out = new JsonArray();
        for (Order o : Catalog.page(mine, r.i("page", 1))) {
            JsonArray items = new JsonArray();
            for (OLine l : o.lines) items.add(item(db, o, l, c));
            out.add(o("order_id", o.id, "increment_id", o.inc, "customer_name", c.fname + " " + c.lname, "orderdate", o.date,
                    "total", money(o.total), "cancelable", o.status.equals("Pending") ? "1" : "0", "status", o.status, "items", items));
        }
        return o("status", "true", "result", out, "total", mine.size());
    }

    static JsonObject item(Db db, Order o, OLine l, Customer c) {
        String rate = "0";
        for (Db.Review v : db.reviews)
            if (v.product.equals(l.p) && v.customer.equals(c.id)) rate = v.rating == Math.floor(v.rating) ? String.valueOf((int) v.rating) : String.valueOf(v.rating);
        return o("itemid", l.item, "id", l.p, "sku", l.sku, "name", l.name, "image", l.image, "price", money(l.price),
                "qty_order", String.valueOf(l.q), "date", l.rma.isEmpty() ? o.statusDate : l.rmaDate, "status", o.status,
                "rma_status", l.rma, "rate", rate,
                "extend", l.wTitle.isEmpty() ? Collections.emptyList() : Arrays.asList(o("title", l.wTitle, "price", money(l.wPrice))),
                "swap", l.sTitle.isEmpty() ? Collections.emptyList() : Arrays.asList(o("title", l.sTitle, "price", money(l.sPrice))));
    }

    /** orderCancel.php: orderid. Only a pending order can be cancelled. */
    static Object cancel(Req r) {
        Order o = r.db.order(r.s("orderid"));
        if (o == null) return o("status", "error", "message", "Order not found");
        if (!o.status.equals("Pending")) return o("status", "error", "message", "Order #" + o.inc + " can no longer be cancelled");
        cancel(r.db, o);
        return o("status", "success", "message", "Order #" + o.inc + " has been cancelled");
    }

    /** orderDetails.php: orderid, lang. */
    static Object details(Req r) {
        Db db = r.db;
        Order o = db.order(r.s("orderid"));
        if (o == null) return o("status", "error", "message", "Order not found");
        Db.Address a = o.shipTo == null ? new Db.Address() : o.shipTo;
        Db.PayMethod pm = db.payMethod(o.pay);
        Customer c = db.customer(o.customer);
        JsonArray items = new JsonArray();
        for (OLine l : o.lines) items.add(item(db, o, l, c));
        return o("status", "success", "address", o("firstname", a.fname, "lastname", a.lname, "street1", a.street1, "street2", a.street2,
                        "city", a.city, "region", a.region, "country", db.countries.getOrDefault(a.country, a.country), "mobile", a.tel,
                        "company", a.company),
                "method", pm == null ? o.pay : pm.title, "payfee", money(o.payfee), "date", o.date, "tax_key", db.taxKey(o.store),
                "tax", money(o.tax), "total", money(o.total), "base_total", money(o.total - o.tax), "subtotal", money(o.subtotal),
                "shipping_amount", money(o.shipping), "discount", money(o.discount), "order_status", o.status,
                "increment_id", o.inc, "items", items);
    }

    /** addreview.php: customer_id, product_id, name, nickname, title, detail, rating (1-5), lang. */
    static Object addReview(Req r) {
        Db db = r.db;
        Product p = db.product(r.s("product_id"));
        if (p == null) return o("status", "error", "message", "Product not found");
        double rating = r.d("rating", 0);
        if (rating < 1 || rating > 5) return o("status", "error", "message", "Please choose a rating from 1 to 5");
        Customer c = r.customer("customer_id");
        if (c != null) for (Db.Review v : db.reviews)
            if (v.product.equals(p.id) && v.customer.equals(c.id)) return o("status", "error", "message", "You have already reviewed this product");
        Db.Review v = new Db.Review();
        v.id = db.next();
        v.product = p.id;
        v.customer = c == null ? "" : c.id;
        v.nickname = !r.s("nickname").isEmpty() ? r.s("nickname") : !r.s("name").isEmpty() ? r.s("name") : c != null ? c.fname : "Guest";
        v.title = r.s("title");
        v.detail = r.s("detail");
        v.rating = rating;
        v.date = Db.now().substring(0, 10);
        db.reviews.add(v);
        return o("status", "success", "message", "Thank you for your review");
    }

    /** returnrequest.php: customerid, order_id, increment_id, item_id, qty, reason, comment, lang. */
    static Object returnRequest(Req r) {
        Db db = r.db;
        Customer c = r.customer("customerid");
        Order o = db.order(r.s("order_id").isEmpty() ? r.s("increment_id") : r.s("order_id"));
        if (c == null || o == null || !o.customer.equals(c.id)) return fail("Order not found");
        OLine l = null;
        for (OLine x : o.lines) if (x.item.equals(r.s("item_id"))) l = x;
        if (l == null) return fail("Item not found in this order");
        if (!o.status.equals("Delivered")) return fail("Only delivered items can be returned");
        if (!l.rma.isEmpty()) return fail("A return was already requested for this item");
        int q = r.i("qty", l.q);
        if (q < 1 || q > l.q) return fail("You can return 1 to " + l.q + " of this item");
        if (r.s("reason").isEmpty()) return fail("Please choose a reason for the return");
        l.rma = "Return Requested";
        l.rmaDate = Db.now();
        l.reason = r.s("reason");
        JsonObject res = ok("Return request submitted");
        res.addProperty("rma_status", l.rma);
        return res;
    }
}
