/*
 * Replacement of the app's real client API server (http://wap.learning.example/client), written
 * for tests and local runs: users, lessons, orders, pages and pictures, answered from the stub
 * server's in-memory state as {"resultInfo":{resultCode,resultMsg}, ...named fields}.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubserver.Api.ApiError;
import stubserver.Api.Req;
import stubserver.Api.Resp;
import stubserver.Store.Chapter;
import stubserver.Store.ClassNode;
import stubserver.Store.Lesson;
import stubserver.Store.Order;
import stubserver.Store.User;

import static stubserver.Api.check;
import static stubserver.Api.found;
import static stubserver.Api.obj;
import static stubserver.Api.ok;

/**
 * Picture, media and download paths and three HTML pages are served before any session check.
 * Anything else must start with interface/, and every interface name except the four in OPEN has
 * its session checked first; failures of purchase are written as a bare resultInfo. Verify codes
 * are kept per msisdn with their type as a prefix, so a code only passes for its own type, and a
 * newer getVerifyCode overwrites it. useCode deletes the code once it passes. purchase deletes it
 * only after the billingPaid check, so a declined charge leaves the same code usable for a retry.
 * submitOrder stores the order and its token; purchase marks it paid and moves the lesson to the
 * front of the user's ordered list.
 */
final class ClientApi {
    /** Constants.AES */
    private static final byte[] AES_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
    /** 页面里的链接前缀，CMWebView按page参数跳转 */
    private static final String VIEW_PAGE = "http://wap.obletec.com/emall/p/app/view_page?page=";
    /** 登录前用的接口：不校验请求带的旧token */
    private static final List<String> OPEN = Arrays.asList("userLogin", "getVerifyCode", "userRegister", "resetPwd");
    private static final SecureRandom RANDOM = new SecureRandom();

    static Resp handle(Req r) {
        String p = r.path;
        if (p.startsWith("pic/") || p.startsWith("media/") || p.startsWith("download/")) {
            return file(r);
        } else if (p.equals("p/mgqc.jsp")) {
            return Resp.html(chosenPage(r.store));
        } else if (p.equals("t/zt_kcfl.jsp")) {
            return Resp.html(categoryPage(r.store));
        } else if (p.equals("p/agreement.jsp")) {
            return Resp.html(page("用户协议", "<p>" + String.join("</p><p>", r.store.agreement) + "</p>"));
        } else if (!p.startsWith("interface/")) {
            return Resp.notFound();
        }
        String name = p.substring("interface/".length());
        try {
            if (!OPEN.contains(name)) {
                r.user();
            }
            JsonObject answer = call(name, r);
            return answer == null ? Resp.notFound() : Resp.json(answer);
        } catch (ApiError e) {
            // PayActivity把purchase的回答直接当作ResultInfo读
            return Resp.json(name.equals("purchase") ? Api.info(e.code, e.getMessage()) : Api.failure(e));
        }
    }

    private static JsonObject call(String name, Req r) {
        Store s = r.store;
        User u;
        switch (name) {
            case "userLogin":
                u = s.userByMsisdn(r.s("msisdn"));
                check(u != null && u.password.equals(decrypt(r.s("password"))), "20001", "手机号或密码错误");
                String tokenId = random(), tId = random().substring(16);
                s.sessions.put(tokenId, u.id);
                s.tIds.put(tokenId, tId);
                return ok("tokenId", tokenId, "tId", tId, "userInfo", s.user(u, u));
            case "getVerifyCode":
                return sendCode(r);
            case "userRegister": {
                String msisdn = msisdn(r.s("msisdn"));
                check(s.userByMsisdn(msisdn) == null, "21001", "该手机号已注册，请直接登录");
                String password = password(r.s("password"));
                useCode(r, msisdn, 1);
                u = new User();
                u.id = s.nextId();
                u.msisdn = msisdn;
                u.password = password;
                u.nickname = "用户" + msisdn.substring(7);
                u.sexId = "-1";
                s.users.add(u);
                return ok();
            }
            case "resetPwd":
                u = found(s.userByMsisdn(r.s("msisdn")), "20003", "该手机号未注册");
                useCode(r, u.msisdn, 2);
                u.password = password(r.s("newPwd"));
                return ok();
            case "changePwd":
                u = r.needUser();
                check(u.password.equals(decrypt(r.s("oldPwd"))), "20004", "原密码错误");
                u.password = password(r.s("newPwd"));
                return ok();
            case "updateUserInfo": {
                u = r.needUser();
                String nickname = r.s("nickName"), sexId = r.s("sexId");
                check(nickname == null || !nickname.trim().isEmpty(), "10001", "昵称不能为空");
                check(sexId == null || Arrays.asList("-1", "0", "1").contains(sexId), "10001", "性别参数错误");
                u.nickname = nickname == null ? u.nickname : nickname.trim();
                u.sexId = sexId == null ? u.sexId : sexId;
                return ok("userInfo", s.user(u, u));
            }
            case "bindPayMsisdn":
                u = r.needUser();
                useCode(r, msisdn(r.s("payMsisdn")), 3);
                u.payMsisdn = r.s("payMsisdn");
                return ok("userInfo", s.user(u, u));
            case "unbindPayMsisdn":
                u = r.needUser();
                u.payMsisdn = null;
                return ok("userInfo", s.user(u, u));
            case "checkUpdate":
                return ok("clientVersionInfo", s.clientVersion);
            case "getStartUpScreen":
                check(s.advert != null, "50001", "暂无启动广告");
                return ok("advertInfo", s.advert);
            case "getContentClass":
                return contentClass(r);
            case "getContentListByClass": {
                String classId = r.s("classId"), second = r.s("secondLevelClassId"), third = r.s("thirdLevelClassId");
                String isCharge = r.s("isCharge");
                return lessonPage(r, lessons(s, l -> (classId == null || l.classes.contains(classId))
                        && (second == null || l.classes.contains(second)) && (third == null || l.classes.contains(third))
                        && (isCharge == null || isCharge.equals(l.fee > 0 ? "1" : "0"))));
            }
            case "searchContent": {
                String key = r.s("searchKey") == null ? "" : r.s("searchKey").trim().toLowerCase();
                return lessonPage(r, lessons(s, l -> l.name.toLowerCase().contains(key) || l.author.toLowerCase().contains(key)));
            }
            case "getHotKeywords": {
                JsonArray list = new JsonArray();
                for (String word : s.hotKeywords.getOrDefault(r.s("classId"), s.hotKeywords.get("1000"))) {
                    list.add(obj("name", word));
                }
                return ok("list", list);
            }
            case "getContentDetailInfo":
                return ok("contentInfo", s.content(lesson(r), r.user()));
            case "getContentChapterDetail":
                return ok("chapterList", chapters(lesson(r)));
            case "getReadURL":
                return readUrl(r);
            case "getRecommendBooksByContent": {
                // 同一大类的其他课程，同一二级分类的在前
                Lesson l = lesson(r);
                String sub = l.classes.get(Math.min(1, l.classes.size() - 1));
                List<Lesson> list = lessons(s, o -> o != l && o.classes.get(0).equals(l.classes.get(0)));
                list.sort((a, b) -> Boolean.compare(!a.classes.contains(sub), !b.classes.contains(sub)));
                return ok("contentList", s.contents(Api.page(list, 1, 6), r.user()));
            }
            case "addFavorite":
                return addFirst(r.needUser().favorites, lesson(r));
            case "deleteFavorite":
                r.needUser().favorites.removeAll(ids(r));
                return ok();
            case "getFavorite":
                u = r.needUser();
                return ok("contentList", s.contents(page(r, u.favorites), u), "totalCount", u.favorites.size());
            case "addUserReadRecord":
                return addFirst(r.needUser().readRecords, lesson(r));
            case "deleteUserReadRecord":
                r.needUser().readRecords.removeAll(ids(r));
                return ok();
            case "getUserReadRecords": {
                u = r.needUser();
                JsonArray list = new JsonArray();
                for (Lesson l : page(r, u.readRecords)) {
                    list.add(obj("contentInfo", s.content(l, u)));
                }
                return ok("myContentList", list, "totalCount", u.readRecords.size());
            }
            case "getConsumeRecords":
                u = r.needUser();
                return ok("contentList", s.contents(page(r, u.ordered), u), "totalCount", u.ordered.size());
            case "submitOrder":
                return submitOrder(r);
            case "purchase":
                return purchase(r);
            default:
                return null;
        }
    }

    // ---------------- 用户 ----------------

    /** 短信替身：验证码打印到标准输出，测试用StubServer.verifyCode读取 */
    private static JsonObject sendCode(Req r) {
        String msisdn = msisdn(r.s("msisdn"));
        int type = r.i("verifyType", 0);
        boolean registered = r.store.userByMsisdn(msisdn) != null;
        check(type >= 1 && type <= 4, "10001", "验证码类型错误");
        check(type != 1 || !registered, "21001", "该手机号已注册，请直接登录");
        check(type != 2 || registered, "20003", "该手机号未注册");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        r.store.codes.put(msisdn, type + ":" + code);
        r.store.lastSent.put(msisdn, code);
        System.out.println("[stub server SMS] to " + msisdn + ": verify code " + code + " (type " + type + ")");
        return ok();
    }

    private static String msisdn(String msisdn) {
        check(msisdn != null && msisdn.matches("\\d{11}"), "10001", "手机号码格式不正确");
        return msisdn;
    }

    /** 验证码：类型1注册、2找回密码、3绑定支付号码、4支付 */
    private static void checkCode(Req r, String msisdn, int type) {
        check((type + ":" + r.s("verifyCode")).equals(r.store.codes.get(msisdn)), "20002", "验证码错误");
    }

    private static void useCode(Req r, String msisdn, int type) {
        checkCode(r, msisdn, type);
        r.store.codes.remove(msisdn);
    }

    private static String password(String encrypted) {
        String password = decrypt(encrypted);
        check(password != null && !password.isEmpty(), "10001", "密码不能为空");
        return password;
    }

    /** AESUtil的逆运算：AES/ECB/PKCS5Padding，Base64；解不开时为null */
    private static String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** 32位十六进制的随机串（UUID用SecureRandom） */
    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---------------- 课程 ----------------

    private static Lesson lesson(Req r) {
        return found(r.store.lesson(r.s("contentId")), "30001", "课程不存在");
    }

    private static List<Lesson> lessons(Store s, Predicate<Lesson> keep) {
        return s.lessons.stream().filter(keep).collect(Collectors.toList());
    }

    /** 按ID列出的课程（收藏、学习记录、已订购）的一页，start从1开始 */
    private static List<Lesson> page(Req r, List<String> ids) {
        return Api.page(ids, r.i("start", 1), r.i("count", 20)).stream().map(r.store::lesson).collect(Collectors.toList());
    }

    private static JsonObject addFirst(List<String> ids, Lesson l) {
        ids.remove(l.id);
        ids.add(0, l.id);
        return ok();
    }

    /** contentIds：以逗号分隔的一个或多个课程ID */
    private static List<String> ids(Req r) {
        return r.s("contentIds") == null ? new ArrayList<>() : Arrays.asList(r.s("contentIds").split("\\s*,\\s*"));
    }

    /** 二级分类是classId的子分类；三级分类是subClassId的子分类，没给subClassId时是所有二级分类的子分类 */
    private static JsonObject contentClass(Req r) {
        Store s = r.store;
        String classId = r.s("classId"), subClassId = r.s("subClassId");
        check(s.classes.stream().anyMatch(c -> c.id.equals(classId)), "30004", "分类不存在");
        JsonArray second = new JsonArray(), third = new JsonArray();
        for (ClassNode c : s.children(classId)) {
            second.add(obj("classId", c.id, "className", c.name));
            for (ClassNode t : subClassId == null || subClassId.equals(c.id) ? s.children(c.id) : new ArrayList<ClassNode>()) {
                third.add(obj("classId", t.id, "className", t.name));
            }
        }
        return ok("secondLevelClassList", second, "thirdLevelClassList", third);
    }

    /** contentList的一页（start从1开始）加pageCount、totalCount */
    private static JsonObject lessonPage(Req r, List<Lesson> all) {
        int count = r.i("count", 20) > 0 ? r.i("count", 20) : 20;
        return ok("contentList", r.store.contents(Api.page(all, r.i("start", 1), count), r.user()),
                "pageCount", (all.size() + count - 1) / count, "totalCount", all.size());
    }

    private static JsonArray chapters(Lesson l) {
        JsonArray a = new JsonArray();
        List<Chapter> list = l.chapterList;
        for (int i = 0; i < list.size(); i++) {
            Chapter c = list.get(i);
            a.add(obj("chapterId", c.id, "chapterName", c.name, "chapterType", c.type, "videoTime", String.valueOf(c.seconds),
                    "isCharge", c.charge ? "1" : "0", "preChapterId", i > 0 ? list.get(i - 1).id : null,
                    "nextChapterId", i + 1 < list.size() ? list.get(i + 1).id : null));
        }
        return a;
    }

    /** 播放地址；没给chapterId时取第一个能看的章节。收费章节要先订购课程 */
    private static JsonObject readUrl(Req r) {
        Lesson l = lesson(r);
        boolean ordered = r.store.isOrdered(r.user(), l);
        String chapterId = r.s("chapterId");
        boolean any = chapterId == null || chapterId.isEmpty();
        Chapter c = l.chapterList.stream().filter(x -> any ? !x.charge || ordered : x.id.equals(chapterId)).findFirst().orElse(null);
        check(c != null || any, "30003", "章节不存在");
        check(c != null && (!c.charge || ordered), "30002", "该章节需要订购后才能观看");
        return ok("urlInfo", obj("chapterId", c.id, "url", StubServer.CLIENT_BASE + "/media/" + l.id + "/" + c.id + ".mp4"));
    }

    // ---------------- 订单与计费 ----------------

    /** 订购整门课程（chapterId只说明从哪一章发起） */
    private static JsonObject submitOrder(Req r) {
        User u = r.needUser();
        Lesson l = lesson(r);
        String chapterId = r.s("chapterId");
        check(chapterId == null || chapterId.isEmpty() || l.chapterList.stream().anyMatch(c -> c.id.equals(chapterId)),
                "30003", "章节不存在");
        check(l.fee > 0, "40001", "免费课程无需订购");
        check(!r.store.isOrdered(u, l), "40003", "您已订购该课程");
        Order o = new Order();
        o.orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(StubServer.now())) + r.store.nextId();
        o.contentId = l.id;
        o.userId = u.id;
        o.subscribeTokenId = random();
        r.store.orders.put(o.orderNo, o);
        return ok("orderInfo", obj("orderNo", o.orderNo, "contentName", l.name, "orderFee", String.valueOf(l.fee)),
                "subscribeTokenId", o.subscribeTokenId);
    }

    /**
     * 计费替身：订单、订购凭证、支付号码和类型4的验证码都对时，只有测试调用了
     * StubServer.setBillingPaid(true)才扣费成功；成功后课程变为已订购，出现在消费记录里。
     */
    private static JsonObject purchase(Req r) {
        User u = r.needUser();
        Order o = r.store.orders.get(r.s("orderNo"));
        check(o != null && o.userId == u.id, "40004", "订单不存在");
        check(!o.paid, "40003", "该订单已支付");
        check(o.subscribeTokenId.equals(r.s("subscribeTokenId")), "40005", "订购凭证无效");
        String pay = r.s("payMsisdn");
        check(pay != null && (pay.equals(u.payMsisdn) || pay.equals(u.msisdn)), "40006", "支付号码不是本账号的号码");
        checkCode(r, pay, 4);
        check(r.store.billingPaid, "40002", "支付未成功：计费系统未确认扣费");
        r.store.codes.remove(pay);
        o.paid = true;
        u.ordered.remove(o.contentId);
        u.ordered.addFirst(o.contentId);
        return Api.info(Api.OK, "支付成功");
    }

    // ---------------- 页面与文件 ----------------

    /** 课程logo、启动广告（纯色占位PNG），播放地址与升级包（几个字节的占位文件） */
    private static Resp file(Req r) {
        String p = r.path;
        String[] parts = p.split("/");
        if (p.equals(r.store.clientVersion.get("updateURL").substring(1))) {
            return new Resp(200, "application/vnd.android.package-archive", "stub apk".getBytes(StandardCharsets.UTF_8));
        } else if (r.store.advert != null && p.equals(r.store.advert.get("picUrl"))) {
            return StubServer.picture(StubServer.png(360, 640, "ad"));
        } else if (parts.length == 3 && parts[0].equals("media") && r.store.lesson(parts[1]) != null) {
            if (r.store.lesson(parts[1]).chapterList.stream().anyMatch(c -> (c.id + ".mp4").equals(parts[2]))) {
                return new Resp(200, "video/mp4", ("stub video " + parts[2]).getBytes(StandardCharsets.UTF_8));
            }
        } else if (parts.length == 3 && parts[1].equals("logo") && parts[2].matches("\\w+_[smb]\\.png")) {
            String id = parts[2].substring(0, parts[2].indexOf('_'));
            char size = parts[2].charAt(id.length() + 1);
            if (r.store.lesson(id) != null) {
                return StubServer.picture(size == 's' ? StubServer.png(64, 64, id)
                        : size == 'm' ? StubServer.png(160, 120, id) : StubServer.png(320, 180, id));
            }
        }
        return Resp.notFound();
    }

    private static String chosenPage(Store s) {
        StringBuilder b = new StringBuilder("<h3>精选课程</h3><ul>");
        for (String id : s.chosen) {
            Lesson l = s.lesson(id);
            b.append("<li>").append(link("course/index&id=" + l.id, "<img src=\"/client/pic/logo/" + l.id
                    + "_m.png\" width=\"80\" height=\"60\"> " + l.name)).append(l.fee > 0 ? String.format(" %.2f元", l.fee / 100.0) : " 免费");
        }
        b.append("</ul><h3>热门搜索</h3><p>");
        for (String word : s.hotKeywords.get("1000")) {
            b.append(link("searchCourse&classId=1000&searchKey=" + urlEncode(word), word)).append(' ');
        }
        return page("精选", b.append("</p><p>").append(link("courseCategory", "全部分类")).append(' ')
                .append(link("login", "登录")).append("</p>").toString());
    }

    private static String categoryPage(Store s) {
        StringBuilder b = new StringBuilder();
        for (ClassNode top : s.classes) {
            if (top.parent == null) {
                b.append("<h3>").append(top.name).append("</h3>");
                for (ClassNode second : s.children(top.id)) {
                    b.append("<p>").append(link("courseCategory&classId=" + top.id + "&subClassId=" + second.id, second.name)).append("：");
                    for (ClassNode third : s.children(second.id)) {
                        b.append(' ').append(link("searchCourse&classId=" + top.id + "&searchKey=" + urlEncode(third.name), third.name));
                    }
                    b.append("</p>");
                }
            }
        }
        return page("课程分类", b.toString());
    }

    /** 种子里的文字不含HTML特殊字符，原样写入 */
    private static String link(String page, String html) {
        return "<a href=\"" + VIEW_PAGE + page.replace("&", "&amp;") + "\">" + html + "</a>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
