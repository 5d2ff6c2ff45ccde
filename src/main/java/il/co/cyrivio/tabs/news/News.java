/*
 * Lists news posts for a filter in a pull-to-refresh ListView. Each refresh builds an API URL from
 * postType and fetches it with a background HTTP GET. It then parses data.news into TableSection
 * rows in the sections list, which the adapter shares, and stops the refresh spinner. updateFilter
 * changes postType and refetches. Tapping a news row opens its URL in WebviewWithPlayerSupport.
 */
package il.co.cyrivio.tabs.news;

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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.WebviewWithPlayerSupport;
import il.co.cyrivio.tabs.home.module.NewsPost;
import il.co.cyrivio.tabs.home.module.TableSection;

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

public class News  extends MtaFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The same list object is handed to NewsAdapter, so clearing and refilling it here changes
	 * what the adapter shows after notifyDataSetChanged.
	 */
	List<TableSection> sections = new ArrayList<TableSection>();

	NewsAdapter adapter;

	ListView listView;

	SwipeRefreshLayout swipeLayout;

	/**
	 * Filter value sent as the "filter" query parameter; starts at 0 and changes only through
	 * updateFilter.
	 */
	int postType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.homepage, null);

		adapter = new NewsAdapter(sections, v.getContext());
		listView = v.findViewById(R.id.listHome);
		listView.setAdapter(adapter);

		swipeLayout = v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.maccabiBlue, R.color.maccabiYellow);
		// Posted so the spinner is turned on after the layout has been attached and measured.
		swipeLayout.post(new Runnable() {
			public void run() {
				swipeLayout.setRefreshing(true);
			}
		});
		// Starts the first fetch right away, while the view is still being built.
		onRefresh();

		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Log.i("goufo","index "+pos+" type "+sections.get(pos).getType()); 
				// Only rows whose type is "news" open a page; other rows ignore taps.
				if (sections.get(pos).getType() == "news") {
					MainActivity act = (MainActivity) getActivity();  
					Intent intent = new Intent(act, WebviewWithPlayerSupport.class);  
					intent.putExtra("url", sections.get(pos).getNews().getUrl());  
					startActivity(intent);  
				}
			}
		});

		// The cast requires the host to be MainActivity; this sends one "News" screen-view hit
		// each time the view is created.
		Tracker t = ((MainActivity)getActivity()).getDefaultTracker(); 
		t.setScreenName("News");
		t.send(new HitBuilders.ScreenViewBuilder().build()); 

		return v;
	}

	/**
	 * Shows the spinner, then refetches with the new filter; the list is replaced once the
	 * response arrives.
	 */
	public void updateFilter(int posType) {
		swipeLayout.setRefreshing(true);
		postType = posType;
		this.onRefresh();
	}

	@Override
	public void onRefresh() {
		// With postType 0 the path is "jsonapi/news?filter=0", turned into a full URL by the
		// inherited settings object.
		Log.i("ufo", settings.getApiUrl("jsonapi/news?filter=" + postType));
		new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/news?filter=" + postType));
	}

	/**
	 * doInBackground runs the network call off the main thread, and onPostExecute runs on the main
	 * thread, where views can be updated.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String... urls) {

			return GET(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A failed GET returns an empty string, or "Did not work!" when there is no body.
				// Neither parses, so the catch below stops the spinner and the old rows stay.
				JSONObject json = new JSONObject(result);
				JSONArray news = json.getJSONObject("data").getJSONArray("news");
				// Cleared only after the JSON parsed, so a bad response never empties the list.
				sections.clear();
				for (int i=0;i< news.length();i++) {
					JSONObject othernewsJSONObject = news.getJSONObject(i);
					NewsPost othernews = new NewsPost(othernewsJSONObject);
					sections.add(new TableSection("TopStory",othernews)); 
				}
				swipeLayout.setRefreshing(false);
				adapter.notifyDataSetChanged();  
				listView.invalidateViews();  
			} catch (JSONException e) {
				e.printStackTrace();
				swipeLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Runs synchronously and must not be called on the main thread. Exceptions are logged, and the
	 * empty result is returned.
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
	 * readLine drops line breaks, so the lines are joined with no separator; the stream is closed
	 * even if reading fails.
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
	 * Scroll events are received but not acted on.
	 */
	@Override
	public void onScrollStateChanged(AbsListView lw, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
