/*
 * Binds each home-screen list row to a TableSection, choosing a layout by the section's type
 * string: news, banner, matchday, match, social, sponsers, gallery and fanzone, with a header row
 * for any other type. Match rows do the most work. A live match starts a polling loop in which
 * reloadLive launches HttpAsyncTask, the background GET fetches the live JSON, and onPostExecute
 * writes scores into the last bound live view and schedules another poll while the match is
 * active. Upcoming matches run a shared CountDownTimer to kickoff. Social and sponsor tiles open
 * web pages through openURL or viewUri, which show a toast when nothing can handle the link.
 */
package il.co.cyrivio.tabs.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import il.co.cyrivio.R;
import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.services.TCImageLoader;
import il.co.cyrivio.tabs.home.module.Match;
import il.co.cyrivio.tabs.home.module.TableSection;
import il.co.cyrivio.util.IntentUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends BaseAdapter {
    private Context ctx;
    /**
     * Replaced as a whole by the constructor and notify; getCount and getView index it directly,
     * so it must not be null when the list asks for rows.
     */
    List<TableSection> sections=new ArrayList<TableSection>();
    TCImageLoader downloader;
    MtaSettings settings;
    View liveView;
    /**
     * Set by both live and next/lineup binds, so it always refers to the match row bound most
     * recently; the running countdown reads its title, and the live task reads its home_away.
     */
    Match LastMatch;
    /**
     * The title view of the last bound next/lineup row; the shared countdown writes into it each
     * second.
     */
    TextView mTextField;
    CountDownTimer countDown;
    /**
     * The image loader and the settings object are built once from the given context and reused
     * for every row and every click handler.
     */
    public HomeAdapter(List<TableSection> data, Context context) {
        sections = data;
        ctx = context;
        downloader = new TCImageLoader(ctx);
        settings=new MtaSettings(ctx);
    }
    /**
     * Stores the given list itself, not a copy, then asks the attached list view to call getCount
     * and getView again.
     */
    public void notify(List<TableSection> data){
        sections = data;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Each section is exactly one row, so the row count is the section count.
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The branch is chosen by comparing getType() with equals, so every section needs a non-null
     * type. The incoming convertView is never reused: each call inflates a new layout and attaches
     * new click listeners.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableSection section = sections.get(position);
        if (section.getType().equals("news")) {
            convertView = mLayoutInflater.inflate(R.layout.news_cell, parent, false);
            TextView displayNewsName = convertView.findViewById(R.id.newsTitle);
            displayNewsName.setText(section.getTitle());
            ImageView iv = convertView.findViewById(R.id.imgCamera);
            // The camera icon stays visible only for video news items.
            if(!section.getNews().is_video){
                iv.setVisibility(View.GONE);
            }
            downloader.display(section.getNews().picture, convertView.findViewById(R.id.newsImage), R.drawable.image_placeholder);
        } else if (section.getType().equals("banner")) {
            convertView = mLayoutInflater.inflate(R.layout.banner_cell, parent, false);
            // The check is a case-sensitive suffix test, so a picture ending in ".gif" is shown in
            // the WebView while ".GIF" or ".jpg" goes to the ImageView through the image loader.
            if (section.getBanner().picture.endsWith(".gif")) {
                WebView webView = convertView.findViewById(R.id.gif_web_view);
                // Wraps the GIF URL in a minimal HTML page with zero margin and a full-width img;
                // a null base URL means the picture must be an absolute URL.
                webView.loadDataWithBaseURL(null, "<!DOCTYPE html><html><body style=\"margin:0;\">" +
                        "<img style=\"display: block;\" width=\"100%\" src=\"" + section.getBanner().picture + "\"></body></html>", "text/html", "UTF-8", null);
                webView.setVisibility(View.VISIBLE);
            } else {
                ImageView bannerView = convertView.findViewById(R.id.bannerImage);
                bannerView.setVisibility(View.VISIBLE);
                downloader.display(section.getBanner().picture, bannerView, R.drawable.image_placeholder);
            }
        }else if (section.getType().equals("matchday")) {
            convertView = mLayoutInflater.inflate(R.layout.matchday_cell, parent, false);
            downloader.display(section.getProgram().thumbnail, convertView.findViewById(R.id.bannerImage), R.drawable.image_placeholder);

        }else  if (section.getType().equals("match")) {

            convertView = mLayoutInflater.inflate(R.layout.match_cell, parent, false);
            downloader.display(section.getMatch().getHomeLogo(), convertView.findViewById(R.id.matchTeamHome), R.drawable.image_placeholder);
            ((TextView)convertView.findViewById(R.id.matchTitleHome)).setText(section.getMatch().getHomeName());
            downloader.display(section.getMatch().getAwayLogo(), convertView.findViewById(R.id.matchTeamAway), R.drawable.image_placeholder);
            ((TextView)convertView.findViewById(R.id.matchTitleAway)).setText(section.getMatch().getAwayName());
            // The center label starts hidden, and only the live and lineup branches make it
            // visible again.
            convertView.findViewById(R.id.textMatchCenter).setVisibility(View.INVISIBLE);
           // Three cases by mode: "live" shows scores and starts polling, "next" and "lineup"
           // blank the scores and count down to kickoff, and any other mode shows the stored title
           // and scores. getMode must not be null.
           if (section.getMatch().getMode().equals("live")) {
                ((TextView)convertView.findViewById(R.id.matchTitle)).setText(section.getMatch().getTitle());
                ((TextView)convertView.findViewById(R.id.textMatchCenter)).setText(ctx.getResources().getString(R.string.LiveMatch));
                convertView.findViewById(R.id.textMatchCenter).setVisibility(View.VISIBLE);

                ((TextView)convertView.findViewById(R.id.teamScoreHome)).setText(section.getMatch().getHomeScore());
                ((TextView)convertView.findViewById(R.id.teamScoreAway)).setText(section.getMatch().getAwayScore());
                // Only the most recently bound live match cell is kept. Live updates from
                // onPostExecute are written into this view and read home_away from LastMatch.
                liveView = convertView;
                LastMatch = section.getMatch();
                // Runs on every bind of a live row, and each call starts its own request.
                reloadLive();
            }else  if (section.getMatch().getMode().equals("next") || section.getMatch().getMode().equals("lineup")) {
               ((TextView) convertView.findViewById(R.id.matchTitle)).setText(section.getMatch().getTitle());
               // Each tick replaces this title with the match title followed by the remaining
               // time.
               mTextField = convertView.findViewById(R.id.matchTitle);
               LastMatch = section.getMatch();
               ((TextView)convertView.findViewById(R.id.teamScoreHome)).setText("");
               ((TextView)convertView.findViewById(R.id.teamScoreAway)).setText("");
               // Kickoff strings are read as UTC in the pattern yyyy-MM-dd HH:mm:ss; the formatter
               // uses the device's default locale.
               SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
               Date ToDate = new Date(), FromDate = new Date();
               try {
                   ToDate = formatter.parse(section.getMatch().getDate());


               } catch (ParseException e) {
                   e.printStackTrace();
               }
               if (section.getMatch().getMode().equals("lineup")) {
                   ((TextView) convertView.findViewById(R.id.textMatchCenter)).setText(ctx.getResources().getString(R.string.lineupsConfirmed));
                   convertView.findViewById(R.id.textMatchCenter).setVisibility(View.VISIBLE);

               }
               ((TextView) convertView.findViewById(R.id.teamScoreHome)).setText("");
               ((TextView) convertView.findViewById(R.id.teamScoreAway)).setText("");
               // Counts down from now to the kickoff time, ticking once a second. If the date
               // failed to parse, both dates are "now", so the duration is 0 and onFinish runs
               // almost at once. A kickoff already in the past behaves the same way. Every bind of
               // a "next" or "lineup" cell cancels the previous timer and starts a new one.
               if (countDown != null)
                   countDown.cancel();
               countDown = new CountDownTimer(ToDate.getTime() - FromDate.getTime(), 1000) {
                   public void onTick(long millisUntilFinished) {
                       // Splits the remaining milliseconds into days, hours, minutes and seconds
                       // by repeated division and subtraction. For example, 90,061,000 ms gives 1
                       // day and leaves 3,661,000, which gives 1 hour and leaves 61,000, which
                       // gives 1 minute and 1 second.
                       long days = millisUntilFinished / 86400000;
                       millisUntilFinished -= days * 86400000;
                       long hours = millisUntilFinished / 3600000;
                       millisUntilFinished -= hours * 3600000;
                       long minutes = millisUntilFinished / 60000;
                       millisUntilFinished -= minutes * 60000;
                       long seconds = millisUntilFinished / 1000;
                       // With a day or more left, days are shown without padding and the other
                       // units are padded to two digits. Below one day, the days part is dropped:
                       // 3,725,000 ms shows 01 hours 02 min 05 sec, with each unit label taken
                       // from the string resources.
                       if (days > 0) {

                           mTextField.setText(
                                   LastMatch.getTitle() + "\n" +
                                   String.format("%01d", days ) + " " + ctx.getResources().getString(R.string.CountdownDays) + " " +
                                   String.format("%02d", hours) + " " + ctx.getResources().getString(R.string.CountdownHours) + " " +
                                   String.format("%02d", minutes) + " " + ctx.getResources().getString(R.string.CountdownMin) + " " +
                                   String.format("%02d", seconds) + " " + ctx.getResources().getString(R.string.CountdownSec) + " ");

                       } else {
                           mTextField.setText(LastMatch.getTitle() + "\n" +
                                   "" + String.format("%02d", hours) + " " + ctx.getResources().getString(R.string.CountdownHours) + " " + String.format("%02d", minutes) + " " + ctx.getResources().getString(R.string.CountdownMin) + " " +

                                   String.format("%02d", seconds) + " " + ctx.getResources().getString(R.string.CountdownSec) + " ");
                       }
                   }

                   public void onFinish() {
                       // At zero the title and time are replaced by the fixed text, and the match
                       // title is not restored until the row is bound again.
                       mTextField.setText("done!");
                   }
               }.start();
            }else {
                ((TextView) convertView.findViewById(R.id.matchTitle)).setText(section.getMatch().getTitle());
                ((TextView) convertView.findViewById(R.id.teamScoreHome)).setText(section.getMatch().getHomeScore());
                ((TextView) convertView.findViewById(R.id.teamScoreAway)).setText(section.getMatch().getAwayScore());
            }
            // League and TV values are image URLs; an empty string hides that image instead of
            // loading it. Calls inside this block declare these checked URL exceptions, and a
            // failure is only logged, so the rest of the row still shows. Both getters must return
            // non-null values.
            try {
                if(!section.getMatch().getLeague().isEmpty() ) {
                    downloader.display(section.getMatch().getLeague(), convertView.findViewById(R.id.matchLeague), R.drawable.image_placeholder);
                }
                else {
                    convertView.findViewById(R.id.matchLeague).setVisibility(View.INVISIBLE);
                }
                if(!section.getMatch().getTv().isEmpty() ) {
                    downloader.display(section.getMatch().getTv(), convertView.findViewById(R.id.macthTv), R.drawable.image_placeholder);
                }
                else {
                    convertView.findViewById(R.id.macthTv).setVisibility(View.INVISIBLE);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }else if (section.getType().equals("social")) {
            convertView = mLayoutInflater.inflate(R.layout.social_cell, parent, false);
            // Each of the three tiles passes a web URL and the package of the matching app to
            // openURL, which tries that app first.
            convertView.findViewById(R.id.instagram1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openURL("http://instagram.com/clubaccount", "http://instagram.com/_u/clubaccount", "com.instagram.android");

                }
            });
            convertView.findViewById(R.id.facebook1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openURL("https://www.facebook.com/ClubAccount", "https://www.facebook.com/ClubAccount/", "com.facebook.katana");
                }
            });
            convertView.findViewById(R.id.youtube1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                   openURL("https://www.youtube.com/user/ClubAccount", "youtube://www.youtube.com/user/ClubAccount", "com.google.android.youtube");
                }
            });
            convertView.findViewById(R.id.shop1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("ufo","shop");
                    String url = "";
                    // A language setting of exactly "en" selects the English page, and any other
                    // setting selects the default-language page; the two tiles below follow the
                    // same rule.
                    if (settings.getLanguage().equals("en")) {
                        url = "https://shop.club.example/en/";
                    } else {
                        url = "https://shop.club.example/";
                    }
                    viewUri(url);
                }
            });
            convertView.findViewById(R.id.first1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "";
                    if (settings.getLanguage().equals("en")) {
                        url = "https://www.club.example/en/forever_en/";
                    } else {
                        url = "https://www.club.example/forever/";
                    }
                    viewUri(url);
                }
            });
            convertView.findViewById(R.id.tickets1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "";
                    if (settings.getLanguage().equals("en")) {
                        url = "https://www.club.example/en/result-fixtures/first-team/fixtures/";
                    } else {
                        url = "https://www.club.example/%D7%9E%D7%A9%D7%97%D7%A7%D7%99%D7%9D-%D7%95%D7%AA%D7%95%D7%A6%D7%90%D7%95%D7%AA/%D7%94%D7%A7%D7%91%D7%95%D7%A6%D7%94-%D7%94%D7%91%D7%95%D7%92%D7%A8%D7%AA/%D7%9C%D7%95%D7%97-%D7%9E%D7%A9%D7%97%D7%A7%D7%99%D7%9D/";
                    }
                    viewUri(url);
                }
            });
        }else if (section.getType().equals("sponsers")) {
            // Each logo opens its fixed site through viewUri in whatever app handles the URL, with
            // no preferred package.
            convertView = mLayoutInflater.inflate(R.layout.sponers_cell, parent, false);


            convertView.findViewById(R.id.penguin_18_19).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    viewUri("https://israel-canada.co.il/en/home");
                }
            });

            convertView.findViewById(R.id.cargo_18_19).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    viewUri("https://cargo.co.il/");
                }
            });

            convertView.findViewById(R.id.hisense_18_19).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    viewUri("http://www.hisenseil.co.il/");
                }
            });
            convertView.findViewById(R.id.fila_19_20).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    viewUri("https://www.filaisrael.net/");
                }
            });

            convertView.findViewById(R.id.bsrgroup_18_19).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    viewUri("https://www.kopellgroup.co.il/");
                }
            });
            convertView.findViewById(R.id.eurodrive_18_19).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    viewUri("http://www.euro-drive.co.il/");
                }
            });
            convertView.findViewById(R.id.pargo_18_19).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    viewUri("https://prego.co.il/");
                }
            });

        }else  if (sections.get(position).getType().equals("gallery")) {
            // For gallery sections the title field holds the image URL, so it is passed to the
            // loader rather than shown as text.
            convertView = mLayoutInflater.inflate(R.layout.camera_cell, parent, false);
            downloader.display(section.getTitle(), convertView.findViewById(R.id.imageGallery), R.drawable.image_placeholder);

        }else  if (sections.get(position).getType().equals("fanzone")) {
            // There is no fanzone layout, so the row is left empty.
            convertView = new View(ctx);
        }else {
            // Fallback for header rows and for any type not matched above; it shows only the
            // section title.
            convertView = mLayoutInflater.inflate(R.layout.header_cell, parent, false);
            TextView nameText = convertView.findViewById(R.id.name);
            nameText.setText(section.getTitle());
        }

        return convertView;
    }
    /**
     * doInBackground runs GET on a worker thread, and onPostExecute runs on the main thread, which
     * is why it may update liveView directly.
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
                // The response comes wrapped in a callback call. Removing the leading prefix and
                // turning "})" into "}" leaves a plain object, e.g. prefix({"live":{...}}) becomes
                // {"live":{...}}. An empty or "Did not work!" result from GET makes the JSONObject
                // constructor throw JSONException, which is caught below, so no further poll is
                // scheduled.
                String data = result.replace("mtafclive(","");
                data = data.replace("})","}");
                JSONObject json = new JSONObject(data);
                Log.i("ufo",json.toString());
                JSONObject live = json.getJSONObject("live");
                // The status text is optional; if it is missing, the label is cleared rather than
                // left with the previous value.
                if(live.has("status_display")) {
                    ((TextView) liveView.findViewById(R.id.matchLive)).setText(live.getString("status_display"));
                }else {
                    ((TextView) liveView.findViewById(R.id.matchLive)).setText("");
                }
                liveView.findViewById(R.id.matchLive).setVisibility(View.VISIBLE);
                // The feed gives the club's score and the opponent's score, not home and away. The
                // home_away value of the last bound match decides the sides: "Home" puts the
                // club's score on the left, and any other value puts it on the right.
                if(LastMatch.home_away.equals("Home")) {
                    ((TextView) liveView.findViewById(R.id.teamScoreHome)).setText(live.getString("maccabi_score"));
                    ((TextView) liveView.findViewById(R.id.teamScoreAway)).setText(live.getString("not_maccabi_score"));
                }else {
                    ((TextView) liveView.findViewById(R.id.teamScoreHome)).setText(live.getString("not_maccabi_score"));
                    ((TextView) liveView.findViewById(R.id.teamScoreAway)).setText(live.getString("maccabi_score"));
                }
                // getBoolean throws JSONException if "active" is missing, which also ends polling.
                // Only a true value schedules the next request, 10,000 ms later.
                if( live.getBoolean("active")){
                    // poll again while the match is active
                    final Timer timer = new Timer();
                    // One-shot timer: run cancels the Timer so its background thread ends, then
                    // calls reloadLive from that timer thread to start the next request.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            reloadLive();
                        }
                    }, 10000);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    private void reloadLive(){
        Log.i("ufo","reloadLive");
        String url="";
        if(settings.getLanguage().equals("en")) {
             url = "https://live.club.example/en-live.json";
        }else{
            url = "https://live.club.example/he-live.json";
        }
        new HttpAsyncTask().execute(url);

    }
    /**
     * Blocking HTTP GET using the Apache client bundled with older Android. It returns the body
     * with its lines joined, the text "Did not work!" when the entity gives no stream, or an empty
     * string when any exception is thrown, such as no network. Android rejects network calls on
     * the main thread, so this runs inside HttpAsyncTask.
     */
    public static String GET(String url){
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
     * readLine drops the line breaks, so a multi-line body comes back as one line. Bytes are
     * decoded with the platform default charset. The finally block closes the stream even if
     * reading throws, and the exception still reaches GET's catch.
     */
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
    /**
     * startIntentIfAvailable returning false means no activity took the intent. The first try
     * limits the web URL to packageName, the second sends the same URL with no package, and only
     * when both fail does the user see a toast.
     */
    private void openURL(String webURL,String nativeApp,String packageName){
        // open the content in the app if it's installed, otherwise in a browser.
        Uri uri = Uri.parse(webURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        if (!IntentUtils.startIntentIfAvailable(ctx, intent)) { // try the source app
            if (!IntentUtils.startIntentIfAvailable(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(webURL)))) { // fallback to web browser
                handleIntentError();
            }
        }
    }
    /**
     * Makes a single attempt with any handler for the URL and shows the toast if none starts.
     */
    private void viewUri(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!IntentUtils.startIntentIfAvailable(ctx, intent)) {
                handleIntentError();
        }
    }
    private void handleIntentError() {
        // Short toast built from a string resource; it needs the adapter's context to still be
        // able to show UI.
        Toast.makeText(ctx, ctx.getString(R.string.intent_redirection_error), Toast.LENGTH_SHORT).show();
    }
}
