/*
 * Lets the user write a comment on the lesson passed in the intent and send it. The send button
 * checks the text against the length limit from CMConfig and for emptiness, then posts it with
 * commentLesson behind a progress dialog. On failure the server's message is shown and the screen
 * stays open with the typed text, so the user can send again.
 */
package com.obletec.cmlearning.ui.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.constants.CMConfig;
import com.obletec.cmlearning.event.LessonCommentEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.UIUtils;

import de.greenrobot.event.EventBus;

/**
 * 写课程评论：发表成功后发出LessonCommentEvent（课程详情据此刷新评论）并关闭
 */
public class LessonCommentActivity extends AbstractActivity {

    ImageButton mIbtnBack;
    Button      mBtnSend;
    EditText    mEtContent;

    ContentInfo mContentInfo;

    /**
     * The ContentInfo travels as a Serializable extra keyed by its simple class name; initExtra
     * reads it back with the same key.
     */
    public static void showLessonCommentActivity(Context context, ContentInfo contentInfo) {
        Intent intent = new Intent(context, LessonCommentActivity.class);
        intent.putExtra(ContentInfo.class.getSimpleName(), contentInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_comment);
        // initExtra runs before initUI, so mContentInfo is set before the send button can be
        // pressed.
        initExtra();
        initUI();
    }

    private void initExtra() {
        mContentInfo = (ContentInfo) getIntent().getSerializableExtra(ContentInfo.class.getSimpleName());
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);

        mBtnSend = (Button) findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(mOnClickListener);

        mEtContent = (EditText) findViewById(R.id.et_content);
    }

    /**
     * One listener serves both buttons and tells them apart by identity.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mBtnSend) {
                postComment();
            }
        }
    };

    /**
     * 发表评论
     */
    private void postComment() {
        // The length check comes first, so an over-long text reports the limit rather than the
        // empty message; the text is sent exactly as typed.
        String content = mEtContent.getText().toString();
        // 超出长度或内容为空时showToast提醒
        if (content.length() > CMConfig.getLessonCommentLength()) {
            UIUtils.showShortToast(UIUtils.getFormattedString(R.string.comment_exceed_limit, CMConfig.getLessonCommentLength()));
        } else if (TextUtils.isEmpty(content)) {
            UIUtils.showShortToast(R.string.comment_null);
        } else {
            showProgressDialog(R.string.sending);
            // commentLesson answers through onResult or onResultError, and both dismiss the dialog
            // shown just before.
            CMRequestManager.commentLesson(mContentInfo.getContentId(), content, new CMRequestManager.CMCommonCallback() {

                @Override
                public void onResult() {
                    dismissProgressDialog();
                    EventBus.getDefault().post(new LessonCommentEvent());
                    finish();
                }

                @Override
                public void onResultError(Result.ResultInfo resultInfo) {
                    // The screen is not closed here, so the typed text remains for another
                    // attempt.
                    UIUtils.showLongToast(resultInfo.getResultMsg());
                    dismissProgressDialog();
                }
            });
        }
    }
}
