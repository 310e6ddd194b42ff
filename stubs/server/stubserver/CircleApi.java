/*
 * Replacement of the app's real circle API server (http://group.learning.example:8089/circle),
 * written for tests and local runs: groups, topics, comments, replies, pictures, mailbox notices and
 * course comments, answered from the stub server's in-memory state as {"resultInfo":{...},"result":...}.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToLongFunction;

import stubserver.Api.ApiError;
import stubserver.Api.Req;
import stubserver.Api.Resp;
import stubserver.Store.Comment;
import stubserver.Store.CourseComment;
import stubserver.Store.Group;
import stubserver.Store.Notice;
import stubserver.Store.Pic;
import stubserver.Store.Reply;
import stubserver.Store.Topic;
import stubserver.Store.User;

import static stubserver.Api.check;
import static stubserver.Api.found;
import static stubserver.Api.obj;
import static stubserver.Api.result;

/**
 * Paths under pic/ are served before any session check. Every other path first runs r.user(), so a
 * bad tokenId fails even calls that need no login; call then dispatches on the path, and an
 * unknown path gives 404. Topics, comments, replies and course comments are stored oldest first.
 * Their lists are reversed and paged by a cursor that is the row id. Likes, new comments and
 * replies notify the owner of the parent item through Store.notify.
 */
final class CircleApi {
    static Resp handle(Req r) {
        if (r.path.startsWith("pic/")) {
            return picture(r);
        }
        try {
            r.user();
            JsonObject answer = call(r);
            return answer == null ? Resp.notFound() : Resp.json(answer);
        } catch (ApiError e) {
            return Resp.json(Api.failure(e));
        }
    }

    private static JsonObject call(Req r) {
        Store s = r.store;
        User u;
        switch (r.path) {
            case "circle/list": {
                // 带userId时只列该用户加入或创建的圈子；role总是请求者自己的角色
                User member = r.q("userId") == null ? null : s.user(r.qLong("userId", 0));
                JsonArray list = new JsonArray();
                for (Group g : s.groups) {
                    if (r.q("userId") == null || !s.role(g, member).equals("guest")) {
                        list.add(s.group(g, r.user()));
                    }
                }
                return result(list);
            }
            case "circle/info": {
                String contentId = r.q("contentId");
                Group g = s.groups.stream().filter(x -> x.contentId != null && x.contentId.equals(contentId)).findFirst().orElse(null);
                return result(s.group(found(g, "50001", "该课程暂无圈子"), r.user()));
            }
            case "circle/join": {
                u = r.needUser();
                Group g = group(r);
                if (g.master != u.id) {
                    g.members.add(u.id);
                }
                return result(s.group(g, u));
            }
            case "circle/exit": {
                u = r.needUser();
                Group g = group(r);
                check(g.master != u.id, "50005", "圈主不能退出自己的圈子");
                g.members.remove(u.id);
                return result(s.group(g, u));
            }
            case "topic/list":
                return page(r, group(r).topics, t -> t.id, s::topic);
            case "topic/top": {
                JsonArray list = new JsonArray();
                for (Topic t : newestFirst(group(r).topics)) {
                    if (t.top) {
                        list.add(s.topic(t, r.user()));
                    }
                }
                return result(list);
            }
            case "topic/info":
                return result(s.topic(topic(r), r.user()));
            case "topic/create": {
                // 请求体是Topic的JSON：只取content和picList（uploadpic给的id）
                u = r.needUser();
                Group g = group(r);
                check(!s.role(g, u).equals("guest"), "50006", "请先加入圈子再发帖");
                Topic t = new Topic();
                t.pics = pics(r);
                t.content = content(r.s("content"), !t.pics.isEmpty());
                t.id = s.nextId();
                t.circleId = g.id;
                t.owner = u.id;
                t.time = StubServer.now();
                g.topics.add(t);
                return result(s.topic(t, u));
            }
            case "topic/like": {
                u = r.needUser();
                Topic t = topic(r);
                if (t.likes.add(u.id)) {
                    s.notify(t.owner, u, "topicLiked", "赞了你的帖子", null, s.topic(t, s.user(t.owner)), "cmlearning://topic?id=" + t.id);
                }
                return result(s.topic(t, u));
            }
            case "topic/unlike": {
                Topic t = topic(r);
                t.likes.remove(r.needUser().id);
                return result(s.topic(t, r.user()));
            }
            case "topic/delete": {
                Topic t = own(r, topic(r), topic(r).owner);
                s.group(t.circleId).topics.remove(t);
                return result(obj("id", String.valueOf(t.id)));
            }
            case "reportbad/topic":
                topic(r).reporters.add(r.needUser().id);
                return result(null);
            case "comment/list":
                return page(r, topic(r).comments, c -> c.id, s::comment);
            case "comment/info":
                return result(s.comment(comment(r), r.user()));
            case "comment/create": {
                // 请求体是Comment的JSON：只取content和picList
                u = r.needUser();
                Topic t = topic(r);
                Comment c = new Comment();
                c.pics = pics(r);
                c.content = content(r.s("content"), !c.pics.isEmpty());
                c.id = s.nextId();
                c.topicId = t.id;
                c.owner = u.id;
                c.time = StubServer.now();
                t.comments.add(c);
                s.notify(t.owner, u, "topicComment", "评论了你的帖子", c.content, s.topic(t, s.user(t.owner)), "cmlearning://topic?id=" + t.id);
                return result(s.comment(c, u));
            }
            case "comment/delete": {
                Comment c = own(r, comment(r), comment(r).owner);
                s.topic(c.topicId).comments.remove(c);
                return result(obj("id", String.valueOf(c.id)));
            }
            case "reply/list":
                return page(r, comment(r).replies, x -> x.id, s::reply);
            case "reply/create":
                return createReply(r);
            case "reply/delete": {
                Reply x = found(s.reply(r.qLong("replyId", 0)), "50012", "回复不存在");
                s.comment(x.commentId).replies.remove(own(r, x, x.owner));
                return result(obj("id", String.valueOf(x.id)));
            }
            case "uploadpic": {
                r.needUser();
                byte[] data = r.filePart();
                check(data != null && data.length > 0, "50013", "没有收到图片");
                return result(obj("id", s.addPic(data, "image/jpeg").id));
            }
            case "mailbox/list": {
                u = r.needUser();
                List<JsonElement> list = new ArrayList<>();
                for (Notice n : newestFirst(s.notices)) {
                    if (n.userId == u.id) {
                        list.add(s.notice(n));
                    }
                }
                return result(Api.list(list, list.size()));
            }
            case "mailbox/clear": {
                long id = r.needUser().id;
                s.notices.removeIf(n -> n.userId == id);
                return result(null);
            }
            case "course/comment/list": {
                String course = found(s.lesson(r.q("courseId")), "30001", "课程不存在").id;
                List<CourseComment> rows = new ArrayList<>(s.courseComments);
                rows.removeIf(c -> !c.course.equals(course));
                return page(r, rows, c -> c.id, s::courseComment);
            }
            case "course/comment/create": {
                u = r.needUser();
                CourseComment c = new CourseComment();
                c.course = found(s.lesson(r.s("courseId")), "30001", "课程不存在").id;
                c.content = content(r.s("content"), false);
                c.id = s.nextId();
                c.owner = u.id;
                c.time = StubServer.now();
                s.courseComments.add(c);
                return result(s.courseComment(c, u));
            }
            case "course/comment/delete": {
                long id = r.qLong("commentId", 0);
                CourseComment c = found(s.courseComments.stream().filter(x -> x.id == id).findFirst().orElse(null), "50011", "评论不存在");
                s.courseComments.remove(own(r, c, c.owner));
                return result(obj("id", String.valueOf(c.id)));
            }
            case "user/infoById":
                return result(s.user(found(s.user(r.qLong("userId", 0)), "50009", "用户不存在"), r.user()));
            default:
                return null;
        }
    }

    /** {content[, replyTo, replyToUser]}：replyTo是被回复的那条回复，被回复人取它的作者 */
    private static JsonObject createReply(Req r) {
        Store s = r.store;
        User u = r.needUser();
        Comment c = comment(r);
        Reply x = new Reply();
        x.content = content(r.s("content"), false);
        x.replyTo = r.l("replyTo", 0);
        if (x.replyTo != 0) {
            Reply to = s.reply(x.replyTo);
            check(to != null && to.commentId == c.id, "50012", "回复不存在");
            x.replyToUser = to.owner;
        }
        x.id = s.nextId();
        x.commentId = c.id;
        x.owner = u.id;
        x.time = StubServer.now();
        c.replies.add(x);
        long to = x.replyTo != 0 ? x.replyToUser : c.owner;
        s.notify(to, u, x.replyTo != 0 ? "replyReply" : "commentReply", x.replyTo != 0 ? "回复了你" : "回复了你的评论",
                x.content, s.comment(c, s.user(to)), "cmlearning://comment?id=" + c.id);
        return result(s.reply(x, u));
    }

    /**
     * ResultList的一页：rows按时间先后存放，回答最新在前，取游标（上一页最后一行的itemCursor，即ID）
     * 之后的count行（默认20）；totalCount为全部行数。
     */
    private static <T> JsonObject page(Req r, List<T> rows, ToLongFunction<T> cursorOf, BiFunction<T, User, JsonObject> json) {
        long count = r.qLong("count", 20);
        List<JsonElement> page = new ArrayList<>();
        for (T row : Api.after(newestFirst(rows), cursorOf, r.qLong("cursor", 0), count > 0 ? (int) Math.min(count, Integer.MAX_VALUE) : 20)) {
            page.add(json.apply(row, r.user()));
        }
        return result(Api.list(page, rows.size()));
    }

    private static <T> List<T> newestFirst(List<T> rows) {
        List<T> list = new ArrayList<>(rows);
        java.util.Collections.reverse(list);
        return list;
    }

    /** picList里的id要是uploadpic给过的 */
    private static List<Pic> pics(Req r) {
        List<Pic> pics = new ArrayList<>();
        JsonElement list = r.body().get("picList");
        for (JsonElement e : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            JsonElement id = e.getAsJsonObject().get("id");
            pics.add(found(id == null || id.isJsonNull() ? null : r.store.pics.get(id.getAsString()), "50013", "图片不存在，请重新上传"));
        }
        return pics;
    }

    private static String content(String content, boolean hasPics) {
        check(content != null && !content.trim().isEmpty() || hasPics, "50008", "内容不能为空");
        return content == null ? "" : content;
    }

    /** 只能删除自己发布的内容 */
    private static <T> T own(Req r, T row, long owner) {
        check(r.needUser().id == owner, "50003", "只能删除自己发布的内容");
        return row;
    }

    private static Group group(Req r) {
        return found(r.store.group(r.qLong("circleId", 0)), "50002", "圈子不存在");
    }

    private static Topic topic(Req r) {
        return found(r.store.topic(r.qLong("topicId", 0)), "50010", "帖子不存在");
    }

    private static Comment comment(Req r) {
        return found(r.store.comment(r.qLong("commentId", 0)), "50011", "评论不存在");
    }

    /** 圈子头像、用户头像（纯色占位PNG）与上传的图片 */
    private static Resp picture(Req r) {
        String[] parts = r.path.split("/");
        Store s = r.store;
        if (parts.length == 3 && parts[1].equals("upload") && s.pics.containsKey(parts[2])) {
            return new Resp(200, s.pics.get(parts[2]).type, s.pics.get(parts[2]).data);
        } else if (parts.length == 3 && parts[2].matches("\\d+\\.png")) {
            long id = Long.parseLong(parts[2].substring(0, parts[2].length() - 4));
            if (parts[1].equals("group") && s.group(id) != null || parts[1].equals("user") && s.user(id) != null) {
                return StubServer.picture(StubServer.png(64, 64, parts[1] + id));
            }
        }
        return Resp.notFound();
    }
}
