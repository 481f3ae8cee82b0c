/*
 * Checks the app's launch with Robolectric. It expects StartActivity's setup to fill MyGlobal,
 * store the icon preference, go fullscreen, start NewsActivity and be finishing once paused and
 * stopped. The captured intent then builds the news screen, whose feed comes from a local
 * FeedServer. Its background loads wait on a paused executor until settle runs them.
 */
package com.mellatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.NewsActivity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.mellatro.aslang.R;

import controlvariable.MyGlobal;

import fragment.NewsFragmentTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.FeedServer;

/**
 * The app's start: the splash screen, then the news screen with a feed from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startFillsSettingsAndHandsOffToTheNewsScreen() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        assertEquals("American Slang", MyGlobal.Search_news);
        assertArrayEquals(new String[]{"test-aslang-1", "test-aslang-2", "test-aslang-3"}, MyGlobal.pack_list);
        assertEquals(R.drawable.icon192, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_icon", 0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop();
        assertTrue(activity.isFinishing());

        // The news screen, with the news search switched off and the feed served by stubs/.
        FeedServer server = new FeedServer(NewsFragmentTest.rss(1, 2));
        // Installed before the news screen exists, so its AsyncTask work queues here instead of
        // running on its own.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        MyGlobal.Search_news = "";
        // MyGlobal is static, so these values outlive the test; NewsFragmentTest resets the ones
        // it relies on.
        MyGlobal.rss_links = new String[]{server.url()};
        // Building from the captured intent opens the news screen exactly as the splash screen
        // requested it.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, next).setup().get();
        NewsFragmentTest.settle(executor);
        List<String> rows = NewsFragmentTest.shown(news);
        System.out.println(news.getTitle() + " screen lists " + rows);
        // A first load is expected to list the items in feed order.
        assertEquals(Arrays.asList("Item 1|About 1", "Item 2|About 2"), rows);
        server.stop();
        executor.shutdown();
    }
}
