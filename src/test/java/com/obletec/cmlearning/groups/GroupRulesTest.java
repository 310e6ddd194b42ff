/*
 * Exercises posting and group screens under Robolectric: the image picker's limit,
 * PosterActivity's handling of cancel and back, a group master who cannot quit, and a topic the
 * server refuses after its author has left. Images is registered under the "media" authority and
 * lists, from a static list the test fills, the picture paths the picker shows. Inherited helpers
 * move from screen to screen by taking each activity from the intent the one before it started,
 * and waitFor covers the asynchronous loads.
 */
package com.obletec.cmlearning.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.Pic;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.ui.ImagePickerActivity;
import com.obletec.cmlearning.ui.PosterActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.group.TopicDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths the posting and group jobs rest on. */
public class GroupRulesTest extends GroupsTestCase {

    /** Stands in for the device's media store: the pictures ImagePickerActivity lists. */
    public static class Images extends ContentProvider {
        /**
         * Static, so a test can fill it before Robolectric creates the provider; each query
         * returns one row per path, in list order.
         */
        static List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs exactly one value per column, so this works only while the picker's
            // projection names a single column.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickerTakesUpToItsMaxAndTwelvePicturesDropTheAddTile() throws Exception {
        loginAs(U1, P1);
        GroupDetailActivity group = openGroup("雅思备考圈");
        group.findViewById(R.id.btn_post).performClick();
        PosterActivity poster = next(group, PosterActivity.class);
        GridView grid = poster.findViewById(R.id.gv_image);
        // 13 pictures, one more than the limit of 12, so the last selection must be refused.
        Images.paths = pictures(13);
        Robolectric.setupContentProvider(Images.class, "media");

        // Position 0 is the add tile; with nothing chosen yet it starts the picker with max 12.
        grid.performItemClick(null, 0, 0);
        Intent request = shadowOf(poster).peekNextStartedActivity();
        assertEquals(12, request.getIntExtra("max", 0));
        ImagePickerActivity picker = next(poster, ImagePickerActivity.class);
        GridView images = picker.findViewById(R.id.gv_image);
        assertEquals(13, images.getCount());
        for (int i = 0; i < 13; i++) {
            images.performItemClick(null, i, 0);
        }
        // The thirteenth selection shows the max toast formatted with 12.
        waitForToast(R.string.image_picker_max, 12);
        picker.findViewById(R.id.btn_done).performClick();
        // Hands the picker's result back to the poster, as the activity flow would.
        shadowOf(poster).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Twelve pictures fill the grid, leaving no add tile; each cell holds a path in the order
        // it was picked.
        assertEquals(12, grid.getCount());
        for (int i = 0; i < 12; i++) {
            assertEquals(Images.paths.get(i), ((Pic) grid.getItemAtPosition(i)).getUrl());
        }

        // taking one out brings the add tile back, which asks for one more
        grid.performItemClick(null, 3, 0);
        assertEquals(12, grid.getCount());
        // Removing the picture at position 3 leaves 11; the add tile comes back at position 0, so
        // the count stays 12.
        assertEquals(PosterActivity.PIC_ID_ADD, ((Pic) grid.getItemAtPosition(0)).getId());
        grid.performItemClick(null, 0, 0);
        // max is the room left: 12 - 11 = 1.
        assertEquals(1, shadowOf(poster).getNextStartedActivity().getIntExtra("max", 0));
    }

    @Test
    public void commentPosterClosesOnAFirstCancelledPickOnlyAndAsksBeforeDroppingPictures() throws Exception {
        loginAs(U1, P1);
        GroupDetailActivity group = openGroup("雅思备考圈");
        ListView topics = group.findViewById(R.id.lv_group_detail);
        // One header row plus four topics.
        waitFor(() -> topics.getCount() == 1 + 4);
        topics.performItemClick(row(topics, 3), 3, 0);
        TopicDetailActivity topic = next(group, TopicDetailActivity.class);

        topic.findViewById(R.id.ibtn_comment_more).performClick();
        PosterActivity poster = next(topic, PosterActivity.class);
        // The comment poster starts the picker at once; cancelling it with nothing picked closes
        // the poster.
        shadowOf(poster).receiveResult(shadowOf(poster).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(poster.isFinishing());

        topic.findViewById(R.id.ibtn_comment_more).performClick();
        poster = next(topic, PosterActivity.class);
        // With a picture already chosen, a later cancelled pick keeps the poster open.
        pick(poster, 1);
        ((GridView) poster.findViewById(R.id.gv_image)).performItemClick(null, 0, 0);
        shadowOf(poster).receiveResult(shadowOf(poster).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(poster.isFinishing());
        // Back with pictures chosen asks first; the negative button is labeled confirm, and the
        // poster finishes only once it is pressed and the main looper has run.
        poster.onBackPressed();
        Button confirm = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(poster.getString(R.string.confirm), confirm.getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(poster.isFinishing());
    }

    @Test
    public void masterCannotQuitAndATopicTheServerRefusesLeavesNoLocalRow() throws Exception {
        loginAs(U3, P3);
        GroupDetailActivity master = openGroup("雅思备考圈");
        master.findViewById(R.id.llyt_quit).performClick();
        // The quit is refused with a toast, and the member count and the quit button stay as they
        // were.
        confirm();
        waitFor(() -> "圈主不能退出自己的圈子".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("成员：3", ((TextView) master.findViewById(R.id.tv_group_member_count)).getText().toString());
        assertEquals(View.VISIBLE, master.findViewById(R.id.llyt_quit).getVisibility());

        // user 1 leaves the group while writing a topic: the server refuses it
        loginAs(U1, P1);
        GroupDetailActivity group = openGroup("雅思备考圈");
        ListView topics = group.findViewById(R.id.lv_group_detail);
        waitFor(() -> topics.getCount() == 1 + 4);
        group.findViewById(R.id.btn_post).performClick();
        PosterActivity poster = next(group, PosterActivity.class);
        // The poster stays open while the group screen behind it quits.
        group.findViewById(R.id.llyt_quit).performClick();
        confirm();
        waitFor(() -> group.findViewById(R.id.llyt_join).getVisibility() == View.VISIBLE);
        ((EditText) poster.findViewById(R.id.et_content)).setText("退出后发的话题");
        poster.findViewById(R.id.btn_send).performClick();
        // The topic shows in the list at once (5 topics); when the refusal arrives it goes again,
        // and no unsent row for group 1 is left.
        assertEquals(1 + 5, topics.getCount());
        waitFor(() -> topics.getCount() == 1 + 4);
        assertTrue(CMSqliteManager.getInstance().getFakeTopic(1).isEmpty());
    }
}
