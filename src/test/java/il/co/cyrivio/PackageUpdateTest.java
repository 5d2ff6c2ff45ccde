/*
 * Tests what the app does when the package-replaced broadcast arrives: it compares the stored push
 * token with the last reported one, registers the token with the live server when they differ,
 * and, when the server answers with a different token, stores that token and turns every push flag
 * on. sent searches the stub server's request log by prefix. settle flushes the AsyncTask queue
 * and main looper twice, because delivered results can queue further requests.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.stubs.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    /**
     * The seven push flags; tests count them against the entries in the server's device map.
     */
    private static final String[] FLAGS = {"PushNews", "PushLinups", "PushStart", "PushSecondHTStart", "PushGoals", "PushHT", "PushFT"};
    private Application app;
    private MtaSettings settings;

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
        app = RuntimeEnvironment.getApplication();
        settings = new MtaSettings(app);
        // The stored language "iw" makes registration requests carry lng=he.
        settings.setLanguage("iw");
    }

    private static boolean sent(String request) {
        return ClubServer.requests().stream().anyMatch(r -> r.startsWith("www.club-site.example /jsonapi/" + request));
    }

    private static void settle() throws InterruptedException {
        // The first round lets queued tasks finish and delivers their results; the second flushes
        // any request those results queued.
        for (int i = 0; i < 2; i++) {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            assertTrue(queued.await(15, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void changedTokenIsReportedAfterUpdate() throws Exception {
        settings.setPush("tokA1");
        // The stored token differs from the last reported one, so the update must report tokA1.
        settings.setPushUpdated("tok00");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ClubTest.waitFor("push request", () -> ClubServer.device("tokA1") != null);
        assertTrue(sent("push?os=android&token=tokA1&lng=he&ver=1"));
        settle();
        // The server kept tokA1, so no flag requests follow the registration.
        assertFalse(sent("notify?os=android&token=tokA1"));
    }

    @Test
    public void newTokenFromServerTurnsAllFlagsOn() throws Exception {
        for (String flag : FLAGS) settings.setPushMode(flag, false);
        // the server decodes %42, so the token it answers differs from the stored one
        settings.setPush("tok%42");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ClubTest.waitFor("seven notify requests", () -> {
            Map<String, String> device = ClubServer.device("tokB");
            // The device map holds two entries besides the flags, so 2 + 7 = 9 entries means all
            // seven flag requests have arrived.
            return device != null && device.size() == 2 + FLAGS.length;
        });
        // The stored token is replaced by the one the server answered.
        assertEquals("tokB", settings.getPush());
        for (String flag : FLAGS) {
            assertEquals("on", ClubServer.device("tokB").get(flag));
            assertTrue(settings.getPushMode(flag));
        }
    }

    @Test
    public void reportedTokenIsNotSentAgain() throws Exception {
        settings.setPush("tokC3");
        settings.setPushUpdated("tokC3");
        // Snapshot of live threads, used below to find the ones the receiver starts.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // the receiver works on a new plain thread: wait for it, then for any request it queued
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name, which a plain new Thread gets, are
            // joined, each for at most five seconds.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        }
        settle();
        // The stored and reported tokens are equal, so no registration is sent.
        assertFalse(sent("push?os=android&token=tokC3"));
    }
}
