package il.co.cyrivio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.stubs.ClubServer;

/** Shared by the tests: the stand-in server with data a test gives, waiting for the app's tasks, static state reset. */
public final class ClubTest {

    /** The sample data of stubs/, for a test to change and serve. */
    public static JSONObject sample() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/sample.json")), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in server (once per JVM) with this data, and clears what the app kept in static fields. */
    public static void serve(JSONObject data) throws Exception {
        ClubServer.start(data.toString());
        MtaSettings settings = new MtaSettings(null);
        settings.setLastPushMessageId("");
        settings.setLastPushMessageTitle("");
        settings.setLastPushMessageContent("");
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads); fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** True while none of the app's tasks is running in the background. */
    public static boolean tasksIdle() {
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    private ClubTest() {}
}
