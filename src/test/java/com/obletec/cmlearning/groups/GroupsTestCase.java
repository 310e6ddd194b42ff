package com.obletec.cmlearning.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.ui.ImagePickerActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.group.MyGroupActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the group and notice tests: screens are started from the intents the app itself
 * sends, lists are read through their adapters.
 */
public abstract class GroupsTestCase extends AppTestCase {
    protected static final String U1 = "13800000001", P1 = "123456", U2 = "13800000002", P2 = "abc123";
    protected static final String U3 = "13800000003", P3 = "teach888";

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity of this type that `from` asked for last (skipping others it started). */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return start(type, intent);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Opens my groups (as the logged in user) and the group of that name from it. */
    protected static GroupDetailActivity openGroup(String name) throws Exception {
        MyGroupActivity groups = start(MyGroupActivity.class, null);
        ListView list = groups.findViewById(R.id.lv_my_group);
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(text(row(list, i), R.id.tv_group_name))) {
                list.performItemClick(row(list, i), i, 0);
            }
        }
        return next(groups, GroupDetailActivity.class);
    }

    /** The row view the list's adapter makes for that position (header rows count). */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A pull at the top or the bottom of the screen's SwipyRefreshLayout. */
    protected static void pull(Activity activity, SwipyRefreshLayoutDirection direction) throws Exception {
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipyrefreshlayout)))
                .onRefresh(direction);
    }

    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void chooseItem(int id) {
        String item = RuntimeEnvironment.getApplication().getString(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    protected static void waitForToast(int id, Object... args) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(id, args);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sends n requests one after the other through CMRequestManager as the logged in user (e.g.
     * comments of another user) and waits for each answer.
     */
    protected static void requests(int n, BiConsumer<Integer, Callback> request) throws Exception {
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < n; i++) {
            request.accept(i, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    response.body().string();
                    done.incrementAndGet();
                }
            });
            int sent = i + 1;
            waitFor(() -> done.get() == sent);
            // rows made one after the other get distinct server times
            Thread.sleep(2);
        }
    }

    /** n small picture files. */
    protected static ArrayList<String> pictures(int n) throws IOException {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File file = File.createTempFile("pic", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", file);
            paths.add(file.getPath());
        }
        return paths;
    }

    /** Answers the image picker `from` opened with n small pictures written here, as "chosen" paths. */
    protected static ArrayList<String> pick(Activity from, int n) throws Exception {
        Intent picker = shadowOf(from).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> paths = pictures(n);
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("chosen", paths));
        return paths;
    }
}
