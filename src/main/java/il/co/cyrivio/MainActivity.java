/*
 * Main screen of the app: it hosts a navigation drawer that swaps content fragments into one
 * holder or opens other screens, a radio player bar, push-token registration, a flexible in-app
 * update and deep-link routing. attachBaseContext runs first and creates settings and applies the
 * stored language, so every later method can read settings. onCreate then wires analytics, fonts,
 * toolbar and drawer, shows the home page, and either routes a url taken from the intent, saved
 * state or last push, or starts the Loading screen and schedules an update check. Push tokens flow
 * from the FCM fetch into settings, then through registerBackground and HttpAsyncTask to the
 * server, whose reply may trigger enableAllPushSettings. The options menu captured in
 * onCreateOptionsMenu, show_submenu and the current fragment fields are shared by changeView,
 * visibleActionBar and the menu item listeners.
 */
package il.co.cyrivio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.tabs.fixtures.Fixtures;
import il.co.cyrivio.tabs.home.Homepage;
import il.co.cyrivio.tabs.home.module.Radio;
import il.co.cyrivio.tabs.news.News;
import il.co.cyrivio.tabs.settings.Settings;
import il.co.cyrivio.tabs.social.Social;
import il.co.cyrivio.tabs.team.Team;
import il.co.cyrivio.tabs.tv.Tv;
import il.co.cyrivio.util.MtaCalendarUtils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the drawer's item listener, so onNavigationItemSelected turns each drawer
 * id into a changeView index.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the first menu passed to onCreateOptionsMenu; changeView indices 1, 2 and 3 attach
     * listeners to its items, so those pages need the menu to exist already.
     */
    Menu _menu = null;
    /**
     * The News, Team and Fixtures fields point at the fragment instance shown last, so the menu
     * item listeners act on the page now on screen.
     */
    News _news = null;
    Team _team = null;
    Fixtures _fixtures = null;
    /**
     * Picks which action items are visible: 0 none, 1 the four news filters, 2 the two team
     * filters, 3 the fixtures calendar item; read by visibleActionBar.
     */
    int show_submenu = 0;

    // RADIO
    MediaPlayer mediaPlayer = null;
    /**
     * Becomes true as soon as prepareAsync starts, before audio is heard, and false on stop or
     * error; the player button uses it to choose between stop and play.
     */
    Boolean isRadioPlaying = false;
    /**
     * Set by the first back press on the home page and cleared again 1000 ms later by a posted
     * runnable.
     */
    Boolean doubleBackToExitPressedOnce = false;
    /**
     * Read only by afChangeListener, which abandons audio focus on a full loss.
     */
    AudioManager am;
    /**
     * The module last given to showRadio; playRadio reads its stream address from it.
     */
    Radio radio;

    /**
     * Created lazily in getDefaultTracker and then reused.
     */
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created in checkAppUpdate, registered only when an update is available, and unregistered
     * once the download snackbar is shown.
     */
    private InstallStateUpdatedListener listener;

    /**
     * Order matters here: fonts must be set up before setContentView, the home page is placed
     * before any url routing, and routing replaces the Loading screen and update check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // By this point attachBaseContext has already created settings, so the code below can use
        // it.
        super.onCreate(savedInstanceState);

        // FIREBASE ANALYTICS
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // FIREBASE MESSAGING
        initFcm();

        // OPEN APP ACTIONS
        try {
            // Logs an app-open SELECT_CONTENT event; any failure is swallowed so analytics never
            // stops startup.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "MainActivity");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } catch (Exception e) {
        }

        // The token arrives asynchronously; on success it is stored and registerBackground sends
        // it only if it differs from the token last sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("MAIN_ACTIVITY", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String newToken = task.getResult();
                        // Logs only that a token arrived, not its value.
                        Log.e("newToken", "received");

                        settings.setPush(newToken);
                        registerBackground();
                    }
                });


        // Created early because syncCalendar and the permission callback both call into it.
        calendarUtils = new MtaCalendarUtils(this);


        // ViewPump must be initialised before setContentView so every inflated view gets the font
        // file named by settings.getFontName().
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(
                new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/" + settings.getFontName())
                        .setFontAttrId(R.attr.fontPath)
                        .build())
        );
        ViewPump.init(builder.build());

        setContentView(R.layout.main);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = findViewById(R.id.toolbar_title);
        header.setText(R.string.app_name);
        setSupportActionBar(toolbar);
        // The title is shown in the custom toolbar_title TextView, so the built-in title is turned
        // off to avoid showing it twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Menu Drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // As drawer listener the toggle animates the toolbar icon; syncState matches the icon to
        // the drawer's current open state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps each drawer icon in its own colours.
        navigationView.setItemIconTintList(null);

        // The home page is always placed first; any url routed below opens another activity over
        // it.
        changeView(0);
        // Covers a token stored on an earlier run that the server never acknowledged, since
        // pushUpdated still differs from it; the FCM callback may call it again later.
        registerBackground();

        //RADIO
        ImageButton start = findViewById(R.id.player_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isRadioPlaying)
                        stopRadio();
                    else
                        playRadio();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


        // On a fresh start the url comes from the launching intent's "url" extra; on recreation it
        // is read from the saved state bundle.
        String url = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                url = extras.getString("url");
            }
        } else {
            url = (String) savedInstanceState.getSerializable("url");
        }

        // With no url, the last push stored in settings is used instead; its content becomes the
        // analytics item name, or the url itself when the content is null or empty.
        if ((url == null || url.equals("")) && settings.getLastPushMessageTitle() != null && !settings.getLastPushMessageTitle().equals("")) {
            url = settings.getLastPushMessageTitle();
            try {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "OPEN_NOTIFICATION");
                String itemName = settings.getLastPushMessageContent();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, (itemName == null || itemName.equals("") ? url : itemName));
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PUSH");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            } catch (Exception e) {
                Log.e("MAIN_ACTIVITY", "Failed to send FirebaseAnalytics OPEN_NOTIFICATION: " + e.getMessage());
            }
        }

        // A url is routed straight away and skips both the Loading screen and the update check;
        // without one, Loading is started now and the update check runs later.
        if (url != null) {
            loadingViewFromUrl(url);
        } else {

            // The update check waits 6 * 1000 = 6000 ms after startup.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    checkAppUpdate();
                }
            }, 6 * 1000);

            Intent intent = new Intent(this, Loading.class);
            startActivity(intent);

        }
    }

    /**
     * Kept as a field because the snackbar action and the listener removal happen later, in other
     * callbacks.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Two success listeners share one info task: the first starts a flexible flow when an update
     * is available, the second shows the install snackbar when an earlier download has already
     * finished. Every exception, and a failed task, is ignored.
     */
    private void checkAppUpdate() {
        try {
            // Only the DOWNLOADED state leads to action, by showing the install snackbar.
            listener = state -> {
                if (state.installStatus() == InstallStatus.DOWNLOADING) {
                    long bytesDownloaded = state.bytesDownloaded();
                    long totalBytesToDownload = state.totalBytesToDownload();
                } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateDownloadSnackbar();
                }
            };
            appUpdateManager = AppUpdateManagerFactory.create(this);
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    appUpdateManager.registerListener(listener);
                    // A flexible update downloads in the background while the app stays usable;
                    // nothing installs until completeUpdate is called from the snackbar.
                    appUpdateManager.startUpdateFlow(appUpdateInfo, this, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build());
                }
            });
            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    // Catches an update downloaded in an earlier session but not yet installed.
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        showUpdateDownloadSnackbar();
                    }
                }
            });
            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The snackbar is indefinite, so it stays until the user taps the action, which calls
     * completeUpdate to install. The listener is removed here so later install states do not show
     * it again.
     */
    private void showUpdateDownloadSnackbar() {
        try {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.update_download_message), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.update_now), view -> appUpdateManager.completeUpdate());
            snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
            snackbar.show();
            appUpdateManager.unregisterListener(listener);
        } catch (Exception e) {
        }
    }

    /**
     * Only Android 13 and later need the runtime POST_NOTIFICATIONS permission; request code 1 has
     * no case in onRequestPermissionsResult and just goes to super.
     */
    private void initFcm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    /**
     * Indices 0, 1, 2, 3, 5, 8 and 9 replace the fragment and set the toolbar title; 4, 6, 7, 10,
     * 11 and 12 open another activity and leave the title and fragment as they are; any other
     * index does nothing. Example: index 1 sets show_submenu to 1, titles the page with the news
     * string, shows a new News fragment and maps the four filter items to filters 0 to 3.
     */
    public void changeView(int page_index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = findViewById(R.id.toolbar_title);
        Boolean hideTitle = false;

        // -1 means no title change; only the fragment pages set a real string id.
        int res = -1;
        // Reset first so pages without filters end up with every action item hidden.
        show_submenu = 0;
        switch (page_index) {
            case 0:
                hideTitle = false;
                res = R.string.app_name;
                transaction.replace(R.id.fragment_holder, new Homepage());
                break;
            case 1:
                show_submenu = 1;
                hideTitle = true;
                res = R.string.news;
                transaction.replace(R.id.fragment_holder, _news = new News());
                // Listeners are bound again on each visit because a new News instance is created;
                // each one reads the _news field when tapped.
                _menu.findItem(R.id.action_settings1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _news.updateFilter(0);
                        return true;
                    }
                });
                _menu.findItem(R.id.action_settings2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _news.updateFilter(1);
                        return true;
                    }
                });
                _menu.findItem(R.id.action_settings3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _news.updateFilter(2);
                        return true;
                    }
                });
                _menu.findItem(R.id.action_settings4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _news.updateFilter(3);
                        return true;
                    }
                });
                break;
            case 2:
                // Fixtures uses value 3 and Team uses 2, matching the items that visibleActionBar
                // shows for each value.
                show_submenu = 3;
                hideTitle = true;
                res = R.string.fixtureAndResults;
                transaction.replace(R.id.fragment_holder, _fixtures = new Fixtures());
                _menu.findItem(R.id.action_settings7).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _fixtures.syncCalendar();
                        return true;
                    }
                });
                break;
            case 3:
                show_submenu = 2;
                hideTitle = true;
                res = R.string.team;
                transaction.replace(R.id.fragment_holder, _team = new Team());
                _menu.findItem(R.id.action_settings5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _team.updateFilter(0);
                        return true;
                    }
                });
                _menu.findItem(R.id.action_settings6).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        _team.updateFilter(1);
                        return true;
                    }
                });
                break;
            case 4:
                Intent intent = new Intent(getApplicationContext(), WebviewWithPlayerSupport.class);
                // Only the language "en" picks the English address; every other language value
                // gets the other one.
                String mattersUrl = "", englishMattersUrl = "https://bit.ly/46yxNXy", hebrewMattersUrl = "https://bit.ly/434Nenv";
                if (settings.getLanguage().equals("en")) {
                    mattersUrl = englishMattersUrl;
                } else {
                    mattersUrl = hebrewMattersUrl;
                }
                Log.d("SHOPURL", mattersUrl);
                intent.putExtra("url", mattersUrl);
                startActivity(intent);
                break;
            case 5:
                hideTitle = false;
                res = R.string.maccabiTv;
                transaction.replace(R.id.fragment_holder, new Tv());
                break;
            case 6:
                Intent membershipIntent = new Intent(getBaseContext(), WebviewWithPlayerSupport.class);
                String membershipUrl = "";
                if (settings.getLanguage().equals("en")) {
                    membershipUrl = "https://www.club-site.example/en/2023/06/a-new-season-of-forever/";
                } else {
                    membershipUrl = "https://www.club-site.example/forever/" + ("\u05e4\u05e8\u05d8\u05d9\u05dd-\u05d5\u05d4\u05e8\u05e9\u05de\u05d4/");
                }
                membershipIntent.putExtra("url", membershipUrl);
                startActivity(membershipIntent);
                break;
            case 7:
                Intent ticketsIntent = new Intent(getBaseContext(), WebviewWithPlayerSupport.class);
                String ticketsUrl = "";
                if (settings.getLanguage().equals("en")) {
                    ticketsUrl = "https://www.club-site.example/en/the-club/bloomfield-stadium/stadium-information-2/";
                } else {
                    ticketsUrl = "https://www.club-site.example/" + '/' + ("\u05d4\u05de\u05d5\u05e2\u05d3\u05d5\u05df/\u05d4\u05d0\u05d9\u05e6\u05d8\u05d3\u05d9\u05d5\u05df/" + "\u05db\u05e8\u05d8\u05d9\u05e1\u05d9\u05dd");
                }
                // The query parameter is added to both language variants of the address.
                ticketsIntent.putExtra("url", ticketsUrl + "?embedapp=app");
                startActivity(ticketsIntent);
                break;
            case 8:
                hideTitle = false;
                res = R.string.settings;
                transaction.replace(R.id.fragment_holder, new Settings());
                break;
            case 9:
                hideTitle = false;
                res = R.string.social;
                transaction.replace(R.id.fragment_holder, new Social());
                break;
            case 10:
                // ACTION_VIEW hands this address to an outside app, unlike the other pages, which
                // open the in-app web view.
                Intent sport1Intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.club-site.example/sport1/"));
                startActivity(sport1Intent);
                break;
            case 11:
                Intent foundationIntent = new Intent(getApplicationContext(), WebviewWithPlayerSupport.class);
                String foundationUrl = "";
                if (settings.getLanguage().equals("en")) {
                    foundationUrl = "https://www.club-site.example/en/foundation/";
                } else {
                    foundationUrl = "https://www.club-site.example/he/foundation/";
                }
                foundationIntent.putExtra("url", foundationUrl);
                startActivity(foundationIntent);
                break;
            case 12: // NFT
                Intent nftIntent = new Intent(getApplicationContext(), WebviewWithPlayerSupport.class);
                String nftUrl = "https://members.club-portal.example/NfcMemberPortal";
                nftIntent.putExtra("url", nftUrl);
                startActivity(nftIntent);
                break;
            default:
                break;
        }
        // Skipped for pages that open another activity, so the previous title stays.
        if (res > 0) {
            String title = getResources().getString(res);
            Log.d("TOOLBAR TITLE--", title);
            header.setText(title);
        }
        // Refreshes action item visibility from the show_submenu value set above.
        visibleActionBar(hideTitle);
        // The transaction is committed even when no replace was added, such as for pages that only
        // start an activity.
        transaction.commit();
    }

    /**
     * Runs GET off the main thread, then parses the reply on the main thread; a reply of the form
     * {"data":{"token":...}} updates the stored token.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject data = new JSONObject(result);
                Boolean newToken = false;
                if (data.has("data")) {
                    String token = data.getJSONObject("data").getString("token");
                    // The token counts as new when the stored one is empty or differs. Example:
                    // stored "a" and server "b" gives newToken true, "b" is stored and
                    // enableAllPushSettings runs.
                    if (settings.getPush().isEmpty() || !settings.getPush().equals(token)) {
                        newToken = true;
                    }
                    settings.setPush(token);
                }
                // A reply without "data" changes nothing.
                if (newToken) {
                    enableAllPushSettings();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The server never got the token: clearing the mark sends it again on the next start.
                settings.setPushUpdated("");
            }
        }
    }

    /**
     * Returns the body with lines joined, "Did not work!" when the entity has no content, and ""
     * on any exception; "" then fails to parse in onPostExecute, which clears pushUpdated.
     */
    public static String GET(String url) {
        InputStream inputStream = null;
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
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
     * Line breaks are dropped as lines are joined; the stream is closed in finally even when
     * reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "", result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }

    /**
     * Runs on a new thread. It sends only when the token is non-empty and differs from
     * pushUpdated, and marks it as sent before the request so repeated calls do not send it twice.
     * Example: language "iw" and versionCode 57 give "&lng=he&ver=57" in the path.
     */
    private void registerBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("ufo", "token ...");
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

                    String token = settings.getPush();
                    if (!token.equals(settings.getPushUpdated()) && !token.isEmpty()) {
                        settings.setPushUpdated(token);
                        String path = "jsonapi/push?os=android&token=" + token + "&lng=" + (settings.getLanguage().equals("iw") ? "he" : settings.getLanguage()) + "&ver=" + info.versionCode;
                        new HttpAsyncTask().execute(settings.getApiLiveUrl(path));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * For each slug in the list, which holds only "PushNews", the mode is turned on locally and
     * then read back to send "on" to the server.
     */
    private void enableAllPushSettings() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String possibleModes[] = {"PushNews"};
            for (int i = 0; i < possibleModes.length; i++) {
                String slug = possibleModes[i];
                settings.setPushMode(slug, true);
                String path = "jsonapi/notify?os=android&token=" + settings.getPush() + "&slug=" + slug + "&val=" + (settings.getPushMode(slug) ? "on" : "off") + "&ver=" + info.versionCode;
                new HttpAsyncTask().execute(settings.getApiLiveUrl(path));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes an open drawer first; otherwise a non-home page returns to home, and on the home
     * page back goes through the double-press exit check.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            final Fragment current_fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            final Boolean currentLocationOnHome = current_fragment instanceof Homepage;
            if (currentLocationOnHome == false) {
                changeView(0);
            } else if (current_fragment instanceof Homepage) {
                handleAppExit();
            }
        }
    }

    /**
     * Two presses within 1000 ms exit through the default back handling; the first press only
     * shows a toast and opens that window.
     */
    private void handleAppExit() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.pressagaintoexit), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 1000);
        }
    }

    /**
     * Only the first menu is kept; visibility is applied at once because changeView(0) ran before
     * the menu existed and set show_submenu to 0, hiding every action item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        if (_menu == null) {
            _menu = menu;
            visibleActionBar(false);
        }
        return true;
    }

    /**
     * Does nothing while the menu is null; onCreateOptionsMenu applies the same visibility once
     * the menu is created.
     */
    private void visibleActionBar(Boolean visible) {
        if (_menu != null) {
            _menu.findItem(R.id.action_settings1).setVisible(show_submenu == 1);
            _menu.findItem(R.id.action_settings2).setVisible(show_submenu == 1);
            _menu.findItem(R.id.action_settings3).setVisible(show_submenu == 1);
            _menu.findItem(R.id.action_settings4).setVisible(show_submenu == 1);
            _menu.findItem(R.id.action_settings5).setVisible(show_submenu == 2);
            _menu.findItem(R.id.action_settings6).setVisible(show_submenu == 2);
            _menu.findItem(R.id.action_settings7).setVisible(show_submenu == 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each drawer id to a changeView index; an unknown id changes no page, but the drawer
     * still closes and true marks the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.i("ufo", "ID : " + id);
        if (id == R.id.nav_home) {
            changeView(0);
        } else if (id == R.id.nav_news) {
            changeView(1);
        } else if (id == R.id.nav_fixtures) {
            changeView(2);
        } else if (id == R.id.nav_team) {
            changeView(3);
        } else if (id == R.id.nav_shop) {
            changeView(4);
        } else if (id == R.id.nav_tv) {
            changeView(5);
        } else if (id == R.id.nav_first) {
            changeView(6);
        } else if (id == R.id.nav_tickets) {
            changeView(7);
        } else if (id == R.id.nav_settings) {
            changeView(8);
        } else if (id == R.id.nav_social) {
            changeView(9);
        } else if (id == R.id.nav_sport1) {
            changeView(10);
        } else if (id == R.id.nav_foundation) {
            changeView(11);
        } else if (id == R.id.nav_nft) {
            changeView(12);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Does not start playback; it shows the player bar, sets the music stream to its maximum
     * volume, shows the module's title and hides the spinner. A null module is ignored.
     */
    public void showRadio(Radio radio) throws IOException {
        if (radio == null)
            return;

        this.radio = radio;

        LinearLayout radioView = findViewById(R.id.radio_view);
        radioView.setVisibility(View.VISIBLE);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        TextView playerLabel = findViewById(R.id.player_label);
        playerLabel.setText(this.radio.getTitle());

        ProgressBar bar = findViewById(R.id.progressBar2);
        bar.setVisibility(View.GONE);
    }

    /**
     * Stops playback before hiding the bar; INVISIBLE keeps the bar's space in the layout.
     */
    public void hideRadio() throws IOException {
        stopRadio();
        LinearLayout radioView = findViewById(R.id.radio_view);
        radioView.setVisibility(View.INVISIBLE);
    }

    /**
     * A new MediaPlayer is made on each call; the button is hidden and the spinner shown until
     * onPrepared or onError swaps them back. Playback is prepared only when the stream address is
     * non-empty.
     */
    public void playRadio() throws IOException {

        ImageButton start = findViewById(R.id.player_start);
        start.setVisibility(View.GONE);
        ProgressBar bar = findViewById(R.id.progressBar2);
        bar.setVisibility(View.VISIBLE);
        String url = "";
        if (radio != null) {
            url = radio.getRadio();
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                ImageButton start = findViewById(R.id.player_start);
                start.setImageResource(R.drawable.btn_pause);
                start.setVisibility(View.VISIBLE);
                ProgressBar bar = findViewById(R.id.progressBar2);
                bar.setVisibility(View.GONE);
                Log.i("ufo", "MediaPlayer onPrepared");
                mp.start();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("ufo", "MediaPlayer onError");
                ImageButton start = findViewById(R.id.player_start);
                start.setVisibility(View.VISIBLE);
                ProgressBar bar = findViewById(R.id.progressBar2);
                bar.setVisibility(View.GONE);
                // The failed player is released and cleared so the next tap builds a new one;
                // returning false means the completion listener, if any, is also called.
                mp.release();
                mediaPlayer = null;
                isRadioPlaying = false;
                return false;
            }
        });

        if (url != null && !url.equals("")) {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            isRadioPlaying = true;
        }
    }

    /**
     * With no player it only resets the button image and the flag; otherwise it stops and releases
     * the player and clears it.
     */
    public void stopRadio() throws IOException {
        ImageButton start = findViewById(R.id.player_start);
        start.setImageResource(R.drawable.btn_start);
        isRadioPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Created in attachBaseContext, before onCreate, and used by almost every method here.
     */
    MtaSettings settings;

    // REFRESH LANGUAGE
    @Override
    protected void attachBaseContext(Context newBase) {
        // On first run the language is empty, so it is set to "iw", and English is offered after
        // 2000 ms when the device language is neither "he" nor "iw". Otherwise the stored language
        // is applied again; either way setLanguage returns the context to attach.
        settings = new MtaSettings(newBase);

        Context updatedContext = newBase;

        if (settings.getLanguage().isEmpty()) {
            String deviceLocale = Locale.getDefault().getLanguage();
            Log.i("ufo", "deviceLocale : " + deviceLocale);

            updatedContext = settings.setLanguage("iw");

            // Java may report Hebrew as the legacy code "iw", so both codes count as Hebrew.
            if (!deviceLocale.equals("he") && !deviceLocale.equals("iw")) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showChangeLanguageDialog();
                    }
                }, 2 * 1000);
            }
        } else {
            updatedContext = settings.setLanguage(settings.getLanguage());
        }

        // Wrapping with ViewPump is what lets the Calligraphy font interceptor reach inflated
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(updatedContext));

        MultiDex.install(this);
    }

    /**
     * Yes stores "en", then finishes and restarts the activity so attachBaseContext applies the
     * new language; No does nothing.
     */
    private void showChangeLanguageDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        settings.setLanguage("en");
                        finish();
                        startActivity(getIntent());
                        break;
                }
            }
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Would you like to change the language to English?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the stored language again after each configuration change.
        settings.setLanguage(settings.getLanguage());
    }

    /**
     * Only a full focus loss leads to action, by abandoning focus; transient loss and regained
     * focus do nothing.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                am.abandonAudioFocus(afChangeListener);
            }
        }
    };

    /**
     * Synchronized so two callers cannot each create a tracker; the first call creates it and
     * later calls return the same one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("MAIN_ACTIVITY", "ON_NEW_INTENT");

        Bundle extras = intent.getExtras();
        Boolean hasTitle = false;
        String title = null, message = null, url = null;
        if (extras != null && extras.getBoolean("isNotification")) {
            title = extras.getString("notificationTitle");
            if (title != null) {
                hasTitle = true;
            }
            message = extras.getString("notificationMessage");
            url = extras.getString("notificationUrl");
            try {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "OPEN_NOTIFICATION");

                // The analytics item name is the title when it is non-null and non-empty,
                // otherwise the message.
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, (hasTitle && !title.equals("") ? title : message));
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PUSH");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            } catch (Exception e) {
                Log.e("MAIN_ACTIVITY", "Failed to send FirebaseAnalytics OPEN_NOTIFICATION: " + e.getMessage());
            }
            try {
                // The three fields go into the Google Analytics event label as one JSON string.
                JSONObject eventLabel = new JSONObject();
                eventLabel.put("title", title);
                eventLabel.put("message", message);
                eventLabel.put("url", url);
                getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Push")
                        .setAction("OPEN_NOTIFICATION")
                        .setLabel(eventLabel.toString())
                        .build());
            } catch (Exception e) {
                Log.e("MAIN_ACTIVITY", "Failed to send google analytics OPEN_NOTIFICATION: " + e.getMessage());
            }
        }

        setIntent(intent);


        // Only a notification that carries a url changes the screen.
        if (url != null) {
            loadingViewFromUrl(url);
        }
    }

    MtaCalendarUtils calendarUtils;

    public void loadingViewFromUrl(String url) {
        Log.e("MAIN_ACTIVITY", "loadingViewFromUrl " + url);

        settings.setLastPushMessageTitle(null);
        if (url.indexOf("cyrivio://?p=") != -1) {
            Intent intent = new Intent(getApplicationContext(), WebviewWithPlayerSupport.class);
            Log.i("ufo", settings.getApiUrl(url.replace("cyrivio://", "")));
            // Removing the scheme leaves "?p=..." for getApiUrl to turn into a full address.
            intent.putExtra("url", settings.getApiUrl(url.replace("cyrivio://", "")));
            startActivity(intent);
        } else if (url.indexOf("cyrivio://?m=") != -1) {
            Intent intent = new Intent(getApplicationContext(), MatchActivity.class);
            intent.putExtra("id", url.replace("cyrivio://?m=", ""));
            startActivity(intent);
        } else if (url.indexOf("cyrivio://?matchday") != -1) {
            Intent intent = new Intent(getApplicationContext(), MatchdayProgramActivity.class);
            startActivity(intent);
        } else if (url.indexOf("cyrivio://?calendar") != -1) {
            // The sync prompt opens first, then the Loading screen is started.
            syncCalendar();
            Intent intent = new Intent(this, Loading.class);
            startActivity(intent);
        } else if (url.indexOf("http://") != -1 || url.indexOf("https://") != -1) {
            Intent intent = new Intent(getApplicationContext(), WebviewWithPlayerSupport.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * On Yes it checks WRITE_CALENDAR on Android 6 and later; if missing it asks with code 100 and
     * returns, and the sync continues in onRequestPermissionsResult. No does nothing.
     */
    public void syncCalendar() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_CALENDAR},
                                        100);
                                return;
                            }
                        }
                        calendarUtils.syncCalendar();
                        break;
                }
            }
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.CalendarSyncPrompt))
                .setPositiveButton(getResources().getString(R.string.Yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.No), dialogClickListener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 100 is handled; the sync runs only when the first result is WRITE_CALENDAR and
        // it was granted.
        switch (requestCode) {
            case 100: { // WRITE_CALENDAR
                // Arrays are empty when the permission request was interrupted
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.WRITE_CALENDAR) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    calendarUtils.syncCalendar();
                }
            }
        }
        // Every request code, including 100, also goes to the superclass so fragments get their
        // results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
