/*
 * Composes either a new topic in a group or a comment on an existing topic; the mode is set by
 * whether the launching intent carries a Group or a Topic extra. Typing updates a "length/limit"
 * counter, and ChooseImageAdapter holds the picked images together with one "add" tile that opens
 * ImagePicker. On send, the tile is filtered out, the text is checked against the configured limit
 * and for emptiness, and the result goes to TopicPoster or CommentPoster. Topic posts are also
 * broadcast as a PostTopicEvent on the default EventBus. In comment mode the picker opens at once,
 * and cancelling that first pick closes the screen.
 */
package com.obletec.cmlearning.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.Pic;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.constants.CMConfig;
import com.obletec.cmlearning.event.PostTopicEvent;
import com.obletec.cmlearning.event.TopicCommentEvent;
import com.obletec.cmlearning.request.CommentPoster;
import com.obletec.cmlearning.request.TopicPoster;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.ImagePicker;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.ExpandGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PosterActivity extends AbstractActivity {
    public static final String TAG = PosterActivity.class.getSimpleName();
    /**
     * Id of the placeholder tile that opens the picker. getView, onItemClick, the send filters and
     * onBackPressed all recognise the tile only by this id.
     */
    public static final String PIC_ID_ADD = "add";
    /**
     * Limit on grid entries. The tile is dropped when a twelfth image arrives and restored when a
     * full grid loses one, so the grid holds at most twelve images.
     */
    public static final int    MAX_PIC_COUNT = 12;

    ImageButton          mIbtnBack;
    Button               mBtnSend;
    EditText             mEtContent;
    ExpandGridView       mGvImage;
    ChooseImageAdapter   mChooseImageAdapter;
    TextView             mTvTitle;
    TextView             mTvCount;

    Group                mGroup;
    Topic                mTopic;

    /**
     * Stays true until a pick first returns RESULT_OK. While it is true, a cancelled pick in
     * comment mode finishes the activity, so backing out of the auto-opened picker leaves the
     * screen. Later cancellations are ignored.
     */
    boolean              isFirstOnActivityResult = true;

    /**
     * The extra key is the class's simple name, and initExtra reads it back with the same key.
     * Only the Group is set here, so the screen opens in topic mode.
     */
    public static void showPostTopicActivity(Context context, Group group) {
        Intent intent = new Intent(context, PosterActivity.class);
        intent.putExtra(Group.class.getSimpleName(), group);
        context.startActivity(intent);
    }

    /**
     * Sets only the Topic extra, so the screen opens in comment mode and initData opens the image
     * picker at once.
     */
    public static void showPostCommentActivity(Context context, Topic topic) {
        Intent intent = new Intent(context, PosterActivity.class);
        intent.putExtra(Topic.class.getSimpleName(), topic);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_topic);
        // Registration lets onEventMainThread receive TopicCommentEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // initExtra must run first because the text watcher added in initUI and the code in
        // initData both branch on mTopic and mGroup. initData needs the views that initUI looks
        // up.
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
        mTopic = (Topic) getIntent().getSerializableExtra(Topic.class.getSimpleName());
    }

    /**
     * The counter starts at the current text length over the mode's limit, for example "0/N" for
     * an empty field. Only comment mode changes the title, so topic mode keeps whatever the layout
     * sets.
     */
    private void initData() {
        if (mTopic != null) {
            mTvCount.setText(String.valueOf(mEtContent.getText().length()) + "/" + String.valueOf(CMConfig.getCommentLength()));
        } else if (mGroup != null) {
            mTvCount.setText(String.valueOf(mEtContent.getText().length()) + "/" + String.valueOf(CMConfig.getTopicLength()));
        }

        if (mTopic != null) {
            mTvTitle.setText(R.string.post_comment);
            // Starts a pick for the full twelve slots as soon as the screen opens.
            // onActivityResult finishes the activity if this first pick is cancelled.
            ImagePicker.pick(mContext, MAX_PIC_COUNT);
        }
    }

    private void initUI() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);

        mBtnSend = (Button) findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(mOnClickListener);

        mEtContent = (EditText) findViewById(R.id.et_content);
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the counter after each edit, using the comment limit or the topic
                // limit to match initData.
                if (mTopic != null) {
                    mTvCount.setText(String.valueOf(s.length()) + "/" + String.valueOf(CMConfig.getCommentLength()));
                } else if (mGroup != null) {
                    mTvCount.setText(String.valueOf(s.length()) + "/" + String.valueOf(CMConfig.getTopicLength()));
                }
            }
        });

        // Looked up after the watcher is added, which works because the watcher only fires on
        // later edits.
        mTvCount = (TextView) findViewById(R.id.tv_count);

        mGvImage = (ExpandGridView) findViewById(R.id.gv_image);
        mChooseImageAdapter = new ChooseImageAdapter();
        mGvImage.setAdapter(mChooseImageAdapter);
        mGvImage.setOnItemClickListener(mChooseImageAdapter);

        // Seeds the grid with the add tile at index 0, so an empty grid has a count of 1.
        // deletePic and onBackPressed rely on this.
        Pic pic = new Pic();
        pic.setId(PIC_ID_ADD);
        mChooseImageAdapter.addPic(pic);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once only when the text is empty and the grid holds nothing but the tile (size
        // 1). Any typed text or picked image brings up the confirmation instead.
        if (TextUtils.isEmpty(mEtContent.getText()) && mChooseImageAdapter.getPics().size() <= 1) {
            super.onBackPressed();
        } else {
            showAbortDialog();
        }
    }

    private void showAbortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (mTopic != null) {
            builder.setMessage(R.string.confirm_abort_post_comment);
        }

        if (mGroup != null) {
            builder.setMessage(R.string.confirm_abort_post_topic);
        }
        // The positive slot is labelled cancel and has no listener, so it only dismisses. Aborting
        // is on the negative slot labelled confirm, which finishes without posting.
        builder.setPositiveButton(R.string.cancel, null);
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Send dispatches on whichever extra is present. The same click also closes the screen
            // when validation passes.
            if (v == mBtnSend) {
                if (mGroup != null) {
                    postTopic();
                }

                if (mTopic != null) {
                    postComment();
                }
            } else if (v == mIbtnBack) {
                onBackPressed();
            }
        }
    };

    private void postComment() {
        Comment comment = new Comment();
        // Uses a negative id based on the current time for the comment before it is posted.
        comment.setId(-System.currentTimeMillis());
        comment.setTopicId(mTopic.getId());
        comment.setContent(mEtContent.getText().toString());

        List<Pic> pics = new ArrayList<Pic>();
        for (Pic pic: mChooseImageAdapter.getPics()) {
            if (!PIC_ID_ADD.equals(pic.getId())) {
                // The add tile is left out.
                pics.add(pic);
            }
        }

        comment.setPicList(pics);
        comment.setOwner(UserManager.getInstance().getUser());

        // 超出长度或内容为空时showToast提醒
        if (comment.getContent().length() > CMConfig.getCommentLength()) {
            UIUtils.showShortToast(UIUtils.getFormattedString(R.string.comment_exceed_limit, CMConfig.getCommentLength()));
        } else if (TextUtils.isEmpty(comment.getContent()) && pics.size() == 0) {
            // Blank text is accepted when at least one image is attached. The send is refused only
            // when there is neither text nor an image.
            UIUtils.showShortToast(R.string.comment_null);
        } else {
            // Picked images drop their local UUID only once the checks pass, so a refused send
            // leaves the grid's ids intact.
            for (Pic pic : pics) {
                pic.setId(null);
            }
            CommentPoster commentPoster = new CommentPoster(comment);
            commentPoster.post();
            // Finishes right after post() returns and does not wait for the TopicCommentEvent
            // handler.
            finish();
        }
    }

    /**
     * EventBus calls this method on the main thread because of its name, and only while this
     * activity is registered. It confirms with a toast and closes the screen.
     */
    public void onEventMainThread(TopicCommentEvent event) {
        UIUtils.showLongToast("comment post success");
        finish();
    }

    /**
     * Follows the same steps as postComment, but uses the group id as the circle id and checks
     * against the topic limit.
     */
    private void postTopic() {
        Topic topic = new Topic();
        topic.setId(-System.currentTimeMillis());
        topic.setCircleId(mGroup.getId());
        topic.setContent(mEtContent.getText().toString());

        List<Pic> pics = new ArrayList<Pic>();
        for (Pic pic: mChooseImageAdapter.getPics()) {
            if (!PIC_ID_ADD.equals(pic.getId())) {
                pics.add(pic);
            }
        }

        topic.setPicList(pics);
        topic.setOwner(UserManager.getInstance().getUser());

        if (topic.getContent().length() > CMConfig.getTopicLength()) {
            UIUtils.showShortToast(UIUtils.getFormattedString(R.string.topic_exceed_limit, CMConfig.getTopicLength()));
        } else if (TextUtils.isEmpty(topic.getContent()) && pics.size() == 0) {
            UIUtils.showShortToast(R.string.topic_null);
        } else {
            for (Pic pic : pics) {
                pic.setId(null);
            }
            TopicPoster topicPoster = new TopicPoster(topic);
            topicPoster.post();

            // Broadcasts the same Topic instance that was handed to TopicPoster, so subscribers
            // can show it straight away.
            PostTopicEvent postTopicEvent = new PostTopicEvent();
            postTopicEvent.setTopic(topic);
            EventBus.getDefault().post(postTopicEvent);

            finish();
        }
    }

    /**
     * The annotation covers the unchecked cast of the picker's serialized result to List<String>.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ImagePicker.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                isFirstOnActivityResult = false;

                List<String> paths = (List<String>) data.getSerializableExtra(ImagePicker.EXTRA_CHOSEN);
                for (String path: paths) {
                    Pic pic = new Pic();
                    pic.setUrl(path);
                    // Each picked path gets a random UUID so that deletePic can later find and
                    // remove exactly that image.
                    pic.setId(UUID.randomUUID().toString());

                    // Example: with the tile and eleven images the count is 12. The next path
                    // first removes the tile (count 11) and is then added (12 images, no tile).
                    if (mChooseImageAdapter.getCount() == MAX_PIC_COUNT) {
                        mChooseImageAdapter.deletePic(PIC_ID_ADD);
                    }
                    mChooseImageAdapter.addPic(pic);
                }
            } else {
                // This branch also covers any result other than RESULT_OK.
                if (isFirstOnActivityResult && mTopic != null) {
                    finish();
                }
            }
        }
    }

    /**
     * Backs the image grid and handles taps on it. List order is display order, and the tile sits
     * at index 0 whenever it is present.
     */
    class ChooseImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * getPics returns this live list itself, so postComment, postTopic and onBackPressed read
         * the grid's current contents.
         */
        List<Pic> mPics = new ArrayList<>();

        public void addPic(Pic pic) {
            mPics.add(pic);
            notifyDataSetChanged();
        }

        public void deletePic(String id) {
            // A full grid without a tile at index 0 has twelve images. The tile is put back at the
            // front before the removal, so deleting one image leaves the tile plus eleven. When
            // called with the tile's own id, the tile is already at index 0, so nothing is
            // re-inserted and the loop removes it.
            if (mPics.size() == MAX_PIC_COUNT && !PIC_ID_ADD.equals(mPics.get(0).getId())) {
                Pic pic = new Pic();
                pic.setId(PIC_ID_ADD);
                mPics.add(0, pic);
            }

            // Removes every entry whose id matches. Ids from UUIDs are unique, so one image is
            // removed at a time.
            Iterator<Pic> iterator = mPics.iterator();
            while (iterator.hasNext()) {
                Pic next = iterator.next();
                if (id.equals(next.getId())) {
                    iterator.remove();
                }
            }
            notifyDataSetChanged();
        }

        public List<Pic> getPics() {
            return mPics;
        }

        @Override
        public int getCount() {
            return mPics.size();
        }

        @Override
        public Pic getItem(int position) {
            return mPics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);
            // Each cell is a square whose side is a quarter of the screen width after subtracting
            // 40dp. For example, 1080px minus 120px at 3x density gives 960 / 4 = 240px.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams((getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(40)) / 4, (getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(40)) / 4);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Pic pic = getItem(position);
            if (PIC_ID_ADD.equals(pic.getId())) {
                imageView.setImageResource(R.drawable.ic_post_topic_add);
            } else {
                CMImageLoadUtil.displayImage("file://" + pic.getUrl(), imageView);
            }

            return imageView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Pic pic = getItem(position);
            if (PIC_ID_ADD.equals(pic.getId())) {
                // Asks only for the free slots, which are twelve minus the images already present
                // (the count minus the tile). For example, the tile plus three images gives a
                // count of 4, and 12 - 3 = 9.
                ImagePicker.pick(mContext, MAX_PIC_COUNT - (getCount() - 1));
            } else {
                // Tapping a picked image removes it right away, with no confirmation.
                deletePic(pic.getId());
            }
        }
    }
}
