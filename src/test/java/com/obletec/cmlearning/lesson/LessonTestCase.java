package com.obletec.cmlearning.lesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.MyCollectionActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the lesson tests: opens lessons as the app's screens do and reads what the screens
 * show. A tall screen keeps every page of the lesson detail laid out whole.
 */
@Config(qualifiers = "w360dp-h1600dp")
abstract class LessonTestCase extends AppTestCase {

    /** Opens a lesson as the app's screens do and waits until its detail and video URL are in. */
    static ActivityController<LessonDetailActivity> open(String contentId) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.setContentId(contentId);
        LessonDetailActivity.showLessonDetailActivity(host, contentInfo);
        ActivityController<LessonDetailActivity> controller = Robolectric.buildActivity(LessonDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        waitFor(() -> loaded(controller.get()));
        return controller;
    }

    /** The detail, the chapters and the current chapter's URL have arrived. */
    static boolean loaded(LessonDetailActivity detail) {
        frame();
        return currentChapter(detail) != null;
    }

    /** Name of the catalogue row shown as the current chapter, or null. */
    static String currentChapter(Activity activity) {
        ExpandableListView list = find(activity.getWindow().getDecorView(), ExpandableListView.class);
        frame();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_chapter_name);
            if (name != null && name.getCurrentTextColor() == activity.getColor(R.color.primary)) {
                return name.getText().toString();
            }
        }
        return null;
    }

    static void clickChapter(Activity activity, String name) {
        ExpandableListView list = find(activity.getWindow().getDecorView(), ExpandableListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_chapter_name);
            if (text != null && name.contentEquals(text.getText())) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no chapter " + name);
    }

    /** Long-presses the comment row holding the text; returns the dialog it opened, or null. */
    static AlertDialog longPress(ListView list, String text) {
        ShadowAlertDialog.reset();
        View row = rowOf(list, text);
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static View rowOf(ListView list, String text) {
        frame();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The library's pull-up gesture ends in its refresh listener: call that listener. */
    static void pullUp(SwipyRefreshLayout swipy) throws Exception {
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(swipy)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
    }

    static PopupWindow share(Activity activity) {
        activity.findViewById(R.id.ibtn_share).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** Message of the login prompt on screen (then closed), or null. */
    static String loginPrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Lesson names MyCollectionActivity lists. */
    static List<String> myCollection() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        MyCollectionActivity.showMyCollectionActivity(host);
        MyCollectionActivity screen = Robolectric.buildActivity(MyCollectionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.lv_my_collection);
        waitFor(() -> list.getChildCount() > 0);
        return texts(screen);
    }

    /** Lesson names of the user's read records, as the server keeps them. */
    static List<String> readRecords() throws Exception {
        List<String> names = new ArrayList<>();
        boolean[] done = new boolean[1];
        CMRequestManager.getMyLesson(1, new CMRequestManager.MyLessonCallback() {
            @Override
            public void onResult(List<ContentInfo> myLessons) {
                for (ContentInfo lesson : myLessons) {
                    names.add(lesson.getContentName());
                }
                done[0] = true;
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return names;
    }

    /** Turns the screen; the activity declares it handles orientation changes itself. */
    static void rotate(ActivityController<?> controller, int orientation) {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    /** Lets the main looper's clock run a frame so lists lay out their rows. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Texts of the visible TextViews of the screen, in layout order. */
    static List<String> texts(Activity activity) {
        frame();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity started (skipping others) of the given class, once it has started. */
    static Intent started(Activity activity, Class<? extends Activity> type) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> {
            while (shadow.peekNextStartedActivity() != null
                    && !type.getName().equals(shadow.peekNextStartedActivity().getComponent().getClassName())) {
                shadow.getNextStartedActivity();
            }
            return shadow.peekNextStartedActivity() != null;
        });
        return shadow.getNextStartedActivity();
    }

    /** Like started, for an activity started for a result. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> type) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> {
            while (shadow.peekNextStartedActivityForResult() != null
                    && !type.getName().equals(shadow.peekNextStartedActivityForResult().intent.getComponent().getClassName())) {
                shadow.getNextStartedActivityForResult();
            }
            return shadow.peekNextStartedActivityForResult() != null;
        });
        return shadow.getNextStartedActivityForResult();
    }
}
