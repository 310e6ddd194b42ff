/*
 * Shows one topic as a list header with its comments below, loads both from the server, and keeps
 * them current through EventBus events. onCreate registers for events, reads the Topic extra into
 * mTopic, builds the views and adapter, then initData draws the header and requests the full topic
 * and the first page of comments. initTopic redraws the header from mTopic and is called again
 * after every change: a server reply, a like, a comment added or removed, or a change in a pending
 * local comment's send state. Comments written here go through CommentPoster, and a pending copy
 * kept in the local SQLite store drives the resend button. Pulling from the bottom fetches the
 * next page using the last loaded comment's cursor.
 */
package com.obletec.cmlearning.ui.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.CommentDeleteEvent;
import com.obletec.cmlearning.event.CommentPostStateEvent;
import com.obletec.cmlearning.event.ReplyCommentEvent;
import com.obletec.cmlearning.event.ReplyDeleteEvent;
import com.obletec.cmlearning.event.TopicCommentEvent;
import com.obletec.cmlearning.event.TopicDeleteEvent;
import com.obletec.cmlearning.event.TopicLikeEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.CommentPoster;
import com.obletec.cmlearning.ui.PictureViewerActivity;
import com.obletec.cmlearning.ui.PosterActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.DateFormatUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 话题详情界面(话题和话题评论列表)
 */
public class TopicDetailActivity extends AbstractActivity {
    public static final String TAG = TopicDetailActivity.class.getSimpleName();

    /**
     * The topic on screen. It is replaced by the server copy in initData, changed in place by the
     * like, comment and delete event handlers, and read by initTopic and every request made here.
     */
    private Topic mTopic;

    private RelativeLayout mRlytImage;
    private ImageView mIvAvatar, mIvImage1, mIvImage2, mIvImage3;
    private TextView mTvTime, mTvContent, mTvName, mTvImageCount;
    private Button mBtnLike, mBtnComment;
    /**
     * Shows the send state of a pending local comment on this topic; initTopic sets its look and
     * click action.
     */
    private Button mBtnResend;

    /**
     * Opens the report/delete action dialog.
     */
    private Button mBtnMore;

    private EditText mEtCommentInput;
    private Button mBtnSend;
    /**
     * Opens PosterActivity to write a comment for this topic.
     */
    private ImageButton mIbtnMore;

    private ListView mLvTopicDetail;
    /**
     * Also serves as the list's item click listener, so it must exist before initUI wires the
     * ListView.
     */
    private TopicCommentAdapter mTopicCommentAdapter;
    /**
     * Only bottom pulls are handled; getCommentList also uses its spinner while the first page
     * loads.
     */
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private ImageButton mIbtnBack;

    /**
     * 跳转到话题详情Activity
     *
     * @param context
     * @param topic
     */
    public static void showTopicDetailActivity(Context context, Topic topic) {
        // The extra key is Topic's simple class name, the same key initExtra reads;
        // getSerializableExtra is used there, so Topic must be Serializable.
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(Topic.class.getSimpleName(), topic);
        context.startActivity(intent);
    }

    /**
     * 跳转到话题详情Activity
     *
     * @param context
     * @param topicId
     */
    public static void showTopicDetailActivity(Context context, long topicId) {
        // Only the id is known here; initData fetches the rest, and initTopic draws the header
        // only once the topic has an owner.
        Topic topic = new Topic();
        topic.setId(topicId);
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(Topic.class.getSimpleName(), topic);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);

        // Registration comes before initData so events posted while loading reach the
        // onEventMainThread handlers; onDestroy undoes it.
        EventBus.getDefault().register(this);

        // Order matters: initExtra sets mTopic and initUI creates the views and adapter, and
        // initData needs both.
        initExtra();
        initUI();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without this the bus keeps a reference to the destroyed activity and keeps calling its
        // handlers.
        EventBus.getDefault().unregister(this);
    }

    private void initExtra() {
        // Both launchers set this extra, and initData reads mTopic.getId() at once, so the
        // activity must be started with it.
        mTopic = (Topic) getIntent().getSerializableExtra(Topic.class.getSimpleName());

    }

    private void initData() {
        // Draws the header from the intent's copy first, so a full Topic appears before the
        // network reply arrives.
        initTopic();

        // 获取话题
        CMRequestManager.getTopic(mTopic.getId(), new CMRequestManager.TopicCallback() {
            @Override
            public void onResult(final Topic topic) {
                // The callback may run off the UI thread, so view work is posted back to it. A
                // null topic closes the screen; otherwise the fresh copy replaces mTopic and the
                // header is redrawn.
                TopicDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (topic == null) {
                            finish();
                        } else {
                            mTopic = topic;
                            initTopic();
                        }
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                // A failed fetch shows the server message and closes the screen.
                UIUtils.showLongToast(resultInfo.getResultMsg());
                finish();
            }
        });

        // 获取话题评论列表
        getCommentList();
    }

    /**
     * 获取话题评论列表
     */
    private void getCommentList() {
        // Called both from initData and from the TopicCommentEvent handler; runOnUiThread runs at
        // once when already on the UI thread.
        TopicDetailActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipyRefreshLayout.setRefreshing(true);
            }
        });
        // Requests the first page with no cursor; isAll is not used here or in the load-more
        // callback.
        CMRequestManager.getCommentList(mTopic.getId(), new CMRequestManager.CommentListCallback() {

            @Override
            public void onResult(final List<Comment> arrayList, final boolean isAll) {
                TopicDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The returned list becomes the adapter's backing list, so later load-more
                        // pages are appended into that same object.
                        mTopicCommentAdapter.setComments(arrayList);
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResultError(final Result.ResultInfo resultInfo) {
                TopicDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipyRefreshLayout.setRefreshing(false);
                        UIUtils.showLongToast(resultInfo.getResultMsg());
                    }
                });
            }
        });
    }

    /**
     * 评论发布状态改变事件
     *
     * @param commentPostStateEvent
     */
    public void onEventMainThread(CommentPostStateEvent commentPostStateEvent) {
        // Only the header is redrawn, which rereads the pending comment so the resend button
        // matches its current state.
        initTopic();
    }

    /**
     * 显示虚拟评论对话框(重新发送|删除)
     * @param comment
     */
    private void showFakeCommentDialog(final Comment comment) {
        // Item order matters: index 0 is resend and index 1 is delete, as checked in onClick.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setItems(new String[]{UIUtils.getString(R.string.resend), UIUtils.getString(R.string.delete)},
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // 重新发送
                    CommentPoster commentPoster = new CommentPoster(comment);
                    // Retries the same stored comment with a new CommentPoster.
                    commentPoster.post();
                } else if (which == 1) {
                    // 删除虚拟评论
                    CMSqliteManager.getInstance().deleteComment(comment);
                    CommentPostStateEvent commentPostStateEvent = new CommentPostStateEvent();
                    EventBus.getDefault().post(commentPostStateEvent);
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * 初始化话题
     */
    private void initTopic() {
        // The header is filled only when an owner is known; otherwise the views keep their current
        // state.
        if (mTopic.getOwner() != null) {
            // 显示发送状态
            final Comment fakeComment = CMSqliteManager.getInstance().getFakeComment(mTopic.getId());
            if (fakeComment != null) {
                // 该虚拟评论未发送或正在发送,显示发送状态Button
                mBtnResend.setVisibility(View.VISIBLE);
                // While posting, the button shows "sending" and its listener is cleared so a tap
                // does nothing. Otherwise it shows a warning icon, and a tap offers resend or
                // delete for that comment.
                if (CommentPoster.isPosting(fakeComment)) {
                    mBtnResend.setBackgroundResource(R.drawable.ic_state_bg);
                    mBtnResend.setText(R.string.sending);
                    mBtnResend.setOnClickListener(null);
                } else {
                    mBtnResend.setBackgroundResource(R.drawable.ic_warning);
                    mBtnResend.setText(null);
                    mBtnResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFakeCommentDialog(fakeComment);
                        }
                    });
                }
            } else {
                // 已发送
                mBtnResend.setVisibility(View.GONE);
            }

            CMImageLoadUtil.displayAvatar(mTopic.getOwner(), mIvAvatar);
            mTvName.setText(mTopic.getOwner().getNickname());
            mTvTime.setText(DateFormatUtil.getTopicTime(mTopic.getPublishTime()));
            if (TextUtils.isEmpty(mTopic.getContent())) {
                mTvContent.setVisibility(View.GONE);
            } else {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(mTopic.getContent());
            }
            // Zero likes shows the like label instead of a number; 3 likes shows "3".
            if (mTopic.getLikeCount() > 0) {
                mBtnLike.setText(String.valueOf(mTopic.getLikeCount()));
            } else {
                mBtnLike.setText(R.string.like);
            }
            // The heart icon follows the liked flag, which the TopicLikeEvent handler updates.
            if (mTopic.isLiked()) {
                mBtnLike.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getDrawable(R.drawable.ic_topic_heart_pressed), null, null, null);
            } else {
                mBtnLike.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getDrawable(R.drawable.ic_topic_heart_nor), null, null, null);
            }
            // The comment count is always shown as a number, including 0.
            mBtnComment.setText(String.valueOf(mTopic.getCommentCount()));
            // Picture
            if (mTopic.getPicList().size() < 1) {
                mRlytImage.setVisibility(View.GONE);
            } else {
                mRlytImage.setVisibility(View.VISIBLE);
                CMImageLoadUtil.displayImage(mTopic.getPicList().get(0).getThumbUrl(), mIvImage1);
                mIvImage1.setVisibility(View.VISIBLE);
                mIvImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads mTopic when tapped, so it uses the latest topic even
                        // after initData replaces it. Thumbnails pass positions 1, 2 and 3.
                        PictureViewerActivity.showPictureViewActivity(mContext, mTopic.getPicList(), 1);
                    }
                });
                if (mTopic.getPicList().size() > 1) {
                    CMImageLoadUtil.displayImage(mTopic.getPicList().get(1).getThumbUrl(), mIvImage2);
                    mIvImage2.setVisibility(View.VISIBLE);
                    mIvImage2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PictureViewerActivity.showPictureViewActivity(mContext, mTopic.getPicList(), 2);
                        }
                    });
                } else {
                    mIvImage2.setVisibility(View.INVISIBLE);
                }
                if (mTopic.getPicList().size() > 2) {
                    CMImageLoadUtil.displayImage(mTopic.getPicList().get(2).getThumbUrl(), mIvImage3);
                    mIvImage3.setVisibility(View.VISIBLE);
                    mIvImage3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PictureViewerActivity.showPictureViewActivity(mContext, mTopic.getPicList(), 3);
                        }
                    });
                } else {
                    mIvImage3.setVisibility(View.INVISIBLE);
                }
                if (mTopic.getPicList().size() > 3) {
                    mTvImageCount.setVisibility(View.VISIBLE);
                    mTvImageCount.setText(String.format(UIUtils.getString(R.string.total_image_count), mTopic.getPicList().size()));
                } else {
                    mTvImageCount.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initUI() {

        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnMore = (Button) findViewById(R.id.btn_more);
        mBtnMore.setOnClickListener(mOnClickListener);
        // The header reuses the topic list row layout, so the same view ids are looked up in it.
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.listitem_topic, null);
        mIvAvatar = (ImageView) headerView.findViewById(R.id.iv_operator_avatar);
        mTvName = (TextView) headerView.findViewById(R.id.tv_name);
        mTvTime = (TextView) headerView.findViewById(R.id.tv_time);
        mTvContent = (TextView) headerView.findViewById(R.id.tv_content);
        mBtnLike = (Button) headerView.findViewById(R.id.btn_like);
        mBtnComment = (Button) headerView.findViewById(R.id.btn_comment);
        mBtnLike.setOnClickListener(mOnClickListener);
        mBtnComment.setOnClickListener(mOnClickListener);
        mRlytImage = (RelativeLayout) headerView.findViewById(R.id.rlyt_image);
        mIvImage1 = (ImageView) headerView.findViewById(R.id.iv_image1);
        mIvImage2 = (ImageView) headerView.findViewById(R.id.iv_image2);
        mIvImage3 = (ImageView) headerView.findViewById(R.id.iv_image3);
        // Thumbnails are square, one third of the screen width minus 16dp. On a 1080px screen
        // where dip2px(16) gives 48, each side is (1080 - 48) / 3 = 344px.
        int imageWidth = (getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(16.0f)) / 3;
        mIvImage1.getLayoutParams().width = imageWidth;
        mIvImage1.getLayoutParams().height = imageWidth;
        mIvImage2.getLayoutParams().width = imageWidth;
        mIvImage2.getLayoutParams().height = imageWidth;
        mIvImage3.getLayoutParams().width = imageWidth;
        mIvImage3.getLayoutParams().height = imageWidth;
        mTvImageCount = (TextView) headerView.findViewById(R.id.tv_image_count);
        // The resend button sits inside the header, so initTopic controls it together with the
        // rest of the topic.
        mBtnResend = (Button) headerView.findViewById(R.id.btn_resend);
        mLvTopicDetail = (ListView) findViewById(R.id.lv_topic_detail);
        // The header is added before setAdapter and takes list position 0, which is why
        // onItemClick subtracts the header count.
        mLvTopicDetail.addHeaderView(headerView);
        mTopicCommentAdapter = new TopicCommentAdapter();
        mLvTopicDetail.setAdapter(mTopicCommentAdapter);
        mLvTopicDetail.setOnItemClickListener(mTopicCommentAdapter);
        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        // Only pulls from the bottom start a refresh, used here to load more; the TOP branch below
        // does nothing.
        mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.BOTTOM) {
                    // Asks for the page after the last loaded comment; getItemCursor returns -1
                    // when the list is empty.
                    CMRequestManager.getCommentList(mTopic.getId(),
                            mTopicCommentAdapter.getItemCursor(), new CMRequestManager.CommentListCallback() {

                        @Override
                        public void onResult(final List<Comment> arrayList, final boolean isAll) {
                            TopicDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Appends the page rather than replacing the list, then stops
                                    // the spinner.
                                    mTopicCommentAdapter.addComments(arrayList);
                                    mSwipyRefreshLayout.setRefreshing(false);
                                }
                            });
                        }

                        @Override
                        public void onResultError(final Result.ResultInfo resultInfo) {
                            TopicDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the loaded comments stay as they are; only the
                                    // spinner stops and the server message shows.
                                    mSwipyRefreshLayout.setRefreshing(false);
                                    UIUtils.showLongToast(resultInfo.getResultMsg());
                                }
                            });

                        }
                    });
                } else if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {
                }
            }
        });

        // Bottom input bar: the send button posts the typed text, the more button opens the full
        // comment editor.
        mEtCommentInput = (EditText) findViewById(R.id.et_comment_input);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(mOnClickListener);
        mIbtnMore = (ImageButton) findViewById(R.id.ibtn_comment_more);
        mIbtnMore.setOnClickListener(mOnClickListener);
    }

    /**
     * Holds the comment rows under the header and opens a comment's detail screen when its row is
     * tapped.
     */
    class TopicCommentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Starts as an empty ArrayList, but setComments swaps in the list the server callback
         * returns. addComment and addComments change it in place, so that list must be mutable.
         */
        private List<Comment> mComments = new ArrayList<Comment>();

        public void setComments(List<Comment> comments) {
            mComments = comments;
            notifyDataSetChanged();
        }

        /**
         * Appends one comment at the end of the list and refreshes the rows.
         */
        public void addComment(Comment comment) {
            mComments.add(comment);
            notifyDataSetChanged();
        }

        /**
         * Matches by id and removes only the first match; if nothing matches, the list is
         * unchanged but the rows still refresh.
         */
        public void deleteComment(Comment comment) {
            Iterator<Comment> iterator = mComments.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == comment.getId()) {
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Adds a whole page after the rows already loaded.
         */
        public void addComments(List<Comment> comments) {
            mComments.addAll(comments);
            notifyDataSetChanged();
        }

        /**
         * The paging cursor is that of the last loaded comment, or -1 when nothing is loaded; with
         * 20 comments it is the 20th comment's cursor.
         */
        public long getItemCursor() {
            return mComments.size() == 0 ? -1 : mComments.get(mComments.size() - 1).getItemCursor();
        }

        /**
         * Adds count to the reply total of the first comment with this id; the event handlers pass
         * +1 for a new reply and -1 for a deleted one. An id not in the list changes nothing.
         */
        public void updateCommentReply(long commentId, int count) {
            for (Comment comment : mComments) {
                if (comment.getId() == commentId) {
                    comment.setReplyCount(comment.getReplyCount() + count);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mComments.size();
        }

        @Override
        public Comment getItem(int position) {
            return mComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0; onItemClick works from the position, not this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: child views are found once per new row and cached in a ViewHolder
            // stored as the row's tag.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_topic_comment, null);
                viewHolder = new ViewHolder();
                viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_operator_avatar);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.rlytImage = (RelativeLayout) convertView.findViewById(R.id.rlyt_image);
                viewHolder.ivImage1 = (ImageView) convertView.findViewById(R.id.iv_image1);
                viewHolder.ivImage2 = (ImageView) convertView.findViewById(R.id.iv_image2);
                viewHolder.ivImage3 = (ImageView) convertView.findViewById(R.id.iv_image3);
                // Same square-thumbnail size rule as the header: one third of the screen width
                // minus 16dp.
                int imageWidth = (getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(16.0f)) / 3;
                viewHolder.ivImage1.getLayoutParams().width = imageWidth;
                viewHolder.ivImage1.getLayoutParams().height = imageWidth;
                viewHolder.ivImage2.getLayoutParams().width = imageWidth;
                viewHolder.ivImage2.getLayoutParams().height = imageWidth;
                viewHolder.ivImage3.getLayoutParams().width = imageWidth;
                viewHolder.ivImage3.getLayoutParams().height = imageWidth;
                viewHolder.tvImageCount = (TextView) convertView.findViewById(R.id.tv_image_count);
                viewHolder.tvReplyCount = (TextView) convertView.findViewById(R.id.tv_reply_count);
                viewHolder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Every field and listener is set on each bind, because a recycled row still holds the
            // previous comment's values.
            final Comment comment = getItem(position);
            CMImageLoadUtil.displayAvatar(comment.getOwner(), viewHolder.ivAvatar);
            viewHolder.tvName.setText(comment.getOwner().getNickname());
            viewHolder.tvTime.setText(DateFormatUtil.getTopicTime(comment.getPublishTime()));
            // The reply count line appears only when there is at least one reply.
            if (comment.getReplyCount() > 0) {
                viewHolder.tvReplyCount.setVisibility(View.VISIBLE);
                viewHolder.tvReplyCount.setText(String.format(getString(R.string.total_reply_count), comment.getReplyCount()));
            } else {
                viewHolder.tvReplyCount.setVisibility(View.GONE);
            }
            // The delete link appears only for comments the server marks as deletable, and its
            // listener captures this row's comment.
            if (comment.isCanDelete()) {
                viewHolder.tvDelete.setVisibility(View.VISIBLE);
                viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteCommentDialog(comment);
                    }
                });
            } else {
                viewHolder.tvDelete.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(comment.getContent())) {
                viewHolder.tvContent.setVisibility(View.GONE);
            } else {
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setText(comment.getContent());
            }
            // Picture
            if (comment.getPicList().size() < 1) {
                viewHolder.rlytImage.setVisibility(View.GONE);
            } else {
                viewHolder.rlytImage.setVisibility(View.VISIBLE);
                CMImageLoadUtil.displayImage(comment.getPicList().get(0).getThumbUrl(), viewHolder.ivImage1);
                viewHolder.ivImage1.setVisibility(View.VISIBLE);
                viewHolder.ivImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PictureViewerActivity.showPictureViewActivity(mContext, comment.getPicList(), 1);
                    }
                });
                if (comment.getPicList().size() > 1) {
                    CMImageLoadUtil.displayImage(comment.getPicList().get(1).getThumbUrl(), viewHolder.ivImage2);
                    viewHolder.ivImage2.setVisibility(View.VISIBLE);
                    viewHolder.ivImage2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PictureViewerActivity.showPictureViewActivity(mContext, comment.getPicList(), 2);
                        }
                    });
                } else {
                    viewHolder.ivImage2.setVisibility(View.INVISIBLE);
                }
                if (comment.getPicList().size() > 2) {
                    CMImageLoadUtil.displayImage(comment.getPicList().get(2).getThumbUrl(), viewHolder.ivImage3);
                    viewHolder.ivImage3.setVisibility(View.VISIBLE);
                    // Set on every bind: a recycled row would otherwise open another comment's pictures.
                    viewHolder.ivImage3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PictureViewerActivity.showPictureViewActivity(mContext, comment.getPicList(), 3);
                        }
                    });
                } else {
                    viewHolder.ivImage3.setVisibility(View.INVISIBLE);
                }
                if (comment.getPicList().size() > 3) {
                    viewHolder.tvImageCount.setVisibility(View.VISIBLE);
                    viewHolder.tvImageCount.setText(String.format(UIUtils.getString(R.string.total_image_count), comment.getPicList().size()));
                } else {
                    viewHolder.tvImageCount.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions include header rows. With one header, position 3 opens comment index 2,
            // and a tap on the header is ignored.
            if (position >= mLvTopicDetail.getHeaderViewsCount()) {
                CommentDetailActivity.showCommentDetailActivity(mContext, getItem(position - mLvTopicDetail.getHeaderViewsCount()));
            }
        }

        /**
         * Caches a comment row's child views so getView does not look them up again on each bind.
         */
        class ViewHolder {
            ImageView ivAvatar, ivImage1, ivImage2, ivImage3;
            TextView tvName, tvTime, tvContent, tvImageCount, tvReplyCount, tvDelete;
            RelativeLayout rlytImage;
        }
    }

    /**
     * Opens the action dialog shown by the header's more button.
     */
    private void showActionDialog() {
        // Report is always offered and delete only when the topic allows it, so the list may hold
        // one or two items.
        final List<String> actionList = new ArrayList<String>();
        actionList.add(UIUtils.getString(R.string.report));
        if (mTopic.isCanDelete()) {
            actionList.add(UIUtils.getString(R.string.delete));
        }
        final String[] actionArray = new String[actionList.size()];
        actionList.toArray(actionArray);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setItems(actionArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picks the action by label text, not by index, because the item count depends on
                // isCanDelete.
                if (UIUtils.getString(R.string.delete).equals(actionArray[which])) {
                    // 删除话题
                    showDeleteTopicDialog();
                } else if (UIUtils.getString(R.string.report).equals(actionArray[which])) {
                    // 举报话题
                    showReportTopicDialog();
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * 显示删除话题对话框
     */
    private void showDeleteTopicDialog() {
        // Asks for confirmation before deleting the whole topic.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setMessage(R.string.confirm_delete_topic);
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On success, posts TopicDeleteEvent carrying this topic so other subscribers can
                // react, then closes the screen; on failure only a message is shown.
                CMRequestManager.deleteTopic(mTopic.getId(), new CMRequestManager.CMCommonCallback() {

                    @Override
                    public void onResult() {
                        TopicDeleteEvent topicDeleteEvent = new TopicDeleteEvent(mTopic);
                        EventBus.getDefault().post(topicDeleteEvent);
                        finish();
                    }

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                        UIUtils.showLongToast(resultInfo.getResultMsg());
                    }
                });
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * 显示举报话题对话框
     */
    private void showReportTopicDialog() {
        // Asks for confirmation before reporting the topic.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setMessage(R.string.confirm_report_topic);
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CMRequestManager.reportTopic(mTopic.getId(), new CMRequestManager.CMCommonCallback() {

                    @Override
                    public void onResult() {
                        // The result callback may run off the UI thread, so the toast is posted
                        // back to it.
                        TopicDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.showLongToast(R.string.report_success);
                            }
                        });
                    }

                    @Override
                    public void onResultError(final Result.ResultInfo resultInfo) {
                        TopicDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.showLongToast(resultInfo.getResultMsg());
                            }
                        });
                    }
                });
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * One listener shared by several buttons, told apart by identity. The comment button is
     * deliberately ignored.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnLike) {
                postLike();
            } else if (v == mBtnComment) {
                // 评论按钮不做处理
            } else if (v == mBtnSend) {
                postComment();
            } else if(v == mIbtnBack){
                finish();
            } else if(v == mBtnMore){
                showActionDialog();
            } else if(v == mIbtnMore){
                // Opens the full editor for a comment on this topic.
                PosterActivity.showPostCommentActivity(mContext, mTopic);
            }
        }
    };

    /**
     * 话题点赞(取消)
     */
    private void postLike() {
        // Asks for the opposite of the current liked state. mTopic is not changed here; the
        // TopicLikeEvent handler updates the flag and count.
        CMRequestManager.likeTopic(new CMRequestManager.LikeTopicCallback(mTopic.getId(), !mTopic.isLiked()));
    }

    /**
     * 提交评论
     */
    private void postComment() {
        // Empty input only shows a toast, and nothing is sent.
        if(TextUtils.isEmpty(mEtCommentInput.getText())){
            UIUtils.showShortToast(R.string.comment_null);
        }else {
            Comment comment = new Comment();
            // The id is the current time in milliseconds, negated, so comments created here in
            // different milliseconds get distinct negative ids.
            comment.setId(-System.currentTimeMillis());
            comment.setTopicId(mTopic.getId());
            comment.setContent(mEtCommentInput.getText().toString());
            CommentPoster commentPoster = new CommentPoster(comment);
            commentPoster.post();
            // The input is cleared as soon as posting starts, not after it succeeds.
            mEtCommentInput.setText("");
        }
    }

    /**
     * 发表评论成功事件
     *
     * @param topicCommentEvent
     */
    public void onEventMainThread(TopicCommentEvent topicCommentEvent) {
        // Events for other topics are ignored. Otherwise the first page is reloaded (replacing the
        // loaded list) and the comment count goes up by one.
        if (topicCommentEvent.getComment().getTopicId() == mTopic.getId()) {
            // 获取最新评论
            getCommentList();
            // 更新评论
            mTopic.setCommentCount(mTopic.getCommentCount() + 1);
            initTopic();
        }
    }

    /**
     * 点赞事件
     *
     * @param topicLikeEvent
     */
    public void onEventMainThread(TopicLikeEvent topicLikeEvent) {
        // Events for other topics are ignored. A like adds 1 to the count and an unlike subtracts
        // 1: 4 likes and an unlike gives 3.
        if (topicLikeEvent.getId() == mTopic.getId()) {
            mTopic.setLiked(topicLikeEvent.isLike());
            mTopic.setLikeCount(mTopic.getLikeCount() + (topicLikeEvent.isLike() ? 1 : -1));
            initTopic();
        }
    }

    /**
     * 删除评论事件
     *
     * @param commentDeleteEvent
     */
    public void onEventMainThread(CommentDeleteEvent commentDeleteEvent) {
        // 删除评论,更新界面(只处理本话题的评论)
        if (commentDeleteEvent.getComment().getTopicId() == mTopic.getId()) {
            // Removes the comment's row and lowers the topic's comment count by one, then redraws
            // the header.
            mTopicCommentAdapter.deleteComment(commentDeleteEvent.getComment());
            mTopic.setCommentCount(mTopic.getCommentCount() - 1);
            initTopic();
        }
    }

    /**
     * 回复评论事件
     *
     * @param replyCommentEvent
     */
    public void onEventMainThread(ReplyCommentEvent replyCommentEvent) {
        // Not filtered by topic; updateCommentReply leaves the list unchanged when no loaded
        // comment has this id.
        mTopicCommentAdapter.updateCommentReply(replyCommentEvent.getComment().getId(), 1);
    }

    /**
     * 删除评论回复事件
     *
     * @param commentReplyDeleteEvent
     */
    public void onEventMainThread(ReplyDeleteEvent commentReplyDeleteEvent) {
        // The reply carries its parent comment's id, whose reply count drops by one.
        mTopicCommentAdapter.updateCommentReply(commentReplyDeleteEvent.getReply().getCommentId(), -1);
    }

    /**
     * Asks for confirmation before deleting a comment.
     */
    private void showDeleteCommentDialog(final Comment comment) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setMessage(R.string.confirm_delete_comment);
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The server deletes first. On success the posted CommentDeleteEvent reaches this
                // activity's handler, which removes the row and lowers the count; on failure only
                // a message is shown.
                CMRequestManager.deleteComment(comment.getId(), new CMRequestManager.DeleteCommentCallback() {
                    @Override
                    public void onResult() {
                        CommentDeleteEvent commentDeleteEvent = new CommentDeleteEvent(comment);
                        EventBus.getDefault().post(commentDeleteEvent);
                    }

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                        UIUtils.showLongToast(resultInfo.getResultMsg());
                    }
                });
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }
}
