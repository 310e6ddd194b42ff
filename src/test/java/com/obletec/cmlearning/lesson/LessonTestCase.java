package com.obletec.cmlearning.lesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the lesson tests: opens lessons as the app's screens do and reads what the screens
 * show. A tall screen keeps every page of the lesson detail laid out whole.
 */
@Config(qualifiers = "w360dp-h1600dp")
abstract class LessonTestCase extends AppTestCase {

    /** Opens a lesson as the app's screens do; waits for its detail, chapters and video URL. */
    static ActivityController<LessonDetailActivity> open(String contentId) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.setContentId(contentId);
        LessonDetailActivity.showLessonDetailActivity(host, contentInfo);
        ActivityController<LessonDetailActivity> controller = Robolectric.buildActivity(LessonDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        waitFor(() -> currentChapter(controller.get()) != null);
        return controller;
    }

    /** Name of the catalogue row shown as the current chapter, or null. */
    static String currentChapter(Activity activity) {
        TextView name = chapter(activity, text -> text.getCurrentTextColor() == activity.getColor(R.color.primary));
        return name == null ? null : name.getText().toString();
    }

    static void clickChapter(Activity activity, String name) {
        View row = chapter(activity, text -> name.contentEquals(text.getText()));
        while (!(row.getParent() instanceof ExpandableListView)) {
            row = (View) row.getParent();
        }
        ExpandableListView list = (ExpandableListView) row.getParent();
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
    }

    /** The chapter name of the first catalogue row that passes the check, or null. */
    private static TextView chapter(Activity activity, java.util.function.Predicate<TextView> check) {
        ViewGroup pager = activity.findViewById(R.id.viewpager);
        frame();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ExpandableListView) {
                ExpandableListView list = (ExpandableListView) pager.getChildAt(i);
                for (int j = 0; j < list.getChildCount(); j++) {
                    TextView name = list.getChildAt(j).findViewById(R.id.tv_chapter_name);
                    if (name != null && check.test(name)) {
                        return name;
                    }
                }
            }
        }
        return null;
    }

    /** Message of the (login) prompt on screen, which is then closed, or null. */
    static String prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The next activity started of the given class (others started before it are skipped). */
    static ShadowActivity.IntentForResult started(Activity activity, Class<? extends Activity> type) throws Exception {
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

    /** Lets the main looper's clock run a frame so lists lay out their rows. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Texts of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        frame();
        return texts(activity.getWindow().getDecorView());
    }
}
