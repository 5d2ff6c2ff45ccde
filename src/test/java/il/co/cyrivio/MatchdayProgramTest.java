/*
 * Tests of MatchdayProgramActivity. Given a MatchdayProgram extra it shows three pages, banner,
 * video and post, each opening its own link. Without the extra it loads the homepage, builds its
 * pages from the matchday program found there, and finishes itself when that section is missing or
 * the load fails. The page helper moves the pager and returns the view of the fragment of the
 * given type.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import il.co.cyrivio.stubs.ClubServer;
import il.co.cyrivio.tabs.home.module.MatchdayProgram;
import il.co.cyrivio.tabs.matchday.MatchdayBanner;
import il.co.cyrivio.tabs.matchday.MatchdayPost;
import il.co.cyrivio.tabs.matchday.MatchdayVideo;

@RunWith(RobolectricTestRunner.class)
public class MatchdayProgramTest {

    private JSONObject data;

    @Before
    public void setUp() throws Exception {
        data = ClubTest.sample();
        ClubTest.serve(data);
    }

    /**
     * The jump is not animated, and idling the main looper lets the fragment create its view
     * before it is looked up.
     */
    private static View page(MatchdayProgramActivity activity, int position, Class<? extends Fragment> type) {
        ((ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void programScreensOpenTheirLinks() throws Exception {
        // The program is built from the sample homepage section and passed in the intent, so no
        // request is needed for it.
        MatchdayProgram program = new MatchdayProgram(data.getJSONObject("homepage").getJSONObject("matchdayprogram"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchdayProgramActivity.class).putExtra("program", program);
        MatchdayProgramActivity activity = Robolectric.buildActivity(MatchdayProgramActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.vpPager)).getAdapter().getCount());

        View banner = page(activity, 0, MatchdayBanner.class).findViewById(R.id.bannerImage);
        banner.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.club-site.example/tickets/", link.getDataString());
        // With activity checking on, a start that no installed activity can handle fails; the
        // second banner click therefore shows the redirection-error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        banner.performClick();
        assertEquals(activity.getString(R.string.intent_redirection_error), ShadowToast.getTextOfLatestToast());

        View play = page(activity, 1, MatchdayVideo.class).findViewById(R.id.playVideo);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Checking is turned off again so the VideoPlayer start is recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        play.performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("https://cdn.club.example/media/clip.mp4", video.getStringExtra("url"));

        WebView post = page(activity, 2, MatchdayPost.class).findViewById(R.id.webView);
        assertEquals("https://www.club-site.example/matchday/welcome/?embedapp=app", shadowOf(post).getLastLoadedUrl());
    }

    @Test
    public void withoutProgramItLoadsTheHomepageOrCloses() throws Exception {
        // Without an extra, the program comes from the homepage request, so pages appear only once
        // the pager has an adapter.
        MatchdayProgramActivity loaded = Robolectric.buildActivity(MatchdayProgramActivity.class).setup().get();
        ViewPager pager = loaded.findViewById(R.id.vpPager);
        ClubTest.waitFor("program from homepage", () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());

        data.getJSONObject("homepage").remove("matchdayprogram");
        ClubTest.serve(data);
        MatchdayProgramActivity none = Robolectric.buildActivity(MatchdayProgramActivity.class).setup().get();
        ClubTest.waitFor("activity to close", none::isFinishing);
    }

    @Test
    public void eachOpeningHasItsOwnProgramAndAFailedLoadCloses() throws Exception {
        MatchdayProgram program = new MatchdayProgram(data.getJSONObject("homepage").getJSONObject("matchdayprogram"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchdayProgramActivity.class).putExtra("program", program);
        // The first opening has its own program. The second opens after homepage is removed from
        // the served data and must close, showing it does not reuse the program given to the
        // first.
        Robolectric.buildActivity(MatchdayProgramActivity.class, intent).setup();
        data.remove("homepage");
        ClubServer.setData(data.toString());
        MatchdayProgramActivity failed = Robolectric.buildActivity(MatchdayProgramActivity.class).setup().get();
        ClubTest.waitFor("activity to close", failed::isFinishing);
    }
}
