/*
 * Drives NewsFragment inside NewsActivity with Robolectric, feeding it RSS from local FeedServer
 * instances and holding background loads on a PausedExecutorService until settle runs them. Each
 * test calls open with feed URLs, which sets MyGlobal.rss_links, builds the activity and waits for
 * the first load. Helpers then read the shown rows, fire pull-to-refresh through the listener
 * field and play the speech engine's start-up through ShadowTextToSpeech. setUp must run before
 * open so the executor and settings are in place, and tearDown stops every server a test created.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.NewsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mellatro.corequiz.R;

import controlvariable.MyGlobal;

import database.NewsHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    /**
     * One executor per test: setUp installs it for AsyncTask, and tearDown shuts it down after the
     * servers stop.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Every server made by feed lands here so tearDown can stop it; index 0 is the first feed
     * passed to open.
     */
    private final List<FeedServer> servers = new ArrayList<FeedServer>();
    private ActivityController<NewsActivity> controller;
    private NewsActivity activity;
    private NewsFragment fragment;

    @Before
    public void setUp() {
        // Must come before open, because tasks started while the activity is built have to queue
        // here for settle to run them.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Reset on each run because MyGlobal is static and an earlier test may have changed it;
        // "en" matches the Locale.ENGLISH that engine makes available.
        MyGlobal.Search_news = "";
        MyGlobal.News_language = "en";
    }

    @After
    public void tearDown() {
        for (FeedServer server : servers) {
            server.stop();
        }
        executor.shutdown();
    }

    /** An RSS feed with items from..to; a higher number is newer. */
    public static String rss(int from, int to) {
        // The description is escaped, so its parsed text is <b>About</b> n and NewsAdapter shows
        // it in bold. pubDate puts item i at i minutes past midnight, so i=25 gives 00:25:00 and
        // i=75 gives 01:15:00, and dates follow item numbers while i stays below 1440. Each link
        // ends in the item number, so feeds that share numbers share database rows.
        StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>t</title>");
        for (int i = from; i <= to; i++) {
            sb.append("<item><title>Item ").append(i).append("</title><link>http://example.com/").append(i)
                    .append("</link><description>&lt;b&gt;About&lt;/b&gt; ").append(i).append("</description><pubDate>")
                    .append(String.format(Locale.US, "Mon, 02 Jan 2017 %02d:%02d:00 +0000", i / 60, i % 60))
                    .append("</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /**
     * The server is registered for tearDown before its URL is returned.
     */
    private String feed(String body) throws Exception {
        FeedServer server = new FeedServer(body);
        servers.add(server);
        return server.url();
    }

    /**
     * rss_links must be set before the activity is built so its first load sees them; open() with
     * no arguments gives a screen with no feeds.
     */
    private void open(String... links) {
        MyGlobal.rss_links = links;
        controller = Robolectric.buildActivity(NewsActivity.class).setup();
        activity = controller.get();
        // Looked up where NewsActivity placed it.
        fragment = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        settle(executor);
    }

    /** Runs the background loads and what they post until nothing is left. */
    public static void settle(PausedExecutorService executor) {
        // Each pass advances the UI clock by 100 ms so posted results and delayed callbacks run,
        // then runs the queued background tasks. It stops only after a pass finds no task, since a
        // finished task can post UI work that queues another.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (executor.runAll() > 0);
    }

    /** The rows the list shows, as "title|description". */
    public static List<String> shown(Activity activity) {
        // Binds a throwaway holder per position instead of reading laid-out children, so rows off
        // screen count too.
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(holder, i);
            // Concatenation turns each Spanned into plain text, so bold markup disappears and a
            // row reads "Item 1|About 1".
            rows.add(((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText() + "|"
                    + ((TextView) holder.itemView.findViewById(R.id.tvDescription)).getText());
        }
        return rows;
    }

    private SwipeRefreshLayout swipe() {
        return activity.findViewById(R.id.swipeRefreshLayout);
    }

    private void pullToRefresh() {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe(), "mListener")).onRefresh();
        settle(executor);
    }

    @Test
    public void loadListsEachFeedItemOnceAndStoresIt() throws Exception {
        // Two feeds of two items each are expected to appear in feed order, one to four, on the
        // first load.
        open(feed(rss(1, 2)), feed(rss(3, 4)));
        assertEquals(Arrays.asList("Item 1|About 1", "Item 2|About 2", "Item 3|About 3", "Item 4|About 4"),
                shown(activity));
        assertFalse(swipe().isRefreshing());
        // All four items are expected in the database, read back with no filter.
        assertEquals(4, new NewsHandler(activity).getAllBy(null, null, "Time desc").size());
    }

    @Test
    public void storedItemsAreListedNewestFirstAgainAndOffline() throws Exception {
        open(feed(rss(1, 3)));
        List<String> stored = Arrays.asList("Item 3|About 3", "Item 2|About 2", "Item 1|About 1");
        // A pull that brings nothing new is expected to list the stored rows newest first, 3 to 1.
        pullToRefresh();
        assertEquals(stored, shown(activity));

        int requests = servers.get(0).requests;
        // With no active network, the next pull is expected to make no request yet still show the
        // stored rows.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        pullToRefresh();
        assertEquals(stored, shown(activity));
        assertEquals(requests, servers.get(0).requests);
    }

    @Test
    public void unreadableFeedShowsErrorAndTapOrPullReloads() throws Exception {
        // An HTML page fails RSSHandler's rss root check, so the first load has nothing to show
        // and the error text is expected.
        open(feed("<html>not rss</html>"));
        FeedServer server = servers.get(0);
        TextView tvError = activity.findViewById(R.id.tvError);
        assertEquals(View.VISIBLE, tvError.getVisibility());
        assertTrue(tvError.getText().toString().contains("TRY AGAIN"));

        // Swapping the body on the running server makes the same URL serve a valid feed on the
        // next request.
        server.body = rss(1, 2);
        tvError.performClick();
        settle(executor);
        assertEquals(2, shown(activity).size());
        assertEquals(View.GONE, tvError.getVisibility());

        server.body = "not rss";
        pullToRefresh();
        assertEquals(View.VISIBLE, tvError.getVisibility());
        // Item 3 is new to this pull, yet the rows are expected newest first.
        server.body = rss(1, 3);
        pullToRefresh();
        assertEquals(Arrays.asList("Item 3|About 3", "Item 2|About 2", "Item 1|About 1"), shown(activity));
        assertEquals(View.GONE, tvError.getVisibility());

        // A stopped server makes the fetch throw, which RSSHandler turns into null just like a bad
        // body.
        server.stop();
        pullToRefresh();
        assertEquals(View.VISIBLE, tvError.getVisibility());
    }

    /**
     * Jumps to the last position and settles, so any load triggered by reaching the end finishes
     * before the next assertion.
     */
    private void scrollToEnd() {
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle(executor);
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextStoredPage() throws Exception {
        open(feed(rss(1, 25)));
        // After this pull, items 26 and 27 are new to the load and come first, followed by a page
        // of ten stored items from 25 down to 16, so 2 + 10 = 12 rows.
        servers.get(0).body = rss(1, 27);
        pullToRefresh();
        List<String> rows = shown(activity);
        assertEquals(12, rows.size());
        assertEquals(Arrays.asList("Item 26|About 26", "Item 27|About 27", "Item 25|About 25"), rows.subList(0, 3));
        assertEquals("Item 16|About 16", rows.get(11));

        // Each scroll to the end is expected to append the next page: ten more (15 to 6) make 22,
        // the last five (5 to 1) make 27, and a further scroll adds nothing and repeats no row.
        scrollToEnd();
        assertEquals(22, shown(activity).size());
        scrollToEnd();
        assertEquals(27, shown(activity).size());
        scrollToEnd();
        rows = shown(activity);
        assertEquals(27, rows.size());
        assertEquals(27, new HashSet<String>(rows).size());

        // A pull with no new items is expected to start again newest first, with 27 at the top and
        // 18 in tenth place.
        pullToRefresh();
        rows = shown(activity);
        assertEquals("Item 27|About 27", rows.get(0));
        assertEquals("Item 18|About 18", rows.get(9));
    }

    /**
     * The last utterance expected after the final item, and the subtitle expected after a stop.
     */
    private static final String CLOSING = "Thanks for listening and we’ll speak with you again soon";

    /** Plays the speech engine's start-up: installed or not, with the news language or not. */
    private ShadowTextToSpeech engine(boolean installed, boolean language) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            // Without this package the fragment is expected to offer the store instead, as the
            // missing-engine test checks.
            info.packageName = "com.google.android.tts";
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        if (language) {
            // Makes English, the News_language set in setUp, report as available.
            ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        }
        // Takes the most recently built engine, so after a restart it is the new one, and reports
        // a successful init.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private MenuItem menuItem() {
        // Builds a fresh menu and runs both callbacks every time, so visibility and title reflect
        // the fragment's flags at that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_speak);
    }

    @Test
    public void menuReadsEachItemAloudSentenceBySentence() throws Exception {
        open(feed(rss(1, 2)));
        final ShadowTextToSpeech tts = engine(true, true);
        MenuItem item = menuItem();
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNewsCaster).getVisibility());
        assertEquals("Stop", menuItem().getTitle().toString());

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TextView subtitle = activity.findViewById(R.id.tvSubtitle);
        // Runs main-looper tasks one at a time until the first subtitle replaces the waiting text,
        // so it can be checked before the rest of the reading plays out.
        while (subtitle.getText().toString().equals("Please wait!")) {
            looper.runOneTask();
        }
        assertEquals("Item 1", subtitle.getText().toString());
        looper.idle();
        // Each item is expected to be spoken as title, a space, description and two spaces, with
        // markup removed, and the reading ends with CLOSING.
        assertEquals(Arrays.asList("Item 1", " ", "About 1", " ", " ", "Item 2", " ", "About 2", " ", " ", CLOSING),
                tts.getSpokenTextList());
        // After CLOSING the fragment is expected to stop reporting speech and the menu to offer
        // reading again.
        assertFalse(fragment.isSpeaking);
        assertEquals("Read aloud", menuItem().getTitle().toString());

        // The mouth blinks from a sentence's start to its end.
        View mouth = activity.findViewById(R.id.imgMouth);
        // onStart is expected to start ViewBlinker: its first toggle hides the mouth, and 150 ms
        // later the mouth shows again.
        tts.getUtteranceProgressListener().onStart("last");
        looper.idle();
        assertEquals(View.INVISIBLE, mouth.getVisibility());
        looper.idleFor(Duration.ofMillis(150));
        assertEquals(View.VISIBLE, mouth.getVisibility());
        // After onDone, the blinker's final run leaves the mouth VISIBLE.
        tts.getUtteranceProgressListener().onDone("last");
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, mouth.getVisibility());

        // The engine calls onDone on its own thread; the list scrolls to the next item on the UI thread.
        fragment.readItem(0);
        looper.idleFor(Duration.ofMillis(300));
        // Sentence 4 is the fifth and last of item 1's five utterances, so the next onDone is
        // expected to move on to the next item.
        ReflectionHelpers.setField(fragment, "sentence", 4);
        fragment.isSpeaking = true;
        // Calling onDone from another thread and joining it reproduces the engine's own callback
        // thread.
        Thread engineThread = new Thread(new Runnable() {
            @Override
            public void run() {
                tts.getUtteranceProgressListener().onDone("Item 1");
            }
        });
        engineThread.start();
        engineThread.join();
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        // No smooth scroll has begun before the main looper runs, which shows the scroll was
        // posted instead of started on the engine thread.
        assertFalse(rv.getLayoutManager().isSmoothScrolling());
        looper.idle();
        List<String> spoken = tts.getSpokenTextList();
        // Entries after the eleven from the full reading above are expected to be item 2's five
        // parts and then CLOSING.
        assertEquals(Arrays.asList("Item 2", " ", "About 2", " ", " ", CLOSING), spoken.subList(11, spoken.size()));
    }

    @Test
    public void menuStopsReadingWhileSpeaking() throws Exception {
        open(feed(rss(1, 2)));
        ShadowTextToSpeech tts = engine(true, true);
        // A second selection while speaking is expected to stop the engine and show CLOSING as the
        // subtitle, so only item 1's title was ever spoken.
        activity.onOptionsItemSelected(menuItem());
        activity.onOptionsItemSelected(menuItem());
        assertTrue(tts.isStopped());
        assertEquals(CLOSING, ((TextView) activity.findViewById(R.id.tvSubtitle)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Item 1"), tts.getSpokenTextList());

        // Leaving the screen and coming back keeps the engine usable.
        controller.pause().stop().restart().start().resume();
        activity.onOptionsItemSelected(menuItem());
        assertEquals(Arrays.asList("Item 1", "Item 1"), tts.getSpokenTextList());
    }

    @Test
    public void missingEngineOffersTheStoreAndHidesTheMenuItem() throws Exception {
        open(feed(rss(1, 2)));
        ShadowTextToSpeech tts = engine(false, false);
        // With no engine installed, a successful init is expected to raise this dialog; its title
        // is matched exactly, spelling included.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Install recommeded speech engine?", ((TextView) dialog
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(menuItem().isVisible());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button first tries the market: scheme.
        assertEquals("market://details?id=com.google.android.tts",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Nothing handles market: here, so the web store page opens instead.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
        // checkActivities(true) makes startActivity fail for any intent that nothing resolves, so
        // market: is refused while the web URL, given a ResolveInfo, opens; a second init raises
        // the dialog again.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // An installed engine that lacks the news language keeps the item hidden too.
        engine(true, false);
        assertFalse(menuItem().isVisible());
    }

    @Test
    public void genderSwitchChangesTheNewscaster() throws Exception {
        // No feeds are needed; only the switch and the two images are checked.
        open();
        Switch swGender = activity.findViewById(R.id.swGender);
        ImageView caster = activity.findViewById(R.id.imgNewsCaster);
        ImageView mouth = activity.findViewById(R.id.imgMouth);
        // Unchecked is expected to give the man's face and mouth, and checked the other pair,
        // judged by the resource each drawable was created from.
        swGender.setChecked(false);
        assertEquals(R.drawable.ic_newscaster_man, shadowOf(caster.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_newscaster_man_mouth, shadowOf(mouth.getDrawable()).getCreatedFromResId());
        swGender.setChecked(true);
        assertEquals(R.drawable.ic_newscaster, shadowOf(caster.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_newscaster_mouth, shadowOf(mouth.getDrawable()).getCreatedFromResId());
    }
}
