/*
 * The restapi/... calls of the server stand-in (see Server.java): each call reads its parameters,
 * works on the state kept in memory (loaded from seed.json) and answers with the fields and types
 * the app reads. One lock guards all state, so concurrent requests see it whole.
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class Api {

    /** Seed tables by name, each a list of rows; the mutable ones are changed in place. */
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** Uploaded CV bytes by ApplicationID. */
    private final Map<Integer, byte[]> cvFiles = new HashMap<>();

    Api(JSONObject seed) {
        for (String name : seed.keySet()) {
            JSONArray array = seed.getJSONArray(name);
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
            tables.put(name, rows);
        }
        for (String name : new String[]{"markets", "categories", "subCategories", "products", "provinces", "sellers",
                "feeds", "banners", "customerServices", "medicalNetworks", "medicalServices", "notifications",
                "clinics", "consultations", "jobs", "specialties", "surveys", "researches", "users", "wishlists",
                "carts", "messages", "sellerRatings", "satisfactions", "surveyAnswers", "mails", "jobApplications"}) {
            tables.putIfAbsent(name, new ArrayList<>());
        }
    }

    synchronized Server.Reply handle(Server.Request r) {
        try {
            return dispatch(r);
        } catch (JSONException | IllegalArgumentException e) {
            return Server.Reply.error(400, String.valueOf(e.getMessage()));
        }
    }

    private Server.Reply dispatch(Server.Request r) {
        switch (r.segment(1)) {
            // cart and orders
            case "getProductsInCartCounts": return getProductsInCartCounts(r.segment(2));
            case "getProductByCart": return getProductByCart(r);
            case "setProductsCart": return setProductsCart(r);
            case "updateProductsCart": return updateProductsCart(r);
            case "confirmOrderUserProfile": return confirmOrderUserProfile(r);
            case "getOrderHistory": return getOrderHistory(r.segment(2));
            // wishlist
            case "getProductByWishlist": return getProductByWishlist(r);
            case "setUserWishlist": return setUserWishlist(r);
            // catalogue
            case "getCategoryByMarket": return getCategoryByMarket(r);
            case "getSubCategory": return getSubCategory(r);
            case "getProductByCategoryPharmacy": return getProductByCategoryPharmacy(r);
            case "getRecommandedProduct": return getRecommandedProduct(r.segment(2), r.segment(3), r.segment(4));
            case "getProductBySearch": return getProductBySearch(r);
            case "getBranchByProduct": return getBranchByProduct(r);
            // sellers
            case "getSellerInfo": return getSellerInfo(r.segment(2), r.segment(3));
            case "setSellerRating": return setSellerRating(r);
            // account and messages
            case "getUserInfo": return getUserInfo(r);
            case "getUserCountsMsgs": return getUserCountsMsgs(r.segment(2));
            case "getUserMsgs": return getUserMsgs(r.segment(2));
            case "setUserMsg": return setUserMsg(r.segment(2), r);
            // feed and research
            case "getFeedsV2": return getFeedsV2(r.segment(2), r.segment(3));
            case "getResearches": return getResearches();
            // services lists
            case "getCustomerServicesByProvince": return provincesWith("customerServices", "service point");
            case "getCustomerServices": return ratedServices("customerServices", r.segment(2), r.segment(3), r.segment(4));
            case "getAllBranchs": return getAllBranchs();
            case "getMedicalNetworksByProvince": return provincesWith("medicalNetworks", "service centre");
            case "getMedicalNetworks": return ratedServices("medicalNetworks", r.segment(2), r.segment(3), r.segment(4));
            case "getMedicalServices": return getMedicalServices();
            case "getNotificationList": return getNotificationList();
            case "setSatisfaction": return setSatisfaction(r);
            case "sendMailToServiceCenter": return sendMailToServiceCenter(r);
            // consultations
            case "getConsultationsByClinic": return getConsultationsByClinic();
            case "getConsultations": return getConsultations(r.segment(2));
            case "setConsultation": return setConsultation(r);
            // jobs and surveys
            case "getAvailableJobs": return getAvailableJobs();
            case "getSpecialties": return getSpecialties(r.segment(2));
            case "setJob": return setJob(r);
            case "getSurveys": return Server.Reply.json(surveyRows(user(r.segment(2))));
            case "setSurveys": return setSurveys(r);
            // login dialog, account form, licence check
            case "Users":
                switch (r.segment(2)) {
                    case "Login": return login(r.param("Email"), "Password", r.param("Password"));
                    case "LoginByHash": return login(r.param("Email"), "Hash", r.param("Hash"));
                    case "UpdateUserInfo": return updateUserInfo(r);
                }
                break;
            case "License":
                if ("Check".equals(r.segment(2))) return Server.Reply.json(403, new JSONObject().put("valid", false));
                break;
        }
        return Server.Reply.error(404, "unknown call: " + r.path);
    }

    // ================================================================= cart and orders

    /** The number of lines in the user's current cart. */
    private Server.Reply getProductsInCartCounts(String userId) {
        JSONObject user = user(userId);
        JSONObject cart = user == null ? null : currentCart(id(user));
        return Server.Reply.json(new JSONObject().put("TotalProducts", cart == null ? 0 : lines(cart).length()));
    }

    /** The lines of a cart; CartID "0" is the user's current cart. */
    private Server.Reply getProductByCart(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONArray rows = new JSONArray();
        if (user == null) return Server.Reply.json(rows);
        int cartId = intParam(r, "CartID", 0);
        JSONObject cart = cartId == 0 ? currentCart(id(user)) : find("carts", "CartID", cartId);
        if (cart == null || cart.getInt("UserID") != id(user)) return Server.Reply.json(rows);
        JSONArray lines = lines(cart);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject product = find("products", "ID", line.getInt("ProductID"));
            if (product == null) continue;
            JSONObject row = productRow(product, 2, user);
            row.remove("Type");
            row.put("CartID", String.valueOf(cart.getInt("CartID")));
            row.put("CartState", cart.getInt("CartState"));
            row.put("CartFlag", cart.getInt("CartState") == 0 ? 1 : 0);
            row.put("PriceAfterDiscount", money(product.getDouble("PriceAfterDiscount")));
            row.put("ProductQTY", line.getInt("ProductQTY"));
            row.put("ProductNote", line.optString("ProductNote"));
            rows.put(row);
        }
        return Server.Reply.json(rows);
    }

    /** Adds ("1") or removes ("0") a product in the user's open cart. */
    private Server.Reply setProductsCart(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONObject product = find("products", "ID", intParam(r, "ProductID", -1));
        if (user == null || product == null) return state(0);
        JSONObject cart = currentCart(id(user));
        if (cart != null && cart.getInt("CartState") > 0) return state(2);   // the current cart is an order in progress
        String process = r.param("Process");
        if ("1".equals(process)) {
            if (cart == null) {
                cart = new JSONObject().put("CartID", nextId("carts", "CartID")).put("UserID", id(user))
                        .put("CartState", 0).put("InsertDate", now()).put("Lines", new JSONArray());
                tables.get("carts").add(cart);
            }
            if (line(cart, product.getInt("ID")) == null) {
                lines(cart).put(new JSONObject().put("ProductID", product.getInt("ID")).put("ProductQTY", 1).put("ProductNote", ""));
            }
            return state(1);
        }
        if ("0".equals(process)) {
            if (cart == null) return state(0);
            JSONArray lines = lines(cart);
            for (int i = 0; i < lines.length(); i++) {
                if (lines.getJSONObject(i).getInt("ProductID") == product.getInt("ID")) {
                    lines.remove(i);
                    return state(1);
                }
            }
            return state(0);
        }
        return state(0);
    }

    /** Sets the quantity (1..15) and note of a line of the user's open cart. */
    private Server.Reply updateProductsCart(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONObject cart = find("carts", "CartID", intParam(r, "CartID", -1));
        int qty = intParam(r, "ProductQTY", 0);
        if (user == null || cart == null || cart.getInt("UserID") != id(user) || cart.getInt("CartState") != 0
                || qty < 1 || qty > 15) return state(0);
        JSONObject line = line(cart, intParam(r, "ProductID", -1));
        if (line == null) return state(0);
        line.put("ProductQTY", qty);
        line.put("ProductNote", r.param("ProductNote") == null ? "" : r.param("ProductNote"));
        return state(1);
    }

    /** Saves the user's name, address, e-mail and mobile and submits the open cart as an order. */
    private Server.Reply confirmOrderUserProfile(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONObject cart = find("carts", "CartID", intParam(r, "CartID", -1));
        if (user == null || cart == null || cart.getInt("UserID") != id(user) || cart.getInt("CartState") != 0
                || lines(cart).length() == 0) return state(0);
        for (String field : new String[]{"UserName", "UserAddress", "UserEmail", "UserMobile"}) {
            if (r.param(field) != null) user.put(field, r.param(field));
        }
        cart.put("CartState", 1);
        cart.put("InsertDate", now());
        return Server.Reply.json(new JSONObject().put("state", 1).put("data", userInfo(user)));
    }

    /** The user's orders, newest first, as ServicesAdapter state rows. */
    private Server.Reply getOrderHistory(String userId) {
        JSONObject user = user(userId);
        JSONArray rows = new JSONArray();
        if (user == null) return Server.Reply.json(rows);
        List<JSONObject> orders = filter("carts", c -> c.getInt("UserID") == id(user) && c.getInt("CartState") != 0);
        orders.sort(Comparator.comparingInt((JSONObject c) -> c.getInt("CartID")).reversed());
        String[] labels = {"Cancelled", "Open", "Submitted", "Processing", "Shipped", "Delivered"};
        for (JSONObject cart : orders) {
            int state = cart.getInt("CartState");
            JSONArray lines = lines(cart);
            double total = 0;
            String currency = "";
            for (int i = 0; i < lines.length(); i++) {
                JSONObject product = find("products", "ID", lines.getJSONObject(i).getInt("ProductID"));
                if (product == null) continue;
                total += product.getDouble("PriceAfterDiscount") * lines.getJSONObject(i).getInt("ProductQTY");
                currency = product.getString("CurrencySign");
            }
            String label = labels[Math.max(0, Math.min(labels.length - 1, state + 1))];
            rows.put(new JSONObject()
                    .put("Type", 3)
                    .put("ID", cart.getInt("CartID"))
                    .put("Name", "Order #" + cart.getInt("CartID"))
                    .put("State", state < 0 ? -1 : state > 3 ? 1 : 0)
                    .put("CartState", state)
                    .put("Desc", label + ", " + count(lines.length(), "item") + ", " + money(total) + " " + currency)
                    .put("InsertDate", cart.optString("InsertDate")));
        }
        return Server.Reply.json(rows);
    }

    /** The user's current cart: the latest one while it is open or an order in progress (state 0..3). */
    private JSONObject currentCart(int userId) {
        JSONObject latest = null;
        for (JSONObject cart : tables.get("carts")) {
            if (cart.getInt("UserID") == userId && (latest == null || cart.getInt("CartID") > latest.getInt("CartID"))) {
                latest = cart;
            }
        }
        if (latest == null) return null;
        int state = latest.getInt("CartState");
        return state >= 0 && state <= 3 ? latest : null;
    }

    private static JSONArray lines(JSONObject cart) {
        return cart.getJSONArray("Lines");
    }

    private static JSONObject line(JSONObject cart, int productId) {
        JSONArray lines = lines(cart);
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getInt("ProductID") == productId) return lines.getJSONObject(i);
        }
        return null;
    }

    // ================================================================= wishlist

    /** The user's wishlist, last added first, paged. */
    private Server.Reply getProductByWishlist(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        List<JSONObject> rows = new ArrayList<>();
        if (user != null) {
            List<JSONObject> wishes = filter("wishlists", w -> w.getInt("UserID") == id(user));
            Collections.reverse(wishes);
            for (JSONObject wish : wishes) {
                JSONObject product = find("products", "ID", wish.getInt("ProductID"));
                if (product != null) rows.add(productRow(product, 1, user));
            }
        }
        return Server.Reply.json(page(rows, r));
    }

    /** Adds ("1") or removes ("0") a product in the user's wishlist. */
    private Server.Reply setUserWishlist(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONObject product = find("products", "ID", intParam(r, "ProductID", -1));
        if (user == null || product == null) return state(0);
        String process = r.param("Process");
        List<JSONObject> wishlists = tables.get("wishlists");
        boolean wished = isWished(user, product.getInt("ID"));
        if ("1".equals(process)) {
            if (!wished) wishlists.add(new JSONObject().put("UserID", id(user)).put("ProductID", product.getInt("ID")));
            return state(1);
        }
        if ("0".equals(process)) {
            wishlists.removeIf(w -> w.getInt("UserID") == id(user) && w.getInt("ProductID") == product.getInt("ID"));
            return state(1);
        }
        return state(0);
    }

    private boolean isWished(JSONObject user, int productId) {
        if (user == null) return false;
        for (JSONObject w : tables.get("wishlists")) {
            if (w.getInt("UserID") == id(user) && w.getInt("ProductID") == productId) return true;
        }
        return false;
    }

    // ================================================================= catalogue

    /** The market's categories with their product counts. */
    private Server.Reply getCategoryByMarket(Server.Request r) {
        int marketId = intParam(r, "MarketID", 1);
        JSONArray rows = new JSONArray();
        for (JSONObject c : filter("categories", c -> c.getInt("MarketID") == marketId)) {
            int count = filter("products", p -> p.getInt("CategoryID") == c.getInt("CategoryID")).size();
            rows.put(new JSONObject()
                    .put("Type", 0)
                    .put("CategoryID", c.getInt("CategoryID"))
                    .put("MarketID", c.getInt("MarketID"))
                    .put("Name", c.getString("Name"))
                    .put("NameEn", c.getString("NameEn"))
                    .put("Photo", c.optString("Photo"))
                    .put("Count", String.valueOf(count)));
        }
        return Server.Reply.json(rows);
    }

    /** The sub-categories of a category. */
    private Server.Reply getSubCategory(Server.Request r) {
        int categoryId = intParam(r, "CategoryID", 0);
        JSONArray rows = new JSONArray();
        for (JSONObject s : filter("subCategories", s -> s.getInt("CategoryID") == categoryId)) {
            String count = String.valueOf(filter("products", p -> p.getInt("MRID") == s.getInt("MRID")).size());
            rows.put(new JSONObject()
                    .put("Type", 4)
                    .put("MRID", s.getInt("MRID"))
                    .put("CategoryID", s.getInt("CategoryID"))
                    .put("MarketID", s.getInt("MarketID"))
                    .put("Name", s.getString("Name"))
                    .put("NameEn", s.getString("NameEn"))
                    .put("Photo", s.optString("Photo"))
                    .put("Count", count)
                    .put("Desc", count));
        }
        return Server.Reply.json(rows);
    }

    /** Products of a sub-category (MRID) or else of a category and market, newest first, paged. */
    private Server.Reply getProductByCategoryPharmacy(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        int mrid = intParam(r, "MRID", 0), categoryId = intParam(r, "CategoryID", 0), marketId = intParam(r, "MarketID", 0);
        List<JSONObject> products = newestFirst(filter("products", p -> {
            if (mrid != 0) return p.getInt("MRID") == mrid;
            if (categoryId != 0 && p.getInt("CategoryID") != categoryId) return false;
            return marketId == 0 || p.getInt("MarketID") == marketId;
        }));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : products) rows.add(productRow(p, 1, user));
        return Server.Reply.json(page(rows, r));
    }

    /** A product's details, photos and the user's flags, plus products of the same sub-category. */
    private Server.Reply getRecommandedProduct(String productId, String mrid, String userId) {
        JSONObject product = find("products", "ID", toInt(productId, -1));
        if (product == null) return Server.Reply.error(404, "unknown product " + productId);
        JSONObject user = user(userId);
        List<JSONObject> sellers = sellersStocking(product.getInt("ID"));
        JSONObject details = productRow(product, 1, user);
        details.put("ProductDetails", product.optString("ProductDetails"));
        details.put("SellerCount", String.valueOf(sellers.size()));
        details.put("SellerName", sellers.isEmpty() ? "" : sellers.get(0).getString("SellerName"));
        JSONArray photos = new JSONArray();
        JSONArray seedPhotos = product.optJSONArray("Photos");
        for (int i = 0; seedPhotos != null && i < seedPhotos.length(); i++) {
            photos.put(new JSONObject().put("ProductPhoto", seedPhotos.getString(i)));
        }
        int group = product.getInt("MRID");
        JSONArray list = new JSONArray();
        for (JSONObject p : newestFirst(filter("products", p -> p.getInt("MRID") == group && p.getInt("ID") != product.getInt("ID")))) {
            if (list.length() == 10) break;
            list.put(productRow(p, 1, user));
        }
        return Server.Reply.json(new JSONObject()
                .put("data", new JSONArray().put(details))
                .put("photo", photos)
                .put("list", list));
    }

    /** Products (or sellers, SectionType "1") by text (Type "6") or barcode (Type "7"), paged. */
    private Server.Reply getProductBySearch(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        String query = r.param("SearchQuery") == null ? "" : r.param("SearchQuery").trim();
        boolean barcode = "7".equals(r.param("Type"));
        boolean sellersSection = "1".equals(r.param("SectionType"));
        String needle = query.toLowerCase(Locale.ROOT);
        List<JSONObject> products = newestFirst(filter("products", p -> barcode
                ? p.optString("Barcode").equals(query)
                : contains(needle, p.getString("Name"), p.getString("NameEn"), p.optString("Desc"), p.optString("Barcode"))));
        List<JSONObject> rows = new ArrayList<>();
        if (sellersSection) {
            for (JSONObject seller : tables.get("sellers")) {
                boolean match;
                if (barcode) {
                    match = false;
                    for (JSONObject p : products) match |= stocks(seller, p.getInt("ID"));
                } else {
                    match = contains(needle, seller.getString("SellerName"), seller.getString("SellerNameEn"), seller.optString("SellerKeywords"));
                }
                if (match) rows.add(sellerRow(seller));
            }
        } else {
            for (JSONObject p : products) rows.add(productRow(p, 2, user));
        }
        return Server.Reply.json(page(rows, r));
    }

    /** The sellers and branches that stock a product. */
    private Server.Reply getBranchByProduct(Server.Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject seller : sellersStocking(intParam(r, "ProductID", -1))) rows.put(sellerRow(seller));
        return Server.Reply.json(rows);
    }

    private List<JSONObject> sellersStocking(int productId) {
        return filter("sellers", s -> stocks(s, productId));
    }

    private static boolean stocks(JSONObject seller, int productId) {
        JSONArray stock = seller.optJSONArray("Products");
        for (int i = 0; stock != null && i < stock.length(); i++) {
            if (stock.getInt(i) == productId) return true;
        }
        return false;
    }

    /** A CatalogAdapter product row (Type 1 grid card or 2 list row) with the user's flags. */
    private JSONObject productRow(JSONObject p, int type, JSONObject user) {
        JSONObject cart = user == null ? null : currentCart(id(user));
        return new JSONObject()
                .put("Type", type)
                .put("ID", String.valueOf(p.getInt("ID")))
                .put("MRID", p.getInt("MRID"))
                .put("CategoryID", p.getInt("CategoryID"))
                .put("MarketID", p.getInt("MarketID"))
                .put("Name", p.getString("Name"))
                .put("NameEn", p.getString("NameEn"))
                .put("Desc", p.optString("Desc"))
                .put("Photo", p.optString("Photo"))
                .put("Price", p.getDouble("Price"))
                .put("PriceAfterDiscount", p.getDouble("PriceAfterDiscount"))
                .put("CurrencySign", p.getString("CurrencySign"))
                .put("ProductPriceState", p.getInt("ProductPriceState"))
                .put("Barcode", p.optString("Barcode"))
                .put("WishFlag", isWished(user, p.getInt("ID")) ? 1 : 0)
                .put("CartFlag", cart != null && line(cart, p.getInt("ID")) != null ? 1 : 0);
    }

    /** A CatalogAdapter Type 3 seller row. */
    private JSONObject sellerRow(JSONObject seller) {
        List<Double> ratings = sellerRatings(seller.getInt("SellerID"));
        return new JSONObject()
                .put("Type", 3)
                .put("ID", seller.getInt("SellerID"))
                .put("SellerID", seller.getInt("SellerID"))
                .put("SellerName", seller.getString("SellerName"))
                .put("SellerNameEn", seller.getString("SellerNameEn"))
                .put("SellerLogo", seller.optString("SellerLogo"))
                .put("Photo", seller.optString("SellerLogo"))
                .put("SellerRatingValue", rating(average(ratings)))
                .put("TotalUser", String.valueOf(ratings.size()));
    }

    // ================================================================= sellers

    /** The seller record, gallery, rating summary and the caller's own rating. */
    private Server.Reply getSellerInfo(String sellerId, String userId) {
        JSONObject seller = find("sellers", "SellerID", toInt(sellerId, -1));
        if (seller == null) return Server.Reply.error(404, "unknown seller " + sellerId);
        JSONObject user = user(userId);
        JSONObject province = find("provinces", "ProvinceID", seller.optInt("ProvinceID"));
        JSONObject row = sellerRow(seller);
        row.remove("Type");
        for (String field : new String[]{"SellerDetails", "SellerKeywords", "SellerAddress", "SellerLandPhone",
                "SellerMobilePhone", "SellerEmail", "SellerPostalCode", "SellerFacebook", "SellerWebsite", "SellerLinkedIn"}) {
            row.put(field, seller.optString(field));
        }
        row.put("ProvinceName", province == null ? "" : province.getString("Name"));
        JSONObject own = user == null ? null : findWhere("sellerRatings",
                x -> x.getInt("SellerID") == seller.getInt("SellerID") && x.getInt("UserID") == id(user));
        row.put("RatingValue", own == null ? "0" : rating(own.getDouble("RatingValue")));
        JSONArray photos = new JSONArray();
        JSONArray seedPhotos = seller.optJSONArray("Photos");
        for (int i = 0; seedPhotos != null && i < seedPhotos.length(); i++) {
            photos.put(new JSONObject().put("SellerPhoto", seedPhotos.getString(i)));
        }
        return Server.Reply.json(new JSONObject().put("data", new JSONArray().put(row)).put("photo", photos));
    }

    /** Upserts the user's rating of a seller; answers the new average and rater count. */
    private Server.Reply setSellerRating(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONObject seller = find("sellers", "SellerID", intParam(r, "SID", -1));
        if (user == null) return Server.Reply.error(404, "unknown user");
        if (seller == null) return Server.Reply.error(404, "unknown seller");
        double value = ratingParam(r, "RatingValue");
        JSONObject own = findWhere("sellerRatings",
                x -> x.getInt("SellerID") == seller.getInt("SellerID") && x.getInt("UserID") == id(user));
        if (own == null) {
            tables.get("sellerRatings").add(new JSONObject().put("SellerID", seller.getInt("SellerID"))
                    .put("UserID", id(user)).put("RatingValue", value));
        } else {
            own.put("RatingValue", value);
        }
        List<Double> ratings = sellerRatings(seller.getInt("SellerID"));
        return Server.Reply.json(new JSONObject()
                .put("SellerRatingValue", rating(average(ratings)))
                .put("TotalUser", String.valueOf(ratings.size()))
                .put("RatingValue", rating(value)));
    }

    private List<Double> sellerRatings(int sellerId) {
        List<Double> values = new ArrayList<>();
        for (JSONObject x : filter("sellerRatings", x -> x.getInt("SellerID") == sellerId)) values.add(x.getDouble("RatingValue"));
        return values;
    }

    // ================================================================= account and messages

    /** The user's current record. */
    private Server.Reply getUserInfo(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        if (user == null) return state(0);
        return Server.Reply.json(new JSONObject().put("state", 1).put("data", userInfo(user)));
    }

    /** Login dialog: by e-mail and password, or by e-mail and hash (link login). */
    private Server.Reply login(String email, String secretField, String secret) {
        if (email != null && secret != null && !secret.isEmpty()) {
            for (JSONObject user : tables.get("users")) {
                if (user.getString("UserEmail").equalsIgnoreCase(email.trim()) && secret.equals(user.optString(secretField))) {
                    return Server.Reply.json(userInfo(user));
                }
            }
        }
        return Server.Reply.error(401, "wrong e-mail or " + ("Hash".equals(secretField) ? "link" : "password"));
    }

    /** Account details form: updates the user's name, address, e-mail and mobile. */
    private Server.Reply updateUserInfo(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        if (user == null) return Server.Reply.error(404, "unknown user");
        for (String field : new String[]{"UserName", "UserAddress", "UserEmail", "UserMobile"}) {
            if (r.param(field) != null) user.put(field, r.param(field));
        }
        return Server.Reply.json(userInfo(user));
    }

    /** The stored user object the app keeps: every field a string, hash included. */
    private static JSONObject userInfo(JSONObject user) {
        return new JSONObject()
                .put("UserID", String.valueOf(user.getInt("UserID")))
                .put("UserName", user.optString("UserName"))
                .put("UserEmail", user.optString("UserEmail"))
                .put("UserAddress", user.optString("UserAddress"))
                .put("UserMobile", user.optString("UserMobile"))
                .put("SellerLogo", user.optString("SellerLogo"))
                .put("Hash", user.optString("Hash"));
    }

    /** The number of replies the user has not fetched yet. */
    private Server.Reply getUserCountsMsgs(String userId) {
        JSONObject user = user(userId);
        int count = user == null ? 0 : filter("messages", m -> m.getInt("UserID") == id(user)
                && !m.optString("ReplyedByUserID").isEmpty() && !m.optBoolean("Read")).size();
        return Server.Reply.json(new JSONObject().put("TotalMessage", count));
    }

    /** The user's conversation, oldest first; the replies count as read from now on. */
    private Server.Reply getUserMsgs(String userId) {
        JSONObject user = user(userId);
        JSONArray rows = new JSONArray();
        if (user == null) return Server.Reply.json(rows);
        List<JSONObject> messages = filter("messages", m -> m.getInt("UserID") == id(user));
        messages.sort(Comparator.comparingInt(m -> m.getInt("MessageID")));
        for (JSONObject m : messages) {
            rows.put(messageRow(m));
            if (!m.optString("ReplyedByUserID").isEmpty()) m.put("Read", true);
        }
        return Server.Reply.json(rows);
    }

    /** Appends the user's message; answers [the stored message]. */
    private Server.Reply setUserMsg(String userId, Server.Request r) {
        JSONObject user = user(userId);
        if (user == null) return Server.Reply.error(404, "unknown user");
        String details = r.param("MessageDetails");
        if (details == null || details.trim().isEmpty()) return Server.Reply.error(400, "empty message");
        JSONObject message = new JSONObject()
                .put("MessageID", nextId("messages", "MessageID"))
                .put("UserID", id(user))
                .put("MessageDetails", details)
                .put("SendTime", now())
                .put("MessageState", 0)
                .put("ReplyedByUserID", "")
                .put("Read", true);
        tables.get("messages").add(message);
        return Server.Reply.json(new JSONArray().put(messageRow(message)));
    }

    private static JSONObject messageRow(JSONObject m) {
        return new JSONObject()
                .put("MessageID", String.valueOf(m.getInt("MessageID")))
                .put("MessageDetails", m.getString("MessageDetails"))
                .put("SendTime", m.optString("SendTime"))
                .put("MessageState", m.optInt("MessageState"))
                .put("ReplyedByUserID", m.optString("ReplyedByUserID"));
    }

    // ================================================================= feed and research

    /** Feed items From..From+To, newest first, and the active banners. */
    private Server.Reply getFeedsV2(String from, String to) {
        List<JSONObject> feeds = new ArrayList<>(tables.get("feeds"));
        feeds.sort(Comparator.comparing((JSONObject f) -> f.optString("FeedPubDate")).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject f : feeds) {
            JSONObject seller = find("sellers", "SellerID", f.optInt("SellerID", -1));
            rows.add(new JSONObject()
                    .put("FeedID", f.getInt("FeedID"))
                    .put("FeedType", f.getInt("FeedType"))
                    .put("FeedTitle", f.optString("FeedTitle"))
                    .put("FeedDescription", f.optString("FeedDescription"))
                    .put("FeedImage", f.optString("FeedImage"))
                    .put("FeedLink", f.optString("FeedLink"))
                    .put("FeedSource", f.optString("FeedSource"))
                    .put("FeedPubDate", f.optString("FeedPubDate"))
                    .put("SellerName", seller == null ? "" : seller.getString("SellerName"))
                    .put("SellerNameEn", seller == null ? "" : seller.getString("SellerNameEn"))
                    .put("SellerLogo", seller == null ? "" : seller.optString("SellerLogo")));
        }
        JSONArray banners = new JSONArray();
        for (JSONObject b : filter("banners", b -> b.optBoolean("Active", true))) {
            banners.put(new JSONObject()
                    .put("BannerID", b.getInt("BannerID"))
                    .put("BannerTitle", b.optString("BannerTitle"))
                    .put("BannerPhoto", b.optString("BannerPhoto"))
                    .put("BannerType", b.optString("BannerType"))
                    .put("BannerExtra1", b.optString("BannerExtra1")));
        }
        return Server.Reply.json(new JSONObject()
                .put("data", page(rows, toInt(from, 0), toInt(to, -1)))
                .put("banner", banners));
    }

    /** Research files and links (field names as ResearchItem's, all strings, absolute URLs). */
    private Server.Reply getResearches() {
        JSONArray rows = new JSONArray();
        for (JSONObject x : tables.get("researches")) {
            JSONObject row = new JSONObject();
            for (String field : new String[]{"researchId", "subtitle", "name", "imageUrl", "url", "extension", "type"}) {
                row.put(field, x.optString(field));
            }
            rows.put(row);
        }
        return Server.Reply.json(rows);
    }

    // ================================================================= services lists

    /** The provinces that have rows in the given table, with their number. */
    private Server.Reply provincesWith(String table, String noun) {
        JSONArray rows = new JSONArray();
        for (JSONObject p : tables.get("provinces")) {
            int count = filter(table, s -> s.getInt("ProvinceID") == p.getInt("ProvinceID")).size();
            if (count == 0) continue;
            rows.put(new JSONObject()
                    .put("Type", 0)
                    .put("ID", p.getInt("ProvinceID"))
                    .put("Name", p.getString("Name"))
                    .put("NameEn", p.getString("NameEn"))
                    .put("Photo", p.optString("Photo"))
                    .put("Desc", count(count, noun)));
        }
        return Server.Reply.json(rows);
    }

    /** A province's service points with their average rating and this user's own. */
    private Server.Reply ratedServices(String table, String provinceId, String userId, String lang) {
        JSONObject user = user(userId);
        int province = toInt(provinceId, -1);
        JSONObject p = find("provinces", "ProvinceID", province);
        String provinceName = p == null ? "" : p.optString("Name" + lang, p.getString("Name"));
        JSONArray rows = new JSONArray();
        for (JSONObject s : filter(table, s -> s.getInt("ProvinceID") == province)) {
            JSONObject row = new JSONObject().put("Type", 1);
            for (String key : s.keySet()) row.put(key, s.get(key));
            int id = s.getInt("ID");
            List<Double> values = new ArrayList<>();
            for (JSONObject x : filter("satisfactions", x -> x.getInt("ToID") == id)) values.add(x.getDouble("SatisfactionRatingValue"));
            JSONObject own = user == null ? null : findWhere("satisfactions", x -> x.getInt("ToID") == id && x.getInt("UserID") == id(user));
            row.put("Desc", provinceName)
                    .put("Rate", rating(average(values)))
                    .put("SatisfactionRatingValue", own == null ? "0" : rating(own.getDouble("SatisfactionRatingValue")))
                    .put("SatisfactionID", own == null ? "0" : String.valueOf(own.getInt("SatisfactionID")));
            rows.put(row);
        }
        return Server.Reply.json(rows);
    }

    /** All branches (sellers marked as branches); their IDs are seller IDs. */
    private Server.Reply getAllBranchs() {
        JSONArray rows = new JSONArray();
        for (JSONObject s : filter("sellers", s -> s.optBoolean("IsBranch"))) {
            JSONObject province = find("provinces", "ProvinceID", s.optInt("ProvinceID"));
            rows.put(new JSONObject()
                    .put("Type", 0)
                    .put("ID", s.getInt("SellerID"))
                    .put("Name", s.getString("SellerName"))
                    .put("NameEn", s.getString("SellerNameEn"))
                    .put("Photo", s.optString("SellerLogo"))
                    .put("Desc", (province == null ? "" : province.getString("Name") + ", ") + s.optString("SellerAddress")));
        }
        return Server.Reply.json(rows);
    }

    /** The medical services (insurance contracts). */
    private Server.Reply getMedicalServices() {
        return Server.Reply.json(typedRows("medicalServices", 0));
    }

    /** The notifications (ServicesAdapter Type 5). */
    private Server.Reply getNotificationList() {
        JSONArray rows = new JSONArray();
        for (JSONObject n : tables.get("notifications")) {
            rows.put(new JSONObject()
                    .put("Type", 5)
                    .put("ID", n.getInt("ID"))
                    .put("Name", n.getString("Name"))
                    .put("Desc", n.getString("Desc"))
                    .put("URL", n.getString("URL")));
        }
        return Server.Reply.json(rows);
    }

    /** Upserts the user's satisfaction rating of a service point or medical network. */
    private Server.Reply setSatisfaction(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        int toId = intParam(r, "ToID", -1);
        if (user == null || (find("customerServices", "ID", toId) == null && find("medicalNetworks", "ID", toId) == null)) {
            return state(0);
        }
        double value;
        try {
            value = ratingParam(r, "SatisfactionRatingValue");
        } catch (IllegalArgumentException e) {
            return state(0);
        }
        JSONObject own = findWhere("satisfactions", x -> x.getInt("ToID") == toId && x.getInt("UserID") == id(user));
        if (own == null) {
            tables.get("satisfactions").add(new JSONObject().put("SatisfactionID", nextId("satisfactions", "SatisfactionID"))
                    .put("UserID", id(user)).put("ToID", toId).put("SatisfactionRatingValue", value));
        } else {
            own.put("SatisfactionRatingValue", value);
        }
        return state(1);
    }

    /** Queues an e-mail to a service point. */
    private Server.Reply sendMailToServiceCenter(Server.Request r) {
        String to = r.param("ToEmail"), message = r.param("UserMsg"), from = r.param("UserEmail");
        if (to == null || to.trim().isEmpty() || message == null || message.trim().isEmpty() || from == null || from.trim().isEmpty()) {
            return state(0);
        }
        tables.get("mails").add(new JSONObject()
                .put("MailID", nextId("mails", "MailID"))
                .put("ToEmail", to.trim())
                .put("UserName", r.param("UserName") == null ? "" : r.param("UserName"))
                .put("UserEmail", from.trim())
                .put("UserMsg", message)
                .put("InsertDate", now()));
        return state(1);
    }

    // ================================================================= consultations

    /** The clinics, each with its number of questions. */
    private Server.Reply getConsultationsByClinic() {
        JSONArray rows = new JSONArray();
        for (JSONObject c : tables.get("clinics")) {
            int count = filter("consultations", x -> x.getInt("ClinicID") == c.getInt("ID")).size();
            rows.put(new JSONObject()
                    .put("Type", 0)
                    .put("ID", c.getInt("ID"))
                    .put("Name", c.getString("Name"))
                    .put("NameEn", c.getString("NameEn"))
                    .put("Photo", c.optString("Photo"))
                    .put("Desc", count(count, "question")));
        }
        return Server.Reply.json(rows);
    }

    /** A clinic's questions with their replies, newest first (ServicesAdapter Type 6). */
    private Server.Reply getConsultations(String clinicId) {
        int clinic = toInt(clinicId, -1);
        List<JSONObject> questions = filter("consultations", x -> x.getInt("ClinicID") == clinic);
        questions.sort(Comparator.comparingInt((JSONObject x) -> x.getInt("ConsultationID")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject x : questions) {
            rows.put(new JSONObject()
                    .put("Type", 6)
                    .put("ID", x.getInt("ConsultationID"))
                    .put("ConsultationID", x.getInt("ConsultationID"))
                    .put("ClinicID", x.getInt("ClinicID"))
                    .put("UserID", x.getInt("UserID"))
                    .put("ConsultationDetails", x.getString("ConsultationDetails"))
                    .put("AskTime", x.optString("AskTime"))
                    .put("ConsultationState", x.getInt("ConsultationState"))
                    .put("ReplyedByUserID", x.optInt("ReplyedByUserID", -1))
                    .put("ConsultationReply", x.optString("ConsultationReply"))
                    .put("ReplyTime", x.optString("ReplyTime")));
        }
        return Server.Reply.json(rows);
    }

    /** Stores a question for a clinic (pending, no reply). */
    private Server.Reply setConsultation(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        JSONObject clinic = find("clinics", "ID", intParam(r, "ClinicID", -1));
        String details = r.param("ConsultationDetails");
        if (user == null || clinic == null || details == null || details.trim().isEmpty()) return state(0);
        tables.get("consultations").add(new JSONObject()
                .put("ConsultationID", nextId("consultations", "ConsultationID"))
                .put("ClinicID", clinic.getInt("ID"))
                .put("UserID", id(user))
                .put("ConsultationDetails", details)
                .put("AskTime", now())
                .put("ConsultationState", 0)
                .put("ReplyedByUserID", -1)
                .put("ConsultationReply", "")
                .put("ReplyTime", ""));
        return state(1);
    }

    // ================================================================= jobs and surveys

    /** The open jobs. */
    private Server.Reply getAvailableJobs() {
        JSONArray rows = typedRows("jobs", 0);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.put("SpecialtyID", String.valueOf(row.getInt("SpecialtyID")));
        }
        return Server.Reply.json(rows);
    }

    /** The specialties, Name in the asked language. */
    private Server.Reply getSpecialties(String lang) {
        JSONArray rows = new JSONArray();
        for (JSONObject s : tables.get("specialties")) {
            rows.put(new JSONObject()
                    .put("ID", String.valueOf(s.getInt("ID")))
                    .put("Name", s.optString("Name" + lang, s.getString("Name")))
                    .put("NameEn", s.optString("NameEn")));
        }
        return Server.Reply.json(rows);
    }

    /** Multipart: stores a job application with its CV file. */
    private Server.Reply setJob(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        Server.Upload cv = r.files.get("cv");
        int jobId = intParam(r, "JobID", 0);
        JSONObject job = jobId == 0 ? null : find("jobs", "ID", jobId);
        if (user == null || cv == null || (jobId != 0 && job == null)) return state(0);
        String specialty = r.param("SpecialtyID");
        if ((specialty == null || specialty.isEmpty() || "null".equals(specialty)) && job != null) {
            specialty = String.valueOf(job.getInt("SpecialtyID"));
        }
        int applicationId = nextId("jobApplications", "ApplicationID");
        tables.get("jobApplications").add(new JSONObject()
                .put("ApplicationID", applicationId)
                .put("UserID", id(user))
                .put("JobID", jobId)
                .put("SpecialtyID", specialty == null ? "" : specialty)
                .put("CVFileName", cv.fileName)
                .put("CVContentType", cv.contentType)
                .put("CVSize", cv.bytes.length)
                .put("InsertDate", now()));
        cvFiles.put(applicationId, cv.bytes);
        return Server.Reply.json(new JSONObject().put("state", 1).put("ApplicationID", applicationId).put("CVSize", cv.bytes.length));
    }

    /** getSurveys' rows: the survey questions with this user's answers (-1 when unanswered). */
    private JSONArray surveyRows(JSONObject user) {
        JSONArray rows = new JSONArray();
        for (JSONObject q : tables.get("surveys")) {
            JSONObject answer = user == null ? null
                    : findWhere("surveyAnswers", a -> a.getInt("UserID") == id(user) && a.getInt("SurveyID") == q.getInt("SurveyID"));
            rows.put(new JSONObject()
                    .put("Type", 2)
                    .put("SurveyID", q.getInt("SurveyID"))
                    .put("SurveyQuestion", q.getString("SurveyQuestion"))
                    .put("SurveyAnswer", answer == null ? -1 : answer.getInt("SurveyAnswer")));
        }
        return rows;
    }

    /** Stores the user's answer to each question in Data; answers the stored state. */
    private Server.Reply setSurveys(Server.Request r) {
        JSONObject user = user(r.param("UserID"));
        if (user == null) return Server.Reply.error(404, "unknown user");
        JSONArray data = new JSONArray(r.param("Data") == null ? "[]" : r.param("Data"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            if (row == null) continue;
            int surveyId = row.optInt("SurveyID", -1);
            int value = row.optInt("SurveyAnswer", -1);
            if (find("surveys", "SurveyID", surveyId) == null || value < -1 || value > 2) continue;
            tables.get("surveyAnswers").removeIf(a -> a.getInt("UserID") == id(user) && a.getInt("SurveyID") == surveyId);
            if (value != -1) {
                tables.get("surveyAnswers").add(new JSONObject().put("UserID", id(user)).put("SurveyID", surveyId).put("SurveyAnswer", value));
            }
        }
        return Server.Reply.json(surveyRows(user));
    }

    // ================================================================= helpers

    /** The rows of a table as ServicesAdapter rows of one Type, all seed fields kept. */
    private JSONArray typedRows(String table, int type) {
        JSONArray rows = new JSONArray();
        for (JSONObject x : tables.get(table)) {
            JSONObject row = new JSONObject().put("Type", type);
            for (String key : x.keySet()) row.put(key, x.get(key));
            rows.put(row);
        }
        return rows;
    }

    private JSONObject user(String userId) {
        int id = toInt(userId, Integer.MIN_VALUE);
        return id == Integer.MIN_VALUE ? null : find("users", "UserID", id);
    }

    private static int id(JSONObject user) {
        return user.getInt("UserID");
    }

    private JSONObject find(String table, String key, int value) {
        return findWhere(table, x -> x.optInt(key, Integer.MIN_VALUE) == value);
    }

    private JSONObject findWhere(String table, Predicate<JSONObject> test) {
        for (JSONObject x : tables.get(table)) if (test.test(x)) return x;
        return null;
    }

    private List<JSONObject> filter(String table, Predicate<JSONObject> test) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : tables.get(table)) if (test.test(x)) rows.add(x);
        return rows;
    }

    private int nextId(String table, String key) {
        int max = 0;
        for (JSONObject x : tables.get(table)) max = Math.max(max, x.optInt(key));
        return max + 1;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> products) {
        products.sort(Comparator.comparingInt((JSONObject p) -> p.getInt("ID")).reversed());
        return products;
    }

    private static boolean contains(String needle, String... texts) {
        for (String text : texts) if (text.toLowerCase(Locale.ROOT).contains(needle)) return true;
        return false;
    }

    /** Rows [From, From+To) by the request's From/To (To is a count); all rows when To is absent. */
    private static JSONArray page(List<JSONObject> rows, Server.Request r) {
        return page(rows, intParam(r, "From", 0), intParam(r, "To", -1));
    }

    private static JSONArray page(List<JSONObject> rows, int from, int count) {
        JSONArray out = new JSONArray();
        int start = Math.max(0, from);
        int end = count < 0 ? rows.size() : (int) Math.min(rows.size(), (long) start + count);
        for (int i = start; i < end; i++) out.put(rows.get(i));
        return out;
    }

    private static int intParam(Server.Request r, String name, int fallback) {
        return toInt(r.param(name), fallback);
    }

    private static int toInt(String text, int fallback) {
        if (text == null) return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            try {
                double value = Double.parseDouble(text.trim());
                return value == Math.rint(value) ? (int) value : fallback;
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    /** A rating 0..5 from a parameter such as "3.5"; IllegalArgumentException (a 400) otherwise. */
    private static double ratingParam(Server.Request r, String name) {
        String text = r.param(name);
        double value;
        try {
            value = Double.parseDouble(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name + ": " + text);
        }
        if (!(value >= 0 && value <= 5)) throw new IllegalArgumentException("bad " + name + ": " + text);
        return value;
    }

    private static double average(List<Double> values) {
        double sum = 0;
        for (double v : values) sum += v;
        return values.isEmpty() ? 0 : sum / values.size();
    }

    /** "1 item", "3 items". */
    private static String count(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    private static String rating(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static Server.Reply state(int state) {
        return Server.Reply.json(new JSONObject().put("state", state));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}
