/*
 * Stand-in for the shop's content API (api1/home, cmsPageContent, callus, subscribePage, storelist, emailus) and
 * for the product-content service media.flixcar.com (delivery/webcall/match and delivery/mobile/show).
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import shop.Db.Category;
import shop.Db.Product;
import shop.ShopServer.Html;
import shop.ShopServer.Req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static shop.Db.money;
import static shop.Db.o;

/** Content endpoints. */
final class Content {
    private Content() { }

    /** home.php: customerid, lang. Banners, categories, brands, running deals, new, top sellers, bundle builders, menu. */
    static Object home(Req r) {
        Db db = r.db;
        String lang = r.lang();
        Db.Customer c = r.customer("customerid", "cid");
        JsonArray cats = new JsonArray(), menu = new JsonArray(), brands = new JsonArray(), deals = new JsonArray(), bundles = new JsonArray();
        for (Category k : db.categories) {
            if (!k.items.isEmpty() || !k.parent.isEmpty()) continue;
            cats.add(o("id", k.id, "name", db.name(k, lang), "image", k.image));
            if (k.menu) menu.add(o("id", k.id, "name", db.name(k, lang)));
        }
        for (Db.Brand b : db.brands) brands.add(o("id", b.id, "name", b.name, "image", b.image));
        for (Db.Deal d : db.deals) if (db.deal(db.product(d.product)) == d) deals.add(db.dealRow(d, lang, c));
        for (String id : db.valuebundle) { Category k = db.category(id); bundles.add(o("id", k.id, "name", db.name(k, lang), "image", k.image)); }
        List<Product> fresh = new ArrayList<>(db.products);
        fresh.sort((a, b) -> a.age - b.age);
        Map<String, Integer> sold = new HashMap<>();
        for (Db.Order o : db.orders) if (!o.status.equals("Canceled")) for (Db.OLine l : o.lines) sold.merge(l.p, l.q, Integer::sum);
        List<Product> top = Catalog.byPopularity(db);
        top.sort((a, b) -> sold.getOrDefault(b.id, 0) - sold.getOrDefault(a.id, 0));
        return o("success", "true", "sliders", db.sliders, "category", cats, "brands", brands, "flashdeal", deals,
                "newtrendy", Catalog.rows(db, fresh.subList(0, Math.min(8, fresh.size())), r),
                "topseller", Catalog.rows(db, top.subList(0, Math.min(8, top.size())), r), "valuebundle", bundles, "menu", menu);
    }

    /** cmsPageContent.php: pageid, lang. */
    static Object page(Req r) {
        Db.Page p = r.db.pages.get(r.s("pageid"));
        if (p == null) return o("success", "false", "message", "Page not found");
        boolean ar = Db.arabic(r.lang());
        return o("success", "true", "Content", o("title", ar && p.title_ar != null ? p.title_ar : p.title,
                "content", ar && p.content_ar != null ? p.content_ar : p.content));
    }

    /** callus.php (GET, lang in the query): the call-centre numbers (the seed's UAE, Qatar, Oman), the store's own first. */
    static Object callUs(Req r) {
        List<String> numbers = new ArrayList<>(r.db.callus);
        numbers.add(0, numbers.remove(java.util.Arrays.asList("AE", "QA", "OM").indexOf(Db.country(r.lang()))));
        return o("status", "success", "numbers", numbers);
    }

    /** subscribePage.php (no parameters): the Pride page's offers, benefits and member prices. */
    static Object pridePage(Req r) {
        Db db = r.db;
        return o("success", "true", "data", o("subscribe", db.pride.subscribe, "benefits", db.pride.benefits,
                "special_offers", specialOffers(db, r.lang()), "plans", db.pride.plans));
    }

    /** The Pride special offers: products with a member price. */
    static JsonArray specialOffers(Db db, String lang) {
        JsonArray a = new JsonArray();
        for (String id : db.pride.special_offers) {
            Product p = db.product(id);
            double price = db.conv(db.priceAed(p), lang), pride = p.pride > 0 ? db.conv(Math.min(p.pride, db.priceAed(p)), lang) : price;
            a.add(o("product_id", p.id, "product_name", db.name(p, lang), "product_image", Db.image(p), "product_price", money(price),
                    "pride_price", money(pride), "price_saved", money(price - pride), "product_sku", p.sku, "product_type", p.type,
                    "stock", db.stock(p) > 0 ? "true" : "false"));
        }
        return a;
    }

    /** storelist.php: lang. The shops of the store's country. */
    static Object storeList(Req r) {
        JsonArray a = new JsonArray();
        for (Db.Store s : r.db.stores)
            if (s.country.equals(Db.country(r.lang())))
                a.add(o("id", s.id, "storelocatorid", s.code, "title", s.title, "address", s.address, "phone", s.phone, "timing", s.timing));
        return o("success", "true", "stores", a);
    }

    /** emailus.php: name, email, phone, subject, message, lang. Keeps the message. */
    static Object emailUs(Req r) {
        if (r.s("name").isEmpty()) return Carts.fail("Please enter your name.");
        if (!Accounts.email(r.s("email"))) return Carts.fail("Please enter a valid email address.");
        if (r.s("message").isEmpty()) return Carts.fail("Please write your message.");
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : new String[]{"name", "email", "phone", "subject", "message", "lang"}) m.put(k, r.s(k));
        m.put("date", Db.now());
        r.db.messages.add(m);
        return Carts.ok("Thank you " + r.s("name") + ", we will get back to you soon.");
    }

    /** media.flixcar.com/delivery/webcall/match/DIST/LANG/mpn/MODEL: a product id only for models with rich content. */
    static Object flixMatch(Req r) {
        String model = r.path.substring(r.path.lastIndexOf('/') + 1);
        for (Product p : r.db.products) if (p.model.equalsIgnoreCase(model) && !p.flix.isEmpty()) return o("product_id", p.flix);
        return new JsonObject();
    }

    /** media.flixcar.com/delivery/mobile/show/DIST/LANG/ID: the rich-content page of a product ("ae" = Arabic). */
    static Object flixShow(Req r) {
        Db db = r.db;
        String[] parts = r.path.split("/");
        String id = parts[parts.length - 1], lang = parts.length > 1 && parts[parts.length - 2].equals("ae") ? "s002" : "s001";
        Product p = null;
        for (Product x : db.products) if (!x.flix.isEmpty() && x.flix.equals(id)) p = x;
        if (p == null) return null;
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html dir=\"").append(Db.arabic(lang) ? "rtl" : "ltr")
                .append("\"><head><meta charset=\"utf-8\"><title>").append(esc(db.name(p, lang))).append("</title></head><body><h1>")
                .append(esc(db.name(p, lang))).append("</h1>");
        for (String img : p.img) h.append("<img src=\"").append(img).append("\" width=\"320\">");
        h.append(p.desc).append("<table>");
        for (Map.Entry<String, String> e : p.specs.entrySet())
            h.append("<tr><th>").append(esc(e.getKey())).append("</th><td>").append(esc(e.getValue())).append("</td></tr>");
        return new Html(h.append("</table></body></html>").toString());
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
