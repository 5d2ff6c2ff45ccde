package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Set in setUp for each test; used to build intents, resolve strings and reach the package
     * manager.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
        app = RuntimeEnvironment.getApplication();
    }

    private WebviewWithPlayerSupport open(String url) {
        Intent intent = new Intent(app, WebviewWithPlayerSupport.class).putExtra("url", url);
        return Robolectric.buildActivity(WebviewWithPlayerSupport.class, intent).setup().get();
    }

    private WebView web(WebviewWithPlayerSupport activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * The activity is registered first, then its filter, so intents with a matching scheme resolve
     * to that component.
     */
    private void installApp(String pkg, String cls, String scheme) {
        ComponentName c = new ComponentName(pkg, cls);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void loadsClubPageWithEmbedParamsOnCdnUntilBack() {
        WebviewWithPlayerSupport first = open("https://www.club-site.example/news/derby-week/");
        assertEquals("https://cdn.club-site.example/news/derby-week/?embedapp=app&video=redirect",
                shadowOf(web(first)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, first.findViewById(R.id.loadingPanel).getVisibility());
        shadowOf(web(first)).getWebViewClient().onPageFinished(web(first), "https://cdn.club-site.example/news/derby-week/");
        assertEquals(View.GONE, first.findViewById(R.id.loadingPanel).getVisibility());

        first.onBackPressed();
        assertEquals("about:blank", shadowOf(web(first)).getLastLoadedUrl());
        assertTrue(first.isFinishing());

        WebviewWithPlayerSupport second = open("https://www.club-site.example/shop/?id=7");
        assertEquals("https://cdn.club-site.example/shop/?id=7&embedapp=app&video=redirect", shadowOf(web(second)).getLastLoadedUrl());
        second.onBackPressed();
        assertEquals("https://twitter.com/ClubAccount/status/1002",
                shadowOf(web(open("https://twitter.com/ClubAccount/status/1002"))).getLastLoadedUrl());
    }

    @Test
    public void pageLeftWithoutBackDoesNotKeepItsAddress() {
        open("https://www.club-site.example/news/derby-week/");
        String tweet = "https://twitter.com/ClubAccount/status/1002";
        assertEquals(tweet, shadowOf(web(open(tweet))).getLastLoadedUrl());
    }

    @Test
    public void linksOpenPlayerAppsOrStayInPage() {
        WebviewWithPlayerSupport activity = open("https://www.club-site.example/news/derby-week/");
        ShadowActivity shadow = shadowOf(activity);
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A .mp4 address goes to VideoPlayer with the whole URL, even though its query mentions
        // bit.ly.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://cdn.club.example/media/clip.mp4?src=bit.ly"));
        Intent video = shadow.getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("https://cdn.club.example/media/clip.mp4?src=bit.ly", video.getStringExtra("url"));

        assertTrue(client.shouldOverrideUrlLoading(web, "https://bit.ly/club"));
        Intent bitly = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bitly.getAction());
        assertEquals("https://bit.ly/club", bitly.getDataString());

        // Club pages stay in the WebView with the cdn rewrite. The admin-ajax call keeps the www
        // host but still gets the parameters appended, and neither starts an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.club-site.example/news/cup-draw/"));
        assertEquals("https://cdn.club-site.example/news/cup-draw/?embedapp=app&video=redirect", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "https://www.club-site.example/wp-admin/admin-ajax.php?action=more");
        assertEquals("https://www.club-site.example/wp-admin/admin-ajax.php?action=more&embedapp=app&video=redirect",
                shadowOf(web).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());

        // With checks on, Robolectric resolves each started intent against the package manager and
        // throws if nothing matches. With only a browser installed, the instagram link starts a
        // VIEW intent with no package; after the instagram app is added, the intent names it.
        shadowOf(app).checkActivities(true);
        installApp("com.android.browser", "com.android.browser.Main", "https");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://instagram.com/p/club"));
        Intent browser = shadow.getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals("https://instagram.com/p/club", browser.getDataString());
        installApp("com.instagram.android", "com.instagram.android.Main", "https");
        client.shouldOverrideUrlLoading(web, "https://instagram.com/p/club");
        assertEquals("com.instagram.android", shadow.getNextStartedActivity().getPackage());

        // With no app for the whatsapp scheme the link is still consumed and a toast shows
        // intent_redirection_error. Once an app is registered, a VIEW intent with that address
        // starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=hi"));
        assertEquals(app.getString(R.string.intent_redirection_error), ShadowToast.getTextOfLatestToast());
        installApp("com.whatsapp", "com.whatsapp.Main", "whatsapp");
        client.shouldOverrideUrlLoading(web, "whatsapp://send?text=hi");
        assertEquals("whatsapp://send?text=hi", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void shareButtonsSendTheOriginalAddress() {
        String page = "https://www.club-site.example/news/derby-week/";
        WebviewWithPlayerSupport activity = open(page);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.imageMail).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + page));

        // With checks on, WhatsApp share gives the not-found toast, and Facebook with only a
        // browser opens the sharer URL with the page as u.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.imageWhatsapp).performClick();
        assertEquals("Whatsapp app not found!", ShadowToast.getTextOfLatestToast());
        installApp("com.android.browser", "com.android.browser.Main", "https");
        activity.findViewById(R.id.imageFacebook).performClick();
        Intent sharer = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sharer.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + page, sharer.getDataString());

        // With checks off, intents start without resolving. WhatsApp share then targets
        // com.whatsapp, and Facebook targets a com.facebook.katana component with the bare page
        // address as its text.
        shadowOf(app).checkActivities(false);
        activity.findViewById(R.id.imageWhatsapp).performClick();
        Intent whatsapp = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + page));
        activity.findViewById(R.id.imageFacebook).performClick();
        Intent facebook = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals(page, facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullscreenVideoTakesOverTheScreenAndGivesItBack() {
        WebviewWithPlayerSupport activity = open("https://www.club-site.example/tv/");
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        View content = activity.findViewById(R.id.contentView);
        ViewGroup container = activity.findViewById(R.id.videoContainer);
        View video = new View(activity);
        // An array holds the flag because the lambda cannot assign a local variable.
        boolean[] hidden = {false};

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertTrue(hidden[0]);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
