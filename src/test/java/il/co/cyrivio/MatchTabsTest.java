/*
 * Tests of what each match tab shows, built from the sample data that
 * MatchCenterTest.serveMatchData serves in English. The tab helper moves the pager to a page and
 * finds the fragment of the wanted type. The rows helper turns a tab's list adapter into one
 * pipe-joined string per row, so a whole tab can be compared as a list of strings. Tests change
 * the match JSON, serve it again and check the rendered report URL, play rows, lineup rows and
 * gallery taps, the last opening SliderActivity.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.tabs.match.gallery.Gallery;
import il.co.cyrivio.tabs.match.lineups.Lineups;
import il.co.cyrivio.tabs.match.report.Report;

@RunWith(RobolectricTestRunner.class)
public class MatchTabsTest {

    private JSONObject data;

    @Before
    public void setUp() throws Exception {
        data = MatchCenterTest.serveMatchData();
    }

    /**
     * Page indexes follow the tab order Report, Play by play, Lineups, Gallery. The jump is not
     * animated, and idling the looper lets the fragment attach before the first fragment of the
     * requested type is returned.
     */
    private static <T extends Fragment> T tab(MatchActivity activity, int page, Class<T> type) throws Exception {
        ViewPager pager = MatchCenterTest.loadedPager(activity);
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Rows start at index first, and each one is built with getView and no recycled view. Ids a
     * row lacks are skipped, so a team header gives only its name, and a coach row gives its name
     * followed by four empty fields.
     */
    private static List<String> rows(Fragment tab, int first, int... ids) {
        ListView list = tab.getView().findViewById(R.id.listHome);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = first; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int id : ids) {
                if (row.findViewById(id) != null) line.append(line.length() > 0 ? "|" : "").append(text(row, id));
            }
            rows.add(line.toString());
        }
        return rows;
    }

    @Test
    public void reportLoadsThePostInTheAppView() throws Exception {
        Report report = tab(MatchCenterTest.open("101"), 0, Report.class);
        WebView web = report.getView().findViewById(R.id.webView);
        // The post URL gets embedapp=app and video=redirect appended.
        assertEquals("https://cdn.club-site.example/news/live-northfield/?embedapp=app&video=redirect", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void playByPlayListsMinuteAndTextAfterTheCard() throws Exception {
        // The escaped apostrophe must reach the screen unescaped.
        data.getJSONObject("matches").getJSONObject("101").getJSONArray("play").getJSONObject(0).put("line", "Cyrivio\\'s change.");
        ClubTest.serve(data);
        MatchActivity activity = MatchCenterTest.open("101");
        MatchCenterTest.loadedPager(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting at 1 skips the live card; plays are listed from the latest minute down, 60
        // first and 1 last.
        List<String> rows = rows(activity.playbyplay, 1, R.id.playMin, R.id.playText);
        assertEquals(7, rows.size());
        assertEquals("60|Cyrivio's change. Fresh legs up front.", rows.get(0));
        assertEquals("1|The match is under way.", rows.get(6));
    }

    @Test
    public void lineupsGroupPlayersWithTheirMinutes() throws Exception {
        // Adds a second goal, at minute 75, for player 2003 in the served data.
        data.getJSONObject("matches").getJSONObject("101").getJSONArray("play").put(new JSONObject()
                .put("min", "75").put("type", "Goal scored by player").put("player1", "2003").put("player2", "")
                .put("comment", "").put("line", "Goal!"));
        ClubTest.serve(data);
        Lineups lineups = tab(MatchCenterTest.open("101"), 2, Lineups.class);
        // Player columns are minute, goals, yellow and red; "-" means none, and several minutes
        // are joined by spaces, so "12 75" is the two goals.
        assertEquals(List.of(
                "Cyrivio FC",
                "1 Tomas Reyk|-|-|-|-",
                "5 Daniel Osei|-|52|-|-",
                "9 Jonah Caldera|60|12 75|-|-",
                "Northfield United",
                "1 Kai Brennan|-|-|-|-",
                "4 Luca Ferro|-|-|31|57",
                "10 Ode Nwosu|-|40|-|-",
                "Cyrivio FC (substitutes)",
                "17 Marek Lind|60|-|-|-",
                "Northfield United (substitutes)",
                "20 Rafael Stein|-|-|-|-",
                "Cyrivio FC (coach)",
                "Paul Verhoef||||",
                "Northfield United (coach)",
                "Anders Holm||||"),
                rows(lineups, 0, R.id.name, R.id.playerName, R.id.textMin, R.id.textGoals, R.id.textYellow, R.id.textRed));
    }

    @Test
    public void galleryTapOpensTheSliderAtThatPhoto() throws Exception {
        // Three photos per row: photo p is in row p / 3 at cell p % 3, so photo 3 is the first
        // cell of the second row.
        int[] cells = {R.id.imageGallery1, R.id.imageGallery2, R.id.imageGallery3};
        Intent intent = null;
        for (String language : new String[] {"en", "iw"}) {
            new MtaSettings(RuntimeEnvironment.getApplication()).setLanguage(language);
            MatchActivity activity = MatchCenterTest.open("101");
            ListView list = tab(activity, 3, Gallery.class).getView().findViewById(R.id.listHome);
            assertEquals(2, list.getChildCount());
            for (int photo = 0; photo < 4; photo++) {
                View row = list.getChildAt(photo / 3);
                View cell = row.findViewById(cells[photo % 3]);
                // A touch at the cell's centre before the item click is how the list tells which
                // cell of the row was tapped.
                float x = row.getLeft() + cell.getLeft() + cell.getWidth() / 2f;
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
                list.performItemClick(row, photo / 3, 0);
                // After both loops this holds the Hebrew tap on photo 3, which the slider checks
                // below use.
                intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(SliderActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(language + " photo " + photo, photo, intent.getIntExtra("position", -1));
            }
        }
        List<String> photos = new ArrayList<>();
        for (int i = 1; i <= 4; i++) photos.add("https://cdn.club.example/media/photo" + i + ".png");
        assertEquals(photos, intent.getStringArrayListExtra("photos"));

        SliderActivity slider = Robolectric.buildActivity(SliderActivity.class, intent).setup().get();
        ViewPager pager = slider.findViewById(R.id.vpPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The slider opens at the tapped photo, index 3.
        assertEquals(3, pager.getCurrentItem());
    }
}
