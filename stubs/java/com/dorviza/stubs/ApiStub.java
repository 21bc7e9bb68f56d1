/*
 * Stand-in for the app's API server (the JSON web API under /VMSApi/ that ConnectionService names),
 * so that the app can run and be tested on this machine. It serves only what the app calls, reads its
 * users, hospitals, VAP types and return reasons from vms-data.json, and keeps the applications filed
 * in memory for the server's run.
 *
 * Start: ApiStub PORT (0 for any free port); it listens on 127.0.0.1 only.
 */
package com.dorviza.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

public class ApiStub {
    private static final String BASE = "/VMSApi/";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Dates as the screens send them: yyyy-MM-dd or yyyy-M-d, with or without HH:mm:ss. */
    private static final DateTimeFormatter QUERY_DATE = new DateTimeFormatterBuilder()
            .appendPattern("y-M-d[ H:m:s]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();
    private static final String TERMS = "<html><head><meta charset=\"utf-8\"><title>使用條款</title></head><body>"
            + "<h1>使用條款</h1><p>本系統僅供授權人員申請及查詢設備，請勿將帳號借予他人。</p></body></html>";
    private static final String[] VAP_FIELDS =
            {"VapApplyType", "HPCode", "DeliveryFloor", "ArriveName", "ArrivePhone", "ArriveDateTime"};
    private static final String[] RETURN_FIELDS =
            {"VapCode", "ReturnReason", "HPCode", "DeliveryFloor", "ArriveName", "ArrivePhone", "ArriveDateTime"};

    private final JsonObject data;
    private final JsonArray vapApplies = new JsonArray();
    private final JsonArray returnApplies = new JsonArray();
    private int lastSN;
    private final HttpServer server;

    /** A request the server turns down: the app shows its message. */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private ApiStub(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                ApiStub.class.getResourceAsStream("/vms-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static ApiStub start(int port) throws IOException {
        ApiStub stub = new ApiStub(port);
        stub.server.start();
        return stub;
    }

    /** The base URL to give the app as -Dvms.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in at " + stub.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // ConnectionService joins base and path plainly, so "//" stands for "/".
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = path.startsWith(BASE) ? ex.getRequestMethod() + " " + path.substring(BASE.length()) : "";
        JsonObject reply;
        try {
            switch (route) {
                case "GET Home/TermsOfUse":
                    send(ex, "text/html; charset=utf-8", TERMS);
                    return;
                case "POST api/User/Login":
                    reply = login(request(body));
                    break;
                case "POST api/Param/GetHospital":
                    reply = ok("", data.get("hospitals"));
                    break;
                case "GET api/Param/GetParameter":
                    reply = parameter(ex.getRequestURI().getQuery());
                    break;
                case "POST api/Apply/SetVapApply":
                    reply = apply(request(body), vapApplies, VAP_FIELDS, "VapType", "VapApplyType", "VapApplyNo", "V");
                    break;
                case "POST api/Apply/SetReturnApply":
                    reply = apply(request(body), returnApplies, RETURN_FIELDS, "ReturnReason", "ReturnReason",
                            "ReturnApplyNo", "R");
                    break;
                case "POST api/Apply/GetApplyList":
                    reply = applyList(request(body));
                    break;
                case "POST api/Apply/SetReturnApplyPass":
                    reply = pass(request(body));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
        } catch (Refusal r) {
            reply = envelope("400", r.getMessage(), null);
        }
        send(ex, "application/json; charset=utf-8", reply.toString());
    }

    private JsonObject login(JsonObject req) throws Refusal {
        JsonObject user = find(data.getAsJsonArray("users"), "UserID", text(req, "UserID"));
        if (user == null || !text(user, "UserPW").equals(text(req, "UserPW"))) {
            throw new Refusal("帳號或密碼錯誤");
        }
        JsonObject out = new JsonObject();
        for (String key : new String[] {"UserID", "UserName", "RoleID"}) {
            out.add(key, user.get(key));
        }
        return ok("登入成功", out);
    }

    private JsonObject parameter(String query) throws Refusal {
        String type = query != null && query.startsWith("ParaType=") ? query.substring("ParaType=".length()) : "";
        if (!type.equals("VapType") && !type.equals("ReturnReason")) {
            throw new Refusal("未知的參數類型");
        }
        return ok("", data.get(type));
    }

    /** Files a VAP or return application under a new SN, shared by both kinds. */
    private JsonObject apply(JsonObject req, JsonArray store, String[] required, String paramList,
                             String codeField, String noField, String noPrefix) throws Refusal {
        for (String field : required) {
            if (text(req, field).isEmpty()) {
                throw new Refusal("尚有欄位資料未填入");
            }
        }
        JsonObject user = find(data.getAsJsonArray("users"), "UserID", text(req, "UserID"));
        if (user == null) {
            throw new Refusal("查無此使用者");
        }
        JsonObject hospital = find(data.getAsJsonArray("hospitals"), "HPCode", text(req, "HPCode"));
        if (hospital == null) {
            throw new Refusal("查無此醫院");
        }
        if (find(data.getAsJsonArray(paramList), "ParaCode", text(req, codeField)) == null) {
            throw new Refusal("查無此代碼");
        }
        JsonObject item = req.deepCopy();
        item.addProperty("SN", ++lastSN);
        String no = noPrefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", lastSN);
        item.addProperty(noField, no);
        item.add("HPName", hospital.get("HPName"));
        item.add("HPAddress", hospital.get("HPAddress"));
        item.add("CreateBy", user.get("UserName"));
        item.addProperty("CreateDate", LocalDateTime.now().format(STAMP));
        item.addProperty("ApproveFlag", "");
        store.add(item);
        return ok("申請成功，單號 " + no, new JsonPrimitive(no));
    }

    private JsonObject applyList(JsonObject req) throws Refusal {
        String type = text(req, "ApplyType");
        String flag;
        switch (text(req, "ApproveFlag")) {
            case "1": flag = ""; break;
            case "2": flag = "Y"; break;
            case "3": flag = "N"; break;
            default: flag = null;
        }
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(text(req, "StartDate"), QUERY_DATE);
            end = LocalDateTime.parse(text(req, "EndDate"), QUERY_DATE);
        } catch (DateTimeParseException e) {
            throw new Refusal("日期格式錯誤");
        }
        JsonObject out = new JsonObject();
        out.add("VapApplyList", type.isEmpty() || type.equals("Vap")
                ? select(vapApplies, flag, text(req, "HPCode"), start, end) : new JsonArray());
        out.add("ReturnApplyList", type.isEmpty() || type.equals("Return")
                ? select(returnApplies, flag, text(req, "HPCode"), start, end) : new JsonArray());
        return ok("", out);
    }

    private static JsonArray select(JsonArray store, String flag, String hpCode, LocalDateTime start, LocalDateTime end) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store) {
            JsonObject item = e.getAsJsonObject();
            LocalDateTime created = LocalDateTime.parse(text(item, "CreateDate"), STAMP);
            if ((flag == null || flag.equals(text(item, "ApproveFlag")))
                    && (hpCode.isEmpty() || hpCode.equals(text(item, "HPCode")))
                    && !created.isBefore(start) && !created.isAfter(end)) {
                out.add(item);
            }
        }
        return out;
    }

    private JsonObject pass(JsonObject req) throws Refusal {
        JsonObject item = find(vapApplies, "SN", text(req, "SN"));
        if (item == null) {
            item = find(returnApplies, "SN", text(req, "SN"));
        }
        if (item == null) {
            throw new Refusal("查無此申請單");
        }
        if (!text(item, "ApproveFlag").isEmpty()) {
            throw new Refusal("此申請單已審核");
        }
        boolean passed = text(req, "IsPassed").equalsIgnoreCase("true");
        item.addProperty("ApproveFlag", passed ? "Y" : "N");
        return ok(passed ? "審核通過" : "審核不通過", null);
    }

    private static JsonObject request(String body) throws Refusal {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal("資料格式錯誤");
        }
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (text(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static JsonObject ok(String message, JsonElement data) {
        return envelope("200", message, data);
    }

    private static JsonObject envelope(String code, String message, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        out.add("data", data);
        return out;
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
