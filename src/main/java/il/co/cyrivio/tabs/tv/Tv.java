/*
 * Shows a refreshable list of video clips. onCreateView wires a TvAdapter to the shared sections
 * list and starts the first load. onRefresh runs HttpAsyncTask, which fetches jsonapi/tv off the
 * main thread and then, on the main thread, rebuilds sections from data.clips and tells the
 * adapter. Tapping a video row opens VideoPlayer with that clip's url, and a screen view is sent
 * to analytics each time the view is created.
 */
package il.co.cyrivio.tabs.tv;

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
import il.co.cyrivio.VideoPlayer;
import il.co.cyrivio.tabs.home.module.TableSection;
import il.co.cyrivio.tabs.tv.module.VideoPost;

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

public class Tv extends MtaFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener
{

   /**
    * This is the same list instance that TvAdapter holds, so clearing and refilling it here
    * followed by notifyDataSetChanged is how new clips reach the screen.
    */
   List<TableSection> sections = new ArrayList<>();
   TvAdapter adapter;
   ListView listView;
   SwipeRefreshLayout swipeLayout;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.homepage, null);

      // Init adapter
      adapter = new TvAdapter(sections, v.getContext());

      listView = v.findViewById(R.id.listHome);

      listView.setAdapter(adapter);

      swipeLayout = v.findViewById(R.id.swipe_container);

      swipeLayout.setOnRefreshListener(this);
      swipeLayout.setColorScheme(R.color.maccabiBlue,
            R.color.maccabiYellow);
      // Posted to the layout's message queue, so the spinner is switched on after this method has
      // returned rather than during inflation.
      swipeLayout.post(new Runnable()
      {

         @Override
         public void run()
         {
            swipeLayout.setRefreshing(true);
         }
      });

      // Starts the first load at once. The spinner is turned off in onPostExecute, whether or not
      // data.clips could be read.
      onRefresh();

      // This fragment is the scroll listener, but both scroll callbacks below are empty.
      listView.setOnScrollListener(this);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The row position indexes sections directly, because TvAdapter.getItem returns null
            // and cannot be used for lookups.
            Log.i("goufo", "index " + position + " type " + sections.get(position).getType());
            if (sections.get(position).getType() == "video")
            {
               MainActivity m = (MainActivity) getActivity();
               Intent i = new Intent(m, VideoPlayer.class);
               // The url extra is VideoPost.getUrl, which is the clip's video_url field.
               i.putExtra("url", sections.get(position).getVideo().getUrl());

               startActivity(i);
            }
         }
      });

      // Analytics
      Tracker t = ((MainActivity) getActivity()).getDefaultTracker();

      // Set screen name.
      t.setScreenName("Maccabi TV");

      // Send a screen view.
      t.send(new HitBuilders.ScreenViewBuilder().build());

      return v;
   }


   @Override
   public void onRefresh()
   {
      // Each swipe starts a new task. If two tasks overlap, each one clears and refills sections,
      // so the list shows whichever reply finishes last.
      new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/tv"));
   }

   /**
    * Returns "" on any exception and "Did not work!" when there is no stream. Neither parses as
    * JSON, so onPostExecute leaves the list untouched and only stops the spinner.
    */
   public static String GET(String url)
   {
      InputStream inputStream = null;
      String result = "";
      try
      {
         // create HttpClient
         HttpClient httpclient = new DefaultHttpClient();

         // make GET request to the given URL
         HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

         // receive response as inputStream
         inputStream = httpResponse.getEntity().getContent();

         // convert inputstream to string
         if (inputStream != null)
            result = convertInputStreamToString(inputStream);
         else
            result = "Did not work!";

      } catch (Exception e)
      {
         Log.d("InputStream", String.valueOf(e.getMessage()));
      }

      // On an exception this still holds its initial empty string, because the catch only logs the
      // message.
      return result;
   }

   /**
    * Lines are joined with no separator, using the platform default charset. For example, the two
    * lines {"a": and 1} become {"a":1}, which is still valid JSON. The stream is closed in the
    * finally block even when readLine throws.
    */
   private static String convertInputStreamToString(InputStream inputStream)
         throws IOException
   {
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( inputStream ));
      String result = "";
      String line = "";
      try
      {
         while( ( line = bufferedReader.readLine() ) != null )
            result += line;
      }
      finally
      {
         inputStream.close();
      }
      return result;
   }

   /**
    * doInBackground runs on a worker thread, and onPostExecute runs on the main thread, which is
    * where sections and the views may be changed.
    */
   private class HttpAsyncTask extends AsyncTask<String, Void, String>
   {
      @Override
      protected String doInBackground(String... urls)
      {

         // Only the first url is used.
         return GET(urls[0]);
      }

      // onPostExecute displays the results of the AsyncTask.
      @Override
      protected void onPostExecute(String result)
      {
         JSONObject json;
         try
         {
            // An empty or non-JSON result throws here and goes to the catch block before sections
            // is touched.
            json = new JSONObject(result);

            JSONArray posts = json.getJSONObject("data").getJSONArray("clips");
            // Cleared only after data.clips was read, so a reply without it leaves the previous
            // list untouched.
            sections.clear();

            for (int i = 0; i < posts.length(); i++)
            {
               // Every clip becomes a row of type video. VideoPost catches its own parse errors,
               // so a clip with missing keys still gets a row, holding whichever fields were read.
               sections.add(new TableSection("video", new VideoPost(posts.getJSONObject(i))));
            }

            swipeLayout.setRefreshing(false);
            // The adapter reads sections by reference, so this call alone makes it pick up the new
            // rows.
            adapter.notifyDataSetChanged();
            listView.invalidateViews();

         }
         catch (JSONException e)
         {
            e.printStackTrace();
            // The spinner is also stopped on failure, so a bad reply never leaves it spinning.
            swipeLayout.setRefreshing(false);
         }
      }
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState)
   {
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
   {
   }


}
