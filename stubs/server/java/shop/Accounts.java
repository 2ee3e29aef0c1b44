/*
 * Stand-in for the shop's customer API (api1/login, register, updateProfile, changePassword, getcustomer,
 * updatecustomer, shipping, deleteaddress, getRegion, getCities, wishlist, addtowishlist, removewishlist,
 * rewardpoints, referrals): accounts, address book, wishlist and reward points.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import shop.Db.Address;
import shop.Db.Customer;
import shop.Db.Order;
import shop.Db.Product;
import shop.ShopServer.Req;

import java.util.ArrayList;
import java.util.List;

import static shop.Carts.fail;
import static shop.Db.o;

/** Account endpoints. */
final class Accounts {
    private Accounts() { }

    static boolean email(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static Customer byEmail(Db db, String email) {
        for (Customer c : db.customers) if (c.email.equalsIgnoreCase(email.trim())) return c;
        return null;
    }

    /** login.php: email, password, lang, cartid and key of a guest cart (merged into the member's cart). */
    static Object login(Req r) {
        Db db = r.db;
        Customer c = byEmail(db, r.s("email"));
        if (c == null || !c.password.equals(r.raw("password"))) return fail("Invalid login or password.");
        Db.Cart cart = Carts.memberCartOf(db, c);
        Db.Cart guest = Carts.guestCartOf(db, r.s("cartid"), r.s("key"));
        if (guest != null) Carts.merge(db, guest, cart);
        return o("success", "true", "message", "Welcome " + c.fname + " " + c.lname,
                "customer", o("id", c.id, "fname", c.fname, "lname", c.lname, "email", c.email, "mobile", c.mobile, "is_pride", c.is_pride),
                "cartid", cart.id, "cartcount", String.valueOf(cart.lines.size()));
    }

    /** register.php: email, lang, fname, lname, password, mob, vip, newletter. */
    static Object register(Req r) {
        Db db = r.db;
        String err = !email(r.s("email")) ? "Please enter a valid email address."
                : r.s("fname").isEmpty() || r.s("lname").isEmpty() ? "Please enter your first and last name."
                : r.raw("password").length() < 6 ? "The password needs at least 6 characters."
                : byEmail(db, r.s("email")) != null ? "There is already an account with this email address." : null;
        if (err != null) return o("status", "error", "message", err);
        Customer c = new Customer();
        c.id = db.next();
        c.email = r.s("email");
        c.password = r.raw("password");
        c.fname = r.s("fname");
        c.lname = r.s("lname");
        c.mobile = r.s("mob");
        c.vip_card = r.s("vip");
        c.ref = c.fname.toUpperCase().replaceAll("[^A-Z]", "") + c.id;
        db.customers.add(c);
        return o("status", "success", "message", "Thank you for registering with us. Please log in.", "customer_id", c.id);
    }

    /** updateProfile.php: cid, email, fname, mname, lname, mob, vip, storeid, webid, lang. */
    static Object updateProfile(Req r) {
        Db db = r.db;
        Customer c = r.customer("cid");
        if (c == null) return o("status", "error", "message", "Customer not found");
        Customer other = byEmail(db, r.s("email"));
        String err = !email(r.s("email")) ? "Please enter a valid email address."
                : r.s("fname").isEmpty() || r.s("lname").isEmpty() ? "Please enter your first and last name."
                : other != null && other != c ? "There is already an account with this email address." : null;
        if (err != null) return o("status", "error", "message", err);
        c.email = r.s("email");
        c.fname = r.s("fname");
        c.lname = r.s("lname");
        if (!r.s("mob").isEmpty()) c.mobile = r.s("mob");
        c.vip_card = r.s("vip");
        return o("status", "success", "message", "Your profile has been updated.");
    }

    /** changePassword.php: cid, cpass, npass, lang. */
    static Object changePassword(Req r) {
        Customer c = r.customer("cid");
        if (c == null) return o("status", "false", "message", "Customer not found");
        if (!c.password.equals(r.raw("cpass"))) return o("status", "false", "message", "The current password is incorrect.");
        if (r.raw("npass").length() < 6) return o("status", "false", "message", "The new password needs at least 6 characters.");
        c.password = r.raw("npass");
        return o("status", "true", "message", "Your password has been changed.");
    }

    /** getcustomer.php: cid, lang. The profile and the address book. */
    static Object getCustomer(Req r) {
        Db db = r.db;
        Customer c = r.customer("cid");
        if (c == null) return fail("Customer not found");
        JsonArray list = new JsonArray();
        for (Address a : db.addresses) if (a.customer.equals(c.id)) list.add(address(db, a));
        return o("success", "true", "customer", o("id", c.id, "fname", c.fname, "lname", c.lname, "email", c.email,
                "mobno", c.mobile, "mobile", c.mobile, "vip_card", c.vip_card, "is_pride", c.is_pride, "points", c.points), "address", list);
    }

    static JsonObject address(Db db, Address a) {
        return o("id", a.id, "fname", a.fname, "lname", a.lname, "tel", a.tel, "fax", a.fax, "company", a.company, "pin", a.pin,
                "city", a.city, "area", a.area, "land", a.land, "street1", a.street1, "street2", a.street2, "region", a.region,
                "regionid", a.regionid, "country", a.country, "countryname", db.countries.getOrDefault(a.country, a.country),
                "default_billing", a.bill ? "1" : "0", "default_shipping", a.ship ? "1" : "0");
    }

    /** Copies the form fields the request carries into an address; returns an error text or null. */
    static String fill(Db db, Address a, Req r) {
        a.fname = v(r, "fname", a.fname); a.lname = v(r, "lname", a.lname); a.tel = v(r, "tel", a.tel); a.fax = v(r, "fax", a.fax);
        a.company = v(r, "comp", a.company); a.country = v(r, "countid", a.country); a.regionid = v(r, "regionid", a.regionid);
        a.region = v(r, "region", a.region); a.street1 = v(r, "street", a.street1); a.street2 = v(r, "street1", a.street2);
        a.city = v(r, "city", a.city); a.area = v(r, "area", a.area); a.land = v(r, "land", a.land); a.pin = v(r, "pin", a.pin);
        Db.Region reg = db.region(a.regionid);
        if (reg != null) {
            if (!reg.country.equals(a.country)) return "The region does not belong to the chosen country.";
            if (a.region.isEmpty()) a.region = reg.name;
        }
        if (a.fname.isEmpty() || a.lname.isEmpty()) return "Please enter the first and last name.";
        if (a.tel.length() < 5) return "Please enter a valid mobile number.";
        if (a.street1.isEmpty() || a.city.isEmpty() || a.region.isEmpty()) return "Please enter the street, area and region.";
        if (!db.countries.containsKey(a.country)) return "We do not deliver to that country.";
        return null;
    }

    static String v(Req r, String key, String current) { return r.p.containsKey(key) ? r.s(key) : current; }

    /** Applies bill/ship ("1" makes this the default, "0" drops it). */
    static void defaults(Db db, Address a, String bill, String ship) {
        for (Address x : db.addresses) {
            if (!x.customer.equals(a.customer)) continue;
            if (bill.equals("1")) x.bill = x == a;
            if (ship.equals("1")) x.ship = x == a;
        }
        if (bill.equals("0")) a.bill = false;
        if (ship.equals("0")) a.ship = false;
    }

    /** updatecustomer.php: cid, fname, lname, tel, fax, comp, countid, regionid, region, regioncode, street, street1, city, ship, bill... */
    static Object addAddress(Req r) {
        Db db = r.db;
        Customer c = r.customer("cid", "customerid");
        if (c == null) return o("status", "false", "message", "Customer not found");
        Address a = new Address();
        a.customer = c.id;
        a.country = Db.country(r.lang());
        String err = fill(db, a, r);
        if (err != null) return o("status", "false", "message", err);
        boolean first = true;
        for (Address x : db.addresses) first &= !x.customer.equals(c.id);
        a.id = db.next();
        db.addresses.add(a);
        defaults(db, a, first ? "1" : r.s("bill"), first ? "1" : r.s("ship"));
        return o("status", "true", "message", "The address has been saved.", "address_id", a.id);
    }

    /** shipping.php: customerid, addressid and the address fields (update); cart_id makes it the cart's delivery address. */
    static Object updateAddress(Req r) {
        Db db = r.db;
        Customer c = r.customer("customerid", "cid");
        Address a = db.address(r.s("addressid"));
        if (c == null || a == null || !a.customer.equals(c.id)) return o("success", "false", "status", "false", "message", "Address not found");
        Address edited = Db.copy(a);
        String err = fill(db, edited, r);
        if (err != null) return o("success", "false", "status", "false", "message", err);
        db.addresses.set(db.addresses.indexOf(a), edited);
        defaults(db, edited, r.s("bill"), r.s("ship"));
        Db.Cart k = db.cart(r.s("cart_id"));
        if (k != null && k.customer.equals(c.id)) k.addr = edited.id;
        return o("success", "true", "status", "true", "message", "The address has been saved.");
    }

    /** deleteaddress.php: addressId, lang. The defaults move to another address. */
    static Object deleteAddress(Req r) {
        Db db = r.db;
        Address a = db.address(r.s("addressId"));
        if (a == null) return o("status", "false", "message", "Address not found");
        db.addresses.remove(a);
        for (Address x : db.addresses)
            if (x.customer.equals(a.customer)) { if (a.bill) x.bill = true; if (a.ship) x.ship = true; break; }
        for (Db.Cart k : db.carts) if (k.addr.equals(a.id)) { k.addr = ""; k.ship = ""; }
        return o("status", "true", "message", "The address has been deleted.");
    }

    /** getRegion.php: country_id (AE, QA, OM), lang. */
    static Object regions(Req r) {
        String country = r.s("country_id").isEmpty() ? Db.country(r.lang()) : r.s("country_id");
        JsonArray a = new JsonArray();
        for (Db.Region g : r.db.regions) if (g.country.equalsIgnoreCase(country)) a.add(o("id", g.id, "code", g.code, "name", g.name));
        return a.size() == 0 ? o("status", "false", "message", "No regions for " + country, "region", a) : o("status", "true", "region", a);
    }

    /** getCities.php: region_id, lang. */
    static Object cities(Req r) {
        Db.Region g = r.db.region(r.s("region_id"));
        if (g == null) return o("status", "false", "message", "Region not found", "city", new JsonArray());
        JsonArray a = new JsonArray();
        for (int i = 0; i < g.cities.size(); i++) a.add(o("id", g.id + String.format("%02d", i + 1), "name", g.cities.get(i)));
        return o("status", "true", "city", a);
    }

    /** wishlist.php: cid, lang. */
    static Object wishlist(Req r) {
        Customer c = r.customer("cid", "customerid");
        if (c == null) return o("status", "false", "message", "Please log in to see your wishlist", "products", new JsonArray());
        List<Product> l = new ArrayList<>();
        for (String id : c.wishlist) l.add(r.db.product(id));
        return o("status", "true", "products", Catalog.rows(r.db, l, r));
    }

    /** addtowishlist.php: pid (form or query), cid, lang. */
    static Object addWishlist(Req r) {
        Customer c = r.customer("cid", "customerid");
        Product p = r.db.product(r.s("pid"));
        if (c == null) return o("status", "false", "message", "Please log in to use your wishlist");
        if (p == null) return o("status", "false", "message", "Product not found");
        String name = r.db.name(p, r.lang());
        if (c.wishlist.contains(p.id)) return o("status", "true", "message", name + " is already in your wishlist");
        c.wishlist.add(p.id);
        return o("status", "true", "message", name + " has been added to your wishlist");
    }

    /** removewishlist.php: pid, cid, lang. */
    static Object removeWishlist(Req r) {
        Customer c = r.customer("cid", "customerid");
        Product p = r.db.product(r.s("pid"));
        if (c == null) return o("status", "false", "message", "Please log in to use your wishlist");
        if (p == null) return o("status", "false", "message", "Product not found");
        String name = r.db.name(p, r.lang());
        return o("status", "true", "message", c.wishlist.remove(p.id) ? name + " has been removed from your wishlist" : name + " is not in your wishlist");
    }

    /** rewardpoints.php: customerid, lang. Balance, history by order, share link and Pride offers. */
    static Object rewardPoints(Req r) {
        Db db = r.db;
        Customer c = r.customer("customerid", "cid");
        if (c == null) return fail("Customer not found");
        int earned = 0, redeemed = 0;
        JsonArray hist = new JsonArray();
        for (int i = db.orders.size() - 1; i >= 0; i--) {
            Order o = db.orders.get(i);
            if (!o.customer.equals(c.id) || o.status.equals("Canceled") || o.status.equals("Pending Payment")) continue;
            JsonArray prods = new JsonArray();
            for (Db.OLine l : o.lines)
                prods.add(o("name", l.name, "image", l.image, "url", "https://www.shop.example/catalog/product/view/id/" + l.p, "product_id", l.p));
            if (o.points_used > 0) hist.add(o("order_id", o.inc, "points", "-" + o.points_used, "created_at", o.date, "products", prods));
            if (o.points_earned > 0) hist.add(o("order_id", o.inc, "points", String.valueOf(o.points_earned), "created_at", o.date, "products", prods));
            earned += o.points_earned;
            redeemed += o.points_used;
        }
        return o("success", "true", "balance_points", c.points, "share_link", "https://www.shop.example/ref/" + c.ref,
                "history", o("earned_points", earned, "redeemed_points", redeemed, "orders", hist),
                "special_offers", Content.specialOffers(db, r.lang()));
    }

    /** referrals.php: customerid, lang. */
    static Object referrals(Req r) {
        Customer c = r.customer("customerid", "cid");
        if (c == null) return fail("Customer not found");
        JsonArray a = new JsonArray();
        for (Db.Referral f : r.db.referrals)
            if (f.customer.equals(c.id)) a.add(o("name", f.name, "email", f.email, "status", f.status, "created_at", f.date));
        return o("success", "true", "referrals", a);
    }
}
