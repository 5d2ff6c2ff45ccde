/*
 * Tests the news screen in MainActivity: each filter menu item requests its own category from the
 * stub server, the list shows the answer, a tap opens the post, and a failed answer leaves the
 * current list in place. open reaches the news screen through the drawer. filter taps an item and
 * waits until a new request with the expected filter appears. titles renders every adapter row to
 * read its title, and settle flushes queued AsyncTasks before the final checks.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import il.co.cyrivio.stubs.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Kept so a test can change the served data and hand it back to ClubServer.
     */
    private JSONObject data;

    @Before
    public void setUp() throws Exception {
        data = ClubTest.sample();
        ClubTest.serve(data);
    }

    @Test
    public void filtersRequestTheirCategoryAndTapOpensPost() throws Exception {
        MainActivity activity = open();
        ListView list = activity.findViewById(R.id.listHome);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_settings4).isVisible());
        // The unfiltered sample news fills four rows.
        ClubTest.waitFor("all news", () -> titles(list).size() == 4);

        // The menu items map to filter values as follows: action_settings2 to 1, action_settings3
        // to 2, action_settings4 to 3, and action_settings1 back to 0, which shows all four items
        // again.
        filter(menu, R.id.action_settings2, "1");
        ClubTest.waitFor("club news", () -> titles(list).equals(List.of("Preview: Cyrivio FC v Harbor Town", "Osei signs a new contract")));
        filter(menu, R.id.action_settings3, "2");
        ClubTest.waitFor("category 2", () -> titles(list).equals(List.of("Coach: we are ready")));
        filter(menu, R.id.action_settings4, "3");
        ClubTest.waitFor("category 3", () -> titles(list).equals(List.of("Youth cup final on Sunday")));
        filter(menu, R.id.action_settings1, "0");
        ClubTest.waitFor("all again", () -> titles(list).size() == 4);

        // Position 2, the third row of the unfiltered list, is the Osei contract post, which opens
        // in WebviewWithPlayerSupport with its link as the url extra.
        list.performItemClick(null, 2, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewWithPlayerSupport.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.club-site.example/news/osei-contract/", opened.getStringExtra("url"));
    }

    @Test
    public void failingAnswerKeepsTheList() throws Exception {
        MainActivity activity = open();
        ListView list = activity.findViewById(R.id.listHome);
        ClubTest.waitFor("all news", () -> titles(list).size() == 4);
        // Without the news key the next answer has no items; the list must still hold its four
        // rows and the refresh spinner must stop.
        data.remove("news");
        ClubServer.setData(data.toString());
        filter(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), R.id.action_settings3, "2");
        settle();
        assertEquals(4, titles(list).size());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_news, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static void filter(Menu menu, int item, String expected) throws Exception {
        // Only requests made after the tap are searched, so an identical earlier request cannot
        // satisfy the wait.
        int before = ClubServer.requests().size();
        menu.performIdentifierAction(item, 0);
        ClubTest.waitFor("news?filter=" + expected, () -> {
            List<String> requests = ClubServer.requests();
            // The stub logs each request as host, a space, then path and query.
            return requests.subList(before, requests.size()).contains("cdn.club-site.example /jsonapi/news?filter=" + expected);
        });
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so no recycled row
            // can be read twice.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.newsTitle)).getText().toString());
        }
        return out;
    }

    /** Waits until every AsyncTask queued so far has delivered its result. */
    private static void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker runs, every task
        // queued earlier has finished its background work; the idle below then delivers their
        // results on the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        ClubTest.waitFor("background tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
