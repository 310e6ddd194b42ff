/*
 * Shows one group: a header with the group's avatar, name, member count, join or quit control and
 * pinned topics, above a paged list of the group's topics. onCreate reads the Group from the
 * launching Intent, builds the views, then requests the header data, the first topic page and the
 * pinned topics. Network callbacks hand their results to the main thread before touching views.
 * TopicAdapter keeps locally stored topics that have not been posted yet (negative ids) ahead of
 * server topics. EventBus handlers keep the shared mGroup and the adapter's list in step with
 * joins, quits, likes, comments, posts and deletions.
 */
package com.obletec.cmlearning.ui.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.CommentDeleteEvent;
import com.obletec.cmlearning.event.JoinGroupEvent;
import com.obletec.cmlearning.event.PostTopicEvent;
import com.obletec.cmlearning.event.QuitGroupEvent;
import com.obletec.cmlearning.event.TopicCommentEvent;
import com.obletec.cmlearning.event.TopicDeleteEvent;
import com.obletec.cmlearning.event.TopicLikeEvent;
import com.obletec.cmlearning.event.TopicPostStateEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.TopicPoster;
import com.obletec.cmlearning.ui.PictureViewerActivity;
import com.obletec.cmlearning.ui.PosterActivity;
import com.obletec.cmlearning.ui.UserProfileActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.DateFormatUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.DrawableCenterButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.droidsonroids.gif.GifTextView;

/**
 * Screen for a single group; it subscribes to EventBus in onCreate and unsubscribes in onDestroy,
 * so its onEventMainThread handlers only run while it exists.
 */
public class GroupDetailActivity extends AbstractActivity {

    public static final String TAG = GroupDetailActivity.class.getSimpleName();

    /**
     * Group read from the Intent; its role and member count are changed in place by the join and
     * quit handlers and then re-rendered by initGroup.
     */
    private Group mGroup;

    private SwipyRefreshLayout mSwipyRefreshLayout;

    private ListView mLvGroupDetail;
    private TopicAdapter mTopicAdapter;
    private Button mBtnPost;
    private ImageButton mIbtnBack;

    private RoundedImageView mIvAvatar;
    private TextView mTvGroupName;
    private TextView mTvGroupMemberCount;
    private LinearLayout mLlytJoin;
    private LinearLayout mLlytQuit;
    private LinearLayout mLlytTopTopic;

    private GifTextView mGifEmptyView;
    private TextView mTvEmptyView;

    /**
     * Puts the Group under its class's simple name, the same key initExtra reads back, so the
     * Group must be Serializable for getSerializableExtra to return it.
     */
    public static void showGroupDetailActivity(Context context, Group group) {
        Intent intent = new Intent(context, GroupDetailActivity.class);
        intent.putExtra(Group.class.getSimpleName(), group);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        // Registration comes before any request, so events posted while the first page is loading
        // are not missed.
        EventBus.getDefault().register(this);
        // Order matters: initData needs both mGroup from initExtra and the header views created in
        // initUI; calling it earlier would hit null fields.
        initExtra();
        initUI();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initExtra() {
        mGroup = (Group) getIntent().getSerializableExtra(Group.class.getSimpleName());
    }

    private void initData() {
        initGroup();
        getTopicList();
        getTopTopicList();
    }

    /**
     * Loads the pinned topics and appends one inflated row per topic to the header container; each
     * row opens that topic's detail screen. An error result is ignored, leaving the container as
     * it was.
     */
    private void getTopTopicList() {
        CMRequestManager.getTopTopic(mGroup.getId(), new CMRequestManager.TopTopicCallback() {
            @Override
            public void onResult(final List<Topic> topics, boolean isAll) {
                // View changes are posted to the main thread, since views may only be touched
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (final Topic topic : topics) {
                            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_top_topic, null);
                            TextView tv = (TextView) view.findViewById(R.id.tv_content);
                            tv.setText(topic.getContent());
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TopicDetailActivity.showTopicDetailActivity(mContext, topic);
                                }
                            });
                            mLlytTopTopic.addView(view);
                        }
                    }
                });

            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {

            }
        });
    }

    /**
     * Renders the header from mGroup. Masters and members both see the quit control and not the
     * join one; anyone else sees join. It runs once at start and again after each join or quit
     * event.
     */
    private void initGroup() {
        CMImageLoadUtil.displayGroupAvatar(mGroup, mIvAvatar);
        mTvGroupName.setText(mGroup.getName());
        // The count is appended to the resource text, so a count of 12 shows that text followed by
        // "12".
        mTvGroupMemberCount.setText(getString(R.string.member_count_) + mGroup.getMemberCount());
        if (mGroup.isMember() || mGroup.isMaster()) {
            mLlytQuit.setVisibility(View.VISIBLE);
            mLlytJoin.setVisibility(View.GONE);
        } else {
            mLlytQuit.setVisibility(View.GONE);
            mLlytJoin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the first page and replaces the adapter's list with it, used at start and for
     * pull-down refresh.
     */
    private void getTopicList() {
        // The spinner is stopped, and the loading GIF hidden, on both success and error.
        mSwipyRefreshLayout.setRefreshing(true);
        CMRequestManager.getGroupTopicList(mGroup.getId(), new CMRequestManager.GroupTopicListCallback() {
            @Override
            public void onResult(final List<Topic> topics, boolean isAll) {
                Log.e(TAG, String.valueOf(topics.size()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading GIF is shown only until the first response, whichever way it
                        // ends.
                        mGifEmptyView.setVisibility(View.GONE);
                        // setTopics also puts any locally stored unposted topics at the front.
                        mTopicAdapter.setTopics(topics);
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });

            }

            @Override
            public void onResultError(final Result.ResultInfo resultInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGifEmptyView.setVisibility(View.GONE);
                        UIUtils.showLongToast(resultInfo.getResultMsg());
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });

            }
        });
    }

    /**
     * Builds the screen: toolbar buttons, the two-way refresh layout, the header view, the topic
     * list and the two empty-state views. Header fields must be assigned here before initGroup
     * writes to them.
     */
    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnPost = (Button) findViewById(R.id.btn_post);
        mBtnPost.setOnClickListener(mOnClickListener);

        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        // Both directions are enabled: pulling down from the top reloads page one, pulling up at
        // the bottom loads the next page.
        mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    // The next page is requested from the cursor of the last loaded topic, or -1
                    // when the list is empty.
                    CMRequestManager.getGroupTopicList(mGroup.getId(), mTopicAdapter.getItemCursor(), new CMRequestManager.GroupTopicListCallback() {
                        @Override
                        public void onResult(final List<Topic> topics, boolean isAll) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mGifEmptyView.setVisibility(View.GONE);
                                    // The new page is appended after what is already loaded;
                                    // nothing is replaced.
                                    mTopicAdapter.addTopics(topics);
                                    mSwipyRefreshLayout.setRefreshing(false);
                                }
                            });
                        }

                        @Override
                        public void onResultError(final Result.ResultInfo resultInfo) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed page load only stops the spinner and shows the
                                    // message; loaded topics stay.
                                    mSwipyRefreshLayout.setRefreshing(false);
                                    UIUtils.showLongToast(resultInfo.getResultMsg());
                                }
                            });
                        }
                    });
                } else if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getTopicList();
                }
            }
        });

        // The header is inflated without a parent and added with addHeaderView, so list positions
        // are shifted by the header count, which onItemClick has to undo.
        View header = LayoutInflater.from(mContext).inflate(R.layout.header_group, null);
        mIvAvatar = (RoundedImageView) header.findViewById(R.id.iv_operator_avatar);
        mTvGroupName = (TextView) header.findViewById(R.id.tv_group_name);
        mTvGroupMemberCount = (TextView) header.findViewById(R.id.tv_group_member_count);
        mLlytJoin = (LinearLayout) header.findViewById(R.id.llyt_join);
        mLlytJoin.setOnClickListener(mOnClickListener);
        mLlytQuit = (LinearLayout) header.findViewById(R.id.llyt_quit);
        mLlytQuit.setOnClickListener(mOnClickListener);
        mLlytTopTopic = (LinearLayout) header.findViewById(R.id.llyt_top_topic);

        mLvGroupDetail = (ListView) findViewById(R.id.lv_group_detail);
        mLvGroupDetail.addHeaderView(header);
        mTopicAdapter = new TopicAdapter();
        mLvGroupDetail.setAdapter(mTopicAdapter);
        // The adapter also handles item clicks, which lets it look up its own topics by position.
        mLvGroupDetail.setOnItemClickListener(mTopicAdapter);

        mGifEmptyView = (GifTextView) findViewById(R.id.gif_emptyview);
        mTvEmptyView = (TextView) findViewById(R.id.tv_emptyview);
        // The GIF starts visible until the first list response; the text empty view stays hidden
        // until showEmptyView decides.
        mGifEmptyView.setVisibility(View.VISIBLE);
        mTvEmptyView.setVisibility(View.GONE);
    }

    /**
     * Sends the join request with mGroup; success only shows a toast. The header changes in the
     * JoinGroupEvent handler, not here.
     */
    private void joinGroup() {
        CMRequestManager.joinGroup(new CMRequestManager.JoinGroupCallback(mGroup) {
            @Override
            public void onResult() {
                UIUtils.showShortToast(R.string.join_group_success);
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showLongToast(resultInfo.getResultMsg());
            }
        });
    }

    /**
     * Asks for confirmation before quitting. The cancel button has no listener, so it only closes
     * the dialog; the header changes in the QuitGroupEvent handler.
     */
    public void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.confirm_quit_group);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CMRequestManager.quitGroup(new CMRequestManager.QuitGroupCallback(mGroup) {
                    @Override
                    public void onResult() {
                        UIUtils.showShortToast(R.string.quit_group_success);
                    }

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                        UIUtils.showLongToast(resultInfo.getResultMsg());
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * One listener for all four clickable controls, dispatched by comparing the clicked view with
     * the stored fields.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnPost) {
                // Only masters or members may open the poster; anyone else gets a toast asking
                // them to join.
                if (mGroup.isMaster() || mGroup.isMember()) {
                    PosterActivity.showPostTopicActivity(mContext, mGroup);
                } else {
                    UIUtils.showShortToast(R.string.join_group_to_post_topic);
                }
            } else if (view == mIbtnBack) {
                finish();
            } else if (view == mLlytJoin) {
                joinGroup();
            } else if (view == mLlytQuit) {
                showQuitDialog();
            }
        }
    };

    /**
     * Marks the user a member and adds one to the count, e.g. 12 becomes 13, then re-renders so
     * the join control hides and quit shows.
     */
    public void onEventMainThread(JoinGroupEvent joinGroupEvent) {
        mGroup.setRole(Group.ROLE_MEMBER);
        mGroup.setMemberCount(mGroup.getMemberCount() + 1);
        initGroup();
    }

    /**
     * Marks the user a guest and subtracts one from the count, e.g. 13 becomes 12, then re-renders
     * so quit hides and join shows.
     */
    public void onEventMainThread(QuitGroupEvent quitGroupEvent) {
        mGroup.setRole(Group.ROLE_GUEST);
        mGroup.setMemberCount(mGroup.getMemberCount() - 1);
        initGroup();
    }

    public void onEventMainThread(TopicLikeEvent topicLikeEvent) {
        mTopicAdapter.likeTopic(topicLikeEvent.getId(), topicLikeEvent.isLike());
    }

    /**
     * The posted topic is inserted before its local placeholder is removed. Removal matches by id,
     * so only the placeholder with its negative id goes and the server topic stays.
     */
    public void onEventMainThread(PostTopicEvent postTopicEvent) {
        mTopicAdapter.insertTopic(postTopicEvent.getTopic());
        if (postTopicEvent.getFakeTopic() != null) {
            mTopicAdapter.deleteTopic(postTopicEvent.getFakeTopic());
        }
    }

    /**
     * No list data changes here; redrawing makes getView ask TopicPoster.isPosting again and
     * update each resend button.
     */
    public void onEventMainThread(TopicPostStateEvent postStateEvent) {
        mTopicAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(TopicDeleteEvent topicDeleteEvent) {
        mTopicAdapter.deleteTopic(topicDeleteEvent.getTopic());
    }

    /**
     * A deleted comment lowers its topic's comment count by one; the handler below raises it by
     * one for a new comment.
     */
    public void onEventMainThread(CommentDeleteEvent commentDeleteEvent) {
        mTopicAdapter.updateTopicComment(commentDeleteEvent.getComment(), -1);
    }

    public void onEventMainThread(TopicCommentEvent topicCommentEvent) {
        mTopicAdapter.updateTopicComment(topicCommentEvent.getComment(), 1);
    }

    /**
     * Backs the topic list. Unposted local topics come first, then server topics in the order
     * received. Every change method redraws the list, and most also refresh the empty view.
     */
    class TopicAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Current rows; setTopics replaces the whole list while the other methods change it in
         * place.
         */
        List<Topic> mTopics;

        public TopicAdapter() {
            super();
            mTopics = new ArrayList<Topic>();
        }

        /**
         * Starts from the group's locally stored topics and appends the server page after them,
         * e.g. 2 local plus 20 server topics gives 22 rows with the local ones at positions 0 and
         * 1. The list returned by the SQLite manager becomes mTopics itself.
         */
        public void setTopics(List<Topic> topics) {
            List<Topic> fakeTopics = CMSqliteManager.getInstance().getFakeTopic(mGroup.getId());
            fakeTopics.addAll(topics);
            mTopics = fakeTopics;
            notifyDataSetChanged();
            showEmptyView();
        }

        /**
         * Appends a further page as received; no check for topics already in the list.
         */
        public void addTopics(List<Topic> topics) {
            mTopics.addAll(topics);
            notifyDataSetChanged();
            showEmptyView();
        }

        /**
         * Keeps unposted local topics (negative ids) ahead of server topics. A topic with id zero
         * or above goes just before the first entry with a positive id, after every local topic.
         * If no entry has a positive id, the topic goes to the end, after every local topic.
         */
        public void insertTopic(Topic topic) {
            // An empty list takes the topic as is, whatever its id.
            if (mTopics.size() == 0) {
                mTopics.add(topic);
            } else {
                if (topic.getId() >= 0) {
                    int position = mTopics.size();
                    for (int i = 0; i < mTopics.size(); i++) {
                        if (mTopics.get(i).getId() > 0) {
                            position = i;
                            break;
                        }
                    }
                    // Example: ids [-5, -3, 10, 8] and a new topic 12 give position 2, so the list
                    // becomes [-5, -3, 12, 10, 8].
                    mTopics.add(position, topic);
                } else {
                    // A local topic goes first, ahead of older local ones: inserting -7 into [-5,
                    // 10] gives [-7, -5, 10].
                    mTopics.add(0, topic);
                }
            }
            notifyDataSetChanged();
            showEmptyView();
        }

        /**
         * Sets the liked flag and moves the count by one on the first topic with that id, e.g. 3
         * likes with isLike true becomes 4. The list is redrawn even when no id matches.
         */
        public void likeTopic(long id, boolean isLike) {
            for (Topic topic : mTopics) {
                if (topic.getId() == id) {
                    topic.setLiked(isLike);
                    topic.setLikeCount(topic.getLikeCount() + (isLike ? 1 : -1));
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Removes only the first topic with the same id, through the iterator so the list can
         * change while it is being walked.
         */
        public void deleteTopic(Topic t) {
            Iterator<Topic> iterator = mTopics.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == t.getId()) {
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
            showEmptyView();
        }

        /**
         * Adds diff to the comment count of the first topic whose id equals the comment's topic
         * id; comments for topics not loaded here change nothing.
         */
        public void updateTopicComment(Comment comment, int diff) {
            for (Topic t : mTopics) {
                if (t.getId() == comment.getTopicId()) {
                    t.setCommentCount(t.getCommentCount() + diff);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Switches only the text empty view; the loading GIF is hidden by the request callbacks.
         */
        private void showEmptyView() {
            if (mTopics.size() > 0) {
                mTvEmptyView.setVisibility(View.GONE);
            } else {
                mTvEmptyView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cursor sent with the next-page request: the last row's cursor, or -1 for an empty list,
         * the same value the refresh layout passes on a bottom pull.
         */
        public long getItemCursor() {
            return mTopics.size() == 0 ? -1 : mTopics.get(mTopics.size() - 1).getItemCursor();
        }

        @Override
        public int getCount() {
            return mTopics.size();
        }

        @Override
        public Topic getItem(int i) {
            return mTopics.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Builds a row with the ViewHolder pattern. Recycled rows keep the previous topic's state,
         * so both branches set every visibility, text and listener they use. Negative ids take the
         * local branch; others take the server branch.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_topic, null);
                viewHolder = new ViewHolder();

                viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_operator_avatar);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                // Content is cut to four lines with an ellipsis at the end.
                viewHolder.tvContent.setMaxLines(4);
                viewHolder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
                viewHolder.btnLike = (DrawableCenterButton) convertView.findViewById(R.id.btn_like);
                viewHolder.btnComment = (DrawableCenterButton) convertView.findViewById(R.id.btn_comment);

                viewHolder.rlytImage = (RelativeLayout) convertView.findViewById(R.id.rlyt_image);
                viewHolder.ivImage1 = (ImageView) convertView.findViewById(R.id.iv_image1);
                viewHolder.ivImage2 = (ImageView) convertView.findViewById(R.id.iv_image2);
                viewHolder.ivImage3 = (ImageView) convertView.findViewById(R.id.iv_image3);
                viewHolder.tvImageCount = (TextView) convertView.findViewById(R.id.tv_image_count);
                // Each thumbnail is a square a third of the screen width after subtracting
                // UIUtils.dip2px(16); with a 1080-pixel screen and 48 from dip2px, each side is
                // (1080 - 48) / 3 = 344 pixels.
                int width = (getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(16)) / 3;
                viewHolder.ivImage1.getLayoutParams().width = width;
                viewHolder.ivImage1.getLayoutParams().height = width;
                viewHolder.ivImage2.getLayoutParams().width = width;
                viewHolder.ivImage2.getLayoutParams().height = width;
                viewHolder.ivImage3.getLayoutParams().width = width;
                viewHolder.ivImage3.getLayoutParams().height = width;

                viewHolder.btnResend = (Button) convertView.findViewById(R.id.btn_resend);
                // The holder is stored on the view, so a recycled row skips the findViewById
                // calls.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Topic topic = getItem(i);

            CMImageLoadUtil.displayAvatar(topic.getOwner(), viewHolder.ivAvatar);
            viewHolder.tvName.setText(topic.getOwner().getNickname());
            if (TextUtils.isEmpty(topic.getContent())) {
                viewHolder.tvContent.setVisibility(View.GONE);
            } else {
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setText(topic.getContent());
            }
            // A negative id marks a locally stored topic that has not been posted yet; its magnitude is the creation time
            if (topic.getId() < 0) {
                viewHolder.tvTime.setText(DateFormatUtil.getTopicTime(-topic.getId()));
                // A recycled row may still hold a server topic's profile listener.
                viewHolder.ivAvatar.setOnClickListener(null);

                // Unposted topics cannot be liked or commented on, so both buttons are hidden.
                viewHolder.btnComment.setVisibility(View.GONE);
                viewHolder.btnLike.setVisibility(View.GONE);

                if (topic.getPicList().size() < 1) {
                    viewHolder.rlytImage.setVisibility(View.GONE);
                } else {
                    viewHolder.rlytImage.setVisibility(View.VISIBLE);
                    CMImageLoadUtil.displayImage("file://" + topic.getPicList().get(0).getUrl(), viewHolder.ivImage1);
                    viewHolder.ivImage1.setVisibility(View.VISIBLE);
                    viewHolder.ivImage1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The viewer receives the whole image list and a 1-based position for
                            // the tapped image.
                            PictureViewerActivity.showPictureViewActivity(mContext, topic.getPicList(), 1);
                        }
                    });
                    if (topic.getPicList().size() > 1) {
                        CMImageLoadUtil.displayImage("file://" + topic.getPicList().get(1).getUrl(), viewHolder.ivImage2);
                        viewHolder.ivImage2.setVisibility(View.VISIBLE);
                        viewHolder.ivImage2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PictureViewerActivity.showPictureViewActivity(mContext, topic.getPicList(), 2);
                            }
                        });
                    } else {
                        viewHolder.ivImage2.setVisibility(View.GONE);
                    }
                    if (topic.getPicList().size() > 2) {
                        CMImageLoadUtil.displayImage("file://" + topic.getPicList().get(2).getUrl(), viewHolder.ivImage3);
                        viewHolder.ivImage3.setVisibility(View.VISIBLE);
                        viewHolder.ivImage3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PictureViewerActivity.showPictureViewActivity(mContext, topic.getPicList(), 3);
                            }
                        });
                    } else {
                        viewHolder.ivImage3.setVisibility(View.GONE);
                    }
                    // More than three images also shows the total, e.g. 5 images formats the
                    // string with 5.
                    if (topic.getPicList().size() > 3) {
                        viewHolder.tvImageCount.setVisibility(View.VISIBLE);
                        viewHolder.tvImageCount.setText(String.format(getString(R.string.total_image_count), topic.getPicList().size()));
                    } else {
                        viewHolder.tvImageCount.setVisibility(View.GONE);
                    }
                }
                viewHolder.btnResend.setVisibility(View.VISIBLE);
                // A topic being sent shows the sending label and cannot be tapped; otherwise the
                // warning icon opens the resend or delete dialog.
                if (TopicPoster.isPosting(topic)) {
                    viewHolder.btnResend.setBackgroundResource(R.drawable.ic_state_bg);
                    viewHolder.btnResend.setText(R.string.sending);
                    viewHolder.btnResend.setOnClickListener(null);
                } else {
                    viewHolder.btnResend.setBackgroundResource(R.drawable.ic_warning);
                    viewHolder.btnResend.setText(null);
                    viewHolder.btnResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFakeTopicDialog(topic);
                        }
                    });
                }
            } else {
                CMImageLoadUtil.displayAvatar(topic.getOwner(), viewHolder.ivAvatar);
                // Server rows open the owner's profile from the avatar; local rows clear this
                // listener.
                viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserProfileActivity.showUserProfileActivity(mContext, topic.getOwner());
                    }
                });
                viewHolder.tvTime.setText(DateFormatUtil.getTopicTime(topic.getPublishTime()));
                viewHolder.btnComment.setVisibility(View.VISIBLE);
                viewHolder.btnLike.setVisibility(View.VISIBLE);
                viewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                viewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Requests the opposite of the current liked state. The row itself changes
                        // only when likeTopic runs from the TopicLikeEvent handler.
                        CMRequestManager.likeTopic(new CMRequestManager.LikeTopicCallback(topic.getId(), !topic.isLiked()));
                    }
                });
                viewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TopicDetailActivity.showTopicDetailActivity(mContext, topic);
                    }
                });

                // Shows the like count, or the plain label when there are no likes.
                if (topic.getLikeCount() > 0) {
                    viewHolder.btnLike.setText(String.valueOf(topic.getLikeCount()));
                } else {
                    viewHolder.btnLike.setText(R.string.like);
                }

                if (topic.isLiked()) {
                    viewHolder.btnLike.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getDrawable(R.drawable.ic_topic_heart_pressed), null, null, null);
                } else {
                    viewHolder.btnLike.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getDrawable(R.drawable.ic_topic_heart_nor), null, null, null);
                }
                // The comment count is shown even when it is zero.
                viewHolder.btnComment.setText(String.valueOf(topic.getCommentCount()));
                if (topic.getPicList().size() < 1) {
                    viewHolder.rlytImage.setVisibility(View.GONE);
                } else {
                    viewHolder.rlytImage.setVisibility(View.VISIBLE);
                    CMImageLoadUtil.displayImage(topic.getPicList().get(0).getThumbUrl(), viewHolder.ivImage1);
                    viewHolder.ivImage1.setVisibility(View.VISIBLE);
                    viewHolder.ivImage1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PictureViewerActivity.showPictureViewActivity(mContext, topic.getPicList(), 1);
                        }
                    });
                    if (topic.getPicList().size() > 1) {
                        CMImageLoadUtil.displayImage(topic.getPicList().get(1).getThumbUrl(), viewHolder.ivImage2);
                        viewHolder.ivImage2.setVisibility(View.VISIBLE);
                        viewHolder.ivImage2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PictureViewerActivity.showPictureViewActivity(mContext, topic.getPicList(), 2);
                            }
                        });
                    } else {
                        // INVISIBLE keeps the empty slot's space, so the shown thumbnails keep
                        // their places in the row.
                        viewHolder.ivImage2.setVisibility(View.INVISIBLE);
                    }
                    if (topic.getPicList().size() > 2) {
                        CMImageLoadUtil.displayImage(topic.getPicList().get(2).getThumbUrl(), viewHolder.ivImage3);
                        viewHolder.ivImage3.setVisibility(View.VISIBLE);
                        viewHolder.ivImage3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PictureViewerActivity.showPictureViewActivity(mContext, topic.getPicList(), 3);
                            }
                        });
                    } else {
                        viewHolder.ivImage3.setVisibility(View.INVISIBLE);
                    }
                    if (topic.getPicList().size() > 3) {
                        viewHolder.tvImageCount.setVisibility(View.VISIBLE);
                        viewHolder.tvImageCount.setText(String.format(getString(R.string.total_image_count), topic.getPicList().size()));
                    } else {
                        viewHolder.tvImageCount.setVisibility(View.GONE);
                    }
                }
                // Server topics never show the resend button, which a recycled local row may have
                // left visible.
                viewHolder.btnResend.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Positions include the header rows: with one header, position 0 is the header and is
         * skipped, and position 3 maps to topic 2. Only topics with positive ids open the detail
         * screen, so taps on unposted rows do nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (i >= mLvGroupDetail.getHeaderViewsCount()) {
                Topic topic = getItem(i - mLvGroupDetail.getHeaderViewsCount());
                if (topic.getId() > 0) {
                    TopicDetailActivity.showTopicDetailActivity(mContext, topic);
                }
            }
        }

        /**
         * Offers resend or delete for an unposted topic. Resend starts a new TopicPoster for it.
         * Delete removes it from SQLite and then posts TopicDeleteEvent, whose handler here
         * removes the row.
         */
        private void showFakeTopicDialog(final Topic topic) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(new String[]{UIUtils.getString(R.string.resend), UIUtils.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        TopicPoster poster = new TopicPoster(topic);
                        poster.post();
                    } else if (i == 1) {
                        CMSqliteManager.getInstance().deleteTopic(topic);
                        TopicDeleteEvent event = new TopicDeleteEvent(topic);
                        EventBus.getDefault().post(event);
                    }
                }
            });
            builder.show();
        }

        /**
         * Cached child views of one row, kept in the row's tag by getView.
         */
        class ViewHolder {
            ImageView ivAvatar;
            TextView tvName;
            TextView tvTime;
            TextView tvContent;

            DrawableCenterButton btnLike;
            DrawableCenterButton btnComment;

            RelativeLayout rlytImage;
            ImageView ivImage1;
            ImageView ivImage2;
            ImageView ivImage3;
            TextView tvImageCount;
            Button btnResend;
        }
    }
}
