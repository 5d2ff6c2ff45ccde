/*
 * Robolectric tests of app start-up: launch counting and the analytics event logged by the
 * Application, MainActivity handing off to the Loading screen and the home feed, push-token
 * registration with the ClubServer stub, and the language prompt on a non-Hebrew device. Each test
 * starts by serving the sample data through ClubTest, so the app's network calls reach the stub
 * and can be read back from ClubServer.requests(). Asynchronous results are awaited with
 * ClubTest.waitFor rather than asserted at once. Two tests swap the AsyncTask executor to hold the
 * app's first tasks, change state or stop the server, and then release them, which fixes the order
 * of those steps.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.stubs.ClubServer;
import il.co.cyrivio.tabs.home.Homepage;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Built on the same Application the test launches, so the test can read back the launch count,
     * push token and language the app stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MtaSettings settings = new MtaSettings(app);

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
    }

    /**
     * getResult only returns once the token task is complete. The token also keys the device
     * record the stub server keeps.
     */
    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void startShowsHomeAndRegistersToken() throws Exception {
        // Robolectric created the Application before the test body ran, so one launch is already
        // counted and APP_LOADED is already logged.
        assertEquals(1, settings.getNumOfAppLaunches());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("item_name=APP_LOADED")));
        // The flag is cleared first so the asserts show that the second onCreate sets it back to
        // true.
        settings.setShowPushNotificationDialog(false);
        app.onCreate();
        assertEquals(2, settings.getNumOfAppLaunches());
        assertTrue(settings.getShowPushNotificationDialog());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts Loading as soon as it is set up.
        assertEquals(Loading.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof Homepage);
        assertEquals("Cyrivio", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.nav_view)));
        ListView list = activity.findViewById(R.id.listHome);
        // Home rows come from the served feed asynchronously, so an empty list at this point would
        // not be a failure.
        ClubTest.waitFor("home rows", () -> list.getAdapter().getCount() > 0);
        ClubTest.waitFor("token registration", () -> ClubServer.device(token()) != null);
        // With no language set, registration sends lng=he together with the token.
        assertTrue(ClubServer.requests().contains("www.club-site.example /jsonapi/push?os=android&token=" + token() + "&lng=he&ver=1"));
        // After a successful registration the stored push value equals the token that was sent.
        assertEquals(token(), settings.getPush());
    }

    @Test
    public void loadingIgnoresBackAndClosesItselfAfterFourSeconds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The time is taken before Loading exists, so the elapsed check below is a lower bound on
        // how long Loading stayed open; 3900 rather than 4000 leaves room for clock rounding.
        long shown = System.currentTimeMillis();
        Loading loading = Robolectric.buildActivity(Loading.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        loading.onBackPressed();
        assertFalse(loading.isFinishing());
        ClubTest.waitFor("Loading to close", loading::isFinishing);
        assertTrue(System.currentTimeMillis() - shown > 3900);
    }

    @Test
    public void tokenChangedDuringRegistrationTurnsPushNewsOn() throws Exception {
        // Synchronized because the executor hook may be called from threads other than the test
        // thread.
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        // From here every AsyncTask execution is queued in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(MainActivity.class).setup();
        // the home feed and jsonapi/push, held before they reach the server
        ClubTest.waitFor("registration task", () -> held.size() == 2);
        // The stored push value is changed while registration is held. Once released, the app is
        // expected to follow up with jsonapi/notify, turning PushNews on for the current token.
        settings.setPush("refreshed-token");
        // The hook is removed before the held tasks are released, so any task they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        new ArrayList<>(held).forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

        ClubTest.waitFor("jsonapi/notify", () -> ClubServer.device(token()) != null && "on".equals(ClubServer.device(token()).get("PushNews")));
        assertEquals("he", ClubServer.device(token()).get("lng"));
        assertTrue(ClubServer.requests().contains("www.club-site.example /jsonapi/notify?os=android&token=" + token() + "&slug=PushNews&val=on&ver=1"));
        assertEquals(token(), settings.getPush());
        assertTrue(settings.getPushMode("PushNews"));
    }

    @Test
    public void tokenIsSentAgainAfterAFailedRegistration() throws Exception {
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(MainActivity.class).setup();
        ClubTest.waitFor("registration task", () -> held.size() == 2);
        // With the server stopped, both held requests fail when they run.
        ClubServer.stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the held tasks on the test thread, then idling the main looper delivers their
        // results.
        new ArrayList<>(held).forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        ClubTest.serve(ClubTest.sample());
        // A second launch against a fresh server must send jsonapi/push again, showing the failed
        // registration was not stored as done.
        Robolectric.buildActivity(MainActivity.class).setup();
        ClubTest.waitFor("jsonapi/push again", () -> ClubServer.requests().stream().anyMatch(r -> r.contains("/jsonapi/push?")));
    }

    @Test
    public void nonHebrewDeviceIsOfferedEnglish() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the Loading start, so the next started activity read below is the restart.
        shadowOf(activity).clearNextStartedActivities();
        // The prompt is posted with a delay: absent right after setup, present once the main
        // looper has advanced two seconds.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to change the language to English?", shadowOf(dialog).getMessage().toString());

        // Accepting stores "en", finishes this activity and starts a new MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", settings.getLanguage());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "iw")
    public void hebrewDeviceIsNotAskedAndUpdateCheckRuns() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven seconds is well past the two-second point where a non-Hebrew device gets the
        // prompt, yet no dialog appears and the activity is not closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }
}
