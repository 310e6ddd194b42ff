/*
 * Builds and sends the app's HTTP calls to two backends: a circle server for groups, topics,
 * comments, replies, the mailbox and course comments, and a client-interface server for login,
 * registration, verify codes, lessons, favorites, orders and updates. Each request method builds a
 * URL with Uri.Builder, optionally serialises a Gson JsonObject as the JSON body, runs the result
 * through CMRequestBuilder with addToken, and hands it to OkHttpUtil.enqueue together with the
 * caller's callback. The nested CMCallback subclasses decode the reply text, mostly as a Result
 * envelope for circle calls and as named org.json fields for client calls, and then dispatch to
 * onResult or onResultError. Several callbacks also update UserManager or post EventBus events, so
 * screens other than the caller learn of likes, comments, group membership, read notices and login
 * state.
 */
package com.obletec.cmlearning.request;

import android.net.Uri;
import android.text.TextUtils;

import com.obletec.cmlearning.bean.ChapterInfo;
import com.obletec.cmlearning.bean.ClientVersionInfo;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.CourseComment;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.Id;
import com.obletec.cmlearning.bean.Notice;
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.bean.Reply;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.Result.ResultInfo;
import com.obletec.cmlearning.bean.ResultList;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.bean.UrlInfo;
import com.obletec.cmlearning.bean.User;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.event.JoinGroupEvent;
import com.obletec.cmlearning.event.LoginEvent;
import com.obletec.cmlearning.event.NoticesReadEvent;
import com.obletec.cmlearning.event.QuitGroupEvent;
import com.obletec.cmlearning.event.TopicCommentEvent;
import com.obletec.cmlearning.event.TopicLikeEvent;
import com.obletec.cmlearning.util.AESUtil;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.ImageUtils;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.PackageUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMRequestManager {
    public final static String TAG = CMRequestManager.class.getSimpleName();
    /**
     * Static final, so the preference is read once, when this class is initialised. Both
     * switchable server bases below are fixed from that single read, and a later change to the
     * preference has no effect on them until the class is loaded again.
     */
    public final static boolean DEBUG = CMPreferenceManager.getInstance().getDebugPlatform();
    /**
     * Circle base URL picked by DEBUG. Request paths are appended after its own "/circle" segment,
     * so "circle/list" resolves to a path of /circle/circle/list on the chosen host.
     */
    public final static String GROUP_SERVER = DEBUG ? "http://203.0.113.10:8080/circle"
            : "http://group.learning.example:8089/circle";
    /**
     * These two literals repeat the choices above but ignore DEBUG; code that needs the base
     * actually in use must read GROUP_SERVER instead.
     */
    public final static String DEBUG_GROUP_SERVER = "http://203.0.113.10:8080/circle";
    public final static String RELEASE_GROUP_SERVER = "http://group.learning.example:8089/circle";
    /**
     * Client-interface base picked by DEBUG. Paths such as "interface/userLogin" are appended
     * after "/client", and getPicUrl builds image addresses from this same base.
     */
    public final static String HUAWEI_SERVER = DEBUG ? "http://203.0.113.20:9100/client"
            : "http://wap.learning.example/client";
    /**
     * Fixed debug and release client bases, independent of the DEBUG flag, like the circle pair
     * above.
     */
    public final static String DEBUG_HUAWEI_SERVER = "http://203.0.113.20:9100/client";
    public final static String RELEASE_HUAWEI_SERVER = "http://wap.learning.example/client";

    /**
     * Page sizes, each 20. The comment and topic sizes go out as the count parameter, and the list
     * callbacks flag the last page when fewer than 20 items come back. The lesson size drives the
     * 1-based start arithmetic: page 3 gives start (3-1)*20+1 = 41, covering items 41 to 60.
     */
    public final static int PAGE_COUNT_COMMENT = 20;
    public final static int PAGE_COUNT_REPLY = 20;
    public final static int PAGE_COUNT_TOPIC = 20;
    public final static int PAGE_COUNT_LESSON = 20;
    public final static int PAGE_COUNT_COLLECTION = 20;

    /**
     * OkHttp encodes a String body with the charset named in its media type, so every JSON body
     * built here goes out as UTF-8.
     */
    public final static MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type declared on the image part sent by uploadPic, whatever format the file actually
     * has.
     */
    public final static MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/jpg");

    /**
     * 接口地址 circle/list
     */
    public static void getGroupList(GroupListCallback callback) {
        // Passing null skips the userId query parameter, so the list is requested without naming a
        // user.
        getGroupList(null, callback);
    }

    /**
     * Sends the circle/list request without a body. When a user is given, that user's numeric id
     * is appended as userId. The callback usually is a GroupListCallback, which decodes a Result
     * holding a list of Group.
     */
    public static void getGroupList(User user, GroupListCallback callback) {
        Uri uri = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("circle/list")
                .build();
        // buildUpon copies the existing Uri, so the parameter is added to the already-built path
        // instead of replacing it.
        if (user != null) {
            uri = uri.buildUpon()
                    .appendQueryParameter("userId", String.valueOf(user.getId()))
                    .build();
        }

        Request request = new CMRequestBuilder()
                .url(uri.toString())
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 topic/list
     */
    public static void getGroupTopicList(long id, GroupTopicListCallback callback) {
        // Long.MAX_VALUE is the first-page sentinel: the overload below sends no cursor for it.
        getGroupTopicList(id, Long.MAX_VALUE, callback);
    }

    /**
     * Requests one page of topics for circle id, always asking for PAGE_COUNT_TOPIC items. For
     * later pages the caller passes the cursor taken from the previous page; that value comes from
     * code outside this method.
     */
    public static void getGroupTopicList(long id, long cursor, GroupTopicListCallback callback) {
        Uri uri = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("topic/list")
                .appendQueryParameter("circleId", String.valueOf(id))
                .appendQueryParameter("count", String.valueOf(PAGE_COUNT_TOPIC))
                .build();
        // Only the sentinel is left out. Any other value, including 0 or a negative one, goes into
        // the query as is.
        if (cursor != Long.MAX_VALUE) {
            uri = uri.buildUpon()
                    .appendQueryParameter("cursor", String.valueOf(cursor))
                    .build();
        }

        Request request = new CMRequestBuilder()
                .url(uri.toString())
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 topic/info
     * @param id : long
     */
    public static void getTopic(long id, Callback callback) {
        // Fetches a single topic by id with no body; TopicCallback is the decoder written for this
        // reply shape.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("topic/info")
                .appendQueryParameter("topicId", String.valueOf(id))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 topic/create
     * @param jsonData : json
     */
    public static void createTopic(long circleId, String jsonData, Callback callback) {
        // The caller's string becomes the body unchanged, so it must already be JSON text in the
        // server's topic format; nothing here checks or wraps it.
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonData);
        // The target circle travels as a query parameter, separate from the topic JSON in the
        // body.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("topic/create")
                .appendQueryParameter("circleId", String.valueOf(circleId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 comment/create
     * @param topicId : long , content : String
     */
    public static void commentTopic(long topicId, String content, Callback callback) {
        // Despite the parameter name, content is sent as the whole JSON body, not as a field, so
        // the caller must pass a complete JSON object.
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, content);
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("comment/create")
                .appendQueryParameter("topicId", String.valueOf(topicId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 topic/like 或 topic/unlike
     * @param callback : like, unlike
     */
    public static void likeTopic(LikeTopicCallback callback) {
        // Both the path and the topic id are read from the callback, so LikeTopicCallback must
        // carry the intended id and flag before this call: like=true goes to topic/like, false to
        // topic/unlike.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath(callback.isLike() ? "topic/like" : "topic/unlike")
                .appendQueryParameter("topicId", String.valueOf(callback.getId()))
                .build().toString();

        // Like the other state-changing circle calls, this passes null to post and leaves the
        // handling of the empty body to CMRequestBuilder.
        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    public static void getCommentList(long id, Callback callback) {
        // Comment lists use -1 as the first-page sentinel, unlike topic and reply lists, which use
        // Long.MAX_VALUE.
        getCommentList(id, -1, callback);
    }

    /**
     * 接口地址 comment/list
     */
    public static void getCommentList(long id, long cursor, Callback callback) {
        // Requests PAGE_COUNT_COMMENT comments under the topic; CommentListCallback compares the
        // returned count with that same constant.
        Uri uri = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("comment/list")
                .appendQueryParameter("count", String.valueOf(PAGE_COUNT_COMMENT))
                .appendQueryParameter("topicId", String.valueOf(id))
                .build();
        // A cursor of -1 is never sent; any other value is added as the cursor parameter.
        if (cursor != -1) {
            uri = uri.buildUpon()
                    .appendQueryParameter("cursor", String.valueOf(cursor))
                    .build();
        }

        Request request = new CMRequestBuilder()
                .url(uri.toString())
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 uploadpic
     * @param picPath : String
     */
    public static void uploadPic(String type, String picPath, Callback callback) {
        // picPath must name a readable local file; its name becomes the part's filename, but the
        // bytes come from the resized image, not from the file itself.
        File picFile = new File(picPath);
        // One part named "file". Without a setType call the builder keeps its default multipart
        // type.
        RequestBody body = new MultipartBuilder()
                .addFormDataPart("file", picFile.getName(),
                        RequestBody.create(MEDIA_TYPE_IMAGE, ImageUtils.resizeTopicImage(picFile)))
                .build();

        // The type string is percent-encoded by appendQueryParameter and otherwise passed through
        // untouched.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("uploadpic")
                .appendQueryParameter("type", type)
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .post(body)
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 topic/delete
     * @param topicId
     */
    public static void deleteTopic(long topicId, Callback callback) {
        // Deletes the topic with a body-less POST. The reply shape is left to the caller's
        // callback, since no callback here is tied to this endpoint.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("topic/delete")
                .appendQueryParameter("topicId", String.valueOf(topicId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes circle/list replies. It overrides only onResponse, so failures and server errors
     * take CMCallback's own handling.
     */
    public static abstract class GroupListCallback extends CMCallback {
        @Override
        public void onResponse(String strResult) {
            // The anonymous TypeToken subclass keeps the full generic type, List of Group inside
            // Result, for Gson, because erasure would otherwise leave a raw List.
            Type type = new TypeToken<Result<List<Group>>>() {}.getType();
            Result<List<Group>> result = GsonUtil.fromJson(strResult, type);
            // Reads getResultInfo() without a null check, so the reply must carry a result info
            // object for either branch to run.
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult());
            } else {
                // Only the message text is passed on here, while most other callbacks pass the
                // whole ResultInfo.
                onResultError(result.getResultInfo().getResultMsg());
            }
        }

        public abstract void onResult(List<Group> groups);
        public abstract void onResultError(String errorMsg);
    }

    /**
     * Decodes paged topic lists from getGroupTopicList. On a transport failure it only logs the
     * request URL, and neither abstract method is called.
     */
    public static abstract class GroupTopicListCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.e(TAG, request.urlString());
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<ResultList<List<Topic>>>>() {}.getType();
            Result<ResultList<List<Topic>>> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                // isLastPage is true when the page is shorter than PAGE_COUNT_TOPIC: 7 topics
                // gives true, while exactly 20 gives false, and the next request may then return
                // an empty page.
                onResult(result.getResult().getList(), result.getResult().getList().size() < PAGE_COUNT_TOPIC);
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(List<Topic> topics, boolean isLastPage);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Decodes the single topic from getTopic. Transport failures are ignored, so neither abstract
     * method runs on a network error.
     */
    public static abstract class TopicCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<Topic>>() {}.getType();
            Result<Topic> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult());
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(Topic topic);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Has no abstract methods. A successful comment is broadcast as a TopicCommentEvent carrying
     * the returned Comment; failures and error results produce nothing.
     */
    public static abstract class CommentTopicCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<Comment>>() {}.getType();
            Result<Comment> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                TopicCommentEvent event = new TopicCommentEvent(result.getResult());
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Concrete callback that also carries the request parameters: likeTopic reads id and like from
     * it to build the URL. Both the setters and the constructor must be set up before the request
     * is sent.
     */
    public static class LikeTopicCallback extends CMCallback {
        private long id;
        private boolean like;

        public boolean isLike() {
            return like;
        }

        public void setLike(boolean like) {
            this.like = like;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public LikeTopicCallback(long id, boolean like) {
            this.id = id;
            this.like = like;
        }

        @Override
        public void onFailure(Request request, IOException e) {}

        @Override
        public void onResponse(String strResult) {
            // The payload is never read, so a wildcard Result is enough to reach the status.
            Type type = new TypeToken<Result<?>>() {}.getType();
            Result<?> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                // The event carries this callback's own id and flag, not anything from the reply,
                // so subscribers learn the state that was requested.
                TopicLikeEvent event = new TopicLikeEvent(id, like);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Decodes paged comments for getCommentList. Transport failures are swallowed, with no
     * callback.
     */
    public static abstract class CommentListCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<ResultList<List<Comment>>>>() {}.getType();
            Result<ResultList<List<Comment>>> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                // The last page is detected by a short page: fewer than PAGE_COUNT_COMMENT (20)
                // comments means no more should be requested.
                onResult(result.getResult().getList(), result.getResult().getList().size() < PAGE_COUNT_COMMENT);
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(List<Comment> comments, boolean isLastPage);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Decodes the uploadpic reply into the Id result and hands its string id to onResult.
     * Transport failures are silent.
     */
    public static abstract class UploadPicCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<Id>>() {}.getType();
            Result<Id> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult().getId());
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(String id);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Reads the circle id from callback.getGroup(), so the callback must hold a non-null Group
     * before this is called.
     */
    public static void joinGroup(JoinGroupCallback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("circle/join")
                .appendQueryParameter("circleId", String.valueOf(callback.getGroup().getId()))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Holds the group being joined, both for building the URL and for the event posted on success.
     */
    public static abstract class JoinGroupCallback extends CMCallback {
        private Group group;

        public Group getGroup() {
            return group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public JoinGroupCallback(Group group) {
            setGroup(group);
        }

        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<?>>() {}.getType();
            Result<?> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                // On success the JoinGroupEvent is posted before onResult runs. Error results go
                // only to onResultError, without an event.
                JoinGroupEvent event = new JoinGroupEvent(getGroup());
                EventBus.getDefault().post(event);
                onResult();
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult();
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Mirrors joinGroup against circle/exit; the callback's group must be non-null.
     */
    public static void quitGroup(QuitGroupCallback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("circle/exit")
                .appendQueryParameter("circleId", String.valueOf(callback.getGroup().getId()))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Mirrors JoinGroupCallback but posts a QuitGroupEvent for the group on success, before
     * onResult.
     */
    public static abstract class QuitGroupCallback extends CMCallback {
        private Group group;

        public Group getGroup() {
            return group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public QuitGroupCallback(Group group) {
            setGroup(group);
        }

        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<?>>() {}.getType();
            Result<?> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                QuitGroupEvent event = new QuitGroupEvent(getGroup());
                EventBus.getDefault().post(event);
                onResult();
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult();
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Fetches the mailbox list with no paging parameters at all.
     */
    public static void getMailboxList(Callback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("mailbox/list")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes mailbox notices. Transport failures log only the exception message.
     */
    public static abstract class MailboxListCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        @Override
        public void onResponse(String strResult) {
            // Any exception during decoding or in the dispatched callbacks is caught and dropped,
            // so a malformed reply results in neither onResult nor onResultError.
            try {
                // Notice is decoded with a wildcard type argument, so the concrete payload of each
                // notice is left to Gson's handling of the unbound type.
                Type type = new TypeToken<Result<ResultList<List<Notice<?>>>>>() {}.getType();
                Result<ResultList<List<Notice<?>>>> result = GsonUtil.fromJson(strResult, type);
                if (result.getResultInfo().isResultOK()) {
                    onResult(result.getResult().getList());
                } else {
                    onResultError(result.getResultInfo());
                }
            } catch (Exception e) {
                return;
            }
        }

        public abstract void onResult(List<Notice<?>> notices);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * 接口地址 reply/list
     */
    public static void getReplyList(long id, long cursor, Callback callback) {
        // Unlike the comment list, no count is sent, so the page size is the server's;
        // ReplyListCallback still compares against PAGE_COUNT_REPLY.
        Uri uri = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("reply/list")
                .appendQueryParameter("commentId", String.valueOf(id))
                .build();
        // Long.MAX_VALUE means first page and omits the cursor; every other value is sent.
        if (cursor != Long.MAX_VALUE) {
            uri = uri.buildUpon()
                    .appendQueryParameter("cursor", String.valueOf(cursor))
                    .build();
        }

        Request request = new CMRequestBuilder()
                .url(uri.toString())
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    public static void getReplyList(long id, Callback callback) {
        getReplyList(id, Long.MAX_VALUE, callback);
    }

    /**
     * Builds a JSON body with the reply text and, when replying to a specific reply, the target
     * reply id and that reply's author id. The comment id goes in the query.
     */
    public static void replyComment(long commentId, long replyTo, long replyToUser, String content, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("content", content);
        // Only replyTo is checked against the sentinel; when it is set, replyToUser is sent as
        // given, even if it still holds Long.MAX_VALUE.
        if (replyTo != Long.MAX_VALUE) {
            json.addProperty("replyTo", replyTo);
            json.addProperty("replyToUser", replyToUser);
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("reply/create")
                .appendQueryParameter("commentId", String.valueOf(commentId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Top-level reply to the comment: both target fields use the sentinel, so the body holds only
     * "content".
     */
    public static void replyComment(long commentId, String content, Callback callback) {
        replyComment(commentId, Long.MAX_VALUE, Long.MAX_VALUE, content, callback);
    }

    /**
     * 接口地址 comment/delete
     * @param id : long
     */
    public static void deleteComment(long id, Callback callback) {
        // Deletes a comment by id with a body-less POST; DeleteCommentCallback decodes the reply.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("comment/delete")
                .appendQueryParameter("commentId", String.valueOf(id))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes the reply as a Result holding an Id but only checks the status; the returned id is
     * discarded.
     */
    public static abstract class DeleteCommentCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<Id>>() {}.getType();
            Result<Id> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult();
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult();
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Decodes reply pages. A page shorter than PAGE_COUNT_REPLY (20) is reported as the last one.
     */
    public static abstract class ReplyListCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<ResultList<List<Reply>>>>() {}.getType();
            Result<ResultList<List<Reply>>> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult().getList(), result.getResult().getList().size() < PAGE_COUNT_REPLY);
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(List<Reply> replies, boolean isLastPage);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Fetches one comment by id; CommentCallback decodes the reply shape.
     */
    public static void getComment(long commentId, Callback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("comment/info")
                .appendQueryParameter("commentId", String.valueOf(commentId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Marks all mailbox notices as read. The method takes no callback, so callers learn the
     * outcome only through the NoticesReadEvent.
     */
    public static void clearNotice() {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("mailbox/clear")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        // The anonymous callback overrides failure and server error with empty bodies, so those
        // outcomes produce no event.
        OkHttpUtil.enqueue(request, new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                // Posted on every response without parsing it, so a reply carrying an error status
                // still reports the notices as read.
                EventBus.getDefault().post(new NoticesReadEvent());
            }

            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onServerError() {

            }
        });
    }


    /**
     * 接口地址 reply/delete
     * @param id : long
     */
    public static void deleteReply(long id, Callback callback) {
        // Deletes a reply by id; the parameter name on this endpoint is replyId.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("reply/delete")
                .appendQueryParameter("replyId", String.valueOf(id))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Fetches pinned topics of a circle with no count or cursor; TopTopicCallback decodes the
     * reply.
     */
    public static void getTopTopic(long circleId, Callback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("topic/top")
                .appendQueryParameter("circleId", String.valueOf(circleId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * 接口地址 reportbad/topic
     * @param id : long
     */
    public static void reportTopic(long id, Callback callback) {
        // Reports a topic with a body-less POST; the outcome goes to whatever callback the caller
        // supplies.
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("reportbad/topic")
                .appendQueryParameter("topicId", String.valueOf(id))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes pinned topics. The result is a plain list, not a ResultList wrapper, and a failure
     * only logs the URL.
     */
    public static abstract class TopTopicCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.e(TAG, request.urlString());
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<List<Topic>>>() {}.getType();
            Result<List<Topic>> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                // isLastPage compares with PAGE_COUNT_TOPIC although getTopTopic sends no count,
                // so it is true whenever fewer than 20 pinned topics come back.
                onResult(result.getResult(), result.getResult().size() < PAGE_COUNT_TOPIC);
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(List<Topic> topics, boolean isLastPage);
        public abstract void onResultError(ResultInfo resultInfo);
    }


    /**
     * Decodes a single Comment, for example from getComment. Transport failures are swallowed.
     */
    public static abstract class CommentCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<Comment>>() {}.getType();
            Result<Comment> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult());
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(Comment comment);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Logs in against the client server. The login state is set to DOING_LOGIN and announced
     * before the request is queued, so listeners can show progress at once.
     */
    public static void login(String msisdn, String password, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("msisdn", msisdn);
        // Only the password passes through AESUtil.encryptPassword; the msisdn is sent as given.
        json.addProperty("password", AESUtil.encryptPassword(password));
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/userLogin")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        // This must come before enqueue: the callback may set NOT_LOGIN or LOGIN, and that must
        // not be overwritten by DOING_LOGIN afterwards.
        UserManager.getInstance().setLoginState(UserManager.LoginState.DOING_LOGIN);
        EventBus.getDefault().post(new LoginEvent());

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Completes the login begun by login(). Every path ends in a LoginEvent, so subscribers can
     * re-read UserManager's state.
     */
    public static abstract class LoginCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.e(request.urlString(), e);

            // A transport failure returns the state to NOT_LOGIN; onResultError is not called.
            UserManager.getInstance().setLoginState(UserManager.LoginState.NOT_LOGIN);
            EventBus.getDefault().post(new LoginEvent());
        }

        @Override
        public void onResponse(String strResult) {
            try {
                // The login reply is not a Result envelope: resultInfo, tokenId, tId and userInfo
                // are separate top-level fields, each read as raw text and decoded on its own.
                JSONObject rootJsonObject = new JSONObject(strResult);
                // optString returns an empty string for a missing key, so an absent token or user
                // is not caught here and is passed on as an empty string.
                String strResultInfo = rootJsonObject.optString("resultInfo");
                String strTokenId = rootJsonObject.optString("tokenId");
                String strTId = rootJsonObject.optString("tId");
                String strUserInfo = rootJsonObject.optString("userInfo");

                ResultInfo resultInfo = GsonUtil.fromJson(strResultInfo, ResultInfo.class);
                if (resultInfo.isResultOK()) {
                    User user = GsonUtil.fromJson(strUserInfo, User.class);
                    // The token, tId and user are stored before the state becomes LOGIN and before
                    // onResult, so anything reacting to either sees a complete session.
                    UserManager.getInstance().setTokenId(strTokenId);
                    UserManager.getInstance().settId(strTId);
                    UserManager.getInstance().setUser(user);
                    UserManager.getInstance().setLoginState(UserManager.LoginState.LOGIN);
                    onResult();
                } else {
                    // An error result also resets the state before onResultError, so the handler
                    // sees NOT_LOGIN.
                    UserManager.getInstance().setLoginState(UserManager.LoginState.NOT_LOGIN);
                    onResultError(resultInfo);
                }
            } catch (Exception e) {
                // the response carries the login token, so it is not written to the log
                LogUtil.e(TAG, e);
                // A parse failure is routed through onServerError, which resets the state and
                // posts its own LoginEvent; on this path the event below is posted a second time.
                onServerError();
            }

            // Runs after success and after an error result alike, since it sits outside the try.
            EventBus.getDefault().post(new LoginEvent());
        }

        @Override
        public void onServerError() {
            // Base handling runs first, then the state goes back to NOT_LOGIN and a LoginEvent is
            // posted.
            super.onServerError();

            UserManager.getInstance().setLoginState(UserManager.LoginState.NOT_LOGIN);
            EventBus.getDefault().post(new LoginEvent());
        }

        public abstract void onResult();
        public abstract void onResultError(ResultInfo resultInfo);
    }

    public static void getRegisterVerifyCode(String msisdn, Callback callback) {
        // Wrappers that pick verifyType by purpose: 1 for registration, 2 for password retrieval,
        // 3 for binding the pay phone, 4 for payment.
        getVerifyCode(msisdn, 1 ,callback);
    }

    public static void getRetrievePasswordVerifyCode(String msisdn, Callback callback) {
        getVerifyCode(msisdn, 2, callback);
    }

    /**
     * 绑定手机
     * @param msisdn
     * @param callback
     */
    public static void getBindPayVerifyCode(String msisdn, Callback callback) {
        getVerifyCode(msisdn, 3, callback);
    }

    /**
     *  //支付短信验证码请求
     * @param msisdn
     * @param callback
     */
    public static void getPayVerifyCode(String msisdn, Callback callback) {
        getVerifyCode(msisdn, 4, callback);
    }

    /**
     * Sends the msisdn and the numeric verifyType as JSON. Callers normally use the named wrappers
     * so that the purpose and the number stay paired.
     */
    public static void getVerifyCode(String msisdn, int verifyType, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("msisdn", msisdn);
        json.addProperty("verifyType", verifyType);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getVerifyCode")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .post(body)
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Registers with the verify code from getRegisterVerifyCode; the password is encrypted the
     * same way as in login.
     */
    public static void register(String msisdn, String password, String verifyCode, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("msisdn", msisdn);
        json.addProperty("password", AESUtil.encryptPassword(password));
        json.addProperty("verifyCode", verifyCode);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/userRegister")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .post(body)
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * The new password travels under "newPwd", encrypted. The verify code is the one requested
     * with type 2.
     */
    public static void resetPassword(String msisdn, String verifyCode, String password, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("msisdn", msisdn);
        json.addProperty("newPwd", AESUtil.encryptPassword(password));
        json.addProperty("verifyCode", verifyCode);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/resetPwd")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .post(body)
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Converts a 1-based page number into a 1-based start index: page 1 gives start 1 and page 2
     * gives start 21, always with count 20. Page 0 would give start -19, since nothing clamps it.
     */
    public static void searchLesson(String keyword, int page, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("searchKey", keyword);
        json.addProperty("start", (page - 1) * PAGE_COUNT_LESSON + 1);
        json.addProperty("count", PAGE_COUNT_LESSON);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/searchContent")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Requests the details of one content item; LessonDetailCallback decodes the reply.
     */
    public static void getLessonDetail(String id, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", id);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getContentDetailInfo")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes content details. It reads resultInfo and contentInfo as separate top-level fields
     * rather than through a Result envelope.
     */
    public static abstract class LessonDetailCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.d(request.urlString(), e);
        }

        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                // getString throws JSONException when the key is missing; that is caught below and
                // only logged, so neither onResult nor onResultError runs.
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    Type contentInfoType = new TypeToken<ContentInfo>(){}.getType();
                    ContentInfo contentInfo = GsonUtil.fromJson(rootObj.getString("contentInfo"), contentInfoType);
                    onResult(contentInfo);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
            }
        }

        public abstract void onResult(ContentInfo contentInfo);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Requests the chapter list of a content item; LessonChapterCallback decodes the reply.
     */
    public static void getLessonChapter(String id, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", id);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getContentChapterDetail")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Same decoding pattern as LessonDetailCallback, with the payload taken from the top-level
     * "chapterList" array.
     */
    public static abstract class LessonChapterCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.d(request.urlString(), e);
        }

        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    Type chapterListType = new TypeToken<List<ChapterInfo>>(){}.getType();
                    List<ChapterInfo> chapterInfos = GsonUtil.fromJson(rootObj.getString("chapterList"), chapterListType);
                    onResult(chapterInfos);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
            }
        }

        public abstract void onResult(List<ChapterInfo> chapterInfos);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Asks for the play address of one chapter of a content item; VideoCallback decodes the reply.
     */
    public static void getVideo(String contentId, String chapterId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", contentId);
        json.addProperty("chapterId", chapterId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getReadURL")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes the play address from the top-level "urlInfo" field. A missing field or malformed
     * reply is only logged, and no callback runs.
     */
    public static abstract class VideoCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.d(request.urlString(), e);
        }

        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    Type urlInfoType = new TypeToken<UrlInfo>(){}.getType();
                    UrlInfo urlInfo = GsonUtil.fromJson(rootObj.getString("urlInfo"), urlInfoType);
                    onResult(urlInfo);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
            }
        }

        public abstract void onResult(UrlInfo urlInfo);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Unlike searchLesson, the page argument goes out unchanged as start. Integer.MAX_VALUE
     * (2147483647) as count asks for the whole list in one reply.
     */
    public static void getMyCollection(int page, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("start", page);
        json.addProperty("count", Integer.MAX_VALUE);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getFavorite")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes favorites from "contentList". A transport failure only logs at debug level.
     */
    public static abstract class MyCollectionCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.d(request.urlString(), e);
        }

        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    Type myCollectionType = new TypeToken<List<ContentInfo>>(){}.getType();
                    List<ContentInfo> myCollection = GsonUtil.fromJson(rootObj.getString("contentList"), myCollectionType);
                    onResult(myCollection);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
                // A malformed reply is reported as an empty list through onResult, not as an
                // error, so the screen shows nothing instead of an error state.
                onResult(new ArrayList<>());
            }
        }

        public abstract void onResult(List<ContentInfo> myCollection);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Adds one content id to favorites.
     */
    public static void addFavorite(String contentId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", contentId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/addFavorite")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    public static void deleteFavorite(String contentId, Callback callback) {
        JsonObject json = new JsonObject();
        // The delete endpoint takes the plural key "contentIds"; a single id string is passed as
        // its value.
        json.addProperty("contentIds", contentId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/deleteFavorite")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Records a content item in the user's reading records, which getMyLesson later lists.
     */
    public static void addMyLesson(String contentId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", contentId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/addUserReadRecord")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Pages reading records with the same start formula as searchLesson: page 2 gives start 21
     * with count 20.
     */
    public static void getMyLesson(int page, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("start", (page - 1) * PAGE_COUNT_LESSON + 1);
        json.addProperty("count", PAGE_COUNT_LESSON);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getUserReadRecords")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes reading records. Each entry of "myContentList" wraps its content under a nested
     * "contentInfo" field.
     */
    public static abstract class MyLessonCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    // The type is a single ContentInfo because each array element is decoded on
                    // its own in the loop below.
                    Type myLessonType = new TypeToken<ContentInfo>(){}.getType();
                    List<ContentInfo> myLesson = new ArrayList<>();
                    JSONArray array = rootObj.getJSONArray("myContentList");
                    for (int i = 0; i < array.length(); i++) {
                        // org.json's getString turns the nested object into its JSON text, which
                        // Gson then parses again.
                        ContentInfo contentInfo = GsonUtil.fromJson(array.getJSONObject(i).getString("contentInfo"), myLessonType);
                        // Entries that decode to null are skipped, so the list can be shorter than
                        // the array.
                        if (contentInfo != null) {
                            myLesson.add(contentInfo);
                        }
                    }
                    onResult(myLesson);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
                // As with favorites, a parse failure becomes an empty result instead of an error.
                onResult(new ArrayList<>());
            }
        }

        public abstract void onResult(List<ContentInfo> myLessons);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    public static void deleteMyLesson(String contentId, Callback callback) {
        JsonObject json = new JsonObject();
        // Uses the same plural "contentIds" key as deleteFavorite, here against reading records.
        json.addProperty("contentIds", contentId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/deleteUserReadRecord")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Binds the pay phone number, sent as "payMsisdn", using the code from getBindPayVerifyCode.
     */
    public static void bindPayPhone(String phoneNumber, String verifyCode, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("verifyCode", verifyCode);
        json.addProperty("payMsisdn", phoneNumber);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/bindPayMsisdn")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * The only request here that calls get() explicitly. It sends no parameters, so the server
     * must identify the user from whatever addToken attaches.
     */
    public static void unbindPayPhone(Callback callback) {
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/unbindPayMsisdn")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .get()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Generic decoder for endpoints whose reply only matters for its status. It ignores the
     * payload and maps the status to onResult or onResultError.
     */
    public static abstract class CMCommonCallback extends CMCallback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.d(request.urlString(), e);
        }

        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<?>>() {}.getType();
            Result<?> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult();
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult();
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Both passwords are encrypted before sending. The path is written with a leading slash,
     * unlike the other interface paths.
     */
    public static void modifyPassword(String oldPassword, String newPassword, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("oldPwd", AESUtil.encryptPassword(oldPassword));
        json.addProperty("newPwd", AESUtil.encryptPassword(newPassword));
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("/interface/changePwd")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Asks for content recommended for one content item; RecommendLessonCallback decodes the
     * reply.
     */
    public static void getRecommendLesson(String contentId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", contentId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getRecommendBooksByContent")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes recommendations element by element from "contentList", dropping entries that decode
     * to null. It does not override onFailure.
     */
    public static abstract class RecommendLessonCallback extends CMCallback {
        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    Type recommendLessonType = new TypeToken<ContentInfo>(){}.getType();
                    List<ContentInfo> recommendLessons = new ArrayList<>();
                    JSONArray array = rootObj.getJSONArray("contentList");
                    for (int i = 0; i < array.length(); i++) {
                        // getString on an array element yields that element's JSON text, which
                        // Gson then decodes into one ContentInfo.
                        ContentInfo contentInfo = GsonUtil.fromJson(array.getString(i), recommendLessonType);
                        if (contentInfo != null) {
                            recommendLessons.add(contentInfo);
                        }
                    }

                    onResult(recommendLessons);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
                // A parse failure is again surfaced as an empty list through onResult.
                onResult(new ArrayList<>());
            }
        }

        public abstract void onResult(List<ContentInfo> recommendLessons);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Creates an order for a content item and chapter. SubmitOrderCallback extracts the order and
     * the subscribeTokenId that purchase needs.
     */
    public static void submitOrder(String contentId, String chapterId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("contentId", contentId);
        json.addProperty("chapterId", chapterId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/submitOrder")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes an order reply; unlike the other client decoders it uses optString throughout, so
     * missing fields do not throw.
     */
    public static abstract class SubmitOrderCallback extends CMCallback {
        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.optString("resultInfo"), resultInfoType);
                // A null resultInfo is treated like success, so onResult can be called with an
                // empty subscribeTokenId and whatever orderInfo decodes to.
                if (resultInfo == null || resultInfo.isResultOK()) {
                    Type orderInfoType = new TypeToken<OrderInfo>(){}.getType();
                    OrderInfo orderInfo = GsonUtil.fromJson(rootObj.optString("orderInfo"), orderInfoType);
                    // Empty string when the field is absent; this value is meant to be handed to
                    // purchase.
                    String subscribeTokenId = rootObj.optString("subscribeTokenId");
                    onResult(subscribeTokenId, orderInfo);
                } else {
                    onResultError(resultInfo);
                }
            } catch (JSONException e) {
                LogUtil.e(strResult, e);
            }
        }

        public abstract void onResult(String subscribeTokenId, OrderInfo orderInfo);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * Pays for an order: orderId goes out as "orderNo", with the pay phone, the subscribeTokenId
     * from SubmitOrderCallback and a verify code.
     */
    public static void purchase(String orderId, String payMsisdn, String subscribeTokenId, String verifyCode, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("orderNo", orderId);
        json.addProperty("payMsisdn", payMsisdn);
        json.addProperty("subscribeTokenId", subscribeTokenId);
        json.addProperty("verifyCode", verifyCode);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/purchase")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Updates the nickname and sex id; both are sent as strings, exactly as given.
     */
    public static void updateUser(String nickName, String sexId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("nickName", nickName);
        json.addProperty("sexId", sexId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/updateUserInfo")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * First page of course comments; -1 is the sentinel that omits the cursor.
     */
    public static void getLessonCommentList(String contentId, Callback callback) {
        getLessonCommentList(contentId, -1, callback);
    }

    public static void getLessonCommentList(String contentId, long cursor, Callback callback) {
        // The content id is sent as the courseId query value, so lesson comments live on the
        // circle server even though lessons come from the client server.
        Uri uri = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("course/comment/list")
                .appendQueryParameter("count", String.valueOf(PAGE_COUNT_COMMENT))
                .appendQueryParameter("courseId", contentId)
                .build();
        if (cursor != -1) {
            uri = uri.buildUpon()
                    .appendQueryParameter("cursor", String.valueOf(cursor))
                    .build();
        }

        Request request = new CMRequestBuilder()
                .url(uri.toString())
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Unlike commentTopic, the course id and text are wrapped in a JSON object here rather than
     * taken from the caller as raw JSON.
     */
    public static void commentLesson(String contentId, String commentContent, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("courseId", contentId);
        json.addProperty("content", commentContent);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("course/comment/create")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Deletes a course comment with a body-less POST.
     */
    public static void deleteLessonComment(long commentId, Callback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("course/comment/delete")
                .appendQueryParameter("commentId", String.valueOf(commentId))
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(null)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Fetches a user profile from the circle server by string id.
     */
    public static void getUser(String userId, Callback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("user/infoById")
                .appendQueryParameter("userId", userId)
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Asks for a class with start 1 and count 1, a single entry.
     */
    public static void getLessonCategory(String classId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("classId", classId);
        json.addProperty("start", 1);
        json.addProperty("count", 1);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getContentClass")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * An empty, null or "-1" subClassId leaves the field out. Otherwise it matches the overload
     * above, but with count 20.
     */
    public static void getLessonCategory(String classId, String subClassId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("classId", classId);
        if (!TextUtils.isEmpty(subClassId) && !"-1".equals(subClassId)) {
            json.addProperty("subClassId", subClassId);
        }
        json.addProperty("count", 20);
        json.addProperty("start", 1);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getContentClass")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Pages content by class, with optional second- and third-level class and charge filters; "-1"
     * in any of them means no filter for that field.
     */
    public static void getCategoryContent(int page, String classId, String subClassId, String thirdClassId, String isCharge, Callback callback) {
        // Cancels requests still pending under the same tag first, so when filters change quickly
        // an older page cannot arrive after the new one.
        OkHttpUtil.cancel("categoryContent");
        JsonObject json = new JsonObject();
        json.addProperty("classId", classId);
        // Only the literal "-1" skips a filter; unlike getLessonCategory there is no empty-string
        // check here.
        if (!"-1".equals(subClassId)) {
            json.addProperty("secondLevelClassId", subClassId);
        }
        if (!"-1".equals(thirdClassId)) {
            json.addProperty("thirdLevelClassId", thirdClassId);
        }
        if (!"-1".equals(isCharge)) {
            json.addProperty("isCharge", isCharge);
        }
        // Same 1-based paging as searchLesson: page 4 gives start 61, count 20.
        json.addProperty("start", (page - 1) * PAGE_COUNT_LESSON + 1);
        json.addProperty("count", PAGE_COUNT_LESSON);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getContentListByClass")
                .build().toString();

        // The tag set on this request is what the cancel call at the top of the method matches.
        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .tag("categoryContent")
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Requests hot search keywords for one class.
     */
    public static void getHotKeywords(String classId, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("classId", classId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getHotKeywords")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Always asks for a 720x1280 start-up image, whatever the device's screen size.
     */
    public static void getStartupAD(Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("width", 720);
        json.addProperty("height", 1280);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getStartUpScreen")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Plain concatenation: "img/a.jpg" becomes the client base plus "/img/a.jpg". A value that
     * already starts with "/" yields a double slash, and an absolute URL is not detected.
     */
    public static String getPicUrl(String picUrl) {
        return HUAWEI_SERVER + "/" + picUrl;
    }

    /**
     * Looks up the circle attached to a content item; LessonGroupCallback decodes a Result holding
     * a single Group.
     */
    public static void getLessonGroup(String contentId, Callback callback) {
        String url = Uri.parse(GROUP_SERVER).buildUpon()
                .appendEncodedPath("circle/info")
                .appendQueryParameter("contentId", contentId)
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes one Group. It does not override onFailure, so transport errors take CMCallback's
     * handling.
     */
    public static abstract class LessonGroupCallback extends CMCallback {
        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<Group>>() {}.getType();
            Result<Group> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult());
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(Group group);
        public abstract void onResultError(ResultInfo resultInfo);
    }

    /**
     * A GET that reports the installed version name as "currentVersion" and leaves the comparison
     * to the server.
     */
    public static void checkUpdate(Callback callback) {
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/checkUpdate")
                .appendQueryParameter("currentVersion", PackageUtil.getVersionName())
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes update info. It catches every Exception, not only JSONException, so any failure here
     * is logged and no callback runs.
     */
    public static abstract class CheckUpdateCallback extends CMCallback {
        @Override
        public void onResponse(String strResult) {
            try {
                JSONObject rootObj = new JSONObject(strResult);
                Type resultInfoType = new TypeToken<ResultInfo>(){}.getType();
                ResultInfo resultInfo = GsonUtil.fromJson(rootObj.getString("resultInfo"), resultInfoType);
                if (resultInfo.isResultOK()) {
                    Type clientVersionInfoType = new TypeToken<ClientVersionInfo>(){}.getType();
                    ClientVersionInfo clientVersionInfo = GsonUtil.fromJson(rootObj.getString("clientVersionInfo"), clientVersionInfoType);
                    onResult(clientVersionInfo);
                } else {
                    onResultError(resultInfo);
                }
            } catch (Exception e) {
                LogUtil.e(strResult, e);
            }
        }

        public abstract void onResult(ClientVersionInfo clientVersionInfo);
        public abstract void onResultError(ResultInfo resultInfo);
    }


    /**
     * Requests every consumption record: start goes out as the JSON string "1", while count is the
     * number 2147483647.
     */
    public static void getMyConsumption(Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("start", "1");
        json.addProperty("count", Integer.MAX_VALUE);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        String url = Uri.parse(HUAWEI_SERVER).buildUpon()
                .appendEncodedPath("interface/getConsumeRecords")
                .build().toString();

        Request request = new CMRequestBuilder()
                .url(url)
                .post(body)
                .addToken()
                .build();

        OkHttpUtil.enqueue(request, callback);
    }

    /**
     * Decodes course comments. Unlike the other list callbacks, it reports the server's totalCount
     * instead of a last-page flag, so the caller decides when paging ends.
     */
    public static abstract class LessonCommentListCallback extends CMCallback {
        @Override
        public void onResponse(String strResult) {
            Type type = new TypeToken<Result<ResultList<List<CourseComment>>>>() {}.getType();
            Result<ResultList<List<CourseComment>>> result = GsonUtil.fromJson(strResult, type);
            if (result.getResultInfo().isResultOK()) {
                onResult(result.getResult().getList(), result.getResult().getTotalCount());
            } else {
                onResultError(result.getResultInfo());
            }
        }

        public abstract void onResult(List<CourseComment> courseComments, int totalCount);
        public abstract void onResultError(ResultInfo resultInfo);
    }
}
