/*
 * Shows a team roster as a swipeable pager of player pictures above a list of the selected
 * player's details and stats. onRefresh fetches the roster for the current team filter on a
 * background task. Its reply fills players with every entry twice, installs TeamSlider over that
 * list and jumps to a random page. Each page selection runs updatePlayerProfile, which clears the
 * shared sections list and requests that player's details. HttpAsyncTaskPlayer refills the list
 * only if the reply still matches lastPlayerId.
 */
package il.co.cyrivio.tabs.team;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.WebviewWithPlayerSupport;
import il.co.cyrivio.tabs.home.module.TableSection;
import il.co.cyrivio.tabs.team.module.Player;
import il.co.cyrivio.tabs.team.module.Stats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team extends MtaFragment implements
        AbsListView.OnScrollListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Rows for the list under the header. TeamAdaptor holds this same list object, so clearing or
     * filling it here changes what the list shows.
     */
    List<TableSection> sections = new ArrayList<TableSection>();
    /**
     * HttpAsyncTask fills this with the roster twice over, so with N players the indexes i and i+N
     * name the same player; TeamSlider's pages and the arrow wrap logic index into it.
     */
    List<Player> players = new ArrayList<Player>();

    TeamAdaptor teamAdaptor;
    ViewPager mViewPager;
    ProgressBar bar;
    SwipeRefreshLayout swipeLayout;
    ListView listView;
    int oldPos;
    private Context ctx;
    /**
     * Id of the player whose details were last requested; replies for any other id are dropped, so
     * after a fast run of page changes only the last one is shown.
     */
    String lastPlayerId;
    public Team() {
        super();
    }
    int postType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.homepage2, null);
        ctx = v.getContext();
        listView = v.findViewById(R.id.listHome);

        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.team_header, listView, false);

        // The header holds the pager, the arrows and the profile fields; false keeps it from being
        // selectable as a row.
        listView.addHeaderView(header,null,false);
        teamAdaptor = new TeamAdaptor(sections,v.getContext());
        listView.setAdapter(teamAdaptor);
        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.maccabiBlue,
                R.color.maccabiYellow);
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });

        // Starts the roster load before mViewPager and bar are looked up below. This works because
        // onPostExecute runs on the main thread, so it can only run after onCreateView has
        // returned.
        onRefresh();
        mViewPager = listView.findViewById(R.id.pager);

        bar = listView.findViewById(R.id.loadingPanel);

        ImageButton prevPlayer = listView.findViewById(R.id.prevPlayer);
        prevPlayer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With 20 players (40 pages), pressing back on page 2 gives page 1, which then
                // jumps to page 21, the same player.
                int page = mViewPager.getCurrentItem() - 1;
                mViewPager.setCurrentItem(page);
                if(page < 2){
                    // players holds each player twice, so size/2 is the distinct count N. Stepping
                    // back below page 2 jumps N pages on, to the same player, without animation.
                    mViewPager.setCurrentItem(page + players.size()/2, false);
                }
            }
        });

        ImageButton nextPlayer = listView.findViewById(R.id.nextPlayer);
        nextPlayer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With 20 players, pressing forward on page 21 gives 22, which reaches 20 + 2 and
                // jumps to page 2. Both setCurrentItem calls fire onPageSelected, and the
                // lastPlayerId check keeps only the reply for the second page.
                int page = mViewPager.getCurrentItem() + 1;
                mViewPager.setCurrentItem(page);

                // Stepping forward to page N+2 or past it, or past the last page, jumps N pages
                // back to the same player.
                if(page >= (players.size() / 2 + 2)){
                    mViewPager.setCurrentItem(page - players.size() / 2, false);
                }
            }
        });

        // getActivity must be a MainActivity or this cast throws.
        Tracker t = ((MainActivity) getActivity()).getDefaultTracker();
        t.setScreenName("Team");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        RelativeLayout buyKit = listView.findViewById(R.id.btnBuy);
        buyKit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MainActivity ctx = (MainActivity) getActivity();
                Intent i = new Intent(ctx, WebviewWithPlayerSupport.class);
                // The English shop page is used only for "en" and the other page for every other
                // language; either one opens in WebviewWithPlayerSupport through the url extra.
                String url = settings.getLanguage().equals("en")
                                ? "https://club-shop.example/en/product/customized-player-shirt/"
                                : "https://club-shop.example/product/%d7%97%d7%95%d7%9c%d7%a6%d7%aa-%d7%a9%d7%97%d7%a7%d7%9f-%d7%91%d7%94%d7%aa%d7%90%d7%9e%d7%94-%d7%90%d7%99%d7%a9%d7%99%d7%aa/";
                i.putExtra("url",url);
                startActivity(i);
            }
        });

        return v;
    }

    /**
     * Fills the header for the player at position right away, with "-" in the four fields that
     * wait on the detail request, and empties the stats list until the reply comes. The buy text
     * is the BuyKit string with xx replaced by the player's title. position must be an index into
     * players, so the roster must already be loaded.
     */
    public void updatePlayerProfile(int position) {
        ((TextView)listView.findViewById(R.id.playerName)).setText(players.get(position).title);
        ((TextView)listView.findViewById(R.id.playerNum)).setText(players.get(position).shirt_number);
        ((TextView)listView.findViewById(R.id.playerPosition)).setText(players.get(position).position);
        ((TextView)listView.findViewById(R.id.dob)).setText("-");
        ((TextView) listView.findViewById(R.id.height)).setText("-");
        ((TextView) listView.findViewById(R.id.matchs)).setText("-");
        ((TextView)listView.findViewById(R.id.nationality)).setText("-");
        ((TextView)listView.findViewById(R.id.btnBuyText)).setText(ctx.getResources().getString(R.string.BuyKit).replace("xx", players.get(position).title));
        sections.clear();
        listView.invalidateViews();
        lastPlayerId = players.get(position).id;
        bar.setVisibility(View.VISIBLE);
        new HttpAsyncTaskPlayer().execute(settings.getApiUrl("jsonapi/player?id=" + players.get(position).id));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Runs once for each page selection, so several of these requests can be in flight at once.
     */
    private class HttpAsyncTaskPlayer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // GET returns "" on failure, which throws here; the catch hides the loading bar.
                JSONObject json = new JSONObject(result);
                JSONObject info = json.getJSONObject("data").getJSONObject("info");
                // A reply for an earlier selection is ignored and leaves the bar as it is; the
                // newest reply hides it.
                if(!info.getString("ID").equals(lastPlayerId)){
                    return;
                }

                ((TextView)listView.findViewById(R.id.dob)).setText(info.getString("birthday"));
                ((TextView)listView.findViewById(R.id.height)).setText(info.getString("height"));
                ((TextView)listView.findViewById(R.id.matchs)).setText(info.getString("games_count"));
                ((TextView)listView.findViewById(R.id.nationality)).setText(info.getString("nationality"));

                // Rebuilds sections as one header_stats row, then one stats row for each inner
                // array, then, when the bio is not empty, one profile row.
                JSONArray array = json.getJSONObject("data").getJSONArray("stats");
                sections.clear();
                sections.add(new TableSection("", "header_stats"));

                for(int i=0; i < array.length(); i++){
                    sections.add(new TableSection("stats", new Stats(array.getJSONArray(i))));
                }

                // post_content is HTML turned into plain text, and a line break is added after
                // every period, so "Born here. Joined." is shown on two lines.
                String bio = Html.fromHtml(json.getJSONObject("data").getJSONObject("info").getString("post_content")).toString();

                if(!bio.isEmpty()) {
                    sections.add(new TableSection(bio.replace(".", ".\n"), "profile"));
                }



                teamAdaptor.updateSections(sections);
                teamAdaptor.notifyDataSetChanged();
                listView.invalidateViews();
                bar.setVisibility(View.INVISIBLE);
                // After the first player reply that is shown, pulling down no longer reloads the
                // roster.
                swipeLayout.setOnRefreshListener(null);
            } catch (JSONException e) {
                e.printStackTrace();
                bar.setVisibility(View.INVISIBLE);
            }
        }
    }



    public void updateFilter(int newFilter){
        swipeLayout.setRefreshing(true);
        postType = newFilter;
        onRefresh();
    }

    @Override
    public void onRefresh() {
    Log.i("ufo", settings.getApiUrl("jsonapi/team?team=" + postType));
       new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/team?team=" + postType));
    }


    private class HttpAsyncTask extends AsyncTask<String , Void , String > {
        @Override
        protected String  doInBackground(String ... urls) {

            return GET(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                JSONArray feed = json.getJSONArray("data");
                // Both loops add the same entries, so N entries give 2N players, with entry i at i
                // and at i+N.
                players.clear();
                for(int i=0;i< feed.length(); i++){
                    JSONObject singleJson = feed.getJSONObject(i);

                    players.add(new Player(singleJson));
                }
                for(int i=0;i< feed.length(); i++){
                    JSONObject singleJson = feed.getJSONObject(i);

                    players.add(new Player(singleJson));
                }

                TeamSlider playerAdapter = new TeamSlider(ctx, players);
                mViewPager.setAdapter(playerAdapter);

                ImageButton arrowButton = listView.findViewById(R.id.nextPlayer);
                arrowButton.setVisibility(View.VISIBLE);
                arrowButton = listView.findViewById(R.id.prevPlayer);
                arrowButton.setVisibility(View.VISIBLE);

                swipeLayout.setRefreshing(false);
                // Shows player 0 first. The listener is set only after this call, so only later
                // page changes reach updatePlayerProfile.
                updatePlayerProfile(0);

                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                    }

                    @Override
                    public void onPageSelected(int position) {
                        updatePlayerProfile(position);
                        oldPos = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                listView.findViewById(R.id.prevPlayer).bringToFront();
                listView.findViewById(R.id.nextPlayer).bringToFront();
                Random r = new Random();

                // Starts on a random page from 12 to 25. Moving off page 0 fires the listener,
                // which loads that player, and lastPlayerId makes the reply for player 0 be
                // dropped.
                int randomNumber = r.nextInt(14) + 12;
                mViewPager.setCurrentItem(randomNumber);
                teamAdaptor.notifyDataSetChanged();
                listView.invalidateViews();

            } catch (JSONException e) {
                // A reply that isn't the expected JSON only stops the spinner.
                e.printStackTrace();
                swipeLayout.setRefreshing(false);
            }

        }
    }

    /**
     * Blocking GET for the background tasks above. It returns the body, "" if anything throws, and
     * "Did not work!" when there is no content stream. The status code is not checked.
     */
    public static String GET(String url) {
        InputStream inputStream = null;
        String result = "";
        try {

            HttpClient httpclient = new DefaultHttpClient();

            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            inputStream = httpResponse.getEntity().getContent();

            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getMessage()));
        }

        return result;
    }

    /**
     * Joins the lines with their line breaks dropped, which keeps JSON intact because JSON strings
     * hold no raw line breaks. The stream is closed even if reading fails.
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

}
