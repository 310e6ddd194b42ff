/*
 * Shows one discussion comment with its pictures and replies, and lets the user reply to it, reply
 * to a reply, or delete the comment or their own replies. The activity is opened with a Comment in
 * its Intent, shows it at once in a list header, then fetches the fresh comment and the first page
 * of replies from CMRequestManager. Pulling up at the bottom appends the next page, using the last
 * reply's cursor. Network callbacks hop back with runOnUiThread before touching views. Deletions
 * and new replies are announced on the default EventBus, and this activity also receives its own
 * ReplyDeleteEvent to drop the reply from the list.
 */
package com.obletec.cmlearning.ui.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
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
import com.obletec.cmlearning.bean.Reply;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.constants.CMConfig;
import com.obletec.cmlearning.event.CommentDeleteEvent;
import com.obletec.cmlearning.event.ReplyCommentEvent;
import com.obletec.cmlearning.event.ReplyDeleteEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.PictureViewerActivity;
import com.obletec.cmlearning.ui.UserProfileActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.DateFormatUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论详情窗口
 */
public class CommentDetailActivity extends AbstractActivity {
    private ImageButton           mIbtnBack;                     // 返回按钮
    private Button                mBtnDelete;
    private ListView              mLvComment;
    private EditText              mEtCommentInput;
    private Button                mBtnSend;
    /**
     * Comment being shown. It starts as the Intent extra and is replaced whole by getComment's
     * result, so click listeners must read it when clicked rather than capture it.
     */
    private Comment               mComment;

    private ImageView             mIvAvatar;
    private TextView              mTvName;
    private TextView              mTvTime;
    private TextView              mTvContent;
    private RelativeLayout        mRlytImage;
    private ImageView             mIvImage1;
    private ImageView             mIvImage2;
    private ImageView             mIvImage3;
    private TextView              mTvImageCount;
    private SwipyRefreshLayout    mSwipyRefreshLayout;

    /**
     * Backs the ListView below the comment header and also handles its item clicks; it owns the
     * reply list that both the first load and pull-up paging write into.
     */
    private CommentReplyAdapter   mCommentReplyAdapter;

    /**
     * Passes the full Comment, so the header can be filled right away in onCreate before the
     * server answers.
     */
    public static void showCommentDetailActivity(Context context, Comment comment) {
        Intent intent = new Intent(context, CommentDetailActivity.class);
        intent.putExtra(Comment.class.getSimpleName(), comment);
        context.startActivity(intent);
    }

    /**
     * Passes a Comment that only has its id set; the header is filled once getComment returns,
     * because initComment does nothing while the comment has no owner.
     */
    public static void showCommentDetailActivity(Context context, long commentId) {
        Comment comment = new Comment();
        comment.setId(commentId);
        Intent intent = new Intent(context, CommentDetailActivity.class);
        intent.putExtra(Comment.class.getSimpleName(), comment);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        // Registered before any request starts so a ReplyDeleteEvent posted by this screen's own
        // delete flow reaches onEventMainThread; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        // Order matters: initExtra sets mComment, initUI creates the views and adapter, and only
        // then can initData read the comment id and fill views.
        initExtra();
        initUI();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows whatever the Intent carried, then asks the server for the current comment and for the
     * first page of replies; the two requests run independently.
     */
    private void initData() {
        initComment();
        getComment();
        getReplyList();
    }

    /**
     * 获取评论信息
     */
    public void getComment() {
        // On success the whole mComment is swapped and the header redrawn on the UI thread, so
        // picture count, text and delete permission follow the server copy.
        CMRequestManager.getComment(mComment.getId(), new CMRequestManager.CommentCallback() {

            @Override
            public void onResult(final Comment comment) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mComment = comment;
                        initComment();
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showLongToast(resultInfo.getResultMsg());
            }
        });
    }

    /**
     * 获取评论回复列表
     */
    private void getReplyList() {
        // Posted to the layout's queue rather than called directly, so the refresh spinner is
        // started after the view is ready, not in the middle of onCreate.
        mSwipyRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                mSwipyRefreshLayout.setRefreshing(true);
            }
        });
        // No cursor is passed, so this loads from the start; the result replaces the adapter's
        // list. It is also used after a reply is posted, which reloads the list from its first
        // page. The isAll flag is not read here.
        CMRequestManager.getReplyList(mComment.getId(), new CMRequestManager.ReplyListCallback() {

            @Override
            public void onResult(final List<Reply> replies, boolean isAll) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mCommentReplyAdapter.setReplies(replies);
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });

            }

            @Override
            public void onResultError(final Result.ResultInfo resultInfo) {
                runOnUiThread(new Runnable() {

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
     * 初始化评论信息
     */
    private void initComment() {
        // 初始化删除按钮
        if (mComment.getOwner() != null) {
            if (mComment.isCanDelete()) {
                mBtnDelete.setVisibility(View.VISIBLE);
            } else {
                mBtnDelete.setVisibility(View.GONE);
            }
            CMImageLoadUtil.displayAvatar(mComment.getOwner(), mIvAvatar);
            mIvAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserProfileActivity.showUserProfileActivity(mContext, mComment.getOwner());
                }
            });
            mTvName.setText(mComment.getOwner().getNickname());
            mTvTime.setText(DateFormatUtil.getTopicTime(mComment.getPublishTime()));
            if (TextUtils.isEmpty(mComment.getContent())) {
                mTvContent.setVisibility(View.GONE);
            } else {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(mComment.getContent());
            }
            // Layout by picture count: none hides the whole image row; one or more always shows
            // the first thumbnail. The second and third are set INVISIBLE rather than GONE when
            // absent, so the shown thumbnails keep their place and width.
            if (mComment.getPicList().size() < 1) {
                mRlytImage.setVisibility(View.GONE);
            } else {
                mRlytImage.setVisibility(View.VISIBLE);
                CMImageLoadUtil.displayImage(mComment.getPicList().get(0).getThumbUrl(), mIvImage1);
                mIvImage1.setVisibility(View.VISIBLE);
                mIvImage1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Picture indexes passed to the viewer are 1-based: the first thumbnail
                        // passes 1, the third passes 3.
                        PictureViewerActivity.showPictureViewActivity(mContext, mComment.getPicList(), 1);
                    }
                });
                if (mComment.getPicList().size() > 1) {
                    CMImageLoadUtil.displayImage(mComment.getPicList().get(1).getThumbUrl(), mIvImage2);
                    mIvImage2.setVisibility(View.VISIBLE);
                    mIvImage2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PictureViewerActivity.showPictureViewActivity(mContext, mComment.getPicList(), 2);
                        }
                    });
                } else {
                    mIvImage2.setVisibility(View.INVISIBLE);
                }
                if (mComment.getPicList().size() > 2) {
                    CMImageLoadUtil.displayImage(mComment.getPicList().get(2).getThumbUrl(), mIvImage3);
                    mIvImage3.setVisibility(View.VISIBLE);
                    mIvImage3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PictureViewerActivity.showPictureViewActivity(mContext, mComment.getPicList(), 3);
                        }
                    });
                } else {
                    mIvImage3.setVisibility(View.INVISIBLE);
                }
                // The total count is shown only above three pictures, because only three
                // thumbnails fit.
                if (mComment.getPicList().size() > 3) {
                    mTvImageCount.setVisibility(View.VISIBLE);
                    mTvImageCount.setText(String.format(UIUtils.getString(R.string.total_image_count), mComment
                            .getPicList().size()));
                } else {
                    mTvImageCount.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back); // 返回按钮
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(mOnClickListener);

        // Inflated without a parent because it becomes a ListView header, which scrolls with the
        // replies and shifts every item position by the header count.
        View header = LayoutInflater.from(mContext).inflate(R.layout.listitem_topic_comment, null);
        mIvAvatar = (ImageView) header.findViewById(R.id.iv_operator_avatar);
        mTvName = (TextView) header.findViewById(R.id.tv_name);
        mTvTime = (TextView) header.findViewById(R.id.tv_time);
        mTvContent = (TextView) header.findViewById(R.id.tv_content);
        mRlytImage = (RelativeLayout) header.findViewById(R.id.rlyt_image);
        mIvImage1 = (ImageView) header.findViewById(R.id.iv_image1);
        mIvImage2 = (ImageView) header.findViewById(R.id.iv_image2);
        mIvImage3 = (ImageView) header.findViewById(R.id.iv_image3);
        // 计算图片宽度
        int imageWidth = (getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(16)) / 3;
        mIvImage1.getLayoutParams().width = imageWidth;
        mIvImage1.getLayoutParams().height = imageWidth;
        mIvImage2.getLayoutParams().width = imageWidth;
        mIvImage2.getLayoutParams().height = imageWidth;
        mIvImage3.getLayoutParams().width = imageWidth;
        mIvImage3.getLayoutParams().height = imageWidth;
        mTvImageCount = (TextView) header.findViewById(R.id.tv_image_count);

        mLvComment = (ListView) findViewById(R.id.lv_comment_detail);
        // The header is added before setAdapter so the ListView wraps the adapter with its header
        // from the start; item clicks then arrive with header-inclusive positions, which
        // onItemClick corrects for.
        mLvComment.addHeaderView(header);
        mCommentReplyAdapter = new CommentReplyAdapter();
        mLvComment.setAdapter(mCommentReplyAdapter);
        mLvComment.setOnItemClickListener(mCommentReplyAdapter);
        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        // Only the bottom edge triggers refresh, so the gesture here means load more; the first
        // page is loaded by getReplyList instead.
        mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.BOTTOM) {
                    // Passes the cursor of the last loaded reply, or -1 when none are loaded, and
                    // appends the page to the existing list instead of replacing it.
                    CMRequestManager.getReplyList(mComment.getId(), mCommentReplyAdapter.getItemCursor(),
                            new CMRequestManager.ReplyListCallback() {

                                @Override
                                public void onResult(final List<Reply> replies, boolean isAll) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mCommentReplyAdapter.addReplies(replies);
                                            mSwipyRefreshLayout.setRefreshing(false);
                                        }
                                    });

                                }

                                @Override
                                public void onResultError(final Result.ResultInfo resultInfo) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            UIUtils.showLongToast(resultInfo.getResultMsg());
                                            mSwipyRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                }
                            });

                } else if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {
                }

            }
        });
        // The hint starts as the plain reply-to-comment text, matching a null tag, which postReply
        // treats as a reply to the comment itself.
        mEtCommentInput = (EditText) findViewById(R.id.et_comment_input);
        mEtCommentInput.setHint(R.string.reply_);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(mOnClickListener);
    }

    /**
     * 初始化extra
     */
    private void initExtra() {
        mComment = (Comment) getIntent().getSerializableExtra(Comment.class.getSimpleName());
    }

    /**
     * One listener serves the back, delete and send buttons, telling them apart by view identity.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mBtnSend) { // 发送
                postReply();
            } else if (v == mIbtnBack) { // 返回按钮
                finish();
            } else if (v == mBtnDelete) {
                showDeleteCommentDialog();
            }
        }
    };

    /**
     * Picks who the next send replies to: null targets the comment, a Reply targets that reply and
     * its owner. The choice is stored as the input's tag, which postReply reads, and the hint
     * names the target. The soft keyboard is then opened on the input.
     */
    private void reply(Reply reply) {
        if (reply == null) {
            mEtCommentInput.setHint(R.string.reply_);
        } else {
            mEtCommentInput.setHint(UIUtils.getString(R.string.reply) + " " + reply.getOwner().getNickname() + ":");
        }
        mEtCommentInput.setTag(reply);
        UIUtils.showInputMethod(mEtCommentInput);
    }

    /**
     * 回复评论
     */
    private void postReply() {
        // Empty input is ignored silently. Input longer than CMConfig.getReplyLength() only shows
        // a toast and keeps the text; for example with a limit of 140, a 141-character reply is
        // not sent.
        if (!TextUtils.isEmpty(mEtCommentInput.getText())) {
            if (mEtCommentInput.getText().toString().length() > CMConfig.getReplyLength()) { // 评论内容更长
                UIUtils.showShortToast(String.format(getString(R.string.reply_exceed_limit),
                        String.valueOf(CMConfig.getReplyLength())));
            } else {
                // Captured before the field is cleared below, so a failure callback can put the
                // same text back.
                final String content = mEtCommentInput.getText().toString();
                if (mEtCommentInput.getTag() != null) {
                    Reply reply = (Reply) mEtCommentInput.getTag();
                    // A tagged send carries both the target reply's id and its owner's id, next to
                    // the comment id.
                    CMRequestManager.replyComment(mComment.getId(), reply.getId(), reply.getOwner().getId(),
                            mEtCommentInput.getText().toString(), new CMRequestManager.CMCommonCallback() {

                                @Override
                                public void onResult() {
                                    // After a successful reply the list is reloaded from the first
                                    // page and a ReplyCommentEvent carrying the current comment is
                                    // posted for other screens.
                                    getReplyList();
                                    ReplyCommentEvent event = new ReplyCommentEvent(mComment);
                                    EventBus.getDefault().post(event);
                                }

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    super.onFailure(request, e);
                                    replyFailed(content, getString(R.string.network_exception));
                                }

                                @Override
                                public void onResultError(Result.ResultInfo resultInfo) {
                                    replyFailed(content, resultInfo.getResultMsg());
                                }
                            });
                } else {
                    CMRequestManager.replyComment(mComment.getId(), mEtCommentInput.getText().toString(),
                            new CMRequestManager.CMCommonCallback() {

                                @Override
                                public void onResult() {
                                    getReplyList();
                                    ReplyCommentEvent event = new ReplyCommentEvent(mComment);
                                    EventBus.getDefault().post(event);
                                }

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    super.onFailure(request, e);
                                    replyFailed(content, getString(R.string.network_exception));
                                }

                                @Override
                                public void onResultError(Result.ResultInfo resultInfo) {
                                    replyFailed(content, resultInfo.getResultMsg());
                                }
                            });
                }
                // The input is cleared as soon as the request is sent, before any result arrives;
                // a failed send puts the text back (replyFailed).
                // The tag is left as it is, so the next send still goes to the same reply until
                // reply() is called again.
                mEtCommentInput.setText("");
            }
        }
    }

    /**
     * 回复失败：提示原因，并恢复发送时已清空的输入
     */
    private void replyFailed(final String content, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UIUtils.showLongToast(msg);
                mEtCommentInput.setText(content);
            }
        });
    }

    /**
     * Confirm first; on success a CommentDeleteEvent is posted before finish, so listeners hear of
     * it even as this screen closes. On error the screen stays open with a toast. The cancel
     * button has no listener and just dismisses.
     */
    private void showDeleteCommentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.confirm_delete_comment);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CMRequestManager.deleteComment(mComment.getId(), new CMRequestManager.DeleteCommentCallback() {

                    @Override
                    public void onResult() {
                        CommentDeleteEvent event = new CommentDeleteEvent(mComment);
                        EventBus.getDefault().post(event);
                        finish();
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
     * On success the list is not edited here: the posted ReplyDeleteEvent comes back to
     * onEventMainThread of this same activity, which removes the reply.
     */
    private void showDeleteReplyDialog(final Reply reply) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.confirm_delete_reply);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CMRequestManager.deleteReply(reply.getId(), new CMRequestManager.CMCommonCallback() {

                    @Override
                    public void onResult() {
                        ReplyDeleteEvent event = new ReplyDeleteEvent(reply);
                        EventBus.getDefault().post(event);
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
     * EventBus calls methods of this name on the main thread, so the adapter can be changed
     * directly. Removal uses List.remove, which matches by equals, so a reply is removed only if
     * the event's Reply equals one in the list.
     */
    public void onEventMainThread(ReplyDeleteEvent event) {
        mCommentReplyAdapter.deleteReply(event.getReply());
    }

    /**
     * Shows replies as plain text rows and, as the ListView's item click listener, routes taps to
     * replying or deleting.
     */
    class CommentReplyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<Reply> mReplies = new ArrayList<Reply>();

        /**
         * Takes the given list as its own backing list rather than copying it, so later addReplies
         * calls add to that same list object.
         */
        public void setReplies(List<Reply> replies) {
            mReplies = replies;
            notifyDataSetChanged();
        }

        public void addReply(Reply reply) {
            mReplies.add(reply);
            notifyDataSetChanged();
        }

        public void addReplies(List<Reply> replies) {
            mReplies.addAll(replies);
            notifyDataSetChanged();
        }

        public void deleteReply(Reply reply) {
            mReplies.remove(reply);
            notifyDataSetChanged();
        }

        /**
         * Returns the paging cursor of the last loaded reply, or -1 when the list is empty;
         * pull-up loading sends this value to ask for the replies after it.
         */
        public long getItemCursor() {
            return mReplies.size() == 0 ? -1 : mReplies.get(mReplies.size() - 1).getItemCursor();
        }

        @Override
        public int getCount() {
            return mReplies.size();
        }

        @Override
        public Reply getItem(int position) {
            return mReplies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are built in code; styling is set only when a new TextView is created,
                // because a recycled convertView already has it and only its text changes below.
                convertView = new TextView(CommentDetailActivity.this.mContext);
                convertView.setBackgroundResource(R.drawable.item_bg);
                ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        UIUtils.getDimension(R.dimen.text_size_small));
                ((TextView) convertView).setTextColor(UIUtils.getColor(R.color.gray));
                convertView.setPadding(10, 10, 10, 10);
            }
            Reply reply = getItem(position);
            SpannableString spannable;
            // A reply to a user reads owner, space, reply label, space, target, colon, content; a
            // plain reply reads owner, colon, content. Both nicknames are coloured with the
            // primary colour.
            if (reply.isReplyToUser()) {
                String res = reply.getOwner().getNickname() + " " + UIUtils.getString(R.string.reply) + " "
                        + reply.getUserToReply().getNickname() + ":" + reply.getContent();
                spannable = new SpannableString(res);
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.primary)), 0, reply.getOwner()
                        .getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The offset 4 counts the two spaces plus the reply label, so it lines up only
                // when R.string.reply is two characters long. Example: owner "Ann" (3) gives a
                // target span starting at 3 + 4 = 7.
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.primary)),
                        reply.getOwner().getNickname().length() + 4, reply.getOwner().getNickname().length() + 4
                                + reply.getUserToReply().getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String res = reply.getOwner().getNickname() + ":" + reply.getContent();
                spannable = new SpannableString(res);
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.primary)), 0, reply.getOwner()
                        .getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView) convertView).setText(spannable);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on the header resets the target to the comment itself; a tap on a row is
            // mapped back to a reply index by subtracting the header count. Example: with one
            // header, list position 3 is reply 2.
            if (position < mLvComment.getHeaderViewsCount()) {
                reply(null);
            } else {
                Reply reply = getItem(position - mLvComment.getHeaderViewsCount());
                // A reply the user may delete opens the delete dialog instead, so one's own
                // replies cannot be picked as a reply target from here.
                if (reply.isCanDelete()) {
                    showDeleteReplyDialog(reply);
                } else {
                    reply(reply);
                }
            }
        }
    }
}
