/*
 * Shows a paged news list and can read its items aloud with text-to-speech while a caster image
 * moves its mouth. update resets the list and paging and runs getNewsTask. On a reload with a
 * connection, that task stores every RSS feed and a search feed through NewsHandler, then reads a
 * page of 10 stored rows, appending each batch on the UI thread. Scrolling near the end runs the
 * task for the next stored page. Speech runs from readItem, which splits an item into sentences,
 * through the listener's onDone, which speaks each in turn and then the next item.
 */
package fragment;

import activity.NewsActivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mellatro.corequiz.R;

import controlvariable.MyGlobal;

import database.NewsHandler;

import entity.News;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import others.MyFunc;
import others.RSSHandler;

import recyclerview.NewsAdapter;

import ui.SnappingLinearLayoutManager;
import ui.ViewBlinker;

public class NewsFragment extends Fragment {
    private Context context;
    private TextView tvError, tvSubtitle;
    private RecyclerView mRecyclerView;
    private NewsAdapter mAdapter;
    private SnappingLinearLayoutManager mLayoutManager;
    private ArrayList<News> list_news = new ArrayList<News>();
    /**
     * Stays true while the local store may still have pages; an empty page clears it, which stops
     * the scroll listener from loading more.
     */
    private boolean getOffline = true;
    /**
     * Set true once the list holds an item, followed by invalidateOptionsMenu.
     */
    public boolean readyforNewsCaster = false;
    /**
     * Zero-based page of stored rows to read; the query skips page * 10 rows.
     */
    private int page = 0;
    /**
     * True for a reload, which fetches the feeds; false for further pages, which read storage
     * only.
     */
    private boolean updateOnline = true;
    /**
     * Set in checkTTS's onInit from whether the engine accepted the requested language.
     */
    public boolean tts_supported = false;
    private NewsHandler mNewsHandler;
    private TextToSpeech tts;
    /**
     * Sentences of the item being read, with "pause" entries after its title and at its end;
     * sentence indexes into it and gposition is the item's list position.
     */
    private String[] arr;
    private int sentence = 0;
    private int gposition = 0;
    /**
     * Gates both tts, which speaks only while this is true, and the onDone chain.
     */
    public boolean isSpeaking = false;
    /**
     * Text of the current utterance, shown as the subtitle when it starts.
     */
    private String tts_text;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View llNewsCaster;
    private Switch swGender;
    private ImageView imgNewsCaster, imNewsCasterMouth;
    private ViewBlinker blinkerMouth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mNewsHandler = new NewsHandler(context);
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);
        tvError = rootView.findViewById(R.id.tvError);
        tvSubtitle = rootView.findViewById(R.id.tvSubtitle);
        tvError.setText(Html.fromHtml(getString(R.string.collection_error)
                + "<br>&nbsp;<br>&nbsp;<br><b>TRY AGAIN</b>"));
        ImageView world_map = rootView.findViewById(R.id.world_map);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.world);
        world_map.startAnimation(shake);

        // Tapping the error message reloads the same way a swipe does.
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update();
            }
        });
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        llNewsCaster = rootView.findViewById(R.id.llNewsCaster);
        imgNewsCaster = rootView.findViewById(R.id.imgNewsCaster);
        imNewsCasterMouth = rootView.findViewById(R.id.imgMouth);
        blinkerMouth = new ViewBlinker(imNewsCasterMouth, 150);
        swGender = rootView.findViewById(R.id.swGender);
        swGender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecked shows the man drawables, checked the other pair.
                if (!isChecked) {
                    imgNewsCaster.setImageResource(R.drawable.ic_newscaster_man);
                    imNewsCasterMouth.setImageResource(R.drawable.ic_newscaster_man_mouth);
                } else {
                    imgNewsCaster.setImageResource(R.drawable.ic_newscaster);
                    imNewsCasterMouth.setImageResource(R.drawable.ic_newscaster_mouth);
                }
            }
        });
        mLayoutManager = new SnappingLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.mau_pink));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                update();
            }
        });
        // Asks for the language MyFunc.getLangTTS gives; the outcome sets tts_supported later, in
        // onInit.
        checkTTS(new Locale(MyFunc.getLangTTS()));
        mRecyclerView.setLayoutManager(mLayoutManager);
        update();
        // The listener needs API 15; on older systems it stays null and readItem speaks a whole
        // item as one utterance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mUtteranceProgressListener = new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvSubtitle.setText(tts_text);
                            blinkerMouth.startBlinking();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    blinkerMouth.stopBlinking();
                    // After stopSpeak or forceStopSpeak, isSpeaking is false and the chain ends
                    // here.
                    if (isSpeaking) {
                        sentence++;
                        if (sentence < arr.length) {
                            // A "pause" entry waits 300 ms on this callback thread and then speaks
                            // a single space; that utterance's own onDone moves on to the next
                            // entry.
                            if (arr[sentence].equals("pause")) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                tts(" ", MyFunc.getLangTTS());
                            } else {
                                tts_text = arr[sentence];
                                tts(tts_text, MyFunc.getLangTTS());
                            }
                        } else {
                            // Reading ends after the final item with a closing line, then
                            // stopSpeak clears isSpeaking. readItem scrolls the list and stopSpeak
                            // updates the menu, so both run on the UI thread, not the engine's.
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (gposition < list_news.size() - 1) {
                                        gposition++;
                                        readItem(gposition);
                                    } else {
                                        tts_text = "Thanks for listening and we’ll speak with you again soon";
                                        // tts is called before stopSpeak because tts speaks only
                                        // while isSpeaking is true; the closing line's onDone then
                                        // finds it false and stops.
                                        tts(tts_text, MyFunc.getLangTTS());
                                        stopSpeak();
                                    }
                                }
                            });
                        }
                    }
                }
            };
        }
        return rootView;
    }

    public void startSpeak() {
        // Does nothing on an empty list; otherwise reading begins at the first visible row and the
        // caster panel is shown.
        if (list_news.size() > 0) {
            tvSubtitle.setText("Please wait!");
            isSpeaking = true;
            readItem(mLayoutManager.findFirstVisibleItemPosition());
            llNewsCaster.setVisibility(View.VISIBLE);
            ((NewsActivity) context).invalidateOptionsMenu();
        }
    }

    public void stopSpeak() {
        isSpeaking = false;
        ((NewsActivity) context).invalidateOptionsMenu();
    }

    /**
     * Unlike stopSpeak, this also cuts off the current utterance and stops the mouth.
     */
    public void forceStopSpeak() {
        blinkerMouth.stopBlinking();
        tvSubtitle.setText("Thanks for listening and we’ll speak with you again soon");
        isSpeaking = false;
        if (tts != null) {
            tts.stop();
        }
        ((NewsActivity) context).invalidateOptionsMenu();
    }

    public void readItem(int position) {
        gposition = position;
        // Scrolls so the item being read is on screen.
        mRecyclerView.smoothScrollToPosition(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Title and description become one string with ". pause. " markers, then are split on
            // ". ": a plain title "Rain" and description "Cold. Wet" give Rain, pause, Cold, Wet,
            // pause, pause.
            String read = Html.fromHtml(list_news.get(position).ItemName).toString() + ". pause. " + Html.fromHtml(list_news.get(position).ItemDescription).toString() + ". pause. pause";
            arr = Html.fromHtml(read).toString().split("\\. ");
            sentence = 0;
            // Setting the listener here ties onDone to this item's arr; the first entry is spoken
            // now and the rest by onDone.
            tts.setOnUtteranceProgressListener(mUtteranceProgressListener);
            tts_text = arr[0];
            tts(tts_text, MyFunc.getLangTTS());
        } else {
            // Title and description are joined with no separator and spoken as one utterance.
            tts_text = list_news.get(position).ItemName + list_news.get(position).ItemDescription;
            tts(tts_text, MyFunc.getLangTTS());
        }
    }

    public void update() {
        // mRecyclerView is null until onCreateView has bound the views, so calls before that do
        // nothing.
        if (mRecyclerView != null) {
            // A new list and adapter replace the old ones, so a reload starts from an empty view.
            list_news = new ArrayList<News>();
            mAdapter = new NewsAdapter(list_news, context);
            mRecyclerView.setAdapter(mAdapter);
            updateOnline = true;
            page = 0;
            tvError.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
            getOffline = true;
            // Paging starts afresh on every reload.
            mRecyclerView.clearOnScrollListeners();
            // The listener counts pages from 1, so the first scroll-triggered load reads stored
            // rows 10 to 19.
            mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    page = current_page;
                    updateOnline = false;
                    new getNewsTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            new getNewsTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void tts(String word, String locale) {
        // A null locale skips speaking; the language is set on every call, and a missing or
        // unsupported one shows a toast instead of speaking.
        if (locale != null) {

            Locale language = new Locale(locale);
            int result = tts.setLanguage(language);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(context,
                        language.getDisplayLanguage() + " is not supported",
                        Toast.LENGTH_SHORT).show();
            } else {

                if (isSpeaking) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // UtteranceProgressListener callbacks fire only for utterances with an id; the
                    // current time in milliseconds serves as one.
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            "" + System.currentTimeMillis());
                    // QUEUE_FLUSH drops anything still queued, so only the newest text plays.
                    tts.speak(word, TextToSpeech.QUEUE_FLUSH, map);
                }
            }
        }
    }

    private void checkTTS(final Locale locale) {
        // The engine is bound to googleTtsPackage; onInit runs once it has initialised.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // Without that package installed, the user is offered an install and tts_supported
                // stays false.
                if (!isPackageInstalled(context.getPackageManager(),
                        googleTtsPackage)) {
                    confirmDialog();
                } else {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(locale);
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // Lang not supported
                            tts_supported = false;
                            ((Activity) context).invalidateOptionsMenu();
                        } else {
                            tts_supported = true;
                            ((Activity) context).invalidateOptionsMenu();
                        }
                    } else {
                        // TTS error
                        tts_supported = false;
                        ((Activity) context).invalidateOptionsMenu();
                    }
                }
            }
        }, googleTtsPackage);

    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Stopping halts speech; the engine is shut down with the view, and onCreateView binds a new
     * one through checkTTS.
     */
    @Override
    public void onStop() {
        if (tts != null) {
            tts.stop();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroyView();
    }

    UtteranceProgressListener mUtteranceProgressListener;
    private String googleTtsPackage = "com.google.android.tts";

    private void confirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Install recommeded speech engine?");
        builder.setMessage("Your device isn't using the recommended speech engine. Do you wish to install it?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the store app's page for the engine; if no activity handles the market
                    // scheme, the web page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + googleTtsPackage)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + googleTtsPackage)));
                }
            }
        });

        // There is no negative button; the dialog closes by Back or a tap outside.
        builder.show();
    }

    /**
     * Calls onLoadMore when the list is scrolled near its end, once per batch: loading starts true
     * and turns false only when the item count grows past previousTotal, so a new request waits
     * until the last one delivered items.
     */
    public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

        private int previousTotal = 0;
        private boolean loading = true;
        /**
         * Rows that may remain beyond the first visible one before another page is asked for.
         */
        private int visibleThreshold = 5;
        int firstVisibleItem, visibleItemCount, totalItemCount;
        private int current_page = 0;

        private LinearLayoutManager mLinearLayoutManager;

        public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            this.mLinearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Example: 20 items, 6 on screen, first visible 9 gives 20 - 6 = 14 <= 9 + 5, so the
            // next page is requested; the fragment's getOffline must also be true.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && getOffline) {
                current_page++;
                onLoadMore(current_page);
                // loading stays true until a later scroll sees more items, which stops repeated
                // requests for the same page.
                loading = true;
            }
        }

        public abstract void onLoadMore(int current_page);

    }

    /**
     * Runs on AsyncTask's thread pool; feed and database work happens in doInBackground, batches
     * reach the list in onProgressUpdate on the UI thread, and the result is always null.
     */
    public class getNewsTask extends AsyncTask<String, ArrayList<News>, ArrayList<News>> {

        @Override
        protected ArrayList<News> doInBackground(String... params) {
            ArrayList<News> list;
            // Feed items are added through NewsHandler.addlist, and its results are published as
            // they arrive; a feed that can't be read gives a null batch, which shows the error
            // view, and an exception ends the loop over the remaining feeds.
            // Only a reload turns the rows of the last load old, so further pages keep their offsets.
            if (updateOnline) {
                mNewsHandler.updateAllOld();
            }
            // Feeds are fetched only on a reload and only when MyFunc reports a connection;
            // otherwise only stored rows load.
            if (updateOnline && new MyFunc(context).isOnline()) {
                // Get news
                list_news.clear();
                try {
                    for (String feed : MyGlobal.rss_links) {
                        RSSHandler rh = new RSSHandler();
                        list = rh.getLatestArticles(feed);
                        ArrayList<News> list_checked = mNewsHandler.addlist(list);
                        publishProgress(list_checked);
                    }
                } catch (Exception ignored) {

                }

                // An empty search term skips the search feed.
                if (!MyGlobal.Search_news.equals("")) {
                    try {
                        // The search term is URL-encoded, with spaces as %20.
                        String feed = "https://news.google.com/news/feeds?q="
                                + URLEncoder.encode(MyGlobal.Search_news, "UTF-8").replace("+", "%20") + "&output=rss&ned=" + MyGlobal.News_language;
                        RSSHandler rh = new RSSHandler();
                        list = rh.getLatestArticles(feed);
                        ArrayList<News> list_checked = mNewsHandler.addlist(list);
                        publishProgress(list_checked);
                    } catch (Exception ignored) {

                    }
                }

            }
            try {
                // Reads from the local store, skipping rows with Mark 2, newest first, 10 per
                // page.
                list = mNewsHandler.getAllBy(
                        "Mark<>?",
                        new String[]{"2"},
                        "Time desc limit " + 10 + " offset "
                                + (page * 10));
                // An empty page means storage has no more rows, so paging stops.
                if (list.size() == 0) {
                    getOffline = false;
                }
                publishProgress(list);
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<News>... values) {
            if (values[0] != null) {
                list_news.addAll(values[0]);
                mAdapter.notifyDataSetChanged();
            } else {
                tvError.setVisibility(View.VISIBLE);
            }
            // Once any item is listed the news caster can be offered, so the menu is rebuilt.
            if (list_news.size() >= 1) {
                readyforNewsCaster = true;
                ((NewsActivity) context).invalidateOptionsMenu();
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<News> result) {
            // Stops the swipe spinner that update turned on.
            swipeRefreshLayout.setRefreshing(false);
            super.onPostExecute(result);
        }
    }
}
