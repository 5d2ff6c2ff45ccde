/*
 * Checks when MainActivity asks the user to turn notifications on: never on the first launch, not
 * while notifications are enabled, then at a later home view once they are off, and only once. The
 * application's onCreate is called twice between the checks to raise the launch count, and
 * changeView(0) reshows home, where the prompt is checked. The positive button must open the
 * system notification settings for this package. The final wait drains the home feed requests so
 * they don't spill into another test.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushPromptTest {

    @Test
    public void promptOnThirdLaunchOnlyWhileNotificationsAreOff() throws Exception {
        ClubTest.serve(ClubTest.sample());
        Application app = RuntimeEnvironment.getApplication();
        // Notifications are off, but this is the first launch, so no dialog may appear.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        app.onCreate();
        app.onCreate();
        // Notifications are on at this point, so showing home again must still raise no dialog.
        activity.changeView(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        activity.changeView(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notifications_prompt), shadowOf(dialog).getMessage().toString());
        // Clears earlier starts, so the next started intent is the one made by the button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        activity.changeView(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog instance means no new prompt was made after the first one was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The home feed answers are handled here, not in a later test.
        ClubTest.waitFor("home feed answers", ClubTest::tasksIdle);
    }
}
