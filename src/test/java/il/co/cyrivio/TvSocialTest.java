/*
 * Robolectric tests of the TV clip list and the social feed in MainActivity. Each test hands
 * ClubTest.serve JSON from ClubTest.sample, often with a key changed or removed, and opens a
 * navigation item through open(item). It then waits until the list or the empty view reflects the
 * reply. Taps go through performItemClick, and the intents they start are read back from the
 * activity's shadow.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TvSocialTest {

    /**
     * Only the first clip's address is replaced, and the tap at position 1 plays the second clip's
     * clip.mp4. The intent goes to VideoPlayer, which is then built with it, and its VideoView
     * holds that address in the START state.
     */
    @Test
    public void tvClipTapPlaysTheClip() throws Exception {
        JSONObject data = ClubTest.sample();
        data.getJSONArray("tv").getJSONObject(0).put("video_url", "https://cdn.club.example/media/first.mp4");
        ClubTest.serve(data);
        MainActivity activity = open(R.id.nav_tv);
        ListView list = activity.findViewById(R.id.listHome);
        // Two adapter items mark the clip reply as shown.
        ClubTest.waitFor("clips", () -> list.getAdapter().getCount() == 2);
        assertEquals("Interview: the coach before the derby", text(list, 1, R.id.newsTitle));

        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("https://cdn.club.example/media/clip.mp4", play.getStringExtra("url"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals("https://cdn.club.example/media/clip.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /**
     * A refresh whose reply lacks "tv" must turn the spinner off and keep the two clips already
     * listed.
     */
    @Test
    public void tvReplyWithoutClipsKeepsTheClipsAndStopsTheSpinner() throws Exception {
        ClubTest.serve(ClubTest.sample());
        MainActivity activity = open(R.id.nav_tv);
        ListView list = activity.findViewById(R.id.listHome);
        ClubTest.waitFor("clips", () -> list.getAdapter().getCount() == 2);
        JSONObject data = ClubTest.sample();
        data.remove("tv");
        ClubTest.serve(data);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The spinner is switched on by hand so the wait below can see it go off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder)).onRefresh();
        ClubTest.waitFor("spinner stopped", () -> !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void socialShowsPostsWithoutPictureAndTapOpensPost() throws Exception {
        JSONObject data = ClubTest.sample();
        data.getJSONArray("social").getJSONObject(1).remove("picture");
        ClubTest.serve(data);
        MainActivity activity = open(R.id.nav_social);
        ListView list = activity.findViewById(R.id.listHome);
        ClubTest.waitFor("posts", () -> list.getAdapter().getCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Line-ups are out: Caldera leads the line.", text(list, 1, R.id.lblMessage));
        assertEquals("Cyrivio FC", text(list, 1, R.id.lblTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.wrapper_empty_view).getVisibility());

        list.performItemClick(null, 1, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewWithPlayerSupport.class.getName(), web.getComponent().getClassName());
        assertEquals("https://twitter.com/ClubAccount/status/1002", web.getStringExtra("url"));
    }

    @Test
    public void socialShowsEmptyViewWhenNoPostRemains() throws Exception {
        JSONObject data = ClubTest.sample();
        JSONArray social = data.getJSONArray("social");
        // put() changes the first post in place and returns it, so the new array holds the changed
        // object.
        data.put("social", new JSONArray().put(social.getJSONObject(0).put("from_name", "null")));
        ClubTest.serve(data);
        MainActivity activity = open(R.id.nav_social);
        View empty = activity.findViewById(R.id.wrapper_empty_view);
        ClubTest.waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.empty_feeds_message), ((TextView) activity.findViewById(R.id.tv_emptyview)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listHome)).getAdapter().getCount());
    }

    @Test
    public void socialFailedReplyStopsTheSpinnerAndShowsTheError() throws Exception {
        JSONObject data = ClubTest.sample();
        data.remove("social");
        ClubTest.serve(data);
        MainActivity activity = open(R.id.nav_social);
        View empty = activity.findViewById(R.id.wrapper_empty_view);
        ClubTest.waitFor("error view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.default_exception_message), ((TextView) activity.findViewById(R.id.tv_emptyview)).getText().toString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void socialEmptyReplyAfterLeavingTheTabDoesNotCrash() throws Exception {
        JSONObject data = ClubTest.sample();
        data.put("social", new JSONArray());
        ClubTest.serve(data);
        // the social request waits until the tab has been left
        CountDownLatch gate = new CountDownLatch(1);
        // This task blocks the serial executor until countDown(), so every AsyncTask queued after
        // it waits as well.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the interruption stays visible to the thread.
                Thread.currentThread().interrupt();
            }
        });
        MainActivity activity = open(R.id.nav_social);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tv, 0);
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        // The marker runs only after the released queue has drained. The idle then delivers the
        // social reply to the tab that was left.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        ClubTest.waitFor("social reply", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same sequence as TeamTest's open(), but the navigation item comes from the caller.
     */
    private static MainActivity open(int item) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static String text(ListView list, int position, int id) {
        // No header offset is applied here, so the position counts every adapter item.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
