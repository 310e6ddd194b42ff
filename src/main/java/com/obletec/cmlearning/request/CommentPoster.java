/*
 * Sends a user's comment. Each post() call saves it to the local database, marks it as posting in
 * a static map keyed by its topic id, and posts a CommentPostStateEvent. Pictures without an id
 * are uploaded one per call, and each upload callback calls post() again, so commentTopic runs
 * only once every remaining picture has an id. Whenever a send ends, by an upload failure, a
 * request failure or any server reply, the posting mark is cleared and a new state event follows;
 * a server reply also removes the database row.
 */
package com.obletec.cmlearning.request;

import android.text.TextUtils;

import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Pic;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.CommentPostStateEvent;
import com.obletec.cmlearning.event.TopicCommentEvent;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 发送Comment逻辑类
 */
public class CommentPoster {

    /**
     * 正在发送的Comment，以Topic的id为键
     */
    private static final HashMap<Long, Comment> mPostingComments = new HashMap<>();

    private Comment mComment;

    public CommentPoster(Comment comment) {
        this.mComment = comment;
    }

    public void post() {
        // 保存到本地数据库
        CMSqliteManager.getInstance().insertOrUpdateComment(mComment);

        // 加入到正在发送的Map中，表示正在发送
        addToPosting(mComment);

        // 发布事件
        CommentPostStateEvent commentPostStateEvent = new CommentPostStateEvent();
        EventBus.getDefault().post(commentPostStateEvent);

        // 上传图片
        if (mComment.getPicList() != null && mComment.getPicList().size() != 0) {
            // For example, with three pictures lacking ids, post() runs four times (three uploads,
            // then commentTopic), saving the comment and posting a state event each time.
            for (final Pic pic : mComment.getPicList()) {
                if (TextUtils.isEmpty(pic.getId())) {
                    CMRequestManager.uploadPic("comment", pic.getUrl(), new CMRequestManager.UploadPicCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            super.onFailure(request, e);

                            LogUtil.d(request.urlString(), e);
                            deleteFromPosting(mComment);
                            CommentPostStateEvent commentPostStateEvent = new CommentPostStateEvent();
                            EventBus.getDefault().post(commentPostStateEvent);
                        }

                        @Override
                        public void onResult(String id) {
                            // With the id set and the url cleared, the next post() skips this
                            // picture and moves to the next one without an id.
                            pic.setId(id);
                            pic.setUrl(null);
                            CommentPoster.this.post();
                        }

                        @Override
                        public void onResultError(Result.ResultInfo resultInfo) {
                            // A rejected picture is dropped from the comment rather than failing
                            // the whole send.
                            mComment.getPicList().remove(pic);
                            CommentPoster.this.post();
                        }

                    });
                    // Returning here ends the loop, so only one upload is in flight, and the list
                    // is no longer being iterated when onResultError later removes the picture.
                    return;
                }
            }
        }
        CMRequestManager.commentTopic(mComment.getTopicId(),
                GsonUtil.toJson(mComment),
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // 将任务重新置为未发送状态
                        deleteFromPosting(mComment);
                        CommentPostStateEvent commentPostStateEvent = new CommentPostStateEvent();
                        EventBus.getDefault().post(commentPostStateEvent);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        String res = response.body().string();
                        LogUtil.d(response.request().urlString(), res);

                        Type type = new TypeToken<Result<Comment>>() {
                        }.getType();
                        // On OK, the server's comment goes out in a TopicCommentEvent. Either
                        // branch clears the posting mark and deletes the local row, and a state
                        // event follows.
                        Result<Comment> result = GsonUtil.fromJson(res, type);

                        // 发送成功
                        if (result.getResultInfo().isResultOK()) {
                            deleteFromPosting(mComment);

                            // 发布评论成功事件
                            TopicCommentEvent event = new TopicCommentEvent(result.getResult());
                            EventBus.getDefault().post(event);

                            // 删除数据库中的记录
                            CMSqliteManager.getInstance().deleteComment(mComment);
                        } else {
                            // 将任务重新置为未发送状态
                            deleteFromPosting(mComment);

                            // 删除数据库中的记录
                            CMSqliteManager.getInstance().deleteComment(mComment);
                        }

                        CommentPostStateEvent event = new CommentPostStateEvent();
                        EventBus.getDefault().post(event);
                    }
                });
    }

    /**
     * Keyed by topic id, so at most one comment per topic is marked. A second comment on the same
     * topic replaces the entry, and either one finishing clears the mark.
     */
    public static boolean isPosting(Comment comment) {
        return mPostingComments.containsKey(comment.getTopicId());
    }

    public static void addToPosting(Comment comment) {
        mPostingComments.put(comment.getTopicId(), comment);
    }

    public static void deleteFromPosting(Comment comment) {
        mPostingComments.remove(comment.getTopicId());
    }
}
