/*
 * Drives LessonSearchActivity under Robolectric against StubServer answers. It covers hot keyword
 * chips, the result header and keyword highlights, paging, search history order and persistence,
 * the toasts for an empty key and for no result, malformed answers, and the fee and live fields of
 * a row. Each test opens fresh screens through open(), which starts the activity the way the app
 * does from another page, and type() enters a key and presses search. Result counts use the
 * adapter wrapped inside the HeaderViewListAdapter, so the count header is never counted as a
 * lesson.
 */
package com.obletec.cmlearning.search;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

import static com.obletec.cmlearning.search.CategoryTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, job 3: searching lessons.
 */
public class LessonSearchTest extends AppTestCase {

    @Test
    public void hotKeywordSearchesShowsCountMarksAndPagesToTheEnd() throws Exception {
        LessonSearchActivity search = open();
        ViewGroup chips = search.findViewById(R.id.flow_search_key);
        // Four hot keywords come from the server; the first chip, 英语, starts a search when tapped.
        waitFor(() -> chips.getChildCount() == 4);
        assertEquals("英语", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();

        ListView lessons = search.findViewById(R.id.lv_lesson);
        waitFor(() -> results(lessons).getCount() == 20);
        // Position 0 of the outer adapter is the header row, which shows the total of 23 even
        // though only 20 are loaded.
        TextView count = (TextView) lessons.getAdapter().getView(0, null, lessons);
        assertEquals("共找到23门课程", count.getText().toString());
        Spanned name = (Spanned) row(lessons, 0, R.id.tv_lesson_name).getText();
        assertEquals("雅思英语听力精讲", name.toString());
        ForegroundColorSpan[] marks = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // 雅(0) 思(1) 英(2) 语(3): the single highlight covers the key 英语, from index 2 up to index 4,
        // which is exclusive.
        assertEquals(2, name.getSpanStart(marks[0]));
        assertEquals(4, name.getSpanEnd(marks[0]));

        pull(search.findViewById(R.id.swipyrefreshlayout));
        waitFor(() -> results(lessons).getCount() > 20);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < results(lessons).getCount(); i++) {
            ids.add(((ContentInfo) results(lessons).getItem(i)).getContentId());
        }
        // The second page brings the total to 23, and the set size proves no lesson appears twice
        // across the page join.
        assertEquals(23, new HashSet<>(ids).size());
        assertEquals("3026", ids.get(22));
        pull(search.findViewById(R.id.swipyrefreshlayout));
        assertEquals("已加载全部", ShadowToast.getTextOfLatestToast());

        // The outer list counts its headers, so header count + 1 is the second result, 3002.
        lessons.performItemClick(null, lessons.getHeaderViewsCount() + 1, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3002", ((ContentInfo) intent.getSerializableExtra("ContentInfo")).getContentId());
    }

    @Test
    public void historyKeepsNewestFirstWithoutDuplicatesSearchesAgainAndDeletes() throws Exception {
        LessonSearchActivity search = open();
        type(search, "雅思");
        type(search, "托福");
        // Searching 雅思 again moves it to the front instead of adding a second entry, giving [雅思,
        // 托福] in a newly opened screen, so the history outlives the activity.
        type(search, "雅思");
        ListView history = open().findViewById(R.id.lv_history);
        assertEquals("[雅思, 托福]", keys(history).toString());

        LessonSearchActivity again = open();
        history = again.findViewById(R.id.lv_history);
        // Tapping history entry 1 fills the box with 托福, moves it to the front and runs the
        // search, which gives 5 results.
        history.performItemClick(null, 1, 0);
        assertEquals("托福", ((EditText) again.findViewById(R.id.et_search)).getText().toString());
        assertEquals("[托福, 雅思]", keys(history).toString());
        ListView lessons = again.findViewById(R.id.lv_lesson);
        waitFor(() -> results(lessons).getCount() == 5);

        // Row 1 is now 雅思; its delete button removes it from the list and from the saved history,
        // which a newly opened screen confirms.
        history.getAdapter().getView(1, null, history).findViewById(R.id.ibtn_delete).performClick();
        assertEquals("[托福]", keys(history).toString());
        assertEquals("[托福]", keys(open().findViewById(R.id.lv_history)).toString());
    }

    @Test
    public void emptyKeyAndNoResultAreTold() throws Exception {
        LessonSearchActivity search = open();
        // An empty key only shows a toast: the empty view stays and nothing is added to the
        // history.
        search.findViewById(R.id.btn_search).performClick();
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, search.findViewById(R.id.emptyview).getVisibility());
        assertEquals(0, keys(search.findViewById(R.id.lv_history)).size());

        type(search, "量子力学");
        waitFor(() -> "没有找到相关课程".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results(search.findViewById(R.id.lv_lesson)).getCount());
    }

    @Test
    public void malformedAnswerClosesTheSearchingDialog() throws Exception {
        // contentList is a string where a list is expected; the searching dialog opens at once and
        // must still close.
        StubServer.setAnswer("interface/searchContent", "{\"contentList\":\"系统维护中\"}");
        type(open(), "雅思");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // an error page, no JSON at all: the same, and nothing escapes okhttp's thread
        List<Throwable> escaped = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from okhttp's callback thread reach the default handler, so it is swapped for
        // one that records them. The sleep gives a late exception time to land, and finally
        // restores the handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
        try {
            StubServer.setAnswer("interface/searchContent", "<html>系统维护中</html>");
            type(open(), "托福");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing as text puts any recorded exception into the failure message.
        assertEquals("[]", escaped.toString());
    }

    @Test
    public void resultRowsShowFeeFreeLiveAndMarkOnlyMatchingNames() throws Exception {
        LessonSearchActivity search = open();
        ListView lessons = search.findViewById(R.id.lv_lesson);
        type(search, "口语");
        waitFor(() -> results(lessons).getCount() == 3);
        // 3002 free, 3008 charged 15.00元, 3022 live on air
        assertEquals("免费 | 环球外语", row(lessons, 0, R.id.tv_lesson_organization).getText().toString());
        Spanned fee = (Spanned) row(lessons, 1, R.id.tv_lesson_organization).getText();
        assertEquals("15.00元 | 新航线", fee.toString());
        // The highlight ends at 6, the length of "15.00元", so only the price is coloured.
        assertEquals(6, fee.getSpanEnd(fee.getSpans(0, fee.length(), ForegroundColorSpan.class)[0]));
        // A live lesson shows 进入直播 in place of the learner count, which is hidden.
        View live = results(lessons).getView(2, null, lessons);
        assertEquals("进入直播", ((TextView) live.findViewById(R.id.tv_live_state)).getText().toString());
        assertEquals(View.GONE, live.findViewById(R.id.tv_learning_count).getVisibility());

        type(search, "王磊"); // found by author, not by name
        waitFor(() -> results(lessons).getCount() == 2);
        Spanned name = (Spanned) row(lessons, 0, R.id.tv_lesson_name).getText();
        // The key matched the author only, so the name carries no highlight span.
        assertEquals(0, name.getSpans(0, name.length(), ForegroundColorSpan.class).length);
    }

    private static LessonSearchActivity open() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        LessonSearchActivity.showLessonSearchActivity(page);
        return Robolectric.buildActivity(LessonSearchActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    private static void type(LessonSearchActivity search, String key) throws Exception {
        ((EditText) search.findViewById(R.id.et_search)).setText(key);
        search.findViewById(R.id.btn_search).performClick();
    }

    private static ListAdapter results(ListView lessons) {
        // The cast holds only while the list has a header or footer, which makes ListView wrap its
        // adapter.
        return ((HeaderViewListAdapter) lessons.getAdapter()).getWrappedAdapter();
    }

    /**
     * Builds a new row view for a position in the wrapped adapter, so the position excludes the
     * header.
     */
    private static TextView row(ListView lessons, int position, int id) {
        return results(lessons).getView(position, null, lessons).findViewById(id);
    }

    /**
     * History items are plain key strings, newest first.
     */
    private static List<String> keys(ListView history) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            keys.add((String) history.getAdapter().getItem(i));
        }
        return keys;
    }
}
