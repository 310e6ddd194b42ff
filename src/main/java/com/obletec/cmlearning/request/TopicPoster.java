/*
 * Sends a new topic to its circle. Each post() call saves the topic locally, marks it as posting
 * by topic id, and posts a TopicPostStateEvent. Pictures without an id are uploaded one per call,
 * each upload callback calls post() again, and createTopic runs once none remain. A failed upload
 * or request clears the mark and posts a state event. A server reply clears the mark, deletes the
 * local row, and posts PostTopicEvent on success or TopicDeleteEvent otherwise, with no further
 * state event.
 */
package com.obletec.cmlearning.request;

import android.text.TextUtils;

import com.obletec.cmlearning.bean.Pic;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.PostTopicEvent;
import com.obletec.cmlearning.event.TopicDeleteEvent;
import com.obletec.cmlearning.event.TopicPostStateEvent;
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
 * 发送Topic逻辑类
 */
public class TopicPoster {
    public final static String TAG = TopicPoster.class.getSimpleName();
    /**
     * 正在发送的Topic
     */
    private static final HashMap<Long, Topic> mPostingTopics = new HashMap<>();

    private Topic mTopic;

    public TopicPoster(Topic topic) {
        this.mTopic = topic;
    }

    public void post() {
        // 保存到本地数据库
        CMSqliteManager.getInstance().insertOrUpdateTopic(mTopic);

        // 加入到正在发送的Map中，表示正在发送
        addToPosting(mTopic);

        // 发布事件
        TopicPostStateEvent topicPostStateEvent = new TopicPostStateEvent();
        EventBus.getDefault().post(topicPostStateEvent);

        if (mTopic.getPicList() != null && mTopic.getPicList().size() != 0) {
            for (final Pic pic : mTopic.getPicList()) {
                // Only the first picture with an empty id is handled per call. The return below
                // stops the loop before the callback can modify the list.
                if (TextUtils.isEmpty(pic.getId())) {
                    CMRequestManager.uploadPic("topic", pic.getUrl(), new CMRequestManager.UploadPicCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            super.onFailure(request, e);

                            LogUtil.d(request.urlString(), e);
                            deleteFromPosting(mTopic);
                            TopicPostStateEvent postEvent = new TopicPostStateEvent();
                            EventBus.getDefault().post(postEvent);
                        }

                        @Override
                        public void onResult(String id) {
                            pic.setId(id);
                            // Clearing the url after storing the id leaves the picture marked as
                            // uploaded, so the next post() moves on to the following one.
                            pic.setUrl(null);
                            TopicPoster.this.post();
                        }

                        @Override
                        public void onResultError(Result.ResultInfo resultInfo) {
                            // A rejected picture is removed and the send continues without it.
                            mTopic.getPicList().remove(pic);
                            TopicPoster.this.post();
                        }

                    });
                    return;
                }
            }
        }

        // getCircleId picks the target circle. The topic goes as JSON in its current state,
        // including the picture ids set above.
        CMRequestManager.createTopic(mTopic.getCircleId(), GsonUtil.toJson(mTopic), new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // 将任务重新置为未发送状态
                LogUtil.d(request.urlString(), e);
                deleteFromPosting(mTopic);
                TopicPostStateEvent topicPostStateEvent = new TopicPostStateEvent();
                EventBus.getDefault().post(topicPostStateEvent);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read once and used both for the log and for the parse.
                String res = response.body().string();
                LogUtil.d(TAG, res);

                Type type = new TypeToken<Result<Topic>>() {
                }.getType();
                Result<Topic> result = GsonUtil.fromJson(res, type);

                // 发送成功
                if (result.getResultInfo().isResultOK()) {
                    deleteFromPosting(mTopic);
                    PostTopicEvent event = new PostTopicEvent();
                    // fakeTopic is the local topic that was saved and sent, and topic is the copy
                    // parsed from the reply, so subscribers receive both.
                    event.setFakeTopic(mTopic);
                    event.setTopic(result.getResult());
                    // 发布发送成功事件
                    EventBus.getDefault().post(event);

                    // 删除数据库中的记录
                    CMSqliteManager.getInstance().deleteTopic(mTopic);
                } else {
                    // 将任务重新置为未发送状态
                    deleteFromPosting(mTopic);
                    // 删除数据库中的记录
                    CMSqliteManager.getInstance().deleteTopic(mTopic);

                    // 发布删除事件
                    TopicDeleteEvent event = new TopicDeleteEvent(mTopic);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }


    /**
     * Keyed by getId of the local topic, so isPosting on another Topic object with the same id
     * also reports true.
     */
    public static boolean isPosting(Topic topic) {
        return mPostingTopics.containsKey(topic.getId());
    }

    public static void addToPosting(Topic topic) {
        mPostingTopics.put(topic.getId(), topic);
    }

    public static void deleteFromPosting(Topic topic) {
        mPostingTopics.remove(topic.getId());
    }
}
