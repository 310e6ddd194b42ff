/*
 * Finds the app's launcher activity through the manifest instead of naming it, and starts it with
 * native graphics. It checks that the home screen shows four tabs with the expected labels and
 * that the tab tagged "chosen" is selected. It then prints every visible text on the screen and
 * renders the decor view into a PNG file.
 */
package com.obletec.cmlearning;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, against the stub
 * servers. Prints what the screen shows and writes target/screen-home.png (the README's start
 * command runs this class alone).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends AppTestCase {

    @Test
    public void launcherOpensHomeWithFourTabs() throws Exception {
        // setPackage limits the lookup to this app, so resolveActivity returns the app's own
        // MAIN/LAUNCHER entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull(launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // The same intent a launcher would send is passed on, so the activity sees that action and
        // category.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A condition that is already true still idles the main looper once, which runs the work
        // posted during setup.
        waitFor(() -> true);

        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        List<List<String>> tabTexts = new ArrayList<>();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            // Each tab indicator is a view tree, and texts collects every label in it. A tab with
            // one label therefore yields a list of one element, as in the expected string.
            tabTexts.add(texts(tabHost.getTabWidget().getChildTabViewAt(i)));
        }
        assertEquals("[[我的课程], [精选课程], [课程分类], [账号设置]]", tabTexts.toString());
        assertEquals("chosen", tabHost.getCurrentTabTag());

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + type.getSimpleName() + ": " + texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist;
        // otherwise the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen-home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first in child order and collects non-empty TextView texts, which
     * includes button labels. The visibility check runs before descending, so an invisible or gone
     * view hides its whole subtree.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
