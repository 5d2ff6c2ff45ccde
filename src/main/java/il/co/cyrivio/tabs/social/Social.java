/*
 * Fetches the social feed as JSON in a background HttpAsyncTask and fills the sections list that
 * SocialAdapter renders. onCreateView wires up the list, adapter and swipe layout, shows the
 * refresh spinner and starts the first load by calling onRefresh directly; a pull-to-refresh calls
 * it again. onPostExecute replaces the list contents, stops the spinner and shows or hides the
 * empty-state view depending on how many posts remain. The sections list is the state shared by
 * the fragment, the adapter and the item-click handler.
 */
package il.co.cyrivio.tabs.social;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.WebviewWithPlayerSupport;
import il.co.cyrivio.tabs.home.module.TableSection;
import il.co.cyrivio.tabs.social.module.SocialPost;
import il.co.cyrivio.util.EmptyViewHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social feed tab: loads posts from jsonapi/social into a pull-to-refresh list and opens a post's
 * url in the web page activity when it is tapped.
 */
public class Social extends MtaFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeLayout;
    ListView lv;
    SocialAdapter adapter;
    private EmptyViewHelper emptyViewUtils;
    /**
     * Passed by reference to SocialAdapter, so entries added here appear after
     * notifyDataSetChanged. The list is changed only on the UI thread, in onPostExecute.
     */
    List<TableSection> sections = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.homepage2, null);

        this.emptyViewUtils = new EmptyViewHelper(getContext(), view);
        adapter = new SocialAdapter(sections, view.getContext());
        lv = view.findViewById(R.id.listHome);

        lv.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.maccabiBlue, R.color.maccabiYellow);

        // Setting the refresh state is posted to the view's message queue, so it runs after
        // onCreateView returns and the layout is in place.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });

        // The first load starts here, not through the swipe gesture; its result arrives later in
        // onPostExecute.
        onRefresh();

        lv.setOnScrollListener(this);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // The position is used directly as an index into sections, which matches because
                // the list has no header rows. The cast requires the host activity to be
                // MainActivity.
                MainActivity context = (MainActivity) getActivity();
                Intent intent = new Intent(context, WebviewWithPlayerSupport.class);
                intent.putExtra("url", sections.get(position).getSocial().getUrl());
                startActivity(intent);
            }
        });

        Tracker t = ((MainActivity)getActivity()).getDefaultTracker();
        t.setScreenName("Social");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return view;
    }

    @Override
    public void onRefresh() {
        // Each refresh starts a new task. If refreshes overlap, each one clears and refills
        // sections when it finishes, and the last to finish decides what is shown.
        String jsonUrl = settings.getApiUrl("jsonapi/social");
        new HttpAsyncTask().execute(jsonUrl);
    }

    /**
     * Same blocking fetch as in Settings: the body with line breaks removed, or the empty string
     * after any exception. An empty string then fails JSON parsing and the error message is shown.
     */
    public static String GET(String url){
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
            InputStream inputStream = httpResponse.getEntity().getContent();
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getMessage()));
        }

        return result;
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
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

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // Expects an object whose data member is an array of post objects; anything else
                // goes to the catch block.
                JSONArray data = json.getJSONArray("data");
                // Cleared only after the body has parsed, so a failed request keeps the previous
                // posts on screen behind the error message.
                sections.clear();
                for (int j = 0; j < data.length(); j++) {

                    SocialPost s = new SocialPost(data.getJSONObject(j));
                    // Posts whose name or message is the text "null" are skipped. The entry stored
                    // is a second SocialPost built from the same JSON object.
                    if (!s.getName().equals("null") && !s.getMessage().equals("null")) {
                        sections.add(new TableSection("social", new SocialPost(data.getJSONObject(j))));
                    }
                }

                swipeLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
                lv.invalidateViews();
                // The empty-state message is shown when no post passed the filter, including when
                // data was an empty array.
                if (sections.isEmpty()) {
                    emptyViewUtils.showEmptyView(lv.getContext().getString(R.string.empty_feeds_message));
                } else {
                    emptyViewUtils.hideEmptyView();
                }
            } catch (JSONException e) {
                // A parse failure stops the spinner and shows the generic error message. If it
                // happens partway through the loop, sections keeps the posts added so far, but the
                // adapter is not notified.
                e.printStackTrace();
                swipeLayout.setRefreshing(false);
                emptyViewUtils.showEmptyView(lv.getContext().getString(R.string.default_exception_message));
            }
        }
    }
}
