/*
 * Replacement of the app's real servers (client API and circle API), written for tests and local
 * runs: the in-memory state of the stub server, read from stubs/seed.json (the seed's keys are the
 * fields below), and the JSON forms of its records as the app's beans read them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Store {
    // 记录：不带transient的字段来自种子文件，transient的由服务器算出或在运行中产生
    static final class User {
        long id;
        String msisdn, password, nickname, sexId, userIcon, payMsisdn;
        boolean icon;
        /** 收藏、学习记录、已订购（消费记录），都是最新在前 */
        LinkedList<String> favorites = new LinkedList<>(), readRecords = new LinkedList<>(), ordered = new LinkedList<>();
    }

    static final class ClassNode { String id, name, parent; }

    static final class Chapter { String id, name, type; int seconds; boolean charge; }

    static final class Lesson {
        String id, name, type, author, publisher, desc, study;
        int fee;
        List<String> classes = new ArrayList<>();
        /** [章节名, 秒数, 是否收费0/1(, 章节类型，默认"1"可播放视频)] */
        List<List<String>> chapters = new ArrayList<>();
        /** 直播：startMinutes、endMinutes（相对载入时间） */
        Map<String, Long> live;
        transient List<Chapter> chapterList = new ArrayList<>();
        transient long castStart, castEnd;
    }

    static final class Order { String orderNo, contentId, subscribeTokenId; long userId; boolean paid; }

    static final class Group {
        long id, master;
        String name, contentId;
        Set<Long> members = new LinkedHashSet<>();
        /** 按时间先后，最新在后 */
        List<Topic> topics = new ArrayList<>();
    }

    static final class Pic { String id, type; byte[] data; }

    static final class Topic {
        long id, owner, minutesAgo;
        String content;
        boolean top;
        int picCount;
        Set<Long> likes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
        transient long circleId, time;
        transient List<Pic> pics = new ArrayList<>();
        transient Set<Long> reporters = new LinkedHashSet<>();
    }

    static final class Comment {
        long id, owner, minutesAgo;
        String content;
        List<Reply> replies = new ArrayList<>();
        transient long topicId, time;
        transient List<Pic> pics = new ArrayList<>();
    }

    static final class Reply { long id, owner, minutesAgo, replyTo; String content; transient long commentId, time, replyToUser; }

    static final class CourseComment { long id, owner, minutesAgo; String course, content; transient long time; }

    static final class Notice { long id, userId, time, operator; String type, typeDesc, content, href; JsonObject target; }

    Map<String, String> clientVersion, advert;
    List<String> agreement, chosen;
    Map<String, List<String>> hotKeywords;
    List<ClassNode> classes;
    List<Lesson> lessons;
    List<User> users;
    List<Group> groups;
    List<CourseComment> courseComments;

    transient Map<String, Long> sessions = new HashMap<>();
    transient Map<String, String> tIds = new HashMap<>();
    /** 待校验的验证码（"类型:验证码"，用过即删）与最后发出的验证码 */
    transient Map<String, String> codes = new HashMap<>(), lastSent = new HashMap<>();
    transient Map<String, Order> orders = new HashMap<>();
    transient List<Notice> notices = new ArrayList<>();
    transient Map<String, Pic> pics = new HashMap<>();
    transient boolean billingPaid;
    /** StubServer.setAnswer给的固定回答：<路径, 回答> */
    transient Map<String, String> answers = new HashMap<>();
    private transient long seq = 10000;

    static Store load(Path seedFile) {
        try {
            String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
            return Api.GSON.fromJson(text, Store.class).init(StubServer.now());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedFile, e);
        }
    }

    /** 算出种子里没有的字段：时间、章节、父ID、被回复人、占位图片 */
    private Store init(long now) {
        for (Lesson l : lessons) {
            for (List<String> c : l.chapters) {
                Chapter chapter = new Chapter();
                chapter.id = l.id + String.format("%02d", l.chapterList.size() + 1);
                chapter.name = c.get(0);
                chapter.seconds = Integer.parseInt(c.get(1));
                chapter.charge = "1".equals(c.get(2));
                chapter.type = c.size() > 3 ? c.get(3) : "1";
                l.chapterList.add(chapter);
            }
            if (l.live != null) {
                l.castStart = now + l.live.get("startMinutes") * 60000;
                l.castEnd = now + l.live.get("endMinutes") * 60000;
            }
        }
        for (User u : users) {
            u.userIcon = u.icon ? StubServer.CIRCLE_BASE + "/pic/user/" + u.id + ".png" : null;
            seq = Math.max(seq, u.id);
        }
        for (Group g : groups) {
            for (Topic t : g.topics) {
                t.circleId = g.id;
                t.time = now - t.minutesAgo * 60000;
                for (int i = 0; i < t.picCount; i++) {
                    t.pics.add(addPic(StubServer.png(240, 180, "topic" + t.id + "-" + i), "image/png"));
                }
                for (Comment c : t.comments) {
                    c.topicId = t.id;
                    c.time = now - c.minutesAgo * 60000;
                    for (Reply r : c.replies) {
                        r.commentId = c.id;
                        r.time = now - r.minutesAgo * 60000;
                        r.replyToUser = r.replyTo == 0 ? 0 : reply(r.replyTo).owner;
                        seq = Math.max(seq, r.id);
                    }
                    seq = Math.max(seq, c.id);
                }
                seq = Math.max(seq, t.id);
            }
        }
        for (CourseComment c : courseComments) {
            c.time = now - c.minutesAgo * 60000;
            seq = Math.max(seq, c.id);
        }
        return this;
    }

    /** 新记录的ID：比种子里的ID都大，所以按ID倒序就是按时间倒序，ID同时作分页游标 */
    long nextId() {
        return ++seq;
    }

    Pic addPic(byte[] data, String type) {
        Pic p = new Pic();
        p.id = String.valueOf(nextId());
        p.data = data;
        p.type = type;
        pics.put(p.id, p);
        return p;
    }

    // ---------------- 查询 ----------------

    User user(long id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    User userByMsisdn(String msisdn) {
        return users.stream().filter(u -> u.msisdn.equals(msisdn)).findFirst().orElse(null);
    }

    Lesson lesson(String id) {
        return lessons.stream().filter(l -> l.id.equals(id)).findFirst().orElse(null);
    }

    Group group(long id) {
        return groups.stream().filter(g -> g.id == id).findFirst().orElse(null);
    }

    Topic topic(long id) {
        return groups.stream().flatMap(g -> g.topics.stream()).filter(t -> t.id == id).findFirst().orElse(null);
    }

    Comment comment(long id) {
        return groups.stream().flatMap(g -> g.topics.stream()).flatMap(t -> t.comments.stream())
                .filter(c -> c.id == id).findFirst().orElse(null);
    }

    Reply reply(long id) {
        return groups.stream().flatMap(g -> g.topics.stream()).flatMap(t -> t.comments.stream())
                .flatMap(c -> c.replies.stream()).filter(r -> r.id == id).findFirst().orElse(null);
    }

    List<ClassNode> children(String parent) {
        return classes.stream().filter(c -> parent.equals(c.parent)).collect(Collectors.toList());
    }

    boolean isOrdered(User u, Lesson l) {
        return u != null && u.ordered.contains(l.id);
    }

    String role(Group g, User u) {
        if (u != null && g.master == u.id) {
            return "master";
        }
        return u != null && g.members.contains(u.id) ? "member" : "guest";
    }

    /** 给帖子、评论或回复的主人发一条消息（自己的操作不发） */
    void notify(long to, User operator, String type, String typeDesc, String content, JsonObject target, String href) {
        if (to != operator.id) {
            Notice n = new Notice();
            n.id = nextId();
            n.userId = to;
            n.time = StubServer.now();
            n.operator = operator.id;
            n.type = type;
            n.typeDesc = typeDesc;
            n.content = content;
            n.target = target;
            n.href = href;
            notices.add(n);
        }
    }

    // ---------------- JSON（键即app中bean的字段名） ----------------

    /** 他人只看到公开资料，本人还看到手机号与支付号码 */
    JsonObject user(User u, User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        return Api.obj("id", u.id, "userId", String.valueOf(u.id), "nickname", u.nickname, "userIcon", u.userIcon,
                "sexId", u.sexId, "msisdn", self ? u.msisdn : null, "payMsisdn", self ? u.payMsisdn : null);
    }

    /** logo是相对HUAWEI_SERVER的路径；webcastInfo只有直播课有 */
    JsonObject content(Lesson l, User viewer) {
        String logo = "/pic/logo/" + l.id, fee = String.valueOf(l.fee);
        JsonObject o = Api.obj("contentId", l.id, "contentName", l.name, "contentType", l.type,
                "smallLogo", logo + "_s.png", "middleLogo", logo + "_m.png", "bigLogo", logo + "_b.png",
                "author", l.author, "publisher", l.publisher, "description", l.desc,
                "chargeMode", l.fee > 0 ? "1" : "0", "studyCount", l.study,
                "contentExtInfo", Api.obj("infoFee", fee, "realFee", fee, "isOrdered", isOrdered(viewer, l) ? "1" : "0",
                        "isCollected", viewer != null && viewer.favorites.contains(l.id) ? "1" : "0"));
        if (l.live != null) {
            o.add("webcastInfo", Api.obj("isWebcast", "1", "startTime", webcastTime(l.castStart), "endTime", webcastTime(l.castEnd)));
        }
        return o;
    }

    JsonArray contents(Collection<Lesson> lessons, User viewer) {
        JsonArray a = new JsonArray();
        for (Lesson l : lessons) {
            a.add(content(l, viewer));
        }
        return a;
    }

    /** 直播时间的格式，app的DateFormatUtil.getWebcastTime按它解析 */
    static String webcastTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    JsonObject group(Group g, User viewer) {
        return Api.obj("id", g.id, "name", g.name, "avatar", StubServer.CIRCLE_BASE + "/pic/group/" + g.id + ".png",
                "memberCount", g.members.size() + 1, "role", role(g, viewer));
    }

    JsonArray pics(List<Pic> pics) {
        JsonArray a = new JsonArray();
        for (Pic p : pics) {
            String url = StubServer.CIRCLE_BASE + "/pic/upload/" + p.id;
            a.add(Api.obj("id", p.id, "url", url, "thumbUrl", url));
        }
        return a;
    }

    JsonObject topic(Topic t, User viewer) {
        return Api.obj("id", t.id, "circleId", t.circleId, "content", t.content, "picList", pics(t.pics),
                "owner", user(user(t.owner), viewer), "publishTime", t.time, "likeCount", t.likes.size(),
                "liked", viewer != null && t.likes.contains(viewer.id), "commentCount", t.comments.size(),
                "itemCursor", t.id, "canDelete", viewer != null && viewer.id == t.owner);
    }

    JsonObject comment(Comment c, User viewer) {
        return Api.obj("id", c.id, "topicId", c.topicId, "content", c.content, "picList", pics(c.pics),
                "owner", user(user(c.owner), viewer), "publishTime", c.time, "replyCount", c.replies.size(),
                "itemCursor", c.id, "canDelete", viewer != null && viewer.id == c.owner);
    }

    JsonObject reply(Reply r, User viewer) {
        return Api.obj("id", r.id, "owner", user(user(r.owner), viewer), "publicTime", r.time, "content", r.content,
                "replyTo", r.replyTo, "commentId", r.commentId, "replyToUser", r.replyToUser,
                "userToReply", r.replyToUser == 0 ? null : user(user(r.replyToUser), viewer),
                "itemCursor", r.id, "canDelete", viewer != null && viewer.id == r.owner);
    }

    JsonObject courseComment(CourseComment c, User viewer) {
        return Api.obj("id", c.id, "owner", user(user(c.owner), viewer), "publishTime", c.time, "content", c.content,
                "itemCursor", c.id);
    }

    JsonObject notice(Notice n) {
        User op = user(n.operator);
        return Api.obj("id", n.id, "sendTime", n.time, "operatorId", op.id, "operatorName", op.nickname,
                "operatorIcon", op.userIcon, "operatorSexId", op.sexId, "type", n.type, "typeDesc", n.typeDesc,
                "content", n.content, "target", n.target, "href", n.href);
    }
}
