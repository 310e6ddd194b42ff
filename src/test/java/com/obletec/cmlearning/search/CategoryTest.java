/*
 * Drives the category screen and the lesson list under Robolectric against StubServer answers. It
 * checks that section grids fill, that a section's answer is cached in SharedPreferences and shown
 * before the server replies, that taps start the lesson list with the right extras, and that the
 * list pages and filters correctly. The static helpers flatten adapters and radio groups into
 * string lists, so one assertEquals compares a whole screen state. pull and stubLock reach private
 * fields by reflection, to fire a refresh and to stall the server. Checks that depend on server
 * answers go through waitFor rather than asserting at once, because lists fill after the answer
 * arrives.
 */
package com.obletec.cmlearning.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.ui.CategoryActivity;
import com.obletec.cmlearning.ui.lesson.LessonCategoryActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, jobs 1-2: the category screen and the lesson list by class.
 */
public class CategoryTest extends AppTestCase {

    @Test
    public void sectionsFillAreCachedShownAtOnceAndOpenLessonLists() throws Exception {
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        GridView english = screen.findViewById(R.id.gv_english);
        GridView school = screen.findViewById(R.id.gv_school);
        // All four grids are awaited, so the assertions below never read a section that is still
        // empty.
        waitFor(() -> cells(english).size() > 0 && cells(school).size() > 0
                && cells(screen.findViewById(R.id.gv_career)).size() > 0 && cells(screen.findViewById(R.id.gv_kid)).size() > 0);
        // Two class names give three cells: the empty third one pads the row, and a click on it at
        // position 2 below starts nothing.
        assertEquals("[出国留学, 英语口语, ]", cells(english).toString());
        assertEquals("[公考考研, 财会金融, ]", cells(screen.findViewById(R.id.gv_career)).toString());
        // The preference file is keyed by first-level class id; "1002" is the school section, as
        // the tv_school_more click below shows.
        SharedPreferences cache = screen.getSharedPreferences("CategoryFragment", Context.MODE_PRIVATE);
        assertTrue(cache.getString("1002", "").contains("中学"));

        // Position 1 is 英语口语, so the intent carries the English section id 1001, that cell's id
        // 1102 and its four third-level classes.
        english.performItemClick(null, 1, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(LessonCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("classId"));
        assertEquals("1102", intent.getStringExtra("subClassId"));
        assertEquals(4, ((List<?>) intent.getSerializableExtra("thirdLevel")).size());
        english.performItemClick(null, 2, 0); // blank padding cell
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A section's "more" link sends "-1" as subClassId instead of a cell's id.
        screen.findViewById(R.id.tv_school_more).performClick();
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("1002", intent.getStringExtra("classId"));
        assertEquals("-1", intent.getStringExtra("subClassId"));

        // Next time the cached answer shows before the server has answered.
        cache.edit().putString("1002", "{\"secondLevelClassList\":[{\"classId\":\"1199\",\"className\":\"缓存\"}],"
                + "\"thirdLevelClassList\":[]}").commit();
        CategoryActivity next;
        // While the server lock is held no answer can arrive, so the grid can only show the cached
        // JSON written above; once the block ends, the server answer replaces it with [小学, 中学, ].
        synchronized (stubLock()) {
            next = Robolectric.buildActivity(CategoryActivity.class).setup().get();
            assertEquals("[缓存, , ]", cells(next.findViewById(R.id.gv_school)).toString());
        }
        GridView nextSchool = next.findViewById(R.id.gv_school);
        waitFor(() -> cells(nextSchool).toString().equals("[小学, 中学, ]"));

        SwipyRefreshLayout layout = next.findViewById(R.id.swipyrefreshlayout);
        // The first load's refresh must end first, or the pull below would overlap it; the adapter
        // is then compared by identity to prove the refresh installed a new one.
        waitFor(() -> !layout.isRefreshing());
        Adapter shown = nextSchool.getAdapter();
        pull(layout);
        assertTrue(layout.isRefreshing());
        waitFor(() -> nextSchool.getAdapter() != shown && !layout.isRefreshing());
    }

    @Test
    public void lessonListFiltersAndPagesWithoutSkippingRows() throws Exception {
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        waitFor(() -> cells(screen.findViewById(R.id.gv_english)).size() > 0);
        screen.findViewById(R.id.tv_english_more).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        LessonCategoryActivity list = Robolectric.buildActivity(LessonCategoryActivity.class, intent).setup().get();
        ListView lessons = list.findViewById(R.id.lv_lesson);
        // 20 rows is the first page; the pull fetches the next, and comparing with range(3001,
        // 3022) catches any skipped or repeated id at the page boundary.
        waitFor(() -> ids(lessons).size() == 20);
        pull(list.findViewById(R.id.swipyrefreshlayout));
        waitFor(() -> ids(lessons).size() > 20);
        assertEquals(range(3001, 3022), ids(lessons));
        // With every row loaded, another pull adds nothing and only shows the 已加载全部 toast.
        pull(list.findViewById(R.id.swipyrefreshlayout));
        assertEquals("已加载全部", ShadowToast.getTextOfLatestToast());

        // Each filter narrows the one before: 英语口语 gives 3013–3022, then 商务英语 gives 3018–3021,
        // then 收费 leaves only 3018.
        check(list.findViewById(R.id.rg_second_level), "英语口语");
        waitFor(() -> ids(lessons).equals(range(3013, 3022)));
        check(list.findViewById(R.id.rg_third_level), "商务英语");
        waitFor(() -> ids(lessons).equals(range(3018, 3021)));
        check(list.findViewById(R.id.rg_charge), "收费");
        waitFor(() -> ids(lessons).equals(range(3018, 3018)));

        // another second level: its own third row, back at "all", and its charged lessons
        RadioGroup third = list.findViewById(R.id.rg_third_level);
        check(list.findViewById(R.id.rg_second_level), "出国留学");
        waitFor(() -> texts(third).toString().equals("[全部, 雅思, 托福]"));
        // The third-level row is rebuilt for 出国留学 and its 全部 button is checked again.
        assertEquals("全部", ((TextView) third.findViewById(third.getCheckedRadioButtonId())).getText().toString());
        waitFor(() -> ids(lessons).toString().equals("[3001, 3003, 3006, 3008, 3011]"));

        // The list has no header here, so position 0 is lesson 3001, which is passed whole as a
        // serializable ContentInfo.
        lessons.performItemClick(null, 0, 0);
        intent = shadowOf(list).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3001", ((ContentInfo) intent.getSerializableExtra("ContentInfo")).getContentId());
    }

    @Test
    public void listFromPageLinkFetchesClassesAndEmptyFilterLoadsNothing() throws Exception {
        // As CMWebView starts it for a page's courseCategory link: no class lists.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Both class lists are null, so the list screen must fetch the classes itself and check
        // the second-level button for 1107, shown as 3-6岁.
        LessonCategoryActivity.showLessonCategoryActivity(page, "1004", "1107", null, null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        LessonCategoryActivity list = Robolectric.buildActivity(LessonCategoryActivity.class, intent).setup().get();
        ListView lessons = list.findViewById(R.id.lv_lesson);
        RadioGroup second = list.findViewById(R.id.rg_second_level);
        RadioGroup third = list.findViewById(R.id.rg_third_level);
        // Lessons and the third-level row arrive separately, so both are awaited before either is
        // asserted.
        waitFor(() -> ids(lessons).equals(range(3028, 3028)) && third.getChildCount() > 0);
        assertEquals("[全部, 3-6岁, 7-12岁]", texts(second).toString());
        assertEquals("3-6岁", ((TextView) second.findViewById(second.getCheckedRadioButtonId())).getText().toString());
        assertEquals("[全部, 绘本故事]", texts(third).toString());

        check(list.findViewById(R.id.rg_charge), "收费");
        SwipyRefreshLayout layout = list.findViewById(R.id.swipyrefreshlayout);
        // A filter that leaves no lessons ends the refresh without a toast, unlike a search with
        // no result; only a later pull reports 已加载全部.
        waitFor(() -> ids(lessons).isEmpty() && !layout.isRefreshing());
        assertNull(ShadowToast.getTextOfLatestToast());
        pull(layout);
        assertEquals("已加载全部", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The null-adapter test sits in the loop condition, so this gives an empty list before the
     * grid has an adapter and waitFor lambdas can call it at any time. Each cell is built fresh
     * with a null convertView and must be a TextView.
     */
    static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            cells.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
        }
        return cells;
    }

    /**
     * Items that are not ContentInfo are skipped, so only lesson ids are compared. The ListView
     * must already have an adapter.
     */
    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContentInfo) {
                ids.add(((ContentInfo) item).getContentId());
            }
        }
        return ids;
    }

    /**
     * Both ends are included: range(3018, 3018) is ["3018"], and first greater than last gives an
     * empty list.
     */
    static List<String> range(int first, int last) {
        List<String> ids = new ArrayList<>();
        for (int id = first; id <= last; id++) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    static List<String> texts(RadioGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the first button whose label matches; the click checks the button, which fires the
     * group's change listener as a user tap would. An unknown label throws, so a misspelt filter
     * fails the test instead of silently doing nothing.
     */
    static void check(RadioGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().equals(text)) {
                ((RadioButton) group.getChildAt(i)).performClick();
                return;
            }
        }
        throw new AssertionError("no filter " + text);
    }

    /** A pull in the layout's direction, as the layout reports it to its listener. */
    static void pull(SwipyRefreshLayout layout) throws Exception {
        // The listener is read from the library's private field mListener; if that field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The indicator is set first, as a real gesture leaves it before the listener runs, so
        // tests can wait for it to turn off again.
        layout.setRefreshing(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh(layout.getDirection());
    }

    /** The stub server answers nothing while a test holds its lock: a slow network. */
    static Object stubLock() throws Exception {
        // A static field, so it is read with a null receiver; callers synchronize on the returned
        // object.
        Field lock = StubServer.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        return lock.get(null);
    }
}
