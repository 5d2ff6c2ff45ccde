/*
 * Exercises the home screen of MainActivity against ClubServer. It covers the row order of the
 * feed, refreshes with changed or missing data, the screens that row taps open, banner rotation,
 * the match card in countdown, lineup and live modes, the radio bar, and images loaded from the
 * server. Each test edits a copy of the sample data before start() serves it. refresh() serves the
 * edited data again and waits until the app has handled the answer. Rows are named by describe()
 * so whole feeds compare as lists of strings.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import il.co.cyrivio.stubs.ClubServer;
import il.co.cyrivio.tabs.home.Homepage;
import il.co.cyrivio.tabs.home.module.MatchdayProgram;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private JSONObject data;
    private JSONObject match;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        data = ClubTest.sample();
        // The live feed starts inactive; tests that need it active set the flag themselves.
        data.getJSONObject("live").getJSONObject("live").put("active", false);
        // The match object belongs to the data object, so puts on it change what the next serve or
        // refresh sends.
        match = data.getJSONObject("homepage").getJSONObject("match");
    }

    private void start() throws Exception {
        ClubTest.serve(data);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops intents started during setup, so tap() returns only what a tap started.
        shadowOf(activity).clearNextStartedActivities();
        list = activity.findViewById(R.id.listHome);
        ClubTest.waitFor("home rows", () -> list.getAdapter().getCount() > 0);
    }

    /** Serves the changed data and pulls to refresh, until the answer has been handled. */
    private void refresh() throws Exception {
        ClubServer.setData(data.toString());
        // Counting requests first makes the wait below need a new homepage request, not one made
        // at startup.
        long before = count("/jsonapi/homepage");
        ((Homepage) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder)).onRefresh();
        // Waits both for the request to reach the server and for background tasks to end; the idle
        // that follows runs the UI updates they posted.
        ClubTest.waitFor("homepage answer", () -> count("/jsonapi/homepage") > before && ClubTest.tasksIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long count(String path) {
        return ClubServer.requests().stream().filter(r -> r.contains(path)).count();
    }

    /** The row the list shows at this position. */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only attached children, so the position is shifted by the first
        // visible one; a row that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The first matching view id decides the name, so the order of these checks matters; a row
     * matching none is "?".
     */
    private static String describe(View v) {
        if (v.findViewById(R.id.newsTitle) != null) return text(v, R.id.newsTitle);
        if (v.findViewById(R.id.name) != null) return "# " + text(v, R.id.name);
        if (v.findViewById(R.id.gif_web_view) != null) return "banner";
        if (v.findViewById(R.id.bannerImage) != null) return "matchday";
        if (v.findViewById(R.id.teamScoreHome) != null) return "match";
        if (v.findViewById(R.id.imageGallery) != null) return "camera";
        if (v.findViewById(R.id.instagram1) != null) return "social";
        return v.findViewById(R.id.penguin_18_19) != null ? "sponsors" : "?";
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Rows are built from the adapter, so rows beyond the screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(describe(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private String header(int res) {
        return "# " + activity.getString(res);
    }

    private Intent tap(int position) {
        // With no view passed, only the list's item-click listener runs; a tap that starts nothing
        // gives null.
        list.performItemClick(null, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent i) {
        return i.getComponent() == null ? i.getAction() + " " + i.getDataString()
                : i.getComponent().getShortClassName() + " " + i.getStringExtra("url");
    }

    private static String utcIn(Duration d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time is formatted in UTC, the form of the "game_date" values in the data.
        return f.format(new Date(System.currentTimeMillis() + d.toMillis()));
    }

    private static int bitmapWidth(View row, int id) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        // Gives -1 for any drawable that is not a bitmap, so a wait on 160 holds only once a
        // bitmap of that width is shown.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void rowsFollowTheFeedAndAFailedRefreshKeepsThem() throws Exception {
        start();
        List<String> next = new ArrayList<>(Arrays.asList("matchday", "Derby week at Cyrivio Park", "Cup semi-final draw made",
                "banner", header(R.string.next_match), "match", header(R.string.latest_news), "Training report",
                "Goal of the month", "Academy side win again", "banner", header(R.string.dont_miss),
                "Season tickets on sale", "The new home kit", "banner", header(R.string.camera_lens), "camera",
                "social", "sponsors"));
        // Banners sit at positions 3, 10 and 14, and the camera row at 16; later tests tap those
        // positions.
        assertEquals(next, rows());

        // A homepage answer without the "homepage" object must leave the rows already shown.
        JSONObject home = (JSONObject) data.remove("homepage");
        refresh();
        assertEquals(next, rows());

        data.put("homepage", home);
        // In "last" mode only the header above the match card changes, to the previous-match
        // title.
        match.put("mode", "last");
        refresh();
        next.set(4, header(R.string.prev_match));
        assertEquals(next, rows());
    }

    @Test
    public void rowTapsOpenTheirScreens() throws Exception {
        start();
        assertEquals(".WebviewWithPlayerSupport https://www.club-site.example/news/derby-week/", target(tap(1)));
        // In the default mode, tapping the match card at position 5 starts nothing.
        assertNull(tap(5));

        Intent program = tap(0);
        assertEquals(MatchdayProgramActivity.class.getName(), program.getComponent().getClassName());
        // The matchday row passes the whole program as a serializable extra; the sample has three
        // screens.
        assertEquals(3, ((MatchdayProgram) program.getSerializableExtra("program")).screens.size());

        Intent slider = tap(16);
        assertEquals(SliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(Arrays.asList("https://cdn.club.example/media/photo1.png", "https://cdn.club.example/media/photo2.png",
                "https://cdn.club.example/media/photo3.png", "https://cdn.club.example/media/photo4.png"),
                slider.getStringArrayListExtra("photos"));
    }

    @Test
    public void bannersRotateThroughAdsAndOpenTheirLinks() throws Exception {
        start();
        String club = ".WebviewWithPlayerSupport https://www.club-site.example/tickets/";
        String shop = Intent.ACTION_VIEW + " https://shop.club.example/";
        // The three banners rotate through the ads: the club link opens in the app's web view, and
        // the shop link opens as an ACTION_VIEW intent outside the app.
        assertEquals(Arrays.asList(club, shop, club), Arrays.asList(target(tap(3)), target(tap(10)), target(tap(14))));

        refresh();
        // After a refresh the first banner shows the club ad again.
        assertEquals(club, target(tap(3)));

        // With activity checks on, an intent no activity resolves is not started; the shop banner
        // then starts nothing and shows the redirection error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tap(10));
        assertEquals(activity.getString(R.string.intent_redirection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void matchCardCountsDownToKickOff() throws Exception {
        // Kickoff is 2 days, 3 hours, 4 minutes and 30 seconds ahead, so the card should show "2 …
        // 03 … 04 …", with hours and minutes padded to two digits.
        match.put("game_date", utcIn(Duration.ofDays(2).plusHours(3).plusMinutes(4).plusSeconds(30)));
        start();
        String countdown = Pattern.quote("Premier League, Round 30\n2 " + activity.getString(R.string.CountdownDays) + " 03 "
                + activity.getString(R.string.CountdownHours) + " 04 " + activity.getString(R.string.CountdownMin) + " ")
                + "\\d\\d " + Pattern.quote(activity.getString(R.string.CountdownSec) + " ");
        assertTrue(text(row(5), R.id.matchTitle), text(row(5), R.id.matchTitle).matches(countdown));

        // In lineup mode the card moves to row 2 and shows the lineups-confirmed label; kickoff
        // about three hours ahead gives "03" hours.
        match.put("mode", "lineup").put("game_date", utcIn(Duration.ofHours(3).plusMinutes(4).plusSeconds(30)));
        refresh();
        View card = row(2);
        assertEquals(activity.getString(R.string.lineupsConfirmed), text(card, R.id.textMatchCenter));
        assertEquals(View.VISIBLE, card.findViewById(R.id.textMatchCenter).getVisibility());
        assertTrue(text(card, R.id.matchTitle).matches(Pattern.quote("Premier League, Round 30\n03 "
                + activity.getString(R.string.CountdownHours) + " 04 ") + ".*"));

        Intent center = tap(2);
        assertEquals(MatchActivity.class.getName(), center.getComponent().getClassName());
        // The match screen receives the match id from the served data as a string.
        assertEquals("103", center.getStringExtra("id"));
    }

    @Test
    public void liveCardShowsPolledScoresByHomeAndAway() throws Exception {
        match.put("mode", "live").put("game_home_away", "Away");
        start();
        // The live status comes from polling the live host, not from the homepage answer, so the
        // test waits for it.
        ClubTest.waitFor("live status", () -> text(row(2), R.id.matchLive).equals("63'"));
        View card = row(2);
        // For an away game the polled 1–2 score is shown with the opponent first, as "Harbor Town
        // 1 - 2 Cyrivio FC".
        assertEquals("Harbor Town 1 - 2 Cyrivio FC", text(card, R.id.matchTitleHome) + " " + text(card, R.id.teamScoreHome)
                + " - " + text(card, R.id.teamScoreAway) + " " + text(card, R.id.matchTitleAway));
        assertEquals(activity.getString(R.string.LiveMatch), text(card, R.id.textMatchCenter));
        assertEquals(Arrays.asList("matchday", header(R.string.MatchCenter), "match", header(R.string.TopStory)),
                Arrays.asList(describe(row(0)), describe(row(1)), describe(row(2)), describe(row(3))));
        // ClubServer records requests as host and path, which is how the live poll is recognised.
        assertTrue(ClubServer.requests().contains("live.club.example /he-live.json"));

        JSONObject live = data.getJSONObject("live").getJSONObject("live").put("status_display", "70'").put("active", true);
        match.put("game_home_away", "Home");
        refresh();
        ClubTest.waitFor("live status", () -> text(row(2), R.id.matchLive).equals("70'") && ClubTest.tasksIdle());
        // With the same live feed but a home game, the scores come out as 2 - 1.
        assertEquals("2 - 1", text(row(2), R.id.teamScoreHome) + " - " + text(row(2), R.id.teamScoreAway));

        long polls = count("/he-live.json");
        live.put("active", false);
        ClubServer.setData(data.toString());
        // Turning the feed inactive must still allow one more poll to arrive.
        ClubTest.waitFor("the poll 10 s later", () -> count("/he-live.json") > polls);
    }

    @Test
    public void failedRefreshStopsTheSpinner() throws Exception {
        start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // refresh() calls onRefresh directly and skips the gesture, so the spinner is switched on
        // by hand.
        swipe.setRefreshing(true); // as the pull gesture does
        data.remove("homepage");
        refresh();
        // Even though the answer lacks the homepage object, the spinner must stop.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void lastLivePollLeavesTheNextMatchCard() throws Exception {
        match.put("mode", "live");
        JSONObject live = data.getJSONObject("live").getJSONObject("live").put("active", true);
        start();
        ClubTest.waitFor("live status", () -> text(row(2), R.id.matchLive).equals("63'"));
        live.put("active", false);
        match.put("mode", "next");
        long polls = count("/he-live.json");
        refresh();
        ClubTest.waitFor("the poll 10 s later", () -> count("/he-live.json") > polls && ClubTest.tasksIdle());
        // After the last poll, with mode "next", the card at row 5 shows neither a score nor a
        // live status.
        assertEquals("|", text(row(5), R.id.teamScoreHome) + "|" + text(row(5), R.id.matchLive));
    }

    @Test
    public void radioBarPlaysTheStreamAndHidesWithoutRadio() throws Exception {
        String stream = "https://cdn.club.example/media/radio.mp3";
        // Registers the stream with Robolectric's media player, with a 1000 ms duration and no
        // preparation delay, so the app's player can load and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        View bar = activity.findViewById(R.id.radio_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Cyrivio FC Radio", text(bar, R.id.player_label));

        ImageButton button = activity.findViewById(R.id.player_start);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = activity.mediaPlayer;
        // a released player throws on use, as on a device
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(DataSource.toDataSource(stream), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(R.drawable.btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // A second click releases the player, leaving it in END, and the button shows the start
        // icon again.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.drawable.btn_start, shadowOf(button.getDrawable()).getCreatedFromResId());

        data.getJSONObject("homepage").remove("radio");
        refresh();
        // Without a "radio" object in the homepage answer, the bar is hidden after the refresh.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void imagesFromTheServerReplaceThePlaceholder() throws Exception {
        start();
        // 160 is the width of the server's image, so the wait ends only when the downloaded photo
        // has replaced the placeholder.
        ClubTest.waitFor("news photo", () -> bitmapWidth(row(1), R.id.newsImage) == 160);

        activity.changeView(5);
        shadowOf(Looper.getMainLooper()).idle();
        // changeView swaps the screen, so the list is looked up again before its rows are read.
        list = activity.findViewById(R.id.listHome);
        ClubTest.waitFor("TV rows", () -> list.getAdapter().getCount() > 0);
        ClubTest.waitFor("clip thumbnail", () -> bitmapWidth(row(0), R.id.newsImage) == 160);
    }

    @Test
    public void radioStartsAgainAfterAStreamError() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cdn.club.example/media/radio.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        ImageButton button = activity.findViewById(R.id.player_start);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Simulates the stream's server dying while the radio plays.
        shadowOf(activity.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The player is read from the activity again, since after the error the second click must
        // bring a player to STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
    }
}
