package il.co.cyrivio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import il.co.cyrivio.stubs.ClubServer;

/**
 * The start command (README): starts the stand-in club server with the sample data, starts the
 * app through CYRIVIO and MainActivity, lets its start-up run and prints what the home screen
 * shows. Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ClubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listHome);
        long end = System.currentTimeMillis() + 30_000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            describe(row, text);
            System.out.println("Row " + i + ": " + activity.getResources().getResourceEntryName(rowLayoutId(row)) + text);
        }
        System.out.println("Requests: " + ClubServer.requests());
        ClubServer.stop();
    }

    /** The id of the row's first view that has one, which names the kind of row. */
    private static int rowLayoutId(View view) {
        if (view.getId() != View.NO_ID) {
            return view.getId();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int id = rowLayoutId(((ViewGroup) view).getChildAt(i));
            if (id != View.NO_ID) {
                return id;
            }
        }
        return View.NO_ID;
    }

    private static void describe(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            text.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
