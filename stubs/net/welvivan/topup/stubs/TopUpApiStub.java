/*
 * Stand-in for the top-up API server, which can't be had here. Written from ApiHelper, its only
 * caller: it answers each process ("pr") that ApiHelper posts to API_URL with {"s", "m", "r"},
 * refuses a request whose signature ("ha") is not the one addSecurityData makes, and keeps its
 * users, numbers, cards, payments and transactions in memory. start_payment points to its own plain
 * payment page, which takes no card: a payment stays in process until its completion or failure URL
 * is requested, which records the outcome that check_payment reads.
 * Run on its own: mvn test-compile exec:java -Dexec.mainClass=net.welvivan.topup.stubs.TopUpApiStub
 * -Dexec.classpathScope=test -Dexec.arguments=PORT, then start the app with -Dtopup.api.url=THE_URL_PRINTED.
 */
package net.welvivan.topup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class TopUpApiStub {

    /** Operator id, name and the first two digits of its numbers. */
    private static final String[][] OPERATORS = {
            {"1", "Turkcell", "53"}, {"2", "Vodafone", "54"}, {"3", "Türk Telekom", "50 55"}};
    private static final String[] TYPE_NAMES = {"", "TL Yükleme", "İnternet Paketi", "Konuşma Paketi"};
    /** Package id, operator id, type, name, description, quantity, price. */
    private static final String[][] PACKAGES = {
            {"101", "1", "1", "50 TL Yükleme", "Hattınıza 50 TL yüklenir.", "50 TL", "50,00 TL"},
            {"102", "1", "1", "100 TL Yükleme", "Hattınıza 100 TL yüklenir.", "100 TL", "100,00 TL"},
            {"103", "1", "2", "10 GB İnternet", "<b>30 gün</b> geçerli 10 GB.", "10 GB", "150,00 TL"},
            {"104", "1", "3", "1000 Dakika", "Her yöne 1000 dakika.", "1000 DK", "120,00 TL"},
            {"201", "2", "1", "50 TL Yükleme", "Hattınıza 50 TL yüklenir.", "50 TL", "50,00 TL"},
            {"202", "2", "2", "5 GB İnternet", "<b>30 gün</b> geçerli 5 GB.", "5 GB", "90,00 TL"},
            {"301", "3", "1", "100 TL Yükleme", "Hattınıza 100 TL yüklenir.", "100 TL", "100,00 TL"},
            {"302", "3", "2", "8 GB İnternet", "<b>30 gün</b> geçerli 8 GB.", "8 GB", "130,00 TL"}};

    private final HttpServer server;
    private final String url;
    private final String path;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private int lastId = 0;

    private static class User {
        JSONObject info;
        String password;
        final JSONArray numbers = new JSONArray();
        final JSONArray cards = new JSONArray();
        final JSONArray transactions = new JSONArray();
    }

    /**
     * Serves the API at http://127.0.0.1:PORT/_appstl/ (port 0 takes a free one) until stop().
     */
    public TopUpApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        path = "/_appstl/";
        url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        server.createContext(path, exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TopUpApiStub stub = new TopUpApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Top-up API stand-in at " + stub.getUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String page = exchange.getRequestURI().getPath().substring(path.length());
        if ("POST".equals(exchange.getRequestMethod()) && page.isEmpty()) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, "application/json; charset=utf-8", answer(new JSONObject(body)).toString());
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        JSONObject payment = payments.get(query != null && query.startsWith("pid=") ? query.substring(4) : "");
        if (payment == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String text;
        if ("odeme".equals(page)) {
            text = payment.getString("bundle_name") + " - " + payment.getString("price")
                    + "<br/>Kart bilgileri ödeme kuruluşunun sayfasında alınır; bu sayfa kart almaz.";
        } else if ("odeme_tamamlandi".equals(page) || "odeme_basarisiz".equals(page)) {
            // The payment provider's redirect after taking, or refusing, the card records the outcome.
            if ("1".equals(payment.getString("status"))) {
                boolean paid = "odeme_tamamlandi".equals(page);
                payment.put("status", paid ? "2" : "3").put("process_date", now())
                        .put("user_exp", paid ? "" : "Ödeme kuruluşu ödemeyi onaylamadı.");
            }
            text = "2".equals(payment.getString("status")) ? "Ödeme alındı." : "Ödeme alınamadı.";
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, "text/html; charset=utf-8", "<html><body>" + text + "</body></html>");
    }

    private JSONObject answer(JSONObject req) throws JSONException {
        String process = req.optString("pr");
        String signed = req.optString(req.optString("ky")) + req.optString("de") + req.optString("ra") + process + url;
        if (!sha512(signed).equals(req.optString("ha"))) {
            return reply(false, "İstek imzası geçersiz.", null);
        }
        switch (process) {
            case "user_register":
                return userRegister(req);
            case "user_login":
                User login = findUser(req.optString("user_email_or_cell"));
                if (login == null || !login.password.equals(req.optString("user_password"))) {
                    return reply(false, "E-posta, cep telefonu ya da şifre hatalı.", null);
                }
                return userReply(login);
            case "user_forgot_password":
                if (findUser(req.optString("user_email_or_cell")) == null) {
                    return reply(false, "Bu bilgilerle kayıtlı bir üye yok.", null);
                }
                return reply(true, "", null);
            case "inquiry_all":
                return inquiryAll(req.optString("nu"), req.optString("op"));
            case "start_payment":
                return startPayment(req);
            case "check_payment":
                return checkPayment(req.optString("pid"));
        }

        // Every other process belongs to the user of the session hash "a_h".
        User user = users.get(req.optString("a_h"));
        if (user == null || "".equals(req.optString("a_h"))) {
            return reply(false, "Oturumunuz sona erdi, lütfen tekrar giriş yapın.", null);
        }
        switch (process) {
            case "user_check":
                return userReply(user);
            case "user_change_password":
                if (!user.password.equals(req.optString("current_password"))) {
                    return reply(false, "Mevcut şifreniz hatalı.", null);
                }
                user.password = req.optString("new_password");
                return reply(true, "", null);
            case "get_user_numbers":
                return listReply("numbers", user.numbers);
            case "save_user_number":
                JSONObject number = "0".equals(req.optString("id")) ? add(user.numbers) : find(user.numbers, req.optString("id"));
                if (number == null) return reply(false, "Numara bulunamadı.", null);
                number.put("name", req.optString("name")).put("number", req.optString("number"));
                return listReply("numbers", user.numbers);
            case "delete_user_number":
                return remove(user.numbers, req.optString("id")) ? listReply("numbers", user.numbers) : reply(false, "Numara bulunamadı.", null);
            case "get_user_cards":
                return listReply("cards", user.cards);
            case "save_user_card":
                return saveUserCard(user, req);
            case "delete_user_card":
                return remove(user.cards, req.optString("id")) ? listReply("cards", user.cards) : reply(false, "Kart bulunamadı.", null);
            case "get_user_transactions":
                return listReply("transactions", user.transactions);
        }
        return reply(false, "Bilinmeyen işlem: " + process, null);
    }

    /**
     * An empty user_id registers a new user; otherwise it is the app hash of the user to edit,
     * whose password must be given.
     */
    private JSONObject userRegister(JSONObject req) throws JSONException {
        String email = req.optString("user_email");
        String cell = req.optString("user_cell");
        User user = users.get(req.optString("user_id"));
        if ("".equals(req.optString("user_id"))) {
            if (findUser(email) != null || findUser(cell) != null) {
                return reply(false, "Bu e-posta adresi ya da cep telefonu ile kayıtlı bir üye var.", null);
            }
            user = new User();
            user.password = req.optString("user_password");
            user.info = new JSONObject().put("app_hash", sha512(UUID.randomUUID().toString()));
            users.put(user.info.getString("app_hash"), user);
        } else if (user == null || !user.password.equals(req.optString("user_password"))) {
            return reply(false, "Şifreniz hatalı.", null);
        }
        user.info.put("name", req.optString("user_name")).put("surname", req.optString("user_surname"))
                .put("gsm", cell).put("email", email).put("billing_vn", req.optString("user_tckn"))
                .put("billing_address", req.optString("user_address")).put("billing_city", req.optString("user_city"));
        return userReply(user);
    }

    /**
     * With operator "0" the number's prefix picks the operator, and a number of no known operator
     * gets the operator list.
     */
    private JSONObject inquiryAll(String number, String operator) throws JSONException {
        if (!number.matches("5\\d{9}")) {
            return reply(false, "Geçerli bir cep telefonu numarası girin.", null);
        }
        if ("0".equals(operator)) {
            JSONArray operators = new JSONArray();
            for (String[] o : OPERATORS) {
                if (o[2].contains(number.substring(0, 2))) operator = o[0];
                operators.put(new JSONObject().put("id", o[0]).put("ad", o[1]));
            }
            if ("0".equals(operator)) return reply(true, "", new JSONObject().put("operators", operators));
        }
        JSONArray packages = new JSONArray();
        for (String[] p : PACKAGES) {
            if (p[1].equals(operator)) packages.put(bundle(p));
        }
        if (packages.length() == 0) return reply(false, "Operatör bulunamadı.", null);
        return reply(true, "", new JSONObject().put("packages", packages));
    }

    private JSONObject bundle(String[] p) throws JSONException {
        int type = Integer.parseInt(p[2]);
        return new JSONObject().put("id", p[0]).put("operator", p[1]).put("kurumAdi", OPERATORS[Integer.parseInt(p[1]) - 1][1])
                .put("tip", type).put("tip_adi", TYPE_NAMES[type]).put("ad", p[3]).put("aciklama", p[4])
                .put("miktar", p[5]).put("ccTotalAmount1", p[6]).put("sira", Integer.parseInt(p[0]) % 100);
    }

    /**
     * The buyer is the user of "a_h", or else the guest fields, which must all be given.
     */
    private JSONObject startPayment(JSONObject req) throws JSONException {
        String[] bundle = null;
        for (String[] p : PACKAGES) {
            if (p[0].equals(req.optString("package_id"))) bundle = p;
        }
        if (bundle == null) return reply(false, "Paket bulunamadı.", null);
        if (!req.optString("phone_number").matches("5\\d{9}")) {
            return reply(false, "Geçerli bir cep telefonu numarası girin.", null);
        }
        User user = users.get(req.optString("a_h"));
        if (!"".equals(req.optString("a_h")) && user == null) {
            return reply(false, "Oturumunuz sona erdi, lütfen tekrar giriş yapın.", null);
        }
        if (user == null && (req.optString("user_name_surname").isEmpty() || !req.optString("user_tckn").matches("\\d{11}")
                || !req.optString("user_email").contains("@") || !req.optString("user_cell").matches("\\d{10}")
                || req.optString("user_city").isEmpty() || req.optString("user_address").isEmpty())) {
            return reply(false, "Fatura bilgilerinizi eksiksiz girin.", null);
        }
        String pid = sha512(UUID.randomUUID().toString()).substring(0, 20);
        JSONObject payment = new JSONObject().put("id", String.valueOf(++lastId)).put("payment_id", pid)
                .put("number", req.optString("phone_number")).put("bundle_name", bundle[3]).put("status", "1")
                .put("price", bundle[6]).put("start_date", now()).put("process_date", "").put("user_exp", "");
        payments.put(pid, payment);
        if (user != null) user.transactions.put(payment);
        return reply(true, "", new JSONObject().put("url", url + "odeme?pid=" + pid).put("pid", pid));
    }

    private JSONObject checkPayment(String pid) throws JSONException {
        JSONObject payment = payments.get(pid);
        if (payment == null) return reply(false, "Ödeme bulunamadı.", null);
        if ("1".equals(payment.getString("status"))) return reply(false, "Ödemeniz henüz tamamlanmadı.", null);
        return "2".equals(payment.getString("status")) ? reply(true, "", null) : reply(false, payment.getString("user_exp"), null);
    }

    /**
     * Only the last four digits of a new card are kept. Any other id renames that card.
     */
    private JSONObject saveUserCard(User user, JSONObject req) throws JSONException {
        JSONObject card;
        if ("0".equals(req.optString("id"))) {
            String number = req.optString("cc_number");
            if (!number.matches("\\d{16}") || !req.optString("cc_expiration_date").matches("\\d\\d/\\d\\d")) {
                return reply(false, "Kart bilgileri geçersiz.", null);
            }
            card = add(user.cards).put("cn_last4", number.substring(12)).put("holder_name", req.optString("cc_holder_name"))
                    .put("date", req.optString("cc_expiration_date"))
                    .put("bank_name", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "Mastercard" : "");
        } else {
            card = find(user.cards, req.optString("id"));
            if (card == null) return reply(false, "Kart bulunamadı.", null);
        }
        card.put("card_name", req.optString("cc_name"));
        return listReply("cards", user.cards);
    }

    /** Finds a user by e-mail, or by the digits of a cell number. */
    private User findUser(String emailOrCell) throws JSONException {
        String digits = emailOrCell.replaceAll("\\D+", "");
        for (User u : users.values()) {
            if (u.info.getString("email").equals(emailOrCell) || (!digits.isEmpty() && u.info.getString("gsm").equals(digits))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject add(JSONArray list) throws JSONException {
        JSONObject item = new JSONObject().put("id", String.valueOf(++lastId));
        list.put(item);
        return item;
    }

    private JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    private boolean remove(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    private JSONObject userReply(User user) throws JSONException {
        return reply(true, "", new JSONObject().put("user", user.info).put("numbers", user.numbers).put("cards", user.cards));
    }

    private JSONObject listReply(String key, JSONArray list) throws JSONException {
        return reply(true, "", new JSONObject().put(key, list));
    }

    private JSONObject reply(boolean success, String message, JSONObject r) throws JSONException {
        JSONObject reply = new JSONObject().put("s", success).put("m", message);
        return r != null ? reply.put("r", r) : reply;
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
