/*
 * Checks that the fixtures screen's toolbar action and MainActivity.syncCalendar write one
 * calendar event, plus a 15-minute alert reminder, for each fixture with a well-formed date.
 * Writing happens only once WRITE_CALENDAR is held. A fake provider registered under the calendar
 * authority records every insert. The answer helper plays the system permission screen by finding
 * the app's permission request among started activities and feeding back a result. Because network
 * answers and background tasks finish on other threads, the tests wait with ClubTest.waitFor, or
 * drain AsyncTask's serial queue.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.Menu;
import android.provider.CalendarContract.Reminders;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import il.co.cyrivio.stubs.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Records events and reminders in static lists, so the tests can read what the app inserted
     * without holding the provider instance.
     */
    public static class FakeCalendar extends ContentProvider {
        static final List<ContentValues> events = new ArrayList<>();
        static final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Any path other than "/events" counts as a reminder insert.
            List<ContentValues> table = uri.getPath().equals("/events") ? events : reminders;
            table.add(new ContentValues(values));
            // Ids are 70 plus the table's new size, so the first event gets 71 and the second 72;
            // the reminder assertions rely on this.
            return Uri.withAppendedPath(uri, String.valueOf(70 + table.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The lists are static and outlive each test, so they are emptied before the provider is
        // registered again.
        FakeCalendar.events.clear();
        FakeCalendar.reminders.clear();
        Robolectric.setupContentProvider(FakeCalendar.class, "com.android.calendar");
    }

    @Test
    public void fixturesMenuWritesOneEventAndReminderPerDatedMatch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        MainActivity activity = openFixtures();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings7, 0);
        // The wait uses reminders, which are written after their events, since each needs an event
        // id.
        ClubTest.waitFor("events", () -> FakeCalendar.reminders.size() == 2);
        assertEquals(2, FakeCalendar.events.size());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The expected start is two hours after the parsed time, in the JVM's default zone: 20:00
        // on 8 May gives 22:00, and DTEND two hours later is midnight.
        long start = format.parse("2027-05-08 20:00:00").getTime() + 2 * 3600_000L;
        ContentValues away = FakeCalendar.events.get(1);
        assertEquals("Northfield United - Cyrivio FC", away.getAsString(Events.TITLE));
        assertEquals("Premier League, Round 31", away.getAsString(Events.DESCRIPTION));
        assertEquals("Northfield United Ground", away.getAsString(Events.EVENT_LOCATION));
        assertEquals(start, (long) away.getAsLong(Events.DTSTART));
        assertEquals(start + 2 * 3600_000L, (long) away.getAsLong(Events.DTEND));
        assertEquals(1, (int) away.getAsInteger(Events.STATUS));
        assertEquals("Cyrivio FC - Harbor Town", FakeCalendar.events.get(0).getAsString(Events.TITLE));
        for (int i = 0; i < 2; i++) {
            ContentValues reminder = FakeCalendar.reminders.get(i);
            // The i-th reminder points at the i-th event id, 71 and 72, from FakeCalendar.insert.
            assertEquals(71 + i, (long) reminder.getAsLong(Reminders.EVENT_ID));
            assertEquals(15, (int) reminder.getAsInteger(Reminders.MINUTES));
            assertEquals(Reminders.METHOD_ALERT, (int) reminder.getAsInteger(Reminders.METHOD));
        }
        assertEquals(activity.getString(R.string.Done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateOffThePatternSkipsOnlyThatMatch() throws Exception {
        JSONObject data = ClubTest.sample();
        // A date without seconds does not fit the app's pattern, so only that fixture is skipped
        // and the away match is still written.
        data.getJSONArray("fixtures").getJSONObject(0).put("game_date", "2027-05-01 18:00");
        ClubServer.setData(data.toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        MainActivity activity = openFixtures();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings7, 0);
        // The wait is on the Done toast, because the reminder count would never reach two here.
        ClubTest.waitFor("done", () -> activity.getString(R.string.Done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, FakeCalendar.events.size());
        assertEquals("Northfield United - Cyrivio FC", FakeCalendar.events.get(0).getAsString(Events.TITLE));
    }

    @Test
    public void fixturesMenuAsksForPermissionAndSyncsOnlyWhenGranted() throws Exception {
        MainActivity activity = openFixtures();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_settings7, 0);
        // Denying the request must leave the calendar untouched; settle lets any queued work
        // finish before the check.
        answer(activity, PackageManager.PERMISSION_DENIED);
        settle();
        assertTrue(FakeCalendar.events.isEmpty());

        // A second press asks again, and this time granting leads to a full sync.
        menu.performIdentifierAction(R.id.action_settings7, 0);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        ClubTest.waitFor("events", () -> FakeCalendar.reminders.size() == 2);
    }

    @Test
    public void syncDialogAsksForPermissionThenSyncs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.syncCalendar();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.CalendarSyncPrompt), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the permission request on the main looper, so the looper must
        // run before answer looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        ClubTest.waitFor("events", () -> FakeCalendar.reminders.size() == 2);
        assertEquals(2, FakeCalendar.events.size());
    }

    /** Answers the app's WRITE_CALENDAR request the way the system's permission screen does. */
    private static void answer(MainActivity activity, int result) {
        // Idling first delivers the request, which arrives as a started activity with the
        // REQUEST_PERMISSIONS action.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask;
        do {
            ask = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.getAction()));
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.WRITE_CALENDAR, names[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted in the shadow application as well, so later permission
            // checks agree with the result delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[0]);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private static MainActivity openFixtures() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fixtures, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the marker runs only after earlier
        // serial tasks finish; the idle that follows delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        ClubTest.waitFor("background tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
