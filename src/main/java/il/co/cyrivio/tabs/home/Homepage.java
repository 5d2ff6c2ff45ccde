/*
 * Shows a home feed in a pull-to-refresh list. Each refresh fetches a JSON document over HTTP on a
 * background thread and rebuilds a flat list of typed rows in a fixed order: headers, the match,
 * news posts, rotating banners, the matchday program, a camera gallery, and social and sponsor
 * rows. The row list, photo list, match and program are fields shared by the adapter, the async
 * task that fills them and the click listener that reads them, so taps act on whatever the last
 * parse left behind. Taps dispatch on the row's type string to an in-app web view, match details,
 * the matchday program, a photo slider or an external viewer. The hosting activity must be
 * MainActivity, which also gets the radio show or hide call and supplies the analytics tracker.
 */
package il.co.cyrivio.tabs.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.MatchActivity;
import il.co.cyrivio.MatchdayProgramActivity;
import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.SliderActivity;
import il.co.cyrivio.WebviewWithPlayerSupport;
import il.co.cyrivio.tabs.home.module.Banner;
import il.co.cyrivio.tabs.home.module.Match;
import il.co.cyrivio.tabs.home.module.MatchdayProgram;
import il.co.cyrivio.tabs.home.module.NewsPost;
import il.co.cyrivio.tabs.home.module.Radio;
import il.co.cyrivio.tabs.home.module.TableSection;
import il.co.cyrivio.util.IntentUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as both the scroll listener and the refresh listener, so a swipe calls
 * onRefresh, which starts a new load.
 */
public class Homepage extends MtaFragment implements
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    HomeAdapter adapter;
    /**
     * The adapter is given this list object at creation, and onPostExecute clears and refills it
     * on the main thread.
     */
    List<TableSection> sections = new ArrayList<>();
    ListView listView;
    SwipeRefreshLayout swipeLayout;
    /**
     * Photo URLs from the camera queue, cleared and refilled on each parse and handed to the
     * slider when the gallery row is tapped.
     */
    ArrayList<String> photos = new ArrayList<String>();
    /**
     * Next index into the response's ad array; onRefresh resets it to 0 and each banner row
     * advances it, wrapping at the array length.
     */
    int currentAdIndex = 0;

    /**
     * Match and program from the latest response, read later by the click handler.
     */
    Match match;
    MatchdayProgram program;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.homepage_vlc, null);

        // The adapter holds the sections list object that the async task refills in place.
        adapter = new HomeAdapter(sections, v.getContext());
        listView = v.findViewById(R.id.listHome);
        listView.setAdapter(adapter);

        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.maccabiBlue, R.color.maccabiYellow);

        // Posted to the view's queue so the spinner turns on once the layout is attached, while
        // the load itself starts right below.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);

            }
        });
        // Starts the first load without waiting for a swipe; rows arrive after this method
        // returns, when the task finishes.
        onRefresh();
        this.listView.setOnScrollListener(this);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.i("goufo", "index " + position + " type " + sections.get(position).getType());

                // Each tap is routed by the row's type string through independent if blocks, and a
                // type matching none of them does nothing.
                if (sections.get(position).getType().equals("news")) {
                    MainActivity activity = (MainActivity) getActivity();
                    Intent intent = new Intent(activity, WebviewWithPlayerSupport.class);
                    intent.putExtra("url", sections.get(position).getNews().getUrl());
                    startActivity(intent);

                }

                if (sections.get(position).getType().equals("match")) {
                    // Match details open for any mode other than "next", so a tap on an upcoming
                    // match is ignored; the mode comes from the match field, while the id comes
                    // from the tapped row.
                    if (!match.getMode().equals("next")) {
                        Locale locale = getContext().getResources()
                                .getConfiguration().locale;
                        System.out.println("locale_homepage" + locale.getLanguage());
                        Intent intent = new Intent(getContext(), MatchActivity.class);
                        intent.putExtra("id", sections.get(position).getMatch().getId());

                        startActivity(intent);
                    }
                }

                if (sections.get(position).getType().equals("banner")) {

                    // URLs containing the fixed host string open in the in-app web view; any other
                    // URL goes to an external ACTION_VIEW handler, with a toast when
                    // startIntentIfAvailable returns false.
                    if(sections.get(position).getBanner().getUrl().indexOf("club-site.example")>-1){
                        MainActivity activity = (MainActivity) getActivity();
                        Intent intent = new Intent(activity, WebviewWithPlayerSupport.class);
                        intent.putExtra("url", sections.get(position).getBanner().getUrl());
                        startActivity(intent);

                    }else {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(sections.get(position).getBanner().getUrl()));
                        if (!IntentUtils.startIntentIfAvailable(getContext(), i)) {
                            handleIntentError();
                        }
                    }
                }

                if (sections.get(position).getType().equals("matchday")) {
                    MainActivity activity = (MainActivity) getActivity();
                    Intent intent = new Intent(activity, MatchdayProgramActivity.class);
                    // The program field holds the program from the latest response that contained
                    // one.
                    intent.putExtra("program", program);
                    startActivity(intent);
                }

                if (sections.get(position).getType().equals("gallery")) {
                    MainActivity activity = (MainActivity) getActivity();
                    Intent intent = new Intent(activity, SliderActivity.class);
                    Bundle bundle = new Bundle();
                    // These are the photos from the last parse's camera queue.
                    bundle.putStringArrayList("photos", photos);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        Log.i("ufo", settings.getApiUrl("jsonapi/homepage"));


        // The cast requires MainActivity as host, and a screen view is sent each time the view is
        // created.
        MainActivity activity = (MainActivity)getActivity();
        Tracker t = activity.getDefaultTracker();
        t.setScreenName("Home Screen");
        t.send(new HitBuilders.ScreenViewBuilder()
                .build());

        return v;
    }

    /**
     * Shown when no activity took an external banner link.
     */
    private void handleIntentError() {
        Toast.makeText(getContext(),
                getContext().getString(R.string.intent_redirection_error),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onRefresh() {
        // Resetting here makes every refresh start the banner rotation at the first ad, so an
        // unchanged ad array fills the same slots each time.
        currentAdIndex = 0;
        // Each call starts a new task; the fetch runs off the main thread and the rows are rebuilt
        // in onPostExecute.
        new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/homepage"));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Blocking GET that returns the whole body as one string, so it is called only from
     * doInBackground. Any exception is logged and yields the empty string, and a missing content
     * stream yields fixed text. Neither is valid JSON, so both end in the parser's JSONException
     * branch, which leaves the current rows as they were.
     */
    public static String GET(String urlString) {
        InputStream inputStream = null;
        String result = "";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            inputStream = httpResponse.getEntity().getContent();
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {

            Log.d("InputStream", String.valueOf(e.getMessage()));
        }

        return result;
    }

    /**
     * readLine drops line terminators, which in JSON are only whitespace between tokens. Decoding
     * uses the platform default charset, and the stream is closed even if reading throws.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }

    /**
     * Both scroll callbacks are empty; they exist because the fragment registers itself with
     * setOnScrollListener.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Fetches in doInBackground and parses in onPostExecute, which runs on the main thread and can
     * therefore touch the adapter and views directly.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // Only the first URL is used.
            return GET(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject banners;
                // The data, ad and match lookups come before the clears, so a response missing any
                // of them throws while the previous rows are still intact.
                JSONObject json = new JSONObject(result);

                JSONArray ad = json.getJSONObject("data")
                        .getJSONArray("ad");
                match = new Match(
                        json.getJSONObject("data").getJSONObject("match"));
                sections.clear();
                photos.clear();

                // Matchday Program
                if (json.getJSONObject("data").has("matchdayprogram")) {
                    // program is replaced only when the key is present, so an older program
                    // survives a response without one, though its row is not added again.
                    program = new MatchdayProgram(
                            json.getJSONObject("data").getJSONObject("matchdayprogram")
                    );
                    sections.add(new TableSection("matchday", program));
                }

                // Radio player
                MainActivity activity = (MainActivity)getActivity();
                // getActivity returns null once the fragment is detached, so the radio update is
                // skipped then while the rows are still rebuilt.
                if(activity != null) {
                    if (json.getJSONObject("data").has("radio")) {
                        activity.showRadio(new Radio(
                                json.getJSONObject("data").getJSONObject("radio")));
                    } else
                        activity.hideRadio();
                }

                // top section
                JSONArray topPosts = json.getJSONObject("data").getJSONObject("posts")
                        .getJSONArray("top");
                // Live or lineup mode puts the match block above the top stories. Any other mode
                // puts the top stories first and the match after them, under a previous-match
                // header for "last" and a next-match header otherwise.
                if (match.getMode().equals("live") || match.getMode().equals("lineup")) {

                    // isAdded guards getResources, which throws when the fragment is detached; a
                    // detached fragment still gets data rows but no headers, social or sponsor
                    // rows.
                    if (isAdded())
                        sections.add(new TableSection(getResources().getString(R.string.MatchCenter),
                                "header"));
                    sections.add(new TableSection("NextMatch", match));
                    if (isAdded())
                        sections.add(new TableSection(getResources().getString(R.string.TopStory),
                                "header"));
                    for (int i = 0; i < topPosts.length(); i++) {
                        sections.add(new TableSection("TopStory", new NewsPost(
                                topPosts.getJSONObject(i))));
                    }
                    // display banners
                    if (ad.length() > 0) {
                        // Worked example: with two ads a refresh starts at index 0, so this banner
                        // uses ad 0, the one after the latest news uses ad 1, and the one after
                        // the promos wraps back to ad 0.
                        banners = ad.getJSONObject(currentAdIndex);
                        sections.add(new TableSection("banner", new Banner(banners)));
                        // The length check above keeps the modulo divisor nonzero.
                        currentAdIndex = (currentAdIndex + 1) % ad.length();
                    }
                    if (isAdded())
                        sections.add(new TableSection(getResources().getString(R.string.latest_news),
                                "header"));

                } else {
                    for (int i = 0; i < topPosts.length(); i++) {
                        sections.add(new TableSection("TopStory", new NewsPost(
                                topPosts.getJSONObject(i))));
                    }
                    // display banners
                    if (ad.length() > 0) {
                        banners = ad.getJSONObject(currentAdIndex);
                        sections.add(new TableSection("banner", new Banner(banners)));
                        // Same rotation step as in the live branch.
                        currentAdIndex = (currentAdIndex + 1) % ad.length();
                    }
                    if (isAdded())

                        sections.add(new TableSection(getResources().getString(
                                match.getMode().equals("last") ? R.string.prev_match
                                        : R.string.next_match), "header"));

                    sections.add(new TableSection("NextMatch", match));
                    if (isAdded() )
                        sections.add(new TableSection(getResources().getString(R.string.latest_news),
                                "header"));
                }
                // using news section
                JSONArray latestPosts = json.getJSONObject("data")
                        .getJSONObject("posts").getJSONArray("first");
                // Latest posts follow the match block in both layouts.
                for (int i = 0; i < latestPosts.length(); i++) {
                    sections.add(new TableSection("LatestNews", new NewsPost(
                            latestPosts.getJSONObject(i))));
                }
                // display banners
                if (ad.length() > 0) {
                    banners = ad.getJSONObject(currentAdIndex);
                    sections.add(new TableSection("banner", new Banner(banners)));
                    currentAdIndex = (currentAdIndex + 1) % ad.length();
                }
                if (isAdded())
                    sections.add(new TableSection(getResources().getString(R.string.dont_miss),
                            "header"));
                // using news promo
                JSONArray promoPosts = json.getJSONObject("data")
                        .getJSONObject("posts").getJSONArray("promo");
                // Promo posts fill the section under the dont_miss header.
                for (int i = 0; i < promoPosts.length(); i++) {
                    sections.add(new TableSection("DontMiss", new NewsPost(
                            promoPosts.getJSONObject(i))));
                }
                // display banners
                if (ad.length() > 0) {
                    banners = ad.getJSONObject(currentAdIndex);
                    sections.add(new TableSection("banner", new Banner(banners)));
                    currentAdIndex = (currentAdIndex + 1) % ad.length();
                }

                // photoQueue
                if (json.getJSONObject("data").has("camera")) {
                    if (isAdded())
                        sections.add(new TableSection(getResources()
                                .getString(R.string.camera_lens), "header"));
                    // The gallery row carries the camera url as its text, and the images go into
                    // the separate photos list the click handler passes on.
                    sections.add(new TableSection(json.getJSONObject("data")
                            .getJSONObject("camera").getString("url"), "gallery"));

                    JSONArray photoQueue = json.getJSONObject("data")
                            .getJSONObject("camera").getJSONArray("queue");
                    for (int i = 0; i < photoQueue.length(); i++) {
                        // get(i).toString() accepts any JSON value, so non-string entries are
                        // stored in their text form.
                        photos.add(photoQueue.get(i).toString());
                    }
                }

                // Social and sponsor rows always come last, and only while the fragment is
                // attached.
                if (isAdded())
                    sections.add(new TableSection(getResources().getString(R.string.follow_us),
                            "social"));
                if (isAdded())
                    sections.add(new TableSection(getResources().getString(R.string.sponsers),
                            "sponsers"));
                // notify adapter
                adapter.notify(sections);
                listView.invalidateViews();
                // The spinner stops only after the rows are in place.
                swipeLayout.setRefreshing(false);
            } catch (JSONException e) {
                // Parse errors, including those from the empty or fixed-text results of GET,
                // refresh the adapter with whatever rows exist and stop the spinner so the pull
                // gesture works again.
                e.printStackTrace();
                // A key missing after the lists were cleared leaves them part-filled.
                adapter.notifyDataSetChanged();
                swipeLayout.setRefreshing(false);
            } catch (IOException e) {
                // An IOException from the row-building calls gets the same recovery.
                e.printStackTrace();
                adapter.notifyDataSetChanged();
                swipeLayout.setRefreshing(false);
            }
        }
    }

}
