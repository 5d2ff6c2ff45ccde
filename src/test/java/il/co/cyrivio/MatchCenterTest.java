/*
 * Tests of MatchActivity: loading a match by its id from the stub server, showing only the tabs
 * its data supports, the error view with a working refresh, live-feed polling and its effect on
 * the play-by-play card, and keeping each screen's own match across state restore. serveMatchData,
 * open and loadedPager are shared with MatchTabsTest. A test edits the JSON kept in data and
 * republishes it with ClubServer.setData before opening the screen that should see the change.
 * Live polling is off by default and is switched on, or made to fail, only in the tests that need
 * it.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.stubs.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class MatchCenterTest {

    /**
     * Shared sample JSON that tests edit and republish to shape what the server returns.
     */
    private JSONObject data;

    @Before
    public void setUp() throws Exception {
        data = serveMatchData();
    }

    /** Serves the sample data with the live feed inactive (no poll outlives a test), in English. */
    static JSONObject serveMatchData() throws Exception {
        JSONObject data = ClubTest.sample();
        data.getJSONObject("live").getJSONObject("live").put("active", false);
        ClubTest.serve(data);
        // Set before any screen opens, because the match request path carries the language, as in
        // /en/jsonapi/match.
        new MtaSettings(RuntimeEnvironment.getApplication()).setLanguage("en");
        return data;
    }

    /**
     * The match id travels as the string extra "id"; setup() takes the activity through create,
     * start and resume.
     */
    static MatchActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
    }

    /**
     * The pager gets its adapter only once match data has arrived, so a non-null adapter marks a
     * finished load.
     */
    static ViewPager loadedPager(MatchActivity activity) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.vpPager);
        ClubTest.waitFor("match tabs", () -> pager.getAdapter() != null);
        return pager;
    }

    /**
     * Titles in adapter order, which is also the page order.
     */
    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getPageTitle(i).toString());
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void matchShowsTitleAndTheTabsItsDataHas() throws Exception {
        MatchActivity live = open("101");
        ViewPager pager = loadedPager(live);
        assertTrue(ClubServer.requests().contains("cdn.club-site.example /en/jsonapi/match?id=101"));
        assertEquals("Cyrivio FC - Northfield United", text(live.getWindow().getDecorView(), R.id.matchTitle));
        assertEquals(List.of("Report", "Play by play", "Lineups", "Gallery"), titles(pager));
        PagerTabStrip strip = live.findViewById(R.id.pager_header);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // A PagerTabStrip holds the previous, current and next titles in that order, so on the
        // first page child 1 is the current tab and child 2 the next.
        assertEquals("Report", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Play by play", ((TextView) strip.getChildAt(2)).getText().toString());
        assertEquals(View.GONE, live.findViewById(R.id.loadingPanel).getVisibility());
        live.onBackPressed();

        JSONObject away = data.getJSONObject("matches").getJSONObject("102");
        // Lineup mode and an empty posts array leave only the Lineups tab for match 102.
        away.getJSONObject("match").put("mode", "lineup");
        away.put("posts", new JSONArray());
        ClubServer.setData(data.toString());
        MatchActivity lineup = open("102");
        assertEquals(List.of("Lineups"), titles(loadedPager(lineup)));
        assertEquals("Valley Rovers - Cyrivio FC", text(lineup.getWindow().getDecorView(), R.id.matchTitle));
    }

    @Test
    public void unknownMatchShowsErrorAndRefreshLoadsIt() throws Exception {
        // No match with this id is served, so the load fails and the error view is shown.
        MatchActivity activity = open("9901");
        View empty = activity.findViewById(R.id.wrapper_empty_view);
        ClubTest.waitFor("error view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Something went wrong. Please try again.", text(empty, R.id.tv_emptyview));
        View refresh = activity.findViewById(R.id.btn_emptyview_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // Serves match 102's data under the missing id so that a refresh succeeds.
        data.getJSONObject("matches").put("9901", data.getJSONObject("matches").get("102"));
        ClubServer.setData(data.toString());
        refresh.performClick();
        // The error view is hidden as soon as refresh is clicked, before the reload completes.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(List.of("Report", "Play by play", "Lineups"), titles(loadedPager(activity)));
        // Two requests for this id: the failed first load and the refresh.
        assertEquals(2, ClubServer.requests().stream().filter(r -> r.endsWith("jsonapi/match?id=9901")).count());
    }

    @Test
    public void liveFeedUpdatesThePlayByPlayCard() throws Exception {
        // Hebrew makes the live poll use the he-live.json path asserted below.
        new MtaSettings(RuntimeEnvironment.getApplication()).setLanguage("iw");
        data.getJSONObject("live").getJSONObject("live").put("status_display", "88'").put("maccabi_score", "3").put("not_maccabi_score", "2");
        ClubServer.setData(data.toString());
        MatchActivity activity = open("101");
        loadedPager(activity);
        ClubTest.waitFor("live poll", () -> ClubServer.requests().contains("cdn.club.example /he-live.json"));
        // Row 0 of the play-by-play list is the live card, which shows the feed's status and both
        // scores.
        ListView plays = activity.playbyplay.getView().findViewById(R.id.listHome);
        ClubTest.waitFor("live status", () -> plays.getChildCount() > 0 && text(plays.getChildAt(0), R.id.matchLive).equals("88'"));
        View card = plays.getChildAt(0);
        assertEquals("3", text(card, R.id.teamScoreHome));
        assertEquals("2", text(card, R.id.teamScoreAway));
    }

    /**
     * Polls are counted against a baseline taken before the screen opens, not from zero.
     */
    private static long polls() {
        return ClubServer.requests().stream().filter(r -> r.endsWith("/en-live.json")).count();
    }

    /** True once the answers of the app's tasks have been handled. */
    private static boolean handled() {
        // The idle state is read before the main looper runs, so true means no task was still
        // running when its results were delivered.
        boolean idle = ClubTest.tasksIdle();
        shadowOf(Looper.getMainLooper()).idle();
        return idle;
    }

    @Test
    public void eachMatchScreenKeepsItsOwnMatchThroughRecreation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("id", "101");
        ActivityController<MatchActivity> first = Robolectric.buildActivity(MatchActivity.class, intent).setup();
        loadedPager(first.get());
        // A second screen for match 102 is opened before the first is saved, so the restored first
        // screen must still show 101 and not the match opened last.
        MatchActivity second = open("102");
        loadedPager(second);
        assertEquals("Valley Rovers - Cyrivio FC", text(second.getWindow().getDecorView(), R.id.matchTitle));

        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        MatchActivity restored = Robolectric.buildActivity(MatchActivity.class, intent).setup(saved).get();
        loadedPager(restored);
        assertEquals("Cyrivio FC - Northfield United", text(restored.getWindow().getDecorView(), R.id.matchTitle));
    }

    @Test
    public void liveFeedIsPolledAgainAfterAFailureUntilTheScreenCloses() throws Exception {
        // Removing the live section makes the first poll fail; the removed object is reused below.
        JSONObject live = (JSONObject) data.remove("live");
        ClubServer.setData(data.toString());
        long before = polls();
        ActivityController<MatchActivity> match = Robolectric.buildActivity(MatchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("id", "101")).setup();
        ClubTest.waitFor("failed poll", () -> polls() == before + 1 && handled());
        live.getJSONObject("live").put("active", true);
        ClubServer.setData(data.put("live", live).toString());
        // After the failure the next poll follows about ten seconds later, this time with the feed
        // active.
        ClubTest.waitFor("the poll 10 s later", () -> polls() == before + 2 && handled());

        match.pause().stop().destroy();
        // Waits in real time longer than the ten-second interval; no poll after destroy means
        // polling stops with the screen.
        Thread.sleep(11_000);
        assertEquals(before + 2, polls());
    }
}
