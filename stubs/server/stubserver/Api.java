/*
 * Replacement of the app's real servers (client API and circle API), written for tests and local
 * runs: one request and one answer as the stub server's handlers see them, JSON building, errors
 * and paging shared by its two APIs.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;

/**
 * Handlers report failure by throwing ApiError, through check, found or verifyFail, and the handle
 * methods of CircleApi and ClientApi catch it and turn it into a resultInfo answer. ApiError skips
 * its stack trace because it only carries a code and a message. obj drops keys whose value is
 * null, so absent optional fields are simply left out of the JSON. Req decodes the query string
 * when it is built, parses the body at most once on first use, and checks the session once per
 * request. Paging comes in two styles: page takes a start counted from 1 plus a count, and after
 * takes a cursor over rows that are already newest first.
 */
final class Api {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Result.ResultInfo的RESULT_OK；RESULT_VERIFY_FAIL是"100002" */
    static final String OK = "000000";

    /** 一个失败的resultInfo：处理函数抛出，由API层转成回答 */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        ApiError(String code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }

    /** 条件不成立时以该resultCode失败 */
    static void check(boolean ok, String code, String msg) {
        if (!ok) {
            throw new ApiError(code, msg);
        }
    }

    static <T> T found(T row, String code, String msg) {
        check(row != null, code, msg);
        return row;
    }

    static ApiError verifyFail() {
        return new ApiError("100002", "登录已失效，请重新登录");
    }

    /** 键值对组成的对象，值为null的键不写出 */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) {
                o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
            }
        }
        return o;
    }

    static JsonObject info(String code, String msg) {
        return obj("resultCode", code, "resultMsg", msg);
    }

    /** 客户端接口的回答：resultInfo加上各个命名字段 */
    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.add("resultInfo", info(OK, "成功"));
        return o;
    }

    /** 圈子接口的回答：resultInfo加result */
    static JsonObject result(Object result) {
        return ok("result", result);
    }

    static JsonObject failure(ApiError e) {
        return obj("resultInfo", info(e.code, e.getMessage()));
    }

    /** ResultList：list加totalCount */
    static JsonObject list(List<? extends JsonElement> page, int totalCount) {
        return obj("list", page, "totalCount", totalCount);
    }

    /** start从1开始 */
    static <T> List<T> page(List<T> all, int start, int count) {
        int from = Math.max(start, 1) - 1;
        if (from >= all.size() || count <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, (int) Math.min((long) from + count, all.size())));
    }

    /** rows按游标倒序（最新在前）；取游标之后（更旧）的count行，cursor不大于0表示从头取 */
    static <T> List<T> after(List<T> rows, ToLongFunction<T> cursorOf, long cursor, int count) {
        List<T> page = new ArrayList<>();
        for (T row : rows) {
            if (page.size() < count && (cursor <= 0 || cursorOf.applyAsLong(row) < cursor)) {
                page.add(row);
            }
        }
        return page;
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(JsonElement e) {
            return new Resp(200, "application/json; charset=utf-8", Api.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(String html) {
            return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Resp notFound() {
            return new Resp(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Req {
        final HttpExchange ex;
        /** 去掉/client或/circle前缀、合并重复斜杠后的路径，不以斜杠开头 */
        final String path;
        final byte[] raw;
        final Store store;
        private final Map<String, String> query = new HashMap<>();
        private JsonObject body;
        private boolean checked;
        private Store.User user;

        Req(HttpExchange ex, String path, byte[] raw, Store store) throws UnsupportedEncodingException {
            this.ex = ex;
            this.path = path;
            this.raw = raw;
            this.store = store;
            String q = ex.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        long qLong(String name, long def) {
            return number(query.get(name), def);
        }

        private static long number(String value, long def) {
            try {
                return value == null || value.isEmpty() ? def : Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ApiError("10001", "参数错误：" + value);
            }
        }

        /** JSON请求体；空的请求体当作{} */
        JsonObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                try {
                    body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError("10001", "请求格式错误");
                }
            }
            return body;
        }

        String s(String key) {
            JsonElement e = body().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        long l(String key, long def) {
            return number(s(key), def);
        }

        int i(String key, int def) {
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l(key, def)));
        }

        /**
         * 请求带的tokenId、tId、userid所指的用户；没带tokenId时为null。
         * 带了但不是有效的会话（过期或不符）时答verify-fail，app会重新登录再重发。
         */
        Store.User user() {
            if (!checked) {
                String token = header("tokenId");
                if (token != null && !token.isEmpty()) {
                    Long userId = store.sessions.get(token);
                    String userid = header("userid");
                    if (userId == null || !store.tIds.get(token).equals(header("tId"))
                            || userid != null && !userid.equals(String.valueOf(userId))) {
                        throw Api.verifyFail();
                    }
                    user = store.user(userId);
                }
                checked = true;
            }
            return user;
        }

        Store.User needUser() {
            if (user() == null) {
                throw Api.verifyFail();
            }
            return user;
        }

        /** multipart请求体中名为file的部分（okhttp的MultipartBuilder默认发multipart/mixed）；没有时为null */
        byte[] filePart() {
            String type = header("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                return null;
            }
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            // ISO-8859-1把每个字节对应成一个字符，切开后再原样变回字节
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains("name=\"file\"") && part.endsWith("\r\n")) {
                    return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            return null;
        }
    }
}
