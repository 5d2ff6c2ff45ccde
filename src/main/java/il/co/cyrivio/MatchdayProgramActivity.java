/*
 * Matchday program screen that shows a pager with one page per entry in the program's screens
 * list, each typed banner, video or post. The program comes from the intent extras or the saved
 * state. If neither supplies one, the homepage JSON is fetched and its matchdayprogram object is
 * used, and the activity closes when that object is missing or the response fails to parse. A
 * separate button hides itself when tapped.
 */
package il.co.cyrivio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import il.co.cyrivio.tabs.home.module.MatchdayProgram;
import il.co.cyrivio.tabs.matchday.MatchdayBanner;
import il.co.cyrivio.tabs.matchday.MatchdayPost;
import il.co.cyrivio.tabs.matchday.MatchdayVideo;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchdayProgramActivity extends MtaFragmentActivity {

    /**
     * The program shown, from the extras or the homepage, and from the saved state after
     * recreation.
     */
    private MatchdayProgram program;
    private Tracker mTracker;
    MatchdayPagerAdapter adapterViewPager;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matchday);

        // get program from parameters if not set
        if (program == null) {
            // A fresh launch reads the program extra; a recreated activity reads what
            // onSaveInstanceState stored.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if(extras != null)
                {
                    program = (MatchdayProgram)extras.getSerializable("program");
                }
            }
            else
            {
                program = (MatchdayProgram) savedInstanceState.getSerializable("program");
            }
        }

        Log.i("ufo", "program " + program);

        // With no program the homepage is fetched instead, and initUI runs only if the response
        // holds one; the analytics event below is logged only for a program passed in or restored.
        if (program == null) {
            refresh();
        }else {
            try {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "MatchdayProgram");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }catch (Exception ex){}
            initUI();
        }

        // The button hides itself on its first tap, and nothing in this screen shows it again.
        final ImageButton img = findViewById(R.id.btnMove);
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                img.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Needs program set, since the adapter's getCount reads program.screens; a screen-view hit is
     * sent each time it runs.
     */
    public void initUI(){
        ViewPager vpPager = findViewById(R.id.vpPager);
        // The adapter does not keep the context argument.
        adapterViewPager = new MatchdayPagerAdapter(getSupportFragmentManager(), getApplicationContext(), program);
        vpPager.setAdapter(adapterViewPager);
        Tracker t = getDefaultTracker();
        t.setScreenName("Matchday program");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    /**
     * Loads the homepage JSON, whose data.matchdayprogram object becomes the program.
     */
    public void refresh(){ new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/homepage")); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can restore the program after recreation without fetching again.
        outState.putSerializable("program", program);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Static, so it holds no reference to the activity; each page is built from the screen at the
     * same index in program.screens.
     */
    public static class MatchdayPagerAdapter extends FragmentPagerAdapter {
        MatchdayProgram program;

        public MatchdayPagerAdapter(FragmentManager fragmentManager, Context context, MatchdayProgram program) {
            super(fragmentManager);
            this.program = program;
        }

        @Override
        public int getCount() {
            return program.screens.size();
        }

        @Override
        public Fragment getItem(int position) {
            // banner pages get url and media, video pages media and preview, post pages only
            // media; any other type yields null.
            switch (program.screens.get(position).type) {
                case "banner":
                    return MatchdayBanner.newInstance(program.screens.get(position).url, program.screens.get(position).media);
                case "video":
                    return MatchdayVideo.newInstance(program.screens.get(position).media, program.screens.get(position).preview);
                case "post":
                    return MatchdayPost.newInstance(program.screens.get(position).media);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are Page 0, Page 1 and so on, whatever the screen type.
            return "Page " + position;
        }

    }

    /**
     * Runs GET off the main thread and handles the homepage response on the main thread.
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
                // A failed GET returns an empty string, which fails to parse and closes the
                // activity through the catch.
                JSONObject map = new JSONObject(result);
                Log.i("ufo", "matchdayprogram " + (map.getJSONObject("data").has("matchdayprogram") ? "1" : "0"));
                // Without a matchdayprogram entry there is nothing to show, so the activity
                // closes.
                if (map.getJSONObject("data").has("matchdayprogram")){
                    program = new MatchdayProgram(map.getJSONObject("data").getJSONObject("matchdayprogram"));
                    initUI();
                } else {
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Without a program to show the activity closes, as above.
                finish();
            }
        }
    }

    /**
     * Creates one tracker on first use and reuses it; synchronized so two callers cannot create
     * two.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }

    /**
     * Returns the body, "Did not work!" for a null stream, or an empty string on any exception;
     * errors go only to logcat here.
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
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getMessage()));
        }

        return result;
    }

    /**
     * Joins lines without separators and closes the stream even when a read throws.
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
