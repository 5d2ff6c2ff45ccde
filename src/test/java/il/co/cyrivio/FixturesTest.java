/*
 * Opens the fixtures screen of MainActivity against ClubServer and checks its four pager pages:
 * fixtures, results, league table and stadiums. It also checks the extra table columns in
 * landscape. Helpers find a page's list through the fixtures fragment's child fragments. They
 * render rows through the adapter, so the checks do not depend on which rows are on screen.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import il.co.cyrivio.tabs.fixtures.blocks.Stadiums;
import il.co.cyrivio.tabs.fixtures.blocks.Tables;
import il.co.cyrivio.tabs.fixtures.blocks.Timeline;

@RunWith(RobolectricTestRunner.class)
public class FixturesTest {

    @Test
    public void pagesShowFixturesResultsTablesAndStadiums() throws Exception {
        JSONObject data = ClubTest.sample();
        JSONArray fixtures = data.getJSONArray("fixtures");
        // The first fixture gets a home score, yet its row below shows an empty score, so scores
        // do not appear on the fixtures page.
        fixtures.getJSONObject(0).getJSONObject("maccabi").put("score", "9");
        // Changes the third fixture's kickoff to midnight before the data is served.
        fixtures.getJSONObject(2).put("game_date", "2027-05-13 00:00:00");
        ClubTest.serve(data);
        MainActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.vpPager);
        // Page titles follow this order: fixtures, results, tables, stadiums.
        assertEquals(4, pager.getAdapter().getCount());
        int[] titles = {R.string.fixtures, R.string.results, R.string.tables, R.string.stadiums};
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(titles[i]), pager.getAdapter().getPageTitle(i));
        }

        ListView fix = list(activity, Timeline.class, 0);
        // Rows appear only after the server answers; four rows means a header at position 0 plus
        // three matches.
        ClubTest.waitFor("fixtures", () -> fix.getAdapter().getCount() == 4);
        assertEquals(activity.getString(R.string.fixtures), text(fix, 0, R.id.name));
        assertEquals("Cyrivio FC", text(fix, 1, R.id.matchTitleHome));
        assertEquals("Harbor Town", text(fix, 1, R.id.matchTitleAway));
        assertEquals("Premier League, Round 30", text(fix, 1, R.id.matchTitle));
        assertEquals("", text(fix, 1, R.id.teamScoreHome));
        // The match-centre label stays hidden on an upcoming fixture's row.
        assertEquals(View.INVISIBLE, fix.getAdapter().getView(1, null, fix).findViewById(R.id.textMatchCenter).getVisibility());
        assertEquals("Northfield United", text(fix, 2, R.id.matchTitleHome));
        // This row's title carries a weekday and day/month, followed by the date-not-fixed
        // message, instead of the competition line.
        assertEquals(activity.getString(R.string.date_saturday) + " 15/05 " + activity.getString(R.string.datenotfixed_message),
                text(fix, 3, R.id.matchTitle));

        ListView res = list(activity, Timeline.class, 1);
        // Three rows means the header plus two results.
        ClubTest.waitFor("results", () -> res.getAdapter().getCount() == 3);
        assertEquals(activity.getString(R.string.results), text(res, 0, R.id.name));
        assertEquals("Valley Rovers", text(res, 1, R.id.matchTitleHome));
        assertEquals("0", text(res, 1, R.id.teamScoreHome));
        assertEquals("2", text(res, 1, R.id.teamScoreAway));

        // Selecting the page before the search makes sure the pager has created the table fragment
        // that list() looks for.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView tables = list(activity, Tables.class, -1);
        ClubTest.waitFor("tables", () -> tables.getAdapter().getCount() == 5);
        // The first table row is the league header; team rows follow it.
        assertEquals("Premier League 2026/27", text(tables, 0, R.id.name));
        View row = tables.getAdapter().getView(2, null, tables);
        assertEquals("Harbor Town", ((TextView) row.findViewById(R.id.teamName)).getText().toString());
        assertEquals("29", ((TextView) row.findViewById(R.id.games)).getText().toString());
        assertEquals("58", ((TextView) row.findViewById(R.id.points)).getText().toString());
        // In portrait the row layout has no wins column at all; the landscape test below checks
        // it.
        assertNull(row.findViewById(R.id.win));

        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView stadiums = list(activity, Stadiums.class, -1);
        ClubTest.waitFor("stadiums", () -> stadiums.getAdapter().getCount() == 2);
        assertEquals("Harbor Town Ground", text(stadiums, 1, R.id.stadiumName));
        assertEquals("12 Dock Street, Harbor Town", text(stadiums, 1, R.id.txtAddress));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeTableRowShowsWinsTiesLossesAndDifference() throws Exception {
        ClubTest.serve(ClubTest.sample());
        MainActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView tables = list(activity, Tables.class, -1);
        ClubTest.waitFor("tables", () -> tables.getAdapter().getCount() == 5);
        assertEquals("Valley Rovers", text(tables, 4, R.id.teamName));
        // The expected figures fit together: 6 + 5 + 18 gives 29 games, and 6 × 3 + 5 gives the 23
        // points.
        assertEquals("6 5 18 -27 23", text(tables, 4, R.id.win) + " " + text(tables, 4, R.id.tie) + " "
                + text(tables, 4, R.id.loss) + " " + text(tables, 4, R.id.diff) + " " + text(tables, 4, R.id.points));
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fixtures, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MainActivity activity, Class<?> type, int page) {
        for (Fragment f : activity._fixtures.getChildFragmentManager().getFragments()) {
            // Timeline serves both the fixtures and results pages, which are told apart by the
            // "page" argument; a negative page takes the first fragment of the type.
            if (type.isInstance(f) && (page < 0 || f.getArguments().getInt("page") == page)) {
                return f.getView().findViewById(R.id.listHome);
            }
        }
        // Reached when the fragment has not been created yet, for example when its page was never
        // selected.
        throw new AssertionError("no page " + type.getSimpleName() + " " + page);
    }

    private static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row, so any position can be read
        // whether or not it is visible.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
