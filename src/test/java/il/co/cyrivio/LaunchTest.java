package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import il.co.cyrivio.stubs.ClubServer;
import il.co.cyrivio.tabs.home.Homepage;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
    }

    @Test
    public void startShowsHomeAndRegistersToken() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Loading.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof Homepage);
        ListView list = activity.findViewById(R.id.listHome);
        ClubTest.waitFor("home rows", () -> list.getAdapter().getCount() > 0);
        ClubTest.waitFor("token registration", () -> ClubServer.requests().stream().anyMatch(r -> r.contains("jsonapi/push?os=android&token=")));
        assertEquals("Cyrivio", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
