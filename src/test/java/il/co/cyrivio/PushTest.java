/*
 * Feeds Firebase data messages into FCMService and checks the notifications it posts. push builds
 * the messaging intent, runs the service through create and startCommand, and waits until the
 * service stops itself, which marks the end of its work. shown finds a posted notification by its
 * text or fails. The tests cover the picture versus text style, the intent that reopens the app,
 * the stored last link and dropped repeats.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.co.cyrivio.services.FCMService;
import il.co.cyrivio.services.MtaSettings;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        ClubTest.serve(ClubTest.sample());
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String id, String message, String image) throws InterruptedException {
        // The extras carry a data payload: message id, sender, title, message body, link and image
        // url.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", id).putExtra("from", "club")
                .putExtra("title", "Goal!").putExtra("message", message)
                .putExtra("url", "cyrivio://?m=101").putExtra("image", image);
        FCMService service = Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1).get();
        // The service handles the message off the main thread, so the test waits for stopSelf
        // instead of returning at once.
        ClubTest.waitFor("message " + id, () -> shadowOf(service).isStoppedBySelf());
    }

    private Notification shown(String message) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (message.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        throw new AssertionError("no notification " + message);
    }

    @Test
    public void dataMessageBecomesNotificationThatOpensTheApp() throws Exception {
        // With an image that loads, the notification uses BigPictureStyle.
        push("m1", "Cyrivio FC 1-0", "https://cdn.club.example/media/photo1.png");
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shown("Cyrivio FC 1-0");
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The tap intent opens MainActivity with notificationUrl and isNotification set, which is
        // the pair NavigationTest needs before it opens the link.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("cyrivio://?m=101", open.getStringExtra("notificationUrl"));
        assertTrue(open.getBooleanExtra("isNotification", false));
        // The link is also stored as the last push message title, which MainActivity opens on its
        // next plain start.
        assertEquals("cyrivio://?m=101", new MtaSettings(RuntimeEnvironment.getApplication()).getLastPushMessageTitle());

        // An image url the stub does not serve makes the notification fall back to BigTextStyle
        // with the full message.
        push("m2", "Cyrivio FC 2-0", "https://cdn.club.example/media/missing.png");
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(Notification.BigTextStyle.class.getName(), shown("Cyrivio FC 2-0").extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Cyrivio FC 2-0", shown("Cyrivio FC 2-0").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void repeatOfTheLastPushIsDropped() throws Exception {
        // An empty image also gives BigTextStyle, with the message as the big text.
        push("m1", "Kick-off", "");
        assertEquals("Kick-off", shown("Kick-off").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A repeated message id and a repeated message text are both dropped, so the count stays
        // at 1 until a new message arrives.
        push("m1", "Kick-off again", "");
        push("m2", "Kick-off", "");
        assertEquals(1, shadowOf(notifications).size());
        push("m3", "Half-time", "");
        assertEquals(2, shadowOf(notifications).size());
    }
}
