/*
 * Stand-in for the shop's catalogue API (api1/productview1, productlist1, brandlisting, flashdeal, searchResult1,
 * filter1, searchSuggestion, related, specification, getreview, bundle calls...): lists, search, filters, paging and
 * product pages computed from the catalogue in Db.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import shop.Db.Brand;
import shop.Db.Category;
import shop.Db.Customer;
import shop.Db.Deal;
import shop.Db.Product;
import shop.ShopServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static shop.Db.o;

/** Catalogue endpoints. */
final class Catalog {
    static final int PAGE = 10;
    /** Price filter buckets in AED: [from, to). */
    static final double[][] BUCKETS = {{0, 500}, {500, 1000}, {1000, 2000}, {2000, 5000}, {5000, 1e9}};

    private Catalog() { }

    // ---- product page ----

    /** productview1.php: customerid, productid, sku, type, storeid, lang. */
    static Object productView(Req r) {
        Db db = r.db;
        String lang = r.lang();
        Product p = db.product(r.s("productid"), r.s("sku"));
        if (p == null) return o("success", "false", "message", "Product not found", "products", new JsonArray());
        Customer c = r.customer("customerid");
        if (c != null) { c.viewed.remove(p.id); c.viewed.add(0, p.id); if (c.viewed.size() > 10) c.viewed.remove(10); }
        double price = db.conv(db.priceAed(p), lang);
        JsonObject prod = o("id", p.id, "sku", p.sku, "model", p.model,
                "product_url", "https://www.shop.example/" + p.name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + ".html",
                "name", db.name(p, lang), "smart_pay_price", Db.money(Db.round2(price / 12)), "type", p.type,
                "old-price", Db.money(db.conv(Db.oldAed(p), lang)), "price", Db.money(price), "description", p.desc,
                "smart_pay", db.priceAed(p) >= 1000 ? "1" : "0", "swap", p.swap ? "1" : "0", "warrenty", p.warranty ? "1" : "0",
                "wishlist", c != null && c.wishlist.contains(p.id) ? "true" : "false", "preorder", p.preorder ? "1" : "0",
                "stock", String.valueOf(db.stock(p)), "small_image", p.img);
        JsonArray subs = new JsonArray();
        for (int i = 0; i < p.items.size(); i++) {
            Product s = db.product(p.items.get(i));
            subs.add(o("id", s.id, "name", db.name(s, lang), "type", s.type, "old-price", Db.money(db.conv(Db.oldAed(s), lang)),
                    "sku", s.sku, "price", Db.money(db.conv(s.price, lang)), "small_image", Db.image(s), "description", s.desc,
                    "option_id", String.valueOf(301 + i), "option_value", s.id));
        }
        boolean sameDay = p.express && Db.country(lang).equals("AE") && db.stock(p) > 0;
        return o("success", "true", "products", Arrays.asList(prod), "custom_option", p.opts, "subproducts", subs,
                "stores", stores(db, p, lang),
                "sameday_shipping_text", sameDay ? Arrays.asList("Order before 2 PM for same-day delivery",
                        "Same-day delivery in Dubai, Sharjah and Abu Dhabi") : new ArrayList<String>());
    }

    /** The click-and-collect stores of a product in the request's country. */
    static JsonArray stores(Db db, Product p, String lang) {
        JsonArray a = new JsonArray();
        for (String id : p.stores) {
            Db.Store s = db.store(id);
            if (s != null && s.country.equals(Db.country(lang))) a.add(o("id", s.id, "storelocatorid", s.code, "title", s.title));
        }
        return a;
    }

    /** productoption.php: sku, lang. Warranty and swap choices with prices for this product. */
    static Object productOption(Req r) {
        Db db = r.db;
        Product p = db.bySku(r.s("sku"));
        if (p == null) return o("success", "false", "message", "Product not found");
        return o("success", "true", "extwar", options(db, db.warranty, p, p.warranty, r.lang()),
                "swap", options(db, db.swap, p, p.swap, r.lang()));
    }

    static JsonObject options(Db db, Db.OptionSet set, Product p, boolean has, String lang) {
        JsonArray values = new JsonArray();
        if (has) for (Db.Option v : set.values) values.add(o("id", v.id, "title", v.title, "price", Db.money(db.optPrice(v, p, lang))));
        return o("id", has ? set.id : "0", "image", set.image, "values", values);
    }

    /** productreview.php: sku, customerid. "1" when this customer bought the product and may review it. */
    static Object productReview(Req r) {
        Product p = r.db.bySku(r.s("sku"));
        Customer c = r.customer("customerid");
        return o("success", "true", "review", p != null && c != null && bought(r.db, c, p.id) ? "1" : "0");
    }

    static boolean bought(Db db, Customer c, String productId) {
        for (Db.Order o : db.orders)
            if (o.customer.equals(c.id) && !o.status.equals("Canceled"))
                for (Db.OLine l : o.lines) if (l.p.equals(productId)) return true;
        return false;
    }

    /** related.php: customerid, sku, lang. Same category, same brand, recently viewed, bundles holding it. */
    static Object related(Req r) {
        Db db = r.db;
        Product p = db.bySku(r.s("sku"));
        if (p == null) return o("status", "error", "message", "Product not found");
        Customer c = r.customer("customerid");
        List<Product> rel = new ArrayList<>(), rec = new ArrayList<>(), recent = new ArrayList<>(), bundles = new ArrayList<>();
        for (Product q : byPopularity(db)) {
            if (q == p) continue;
            boolean sameCat = false;
            for (String cat : q.cats) sameCat |= p.cats.contains(cat);
            if (sameCat && rel.size() < 6) rel.add(q);
            else if (q.brand.equals(p.brand) && rec.size() < 6) rec.add(q);
            if (q.items.contains(p.id)) bundles.add(q);
        }
        if (c != null) for (String id : c.viewed) if (!id.equals(p.id)) recent.add(db.product(id));
        return o("status", "success", "related", rows(db, rel, r), "recomend", rows(db, rec, r), "recent", rows(db, recent, r),
                "recommendedProduct", rows(db, bundles, r));
    }

    /** specification.php: productid, lang. */
    static Object specification(Req r) {
        Db db = r.db;
        Product p = db.product(r.s("productid"));
        if (p == null) return o("status", "error", "message", "Product not found", "specs", new JsonArray());
        JsonArray specs = new JsonArray();
        Brand b = db.brand(p.brand);
        if (b != null) specs.add(o("code", "Brand", "value", b.name));
        specs.add(o("code", "Model", "value", p.model));
        specs.add(o("code", "SKU", "value", p.sku));
        if (!p.color.isEmpty()) specs.add(o("code", "Colour", "value", cap(p.color)));
        for (Map.Entry<String, String> e : p.specs.entrySet()) specs.add(o("code", e.getKey(), "value", e.getValue()));
        return o("status", "success", "specs", specs);
    }

    /** getreview.php: product_id, lang. Average rating and the written reviews. */
    static Object getReview(Req r) {
        Db db = r.db;
        String id = r.s("product_id");
        double sum = 0;
        int n = 0;
        JsonArray list = new JsonArray();
        for (Db.Review v : db.reviews) {
            if (!v.product.equals(id)) continue;
            sum += v.rating;
            n++;
            if (v.detail.length() > 1) list.add(o("id", v.id, "date", v.date, "nickname", v.nickname, "title", v.title, "detail", v.detail));
        }
        if (n == 0) return o("status", "error", "message", "No reviews yet", "rating", 0, "reviews", list);
        return o("status", "success", "rating", Db.round2(sum / n), "count", n, "reviews", list);
    }

    // ---- lists ----

    /** homeviewall1.php: categoryid. The tabs under a category (its children; for a brand, its categories). */
    static Object viewAll(Req r) {
        Db db = r.db;
        String id = r.s("categoryid"), lang = r.lang();
        JsonArray tabs = new JsonArray();
        Brand b = db.brand(id);
        if (b != null) {
            Set<String> cats = new LinkedHashSet<>();
            for (Product p : db.products) if (p.brand.equals(id)) cats.addAll(p.cats);
            for (String c : cats) tabs.add(o("id", id + "_" + c, "name", db.name(db.category(c), lang)));
        } else {
            Category cat = db.category(id);
            if (cat == null) return o("success", "false", "message", "Category not found");
            for (Category c : db.categories) if (c.parent.equals(id)) tabs.add(o("id", c.id, "name", db.name(c, lang)));
            if (tabs.size() == 0) tabs.add(o("id", cat.id, "name", db.name(cat, lang)));
        }
        return o("success", "true", "homepageviewall", o("category", tabs));
    }

    /** brandlisting.php: categoryid, customerid, page, lang, sort. A page of products plus banners. */
    static Object brandListing(Req r) {
        Db db = r.db;
        List<Product> all = products(db, r.s("categoryid"));
        if (all == null) return o("success", "false", "message", "Category not found");
        sort(db, all, r.i("sort", 0));
        JsonArray sliders = new JsonArray();
        for (Product p : byPopularity(db))
            if (all.contains(p) && sliders.size() < 3)
                sliders.add(o("id", p.id + "," + p.sku, "name", db.name(p, r.lang()), "type", "product", "image", Db.image(p)));
        return o("success", "true", "products", rows(db, page(all, r.i("page", 1)), r), "sliders", sliders, "total", all.size());
    }

    /** productlist1.php: categoryid, sort, customerid, page, lang. */
    static Object productList(Req r) {
        List<Product> all = products(r.db, r.s("categoryid"));
        if (all == null) return o("success", "false", "message", "Category not found");
        sort(r.db, all, r.i("sort", 0));
        return o("success", "true", "products", rows(r.db, page(all, r.i("page", 1)), r), "total", all.size());
    }

    /** flashdeal.php: categoryid, sort, customerid, page, lang. The running deals (of that category, if it is one). */
    static Object flashDeal(Req r) {
        Db db = r.db;
        List<Product> scope = products(db, r.s("categoryid"));
        List<Deal> live = new ArrayList<>();
        for (Deal d : db.deals) {
            Product p = db.product(d.product);
            if (db.deal(p) == d && (scope == null || scope.contains(p))) live.add(d);
        }
        int sort = r.i("sort", 0);
        live.sort(sort == 1 ? Comparator.comparingDouble((Deal d) -> d.price)
                : sort == 2 ? Comparator.comparingDouble((Deal d) -> -d.price) : Comparator.comparingLong((Deal d) -> d.end));
        JsonArray rows = new JsonArray();
        Customer c = r.customer("customerid");
        for (Deal d : page(live, r.i("page", 1))) rows.add(db.dealRow(d, r.lang(), c));
        return o("success", "true", "products", rows, "total", live.size());
    }

    /** searchResult1.php: value, customerid, page, lang (sort optional). */
    static Object searchResult(Req r) {
        List<Product> all = search(r.db, r.s("value"));
        if (!r.s("sort").isEmpty()) sort(r.db, all, r.i("sort", 0));
        return o("success", "true", "products", rows(r.db, page(all, r.i("page", 1)), r), "total", all.size());
    }

    /** filterList.php: categoryid. Filters built from the products of the category (of the running deals, for an
     *  id that is no category or brand: the flash-sale list, as in flashdeal.php). */
    static Object filterList(Req r) {
        List<Product> all = products(r.db, r.s("categoryid"));
        if (all == null) all = dealProducts(r.db);
        return o("success", "true", "filter", filters(r.db, all, r.lang()));
    }

    /** The products of the running deals. */
    static List<Product> dealProducts(Db db) {
        List<Product> out = new ArrayList<>();
        for (Product p : db.products) if (db.deal(p) != null) out.add(p);
        return out;
    }

    /** searchFilterList.php: search_term. Filters built from the search result. */
    static Object searchFilterList(Req r) {
        return o("success", "true", "filter", filters(r.db, search(r.db, r.s("search_term")), r.lang()));
    }

    /** filter1.php?code=a,b&a=v1,v2&b=v&customerid=&page=&sort=&catid= (body: lang). */
    static Object filter(Req r) {
        List<Product> all = products(r.db, r.s("catid"));
        return all == null ? filtered(r, dealProducts(r.db), true) : filtered(r, all, false);
    }

    /** searchFilter.php?code=...&customerid=&page=&sort=&search_term= (body: lang). */
    static Object searchFilter(Req r) {
        return filtered(r, search(r.db, r.s("search_term")), false);
    }

    static Object filtered(Req r, List<Product> all, boolean deals) {
        List<Product> out = new ArrayList<>();
        for (Product p : all) {
            boolean keep = true;
            for (String code : r.s("code").split(",")) {
                if (code.trim().isEmpty() || r.s(code.trim()).isEmpty()) continue;
                List<String> vals = Arrays.asList(r.s(code.trim()).split(","));
                String have = code.trim().equals("brand") ? p.brand : code.trim().equals("color") ? p.color
                        : code.trim().equals("price") ? bucket(r.db.priceAed(p)) : null;
                keep &= have != null && vals.contains(have);
            }
            if (keep) out.add(p);
        }
        sort(r.db, out, r.i("sort", 0));
        JsonArray rows = rows(r.db, page(out, r.i("page", 1)), r);
        // On the flash-sale list the rows are the deals, with their times.
        for (int i = 0; deals && i < rows.size(); i++)
            rows.set(i, r.db.dealRow(r.db.deal(page(out, r.i("page", 1)).get(i)), r.lang(), r.customer("customerid")));
        return o("success", "true", "products", rows, "total", out.size());
    }

    /** searchSuggestion.php: value (2+ letters), lang. Brand, category and product names that match. */
    static Object suggestion(Req r) {
        Db db = r.db;
        String term = r.s("value").toLowerCase(Locale.ROOT);
        if (term.length() < 2) return o("success", "false", "message", "Type at least two letters", "products", new JsonArray());
        Set<String> names = new LinkedHashSet<>();
        for (Brand b : db.brands) names.add(b.name);
        for (Category c : db.categories) if (!c.bundle) names.add(db.name(c, r.lang()));
        for (Product p : byPopularity(db)) names.add(db.name(p, r.lang()));
        JsonArray out = new JsonArray();
        for (String n : names) {
            if (out.size() >= 8 || !n.toLowerCase(Locale.ROOT).contains(term)) continue;
            int count = search(db, n).size();
            if (count > 0) out.add(o("name", n, "num_results", String.valueOf(count), "updated_at", Db.now()));
        }
        return o("success", "true", "products", out);
    }

    /** subproduct.php: sku. The bundle's option slots for a quick add from a list. */
    static Object subproduct(Req r) {
        Product p = r.db.bySku(r.s("sku"));
        if (p == null || p.items.isEmpty()) return o("success", "false", "message", "This product has no bundle items");
        JsonArray a = new JsonArray();
        for (int i = 0; i < p.items.size(); i++) a.add(o("option_id", String.valueOf(301 + i), "option_value", p.items.get(i)));
        return o("success", "true", "subproducts", a);
    }

    // ---- customised bundles ----

    /** searchBundleProduct.php: sku. The base product of a bundle; CategoryId names the category to pick from next. */
    static Object searchBundleProduct(Req r) {
        Db db = r.db;
        Product p = db.bySku(r.s("sku"));
        if (p != null)
            for (Category c : db.categories)
                if (c.bundle && !c.next.isEmpty() && c.items.containsKey(p.id))
                    return o("status", "success", "searchBundleProduct", Arrays.asList(bundleRow(db, p, c.next, "0", 0, r.lang())));
        return o("status", "error", "message", "This product has no bundle offer");
    }

    /** bundleproducts.php: catId, sku (the base, may be ""), lang. The choices of one bundle step. */
    static Object bundleProducts(Req r) {
        Db db = r.db;
        Category c = db.category(r.s("catId"));
        if (c == null || !c.bundle) return o("status", "error", "message", "Bundle category not found");
        Product base = db.bySku(r.s("sku"));
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Double> e : c.items.entrySet()) {
            Product p = db.product(e.getKey());
            if (p != base && db.stock(p) > 0) a.add(bundleRow(db, p, c.id, base == null ? "0" : base.id, e.getValue(), r.lang()));
        }
        return o("status", "success", "next_catid", c.next, "name", db.name(c, r.lang()), "products", a);
    }

    static JsonObject bundleRow(Db db, Product p, String cat, String parent, double pct, String lang) {
        return o("id", p.id, "sku", p.sku, "parent_id", parent, "CategoryId", cat, "name", db.name(p, lang), "type", p.type,
                "price", Db.money(db.conv(db.priceAed(p), lang)), "old-price", Db.money(db.conv(Db.oldAed(p), lang)),
                "catlog_rule_price", String.valueOf((int) pct), "small_image", Db.image(p), "description", p.desc);
    }

    /** The bundle discount (percent) of a product picked in a bundle step. */
    static double bundlePct(Db db, Product p) {
        for (Category c : db.categories) if (c.bundle && c.items.containsKey(p.id)) return c.items.get(p.id);
        return 0;
    }

    /** cbundle.php: skus (base first), orgprice, splprice, lang. Makes a bundle SKU priced by the server's rules. */
    static Object customBundle(Req r) {
        Db db = r.db;
        List<String> parts = new ArrayList<>();
        double aed = 0, org = 0;
        for (String sku : r.s("skus").split(",")) {
            if (sku.trim().isEmpty()) continue;
            Product p = db.bySku(sku.trim());
            if (p == null) return o("status", "error", "message", "Unknown product " + sku.trim());
            if (parts.contains(p.id)) return o("status", "error", "message", p.name + " is already in the bundle");
            double price = db.priceAed(p);
            aed += parts.isEmpty() ? price : price * (1 - bundlePct(db, p) / 100);
            org += price;
            parts.add(p.id);
        }
        if (parts.size() < 2) return o("status", "error", "message", "A bundle needs at least two products");
        Db.Custom cb = new Db.Custom();
        cb.sku = "CB-" + db.next();
        cb.parts = parts;
        cb.price = Db.round2(aed);
        db.custom.add(cb);
        JsonArray opts = new JsonArray();
        for (String id : parts) opts.add(o("option_id", "7", "option_value", db.product(id).sku));
        return o("status", "success", "bundleSku", cb.sku, "options", opts, "price", Db.money(db.conv(aed, r.lang())),
                "orgprice", Db.money(db.conv(org, r.lang())));
    }

    // ---- helpers ----

    /** The products of a category (with its sub-categories), a brand, a brand_category tab or a bundle step; null if unknown. */
    static List<Product> products(Db db, String id) {
        List<Product> out = new ArrayList<>();
        String brand = null, cat = id;
        if (id.contains("_")) { brand = id.substring(0, id.indexOf('_')); cat = id.substring(id.indexOf('_') + 1); }
        else if (db.brand(id) != null) { brand = id; cat = null; }
        Category c = cat == null ? null : db.category(cat);
        if (cat != null && c == null) return null;
        for (Product p : db.products) {
            boolean in = c == null || (!c.items.isEmpty() ? c.items.containsKey(p.id) : inCategory(db, p, c.id));
            if (in && (brand == null || p.brand.equals(brand))) out.add(p);
        }
        return out;
    }

    static boolean inCategory(Db db, Product p, String catId) {
        for (String id : p.cats)
            for (Category c = db.category(id); c != null; c = c.parent.isEmpty() ? null : db.category(c.parent))
                if (c.id.equals(catId)) return true;
        return false;
    }

    /** Products whose name, sku, model, brand or category holds every word of the term. */
    static List<Product> search(Db db, String term) {
        List<Product> out = new ArrayList<>();
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (term.trim().isEmpty()) return out;
        for (Product p : byPopularity(db)) {
            StringBuilder hay = new StringBuilder(p.name + " " + nz(p.name_ar) + " " + p.sku + " " + p.model + " " + p.color);
            Brand b = db.brand(p.brand);
            if (b != null) hay.append(' ').append(b.name);
            for (String id : p.cats) for (Category c = db.category(id); c != null; c = c.parent.isEmpty() ? null : db.category(c.parent))
                hay.append(' ').append(c.name).append(' ').append(nz(c.name_ar));
            String h = hay.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= h.contains(w);
            if (all) out.add(p);
        }
        return out;
    }

    static List<Product> byPopularity(Db db) {
        List<Product> l = new ArrayList<>(db.products);
        l.sort(Comparator.comparingInt((Product p) -> -p.pop));
        return l;
    }

    /** sort: 0 popularity, 1 price low to high, 2 price high to low, 3 discount, 4 newest. */
    static void sort(Db db, List<Product> l, int sort) {
        Comparator<Product> c = sort == 1 ? Comparator.comparingDouble(db::priceAed)
                : sort == 2 ? Comparator.comparingDouble((Product p) -> -db.priceAed(p))
                : sort == 3 ? Comparator.comparingDouble((Product p) -> db.priceAed(p) / Db.oldAed(p))
                : sort == 4 ? Comparator.comparingInt((Product p) -> p.age) : Comparator.comparingInt((Product p) -> -p.pop);
        l.sort(c.thenComparing(p -> p.id));
    }

    static <T> List<T> page(List<T> l, int page) {
        int from = Math.max(0, (page - 1) * PAGE);
        return from >= l.size() ? new ArrayList<T>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE)));
    }

    static JsonArray rows(Db db, List<Product> l, Req r) {
        Customer c = r.customer("customerid", "cid");
        JsonArray a = new JsonArray();
        for (Product p : l) a.add(db.row(p, r.lang(), c));
        return a;
    }

    static String bucket(double aed) {
        for (double[] b : BUCKETS) if (aed >= b[0] && aed < b[1]) return (int) b[0] + "-" + (b[1] >= 1e9 ? "" : (int) b[1]);
        return "";
    }

    /** Brand, price and colour filters with only the values present among the products. */
    static JsonArray filters(Db db, List<Product> l, String lang) {
        Map<String, String> brands = new LinkedHashMap<>(), prices = new LinkedHashMap<>(), colors = new LinkedHashMap<>();
        String cur = Db.cur(lang);
        for (double[] b : BUCKETS)
            for (Product p : l)
                if (bucket(db.priceAed(p)).equals(bucket(b[0])))
                    prices.put(bucket(b[0]), cur + " " + (int) db.conv(b[0], lang) + (b[1] >= 1e9 ? " and above" : " - " + (int) db.conv(b[1], lang)));
        for (Brand b : db.brands) for (Product p : l) if (p.brand.equals(b.id)) brands.put(b.id, b.name);
        for (Product p : l) if (!p.color.isEmpty()) colors.put(p.color, cap(p.color));
        JsonArray out = new JsonArray();
        String[][] groups = {{"1", "Brand", "brand"}, {"2", "Price", "price"}, {"3", "Colour", "color"}};
        List<Map<String, String>> maps = Arrays.asList(brands, prices, colors);
        for (int i = 0; i < groups.length; i++) {
            if (maps.get(i).isEmpty()) continue;
            JsonArray values = new JsonArray();
            for (Map.Entry<String, String> e : maps.get(i).entrySet()) values.add(o("label", e.getValue(), "value", e.getKey()));
            out.add(o("id", groups[i][0], "label", groups[i][1], "code", groups[i][2], "values", values));
        }
        return out;
    }

    static String nz(String s) { return s == null ? "" : s; }

    static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }
}
