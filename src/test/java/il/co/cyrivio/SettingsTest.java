/*
 * Tests the settings screen. Its seven switches show the stored push flags, and each click both
 * stores the new value and sends it to the server for the registered token. The language dialog
 * restarts MainActivity in the other language, with a matching title, font, contact link and
 * homepage request. open reaches settings through the drawer and clears the starts made during
 * launch. pickLanguage opens the language dialog and taps an item. settle flushes the AsyncTask
 * queue so sent flags and their answers are handled before the checks.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.stubs.ClubServer;
import io.github.inflationx.calligraphy3.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MtaSettings settings;

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
        settings = new MtaSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void switchesShowStoredFlagsAndTogglesAreStoredAndSent() throws Exception {
        // Goals is turned off before opening, so its switch starts unchecked while the others
        // start checked.
        settings.setPushMode("PushGoals", false);
        MainActivity activity = open(null);
        String token = settings.getPush();
        // Waits for registration, so the server has a device entry for the token before any toggle
        // is sent.
        ClubTest.waitFor("registration", () -> ClubServer.device(token) != null);
        settle();
        // ids and slugs are paired by index; switch4 is PushGoals and switch7 is
        // PushSecondHTStart, an order that differs from the flag list in PackageUpdateTest.
        int[] ids = {R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5, R.id.switch6, R.id.switch7};
        String[] slugs = {"PushNews", "PushLinups", "PushStart", "PushGoals", "PushHT", "PushFT", "PushSecondHTStart"};
        for (int i = 0; i < ids.length; i++) {
            Switch toggle = activity.findViewById(ids[i]);
            // Only index 3 starts unchecked, and each click flips its switch.
            assertEquals(slugs[i], i != 3, toggle.isChecked());
            toggle.performClick();
        }
        // The token is overwritten before the answers are handled; the final assertion shows that
        // handling them puts the registered token back.
        settings.setPush("replaced");
        settle();
        Map<String, String> device = ClubServer.device(token);
        for (int i = 0; i < ids.length; i++) {
            // After the flip only PushGoals is on, both on the server and in the stored settings.
            assertEquals(slugs[i], i == 3 ? "on" : "off", device.get(slugs[i]));
            assertEquals(slugs[i], i == 3, settings.getPushMode(slugs[i]));
        }
        assertEquals(token, settings.getPush());
    }

    @Test
    public void languageDialogRestartsInTheOtherLanguage() throws Exception {
        MainActivity hebrew = open(null);
        // The default language shows as Hebrew.
        assertEquals("עברית", ((TextView) hebrew.findViewById(R.id.currentLanguage)).getText().toString());
        hebrew.findViewById(R.id.contactForm).performClick();
        // The Hebrew contact link opens as a plain data intent.
        assertEquals("https://www.club-site.example/%D7%9E%D7%99%D7%93%D7%A2/%D7%A6%D7%95%D7%A8-%D7%A7%D7%A9%D7%A8/",
                shadowOf(hebrew).getNextStartedActivity().getDataString());
        // Item 1 is Hebrew, the current language, so nothing restarts; item 0 stores "en",
        // finishes the activity and starts MainActivity again.
        pickLanguage(hebrew, 1);
        assertFalse(hebrew.isFinishing());
        pickLanguage(hebrew, 0);
        assertEquals("en", settings.getLanguage());
        assertTrue(hebrew.isFinishing());
        Intent restart = shadowOf(hebrew).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The request count before the restart limits the search below to requests made by the
        // English start.
        int before = ClubServer.requests().size();
        MainActivity english = open(restart);
        assertEquals("English", ((TextView) english.findViewById(R.id.currentLanguage)).getText().toString());
        TextView title = english.findViewById(R.id.toolbar_title);
        assertEquals("Settings", title.getText().toString());
        // The English title uses the LeagueGothic font loaded through the calligraphy
        // TypefaceUtils.
        assertEquals(TypefaceUtils.load(english.getAssets(), "fonts/LeagueGothic-Regular.otf"), title.getTypeface());
        ClubTest.waitFor("english homepage", () -> {
            List<String> requests = ClubServer.requests();
            return requests.subList(before, requests.size()).contains("cdn.club-site.example /en/jsonapi/homepage");
        });
        english.findViewById(R.id.contactForm).performClick();
        assertEquals("https://www.club-site.example/en/info/contact-us/", shadowOf(english).getNextStartedActivity().getDataString());

        // From English, item 1 stores "iw" and finishes the activity again.
        pickLanguage(english, 1);
        assertEquals("iw", settings.getLanguage());
        assertTrue(english.isFinishing());
    }

    private static MainActivity open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the starts made during launch, so the contact link's intent is the next one read.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static void pickLanguage(MainActivity activity, int item) {
        activity.findViewById(R.id.changeLanguage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ChooseLanguage), shadowOf(dialog).getTitle().toString());
        // clickOnItem fires the dialog's item listener as a tap on that row would.
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        ClubTest.waitFor("background tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
