/*
 * Robolectric tests that drive MainActivity through its navigation drawer, back button, deep-link
 * loader and launch intents, then check which screen or outside intent it started. Before each
 * test, setUp serves the sample club data through ClubTest and grants the notification permission,
 * and each test then calls start to build the activity. next turns the following started intent
 * into one short string, so each assertion compares a single line. drawer taps a menu item and
 * returns that string, so its results follow whatever language MtaSettings holds at the moment of
 * the tap.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.tabs.home.Homepage;
import il.co.cyrivio.tabs.tv.Tv;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * One application object shared by the permission shadow and by every MtaSettings built here,
     * so stored settings reach the running activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept beside the activity so a test can deliver a new intent to the already running instance
     * through newIntent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
        // Granted before any activity is built, so the permission is already in place when
        // MainActivity is created.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void start(Intent intent) {
        // setup runs the full create, start and resume sequence; a null intent gives a plain
        // launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The next screen the app started: its class and url/id extra, or action and data for an outside app. */
    private String next() {
        // Runs posted main-thread work first, so any activity start it triggers is queued before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(activity).getNextStartedActivity();
        if (i == null) return null;
        if (i.getComponent() == null) return i.getAction() + " " + i.getDataString();
        // A url extra wins over an id extra, so a match screen opened with id 103 reads
        // ".MatchActivity 103".
        String extra = i.hasExtra("url") ? " " + i.getStringExtra("url") : i.hasExtra("id") ? " " + i.getStringExtra("id") : "";
        return i.getComponent().getShortClassName() + extra;
    }

    private String drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return next();
    }

    @Test
    public void drawerLinksOpenTheirPagesInBothLanguages() {
        start(null);
        // Drops the intents started during launch, so the first drawer result is not mistaken for
        // a startup screen.
        shadowOf(activity).clearNextStartedActivities();
        String web = ".WebviewWithPlayerSupport https://";
        assertEquals(web + "bit.ly/434Nenv", drawer(R.id.nav_shop));
        String first = drawer(R.id.nav_first);
        assertTrue(first, first.startsWith(web + "www.club-site.example/forever/"));
        String tickets = drawer(R.id.nav_tickets);
        // The Hebrew tickets link is pinned only by its start, its end and the absence of "/en/";
        // its middle path is left free.
        assertTrue(tickets, tickets.startsWith(web + "www.club-site.example/") && tickets.endsWith("?embedapp=app") && !tickets.contains("/en/"));
        assertEquals(web + "www.club-site.example/he/foundation/", drawer(R.id.nav_foundation));
        assertEquals(web + "members.club-portal.example/NfcMemberPortal", drawer(R.id.nav_nft));
        assertEquals(Intent.ACTION_VIEW + " https://www.club-site.example/sport1/", drawer(R.id.nav_sport1));

        // The language is changed in settings without restarting the activity, and the links below
        // change with it, which shows the drawer reads the language on each tap.
        new MtaSettings(app).setLanguage("en");
        assertEquals(web + "bit.ly/46yxNXy", drawer(R.id.nav_shop));
        assertEquals(web + "www.club-site.example/en/2023/06/a-new-season-of-forever/", drawer(R.id.nav_first));
        assertEquals(web + "www.club-site.example/en/the-club/bloomfield-stadium/stadium-information-2/?embedapp=app", drawer(R.id.nav_tickets));
        assertEquals(web + "www.club-site.example/en/foundation/", drawer(R.id.nav_foundation));
    }

    @Test
    public void backGoesHomeThenTwiceExits() {
        start(null);
        // The TV item swaps the fragment in place instead of starting an activity, so the returned
        // string is not used.
        drawer(R.id.nav_tv);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof Tv);
        // Back from any fragment other than home returns to Homepage and restores the app name in
        // the toolbar title.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof Homepage);
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // On the home fragment the first back press only shows the press-again toast and does not
        // finish.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressagaintoexit), ShadowToast.getTextOfLatestToast());
        // Waiting 1100 ms lets the exit window lapse, so the next press counts as a first press
        // again: a second toast appears and the activity stays open, while the immediate press
        // after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        start(null);
        shadowOf(activity).clearNextStartedActivities();
        activity.loadingViewFromUrl("cyrivio://?p=5120");
        assertEquals(".WebviewWithPlayerSupport https://cdn.club-site.example/?p=5120", next());
        activity.loadingViewFromUrl("cyrivio://?m=103");
        assertEquals(".MatchActivity 103", next());
        activity.loadingViewFromUrl("cyrivio://?matchday");
        assertEquals(".MatchdayProgramActivity", next());
        activity.loadingViewFromUrl("https://www.club-site.example/news/derby-week/");
        assertEquals(".WebviewWithPlayerSupport https://www.club-site.example/news/derby-week/", next());
        activity.loadingViewFromUrl("cyrivio://?calendar");
        // The calendar link shows the sync prompt dialog and also starts the Loading screen.
        assertEquals(activity.getString(R.string.CalendarSyncPrompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(".Loading", next());

        Intent push = new Intent(app, MainActivity.class).putExtra("notificationUrl", "cyrivio://?m=104");
        // A copy is sent first because the same intent is changed below; notificationUrl alone,
        // without isNotification, opens nothing.
        controller.newIntent(new Intent(push));
        assertNull(next());
        // Once isNotification is true, the same link opens its match.
        controller.newIntent(push.putExtra("isNotification", true).putExtra("notificationTitle", "Goal!"));
        assertEquals(".MatchActivity 104", next());
    }

    @Test
    public void startWithALinkOpensItInsteadOfLoading() {
        // A url extra on the launch intent opens that screen directly, and the following null
        // shows no Loading screen is started after it.
        start(new Intent(app, MainActivity.class).putExtra("url", "cyrivio://?m=103"));
        assertEquals(".MatchActivity 103", next());
        assertNull(next());

        MtaSettings settings = new MtaSettings(app);
        // A link stored as the last push message title is opened on a plain start and then
        // cleared.
        settings.setLastPushMessageTitle("cyrivio://?matchday");
        start(null);
        assertEquals(".MatchdayProgramActivity", next());
        assertNull(next());
        assertNull(settings.getLastPushMessageTitle());
    }
}
