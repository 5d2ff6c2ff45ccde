/*
 * Shows one page in a custom WebView that can switch into fullscreen video, and lets the user
 * share that page. onCreate finds the URL in the launch extras or the saved state and keeps it
 * unchanged in originalUrl. It then adds the site's embed parameters to the working copy, moves it
 * to the cdn host, sets up the WebView and loads it. Link taps go through the WebViewClient, which
 * opens .mp4 links in VideoPlayer, sends short and social links to other apps, and loads
 * everything else in the view after the same rewriting. The three share buttons send originalUrl,
 * and onSaveInstanceState stores it for a recreated activity.
 */
package il.co.cyrivio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import il.co.cyrivio.util.IntentUtils;
import il.co.cyrivio.util.LogUtils;
import il.co.cyrivio.views.webview.CustomWebChromeClient;
import il.co.cyrivio.views.webview.CustomWebView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows one web page with fullscreen video support. The URL is kept in the saved state, so a
 * recreated page shows it again.
 */
public class WebviewWithPlayerSupport extends MtaActivity {

    /**
     * Moves playback between the normal content layout and the video container; its toggle
     * callback below changes the window flags.
     */
    private CustomWebChromeClient webChromeClient;
    private Tracker mTracker;
    /**
     * Set to this in onCreate so the anonymous WebViewClient has a Context for the VideoPlayer
     * intent.
     */
    WebviewWithPlayerSupport main;

    CustomWebView web;


    /** URL string to load in the WebView. */
    private String url;
    /**
     * The URL as received, before parameters are added or the host is changed; the share buttons
     * and the saved state use it.
     */
    private String originalUrl;

    /**
     * Fixed mobile browser user agent, set in place of the WebView's default in onCreate.
     */
    private String userAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webplayerpage);


        web = findViewById(R.id.webView);
        View nonVideoLayout = findViewById(R.id.contentView);
        ViewGroup videoLayout = findViewById(R.id.videoContainer);
        // Initialize the custom web chrome client for fullscreen (video) playback
        webChromeClient = new CustomWebChromeClient(nonVideoLayout, videoLayout, null, web) {
            // The empty body means progress changes do nothing; the loading panel follows the
            // WebViewClient's page start and finish callbacks instead.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };
        // Initialize listener to notify us
        // after the fullscreen layout is toggled
        webChromeClient.setOnToggledFullscreen(new CustomWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Depending on value of 'fullscreen':
                if (fullscreen) {
                    // hide navigation/status bar
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // FLAG_FULLSCREEN hides the status bar and FLAG_KEEP_SCREEN_ON stops the
                    // screen from sleeping while video plays; the attributes are written back with
                    // setAttributes so the window applies the change.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // Low-profile mode only dims the navigation bar; it does not hide it.
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    // show navigation/status bar
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // AND with the inverted flag clears just what the fullscreen branch set and
                    // leaves the other window flags as they were.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears the low-profile mode set
                        // on entering fullscreen.
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        // Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        main = this;
        // The url is read from the extras on a fresh start and from the saved state after recreation.
        if (url == null ){
            // On recreation the saved value is originalUrl, so the rewriting below starts again
            // from the unchanged address.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    url = extras.getString("url");
                }
            } else {
                url = (String) savedInstanceState.getSerializable("url");
            }
        }

        // When no url is found, the site's home page is what gets loaded.
        String urlNewString = "https://cdn.club-site.example";
        // With no url, the home page constant is loaded and originalUrl stays unset.
        if (url != null) {
            originalUrl = url;
            if (url.contains("club-site.example") && !url.contains("embedapp")) {
                url += url.indexOf("?") == -1 ? "?embedapp=app&video=redirect" : "&embedapp=app&video=redirect";
            }
            urlNewString = url.replace("www.club-site.example", "cdn.club-site.example");
            url = urlNewString;
        }


        try {
            Bundle params = new Bundle();
            // The logged item id is the rewritten url, or null when none was passed.
            params.putString(FirebaseAnalytics.Param.ITEM_ID, url);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } catch (Exception ex) {
            // analytics failures are ignored
        }

        Log.i("ufo", "urlNewString2 : " + url);

        // These settings apply to every page this view loads, including pages loaded from
        // shouldOverrideUrlLoading.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setSupportZoom(false);
        web.getSettings().setUserAgentString(userAgent);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setSupportMultipleWindows(false);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setAllowContentAccess(true);
        // File access is allowed, but pages loaded from file URLs may not read other files or
        // other origins.
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setAllowFileAccessFromFileURLs(false);
        web.getSettings().setAllowUniversalAccessFromFileURLs(false);
        web.getSettings().setDomStorageEnabled(true);
        // Media may start without a user tap, so embedded players can begin playing on their own.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Enable remote debugging via chrome://inspect
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // onPageStarted and onPageFinished show and hide the loading panel for every navigation.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBarVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressBarVisibility(View.VISIBLE);
            }



            // Checks run in order, so ".mp4" anywhere in the URL wins over the host checks after
            // it. Every branch returns true, so the WebView never follows a link by itself; the
            // last branch loads the rewritten URL explicitly.
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Log.i("ufo", "urlNewString " + urlString);
                if (urlString.indexOf(".mp4") > -1) {
                    Log.i("ufo", "mp4 " + urlString);
                    // The raw link is passed to VideoPlayer under the same "url" extra key this
                    // activity reads.
                    Intent myIntent = new Intent(main, VideoPlayer.class);
                    myIntent.putExtra("url", urlString);
                    startActivity(myIntent);
                    return true;
                }
                else if(urlString.contains("bit.ly")) {
                    // Opens in whatever app handles ACTION_VIEW for the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    startActivity(intent);
                    return true;
                } else if(urlString.contains("instagram.com")) {
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    // Setting the package aims the link at that one app; if it is not installed,
                    // the catch opens the same link with no package set.
                    instaIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(instaIntent);
                    } catch (ActivityNotFoundException ex) {
                        // If the Instagram app doesn't exist, start a browser
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(webIntent);
                    }
                    return true;
                } else if(urlString.contains("whatsapp")) {
                    // Whatsapp share
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    // Only links that also contain "instagram" are aimed at that app; others go to
                    // any handler, and if none exists a toast shows the error string.
                    if(urlString.contains("instagram")) {
                        instaIntent.setPackage("com.instagram.android");
                    }
                    try {
                        startActivity(instaIntent);
                    } catch (ActivityNotFoundException ex) {
                        // No app can handle the link
                        Toast.makeText(getApplicationContext(), getString(R.string.intent_redirection_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else {
                    // Same parameter rule as in onCreate, but only when the www host appears, so a
                    // link already on cdn loads without the parameters.
                    if (urlString.contains("www.club-site.example") && !urlString.contains("embedapp")) {
                        urlString += urlString.indexOf("?") == -1 ? "?embedapp=app&video=redirect" : "&embedapp=app&video=redirect";

                    }
                    if (urlString.indexOf("admin-ajax.php") == -1) {
                        urlString = urlString.replace("www.club-site.example", "cdn.club-site.example");
                    }

                    // An empty URL is not loaded, yet the method still returns true, so nothing
                    // happens.
                    if (!urlString.isEmpty()) {
                        Log.i("ufo", "urlNewString2 : " + urlString);
                        view.loadUrl(urlString);
                    }
                }
                return true;
            }
        });
        web.setWebChromeClient(webChromeClient);

        // Only this first load switches open-day links back to www; the url field keeps its cdn
        // form.
        if (urlNewString.contains("openday=true")) {
            urlNewString = urlNewString.replace("https://cdn.", "https://www.");
        }

        LogUtils.logDebug("WEBVIEW_FINALURL--", urlNewString);
        web.loadUrl(urlNewString);


        // The empty EXTRA_EMAIL entry leaves the recipient blank; the subject is the current page
        // title and the body is the title plus originalUrl.
        final ImageButton imgMail = findViewById(R.id.imageMail);
        imgMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "" });
                i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        web.getTitle());
                i.putExtra(android.content.Intent.EXTRA_TEXT,
                        (web.getTitle() + "\n" + originalUrl));
                startActivity(Intent.createChooser(i, "Send mail..."));
            }
        });

        final ImageButton imgWhatsapp = findViewById(R.id.imageWhatsapp);
        imgWhatsapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT,
                        (web.getTitle() + "\n" + originalUrl));
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                // When IntentUtils.startIntentIfAvailable returns false, a toast is shown in place
                // of the share.
                if (IntentUtils.startIntentIfAvailable(v.getContext(), whatsappIntent) == false) {
                    Toast.makeText(v.getContext(), "Whatsapp app not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ImageButton imgFacebook = findViewById(R.id.imageFacebook);
        imgFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try
                {
                    Intent facebookIntent = new Intent();
                    // Names one share activity by class; if it cannot be started, the catch opens
                    // the web sharer with originalUrl appended as is.
                    facebookIntent.setClassName("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
                    facebookIntent.setAction(Intent.ACTION_SEND);
                    facebookIntent.setType("text/plain");
                    facebookIntent.putExtra(Intent.EXTRA_TEXT, originalUrl);
                    //finally start the activity
                    startActivity(facebookIntent);
                }

                catch (Exception e)
                {
                    String strShareURL = "https://www.facebook.com/sharer/sharer.php?u=" + originalUrl;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strShareURL));
                    startActivity(intent);
                }
            }
        });




        // Set Tracker
        Tracker t = getDefaultTracker();
        // Set screen name.
        t.setScreenName("Web");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * An int overload, separate from Activity's boolean setProgressBarVisibility; it takes
     * View.VISIBLE or View.GONE for the layout's loadingPanel.
     */
    private void setProgressBarVisibility(int visibility) {
        View loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(visibility);
    }


    /**
     * Back always closes the activity; it never steps back through the WebView's history.
     */
    @Override
    public void onBackPressed() {
        // Loading about:blank unloads the page so its media stops.
        url = null;
        web.onPause();

        web.loadUrl("about:blank");
        WebviewWithPlayerSupport.this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves originalUrl, not the rewritten url, so onCreate rewrites from the unchanged form
        // on restore.
        outState.putSerializable("url", originalUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wraps the base context with ViewPump before onCreate inflates any views, so inflation goes
     * through it.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Gets the default {@link Tracker} for this activity.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Built on first use; synchronized so that calls from several threads create only one
        // tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }

}
