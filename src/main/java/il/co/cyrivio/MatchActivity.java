/*
 * Match-center screen that fetches one match's JSON in the background, builds a tab list from what
 * the payload holds and binds a pager of report, play-by-play, lineups and gallery fragments. For
 * a live match it then polls a live feed every ten seconds and passes each live object to the
 * play-by-play fragment the adapter last built, until the feed reports inactive or the screen is
 * destroyed. A failed fetch is recorded in Crashlytics with the raw response, and an error view's
 * refresh button reruns the fetch. Settings and the localized context come from attachBaseContext,
 * which runs before onCreate.
 */
package il.co.cyrivio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.tabs.home.module.Match;
import il.co.cyrivio.tabs.home.module.NewsPost;
import il.co.cyrivio.tabs.match.gallery.Gallery;
import il.co.cyrivio.tabs.match.lineups.Lineups;
import il.co.cyrivio.tabs.match.lineups.module.Lineup;
import il.co.cyrivio.tabs.match.play.PlayByPlay;
import il.co.cyrivio.tabs.match.play.module.Play;
import il.co.cyrivio.tabs.match.report.Report;
import il.co.cyrivio.util.EmptyViewHelper;
import il.co.cyrivio.util.RefreshClickListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchActivity extends MtaFragmentActivity {

    /**
     * Replaced by a new adapter on every successful fetch; its match and post fields carry the
     * parsed payload to the tab fragments.
     */
    MatchPagerAdapter adapterViewPager;
    private EmptyViewHelper emptyViewHelper;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LinearLayout parentView;
    /**
     * The match this screen shows, from the extras on a fresh start and from the saved state
     * after recreation.
     */
    private String match_id;
    private ProgressBar loadingPanel;
    private Tracker mTracker;
    /**
     * Context returned by settings.setLanguage in attachBaseContext; it feeds the empty view
     * helper and the adapter's tab titles.
     */
    Context context;

    /**
     * Set by the adapter when it builds the play-by-play tab and null until then, so live updates
     * before that point are dropped.
     */
    PlayByPlay playbyplay;
    /**
     * Created by the first live poll and shared by later ones; onDestroy cancels it.
     */
    private Timer timerObj;

    /**
     * Tab codes in display order: 0 report, 1 play-by-play, 2 lineups, 3 gallery. The adapter
     * keeps this same list, and each fetch clears and refills it.
     */
    List<Integer> tabs = new ArrayList<Integer>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.match_standby);

        parentView = findViewById(R.id.match_parent_view);
        loadingPanel = findViewById(R.id.loadingPanel);

        // context is ready here because attachBaseContext has already run.
        emptyViewHelper = new EmptyViewHelper(context, parentView);

        // get match id from parameters if not exits
        if (match_id == null) {
            // A fresh launch takes the id extra; a recreated activity reads the value
            // onSaveInstanceState stored under the same key.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if(extras != null)
                {
                    match_id = extras.getString("id");
                }
            }
            else
            {
                match_id = (String) savedInstanceState.getSerializable("id");
            }
        }

        // The pager is filled when this request returns; the analytics below run without waiting
        // for it.
        fetchMatchDetails();

        Tracker t = getDefaultTracker();
        t.setScreenName("Match Center");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Analytics failures are swallowed so they cannot stop the screen from opening.
        try {
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "MatchActivity");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception ex) {
        }
    }

    private void fetchMatchDetails(){
        try {
            // Hidden again once the response reaches HttpAsyncTask.onPostExecute.
            loadingPanel.setVisibility(View.VISIBLE);
            new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/match?id=" + match_id));
        }catch (Exception ex){
        }
    }

    @Override
    public void onBackPressed() {
        match_id = null;
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can read the id back after the activity is recreated.
        outState.putSerializable("id", match_id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the live feed polling with the screen.
        if (timerObj != null) timerObj.cancel();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context goes to the framework while settings is built on the unwrapped base;
        // the localized context it returns is kept for views and tab titles.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
        settings = new MtaSettings(base);
        context = settings.setLanguage(settings.getLanguage());
    }

    /**
     * With no payload the exception is recorded as is. Otherwise a new exception is recorded whose
     * message is the original message plus a URL line when url is non-empty, and whose cause
     * carries only the first payload string, such as the raw response body. Errors from
     * Crashlytics itself are ignored.
     */
    static void logErrorToFirebase(Exception ex, String url, String... payload){
        try {
            if (payload.length == 0) FirebaseCrashlytics.getInstance().recordException(ex);
            else {
                String message = ex.getLocalizedMessage();
                if(url != null && !url.isEmpty()) message += "\n URL-->" + url;
                Exception firebaseEx = new Exception(message, new Throwable(payload[0]));
                FirebaseCrashlytics.getInstance().recordException(firebaseEx);
            }
        }catch (Exception ex1){

        }

    }

    private void displayErrorView(){
        try {
            // The refresh button hides the error view and reruns the whole fetch, which shows the
            // loading panel again.
            emptyViewHelper.setRefreshButton(new RefreshClickListener() {
                @Override
                public void onRefreshClicked() {
                    emptyViewHelper.hideEmptyView();
                    fetchMatchDetails();
                }
            });
            emptyViewHelper.showEmptyView(getString(R.string.default_exception_message));
        }catch (Exception ex) {}
    }

    private void reloadLive() {
        Log.i("ufo","reloadLive");
        // Any language other than en gets the second feed.
        String firebase_url = settings.getLanguage().equals("en") ? "https://cdn.club.example/en-live.json" : "https://cdn.club.example/he-live.json";
        new LiveHttpAsyncTask().execute(firebase_url);
    }

    /**
     * Maps pager positions to tab codes through sections; setTabs must run before the pager asks
     * for getCount, since sections starts null.
     */
    public class MatchPagerAdapter extends FragmentPagerAdapter {
        Match match;
        NewsPost post;
        private List<Integer> sections;
        private Context _context;

        public MatchPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            _context = context;
        }

        public void setTabs(List<Integer> tabs){
            sections = tabs;
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Unknown codes fall through to null.
            switch (sections.get(position)) {
                case 0:
                    // post is set only when the payload had posts, the same case in which code 0
                    // is added.
                    return Report.newInstance(post.getUrl());
                case 1:
                    // Kept by the activity, so each live poll reaches the play-by-play tab.
                    return playbyplay = PlayByPlay.newInstance(match);
                case 2:
                    return Lineups.newInstance(match);
                case 3:
                    return Gallery.newInstance(match);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The locale is only printed; titles come from the localized context's resources.
            Locale locale = _context.getResources().getConfiguration().locale;
            System.out.println("locale" + locale.getLanguage());
            switch (sections.get(position)) {
                case 0:
                    return _context.getResources().getString(R.string.review);
                case 1:
                    return _context.getResources().getString(R.string.playbyplay);
                case 2:
                    return _context.getResources().getString(R.string.lineups);
                case 3:
                    return _context.getResources().getString(R.string.gallery);
            }
            // Only reached for a code outside 0 to 3.
            return "Page " + position;
        }

    }

    /**
     * doInBackground runs GET off the main thread; onPostExecute runs on the main thread, where
     * views and the adapter are touched.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // Hidden before parsing, so a failed parse still removes the spinner before the
                // error view shows.
                loadingPanel.setVisibility(View.GONE);
                JSONObject map = new JSONObject(result);
                ViewPager vpPager = findViewById(R.id.vpPager);
                adapterViewPager = new MatchPagerAdapter(getSupportFragmentManager(), context);
                JSONObject data = map.getJSONObject("data");
                PagerTabStrip pagerTabStrip = findViewById(R.id.pager_header);
                pagerTabStrip.setVisibility(View.VISIBLE);

                adapterViewPager.match = new Match(data.getJSONObject("match"));
                TextView matchTitle =  findViewById(R.id.matchTitle);
                matchTitle.setText(adapterViewPager.match.getHomeName()+" - "+adapterViewPager.match.getAwayName());

                // Cleared so a refresh after an error does not append to tabs left from an earlier
                // attempt.
                tabs.clear();
                JSONArray posts = data.getJSONArray("posts");
                // Example: posts non-empty, mode live and gallery non-empty give tabs [0, 1, 2,
                // 3]; no posts, mode lineup and an empty gallery give [2].
                if (posts.length() > 0){
                    adapterViewPager.post = new NewsPost((JSONObject)posts.get(0));
                    tabs.add(0);
                }

                // Every mode except lineup gets the play-by-play tab in front of lineups.
                if (adapterViewPager.match.getMode().equals("lineup")){
                    tabs.add(2);
                }else{
                    tabs.add(1);
                    tabs.add(2);
                }

                // Lineups are read only when players is a JSON object; any other value leaves both
                // lists as they are.
                if(data.get("players") instanceof JSONObject){
                    JSONArray maccabi = data.getJSONObject("players").getJSONArray("maccabi");
                    for (int i = 0; i < maccabi.length(); i++) {
                        adapterViewPager.match.maccabi.add(new Lineup((JSONObject)maccabi.get(i)));
                    }
                    JSONArray opponent = data.getJSONObject("players").getJSONArray("opponent");
                    for (int i = 0; i < opponent.length(); i++) {
                        adapterViewPager.match.opponent.add(new Lineup((JSONObject)opponent.get(i)));
                    }
                }

                // play and gallery must be present; a missing key throws JSONException, which
                // lands in the catch and shows the error view.
                JSONArray plays = data.getJSONArray("play");
                for (int i = 0; i < plays.length(); i++) {
                    adapterViewPager.match.plays.add(new Play((JSONObject)plays.get(i)));
                }

                JSONArray gallery = data.getJSONArray("gallery");
                if (gallery.length() > 0){
                    for (int i = 0; i < gallery.length(); i++) {
                        adapterViewPager.match.gallery.add(gallery.getString(i));
                    }
                    tabs.add(3);
                }

                // Tabs are set before setAdapter, because the pager reads getCount as soon as it
                // receives the adapter.
                adapterViewPager.setTabs(tabs);

                vpPager.setAdapter(adapterViewPager);
                // Only live matches start the live-feed polling loop.
                if (adapterViewPager.match.getMode().equals("live")){
                    reloadLive();
                }

            } catch (Exception ex) {
                // The raw response goes in as the payload so the body that failed is recorded with
                // the error.
                logErrorToFirebase(ex, null, result);

                displayErrorView();
            }
        }
    }

    /**
     * Returns the whole body as one string, "Did not work!" when the entity has no stream, or an
     * empty string when the request or read throws; both failure cases are recorded with the URL.
     */
    public static String GET(String url){
        InputStream inputStream = null;
        String result = "";
        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else {
                result = "Did not work!";
                logErrorToFirebase(new Exception("Input stream null"), url, result);
            }
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getMessage()));
            // result is still empty here, so the recorded cause carries an empty string.
            logErrorToFirebase(e, url, result);
        }

        return result;
    }

    /**
     * Lines are joined without separators, so the lines "{" and "\"a\":1}" become "{\"a\":1}";
     * line breaks in the body are dropped. The stream is closed even when a read throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }

    /**
     * Fetches the live feed once and decides whether to schedule the next fetch.
     */
    private class LiveHttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // A failed or malformed answer is polled again, as an active one is.
            boolean active = true;
            try {
                // Strips the wrapper, so mtafclive({...}) becomes {...} before parsing.
                result = result.replace("mtafclive(","").replace("})","}");
                JSONObject map = new JSONObject(result);
                Log.i("ufo",map.toString());

                JSONObject live = map.getJSONObject("live");
                // The play array is required here too; without it, or without live or active, a
                // JSONException leaves active true and polling goes on.
                JSONArray plays = map.getJSONArray("play");

                // Skipped until the adapter has built the play-by-play tab.
                if (playbyplay != null) playbyplay.updateLive(live);
                active = live.getBoolean("active");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // While the feed reports active, another fetch runs 10000 ms later on the screen's
            // Timer. Once active is false, or the screen is gone, polling stops.
            if (active && !isDestroyed()){
                // One Timer per screen, reused across polls, so the cancel in onDestroy stops
                // whichever task is pending.
                if (timerObj == null) timerObj = new Timer();
                TimerTask timerTaskObj = new TimerTask() {
                    public void run() {
                        // Runs on the Timer's thread and starts a new LiveHttpAsyncTask from
                        // there.
                        reloadLive();
                    }
                };
                timerObj.schedule(timerTaskObj,10000);
            }
        }
    }

    /**
     * Creates the tracker on first use and returns the same one afterwards; synchronized so two
     * callers cannot create two.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
