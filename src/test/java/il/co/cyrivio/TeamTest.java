/*
 * Robolectric tests of the team screen in MainActivity. Each test hands ClubTest.serve JSON built
 * from ClubTest.sample, opens the app on the team item through open(), and waits on a view
 * condition before it reads the player views. The tests then check the profile fields, the stats
 * rows, the shop intent, the prev and next arrows across the ViewPager, and the squad switch
 * through the toolbar menu. settle() gives background replies time to land before checks that
 * expect nothing to change.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.co.cyrivio.services.MtaSettings;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    /**
     * Covers the first-team profile, the stats rows, the shop button and the switch to the youth
     * squad and back.
     */
    @Test
    public void squadProfileStatsFiltersAndBuyKit() throws Exception {
        ClubTest.serve(ClubTest.sample());
        // The language is set before open() so the activity built there starts with it. The shop
        // address checked below has an /en/ segment, unlike the address in the last test, which
        // sets no language.
        new MtaSettings(RuntimeEnvironment.getApplication()).setLanguage("en");
        MainActivity activity = open();
        ListView list = activity.findViewById(R.id.listHome);
        // Nationality reading Portugal marks the first-team profile as filled, so the other fields
        // are read only after that.
        ClubTest.waitFor("profile", () -> text(activity, R.id.nationality).equals("Portugal"));
        assertEquals("Jonah Caldera 9 Forward", text(activity, R.id.playerName) + " " + text(activity, R.id.playerNum) + " " + text(activity, R.id.playerPosition));
        assertEquals("2000-11-05 1.80 71", text(activity, R.id.dob) + " " + text(activity, R.id.height) + " " + text(activity, R.id.matchs));
        assertEquals("Buy Jonah Caldera shirt", text(activity, R.id.btnBuyText));
        // Header views are subtracted, so this counts only the data rows: four here.
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // row() skips the headers, so position 2 is the third data row. Its match name, minutes,
        // yellow, red and goals cells are joined with spaces.
        View stats = row(list, 2);
        assertEquals("Harbor Town 2012 4 0 11", cell(stats, R.id.matchName) + " " + cell(stats, R.id.textMin) + " "
                + cell(stats, R.id.textYellow) + " " + cell(stats, R.id.textRed) + " " + cell(stats, R.id.textGoals));
        // The fourth data row carries a text block whose first line is the top-scorer sentence.
        assertTrue(cell(row(list, 3), R.id.stadiumName).startsWith("Jonah Caldera is the top scorer this season.\n"));

        activity.findViewById(R.id.btnBuy).performClick();
        // open() cleared earlier started activities, so this intent comes from the buy click.
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewWithPlayerSupport.class.getName(), shop.getComponent().getClassName());
        assertEquals("https://club-shop.example/en/product/customized-player-shirt/", shop.getStringExtra("url"));

        // action_settings6 switches to the youth squad, shown by Lebanon and Sami Haddad, and
        // action_settings5 goes back to the first team.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_settings6, 0);
        ClubTest.waitFor("youth squad", () -> text(activity, R.id.nationality).equals("Lebanon"));
        assertEquals("Sami Haddad", text(activity, R.id.playerName));
        menu.performIdentifierAction(R.id.action_settings5, 0);
        ClubTest.waitFor("first team", () -> text(activity, R.id.nationality).equals("Portugal"));
    }

    @Test
    public void arrowsStepThroughTheSquadAndWrap() throws Exception {
        // a full squad, so the pager's random start page lies inside the range the arrows wrap in
        JSONObject data = ClubTest.sample();
        // The first player is copied 26 times through toString(), so each entry is its own object,
        // with IDs 900 to 9025 and titles P0 to P25.
        JSONObject model = data.getJSONObject("teams").getJSONArray("0").getJSONObject(0);
        JSONArray squad = new JSONArray();
        for (int i = 0; i < 26; i++) {
            squad.put(new JSONObject(model.toString()).put("ID", "90" + i).put("post_title", "P" + i));
        }
        data.getJSONObject("teams").put("0", squad);
        ClubTest.serve(data);
        MainActivity activity = open();
        ClubTest.waitFor("squad", () -> text(activity, R.id.playerName).startsWith("P"));
        View prev = activity.findViewById(R.id.prevPlayer);
        View next = activity.findViewById(R.id.nextPlayer);
        // The starting player is read from the P number, since the start page is not fixed.
        int player = Integer.parseInt(text(activity, R.id.playerName).substring(1));
        for (int i = 0; i < 40; i++) {
            prev.performClick();
            // Adding 25 modulo 26 steps back one with wrap: from P0 it gives P25. Forty clicks,
            // more than 26, force at least one wrap in each direction.
            player = (player + 25) % 26;
            assertEquals("P" + player, text(activity, R.id.playerName));
        }
        for (int i = 0; i < 40; i++) {
            next.performClick();
            // Stepping forward from P25 gives (25 + 1) % 26 = 0, so P0.
            player = (player + 1) % 26;
            assertEquals("P" + player, text(activity, R.id.playerName));
        }
    }

    @Test
    public void arrowsWrapFromTheStartPageAndAFailedReloadKeepsTheSquad() throws Exception {
        ClubTest.serve(ClubTest.sample());
        MainActivity activity = open();
        // three players on six pages: the start page is clamped to the last one, the third player's
        ClubTest.waitFor("first team", () -> text(activity, R.id.nationality).equals("Portugal"));
        View next = activity.findViewById(R.id.nextPlayer);
        // Starting from Jonah Caldera, the third player, next wraps to Tomas Reyk and then runs
        // through the list back to him.
        for (String name : new String[] {"Tomas Reyk", "Daniel Osei", "Jonah Caldera", "Tomas Reyk"}) {
            next.performClick();
            assertEquals(name, text(activity, R.id.playerName));
        }
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_settings6, 0);
        ClubTest.waitFor("youth squad", () -> text(activity, R.id.nationality).equals("Lebanon"));
        next.performClick();
        assertEquals("Ilan Moravec", text(activity, R.id.playerName));
        // swiped back to the second page, then the previous arrow
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        activity.findViewById(R.id.prevPlayer).performClick();
        assertEquals("Ilan Moravec", text(activity, R.id.playerName));

        // The reply without "teams" makes the first-team reload fail. After settle(), next still
        // steps within the youth squad and shows Sami Haddad.
        JSONObject data = ClubTest.sample();
        data.remove("teams");
        ClubTest.serve(data);
        menu.performIdentifierAction(R.id.action_settings5, 0);
        settle();
        next.performClick();
        assertEquals("Sami Haddad", text(activity, R.id.playerName));
    }

    @Test
    public void unknownPlayerKeepsDashesAndEarlierReplyIsDropped() throws Exception {
        JSONObject data = ClubTest.sample();
        JSONArray squad = data.getJSONObject("teams").getJSONArray("0");
        // Ghost copies the second player with a new ID, 2999, and the squad becomes the first
        // player plus Ghost.
        JSONObject ghost = new JSONObject(squad.getJSONObject(1).toString()).put("ID", "2999").put("post_title", "Ghost");
        data.getJSONObject("teams").put("0", new JSONArray().put(squad.get(0)).put(ghost));
        ClubTest.serve(data);
        MainActivity activity = open();
        // the reply for the first page's player comes first and must be dropped
        ClubTest.waitFor("player name", () -> text(activity, R.id.playerName).equals("Ghost"));
        // Any later reply has landed before the dashes are checked.
        settle();
        assertEquals("- - - -", text(activity, R.id.dob) + " " + text(activity, R.id.height) + " " + text(activity, R.id.matchs) + " " + text(activity, R.id.nationality));
        ListView list = activity.findViewById(R.id.listHome);
        // An unknown player gets no stats rows.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());

        activity.findViewById(R.id.btnBuy).performClick();
        // No language is set in this test, so the shop address has no /en/ segment.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith("https://club-shop.example/product/%d7%97"));
    }

    /**
     * setup() runs the activity through create, start and resume. The first idle lets start-up
     * posts run and the second lets the team item take effect. Clearing the started activities
     * leaves only intents that the test's own clicks start.
     */
    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_team, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // The header count is added so that position 0 is the first data row. A null convertView
        // makes the adapter build a fresh row.
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * SERIAL_EXECUTOR runs its tasks one at a time in order, so once this marker has run, every
     * AsyncTask queued before it has finished. The idle then delivers the results posted to the
     * main thread.
     */
    private static void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        ClubTest.waitFor("background tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
