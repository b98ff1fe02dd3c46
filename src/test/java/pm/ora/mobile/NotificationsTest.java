/*
 * Feeds push payloads straight into NotificationsService and follows what they start through
 * Robolectric shadows. A message posts a notification whose tap opens MainActivity and hands its
 * link to a link callback. A call starts IncomingCallService, whose foreground notification leads
 * to CallingActivity. Each step reads what the last one produced (the saved intent of a pending
 * intent, or the next started service or activity), so the assertions depend on their order.
 */
package pm.ora.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pm.ora.mobile.BoardExample.settle;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages as the push server hands them in: notifications, their links, and calls. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * A resource URI inside the app's own package, used as the notification icon and as the
     * caller's picture.
     */
    private static final String ICON = "android.resource://pm.ora.mobile/drawable/ora_icon";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * The two UpdaterModule fields are static and outlive one test, so clearing them keeps an
     * earlier test's link handling out of the next.
     */
    @Before
    public void noLinkReceiverYet() {
        UpdaterModule.openInApp = null;
        UpdaterModule.OPENURL = null;
    }

    /**
     * Pairs alternating arguments into the data map, e.g. push("type", "call", "meeting", m) gives
     * {type=call, meeting=m}; an odd count throws at i + 1.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(NotificationsService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * With both html and message given, the body shown is the message and the title is text; the
     * small icon is logo_red whatever the icon field holds.
     */
    @Test
    public void aMessagePostsANotificationWhoseTapHandsItsLinkToJavaScript() {
        push("type", "comment", "html", "<b>Ana</b> commented", "text", "Ana Lee", "message", "Looks good",
                "link", "app://task/101", "icon", ICON);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted only after push returns, so settle runs up to 20 times
        // and stops once one is there; if none appears, get(0) below throws.
        for (int i = 0; i < 20 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            settle(Duration.ZERO);
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ana Lee", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Looks good", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertEquals(R.drawable.logo_red, notification.getSmallIcon().getResId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        List<Object> links = new ArrayList<>();
        UpdaterModule.checkShouldOpenLink(args -> links.add(args[0]));
        assertEquals("a link that came before the receiver waits for it", "[app://task/101]", links.toString());

        Robolectric.buildActivity(MainActivity.class).setup().newIntent(new Intent().putExtra("link", "app://task/102"));
        assertEquals("a receiver takes one link", "[app://task/101]", links.toString());
        UpdaterModule.checkShouldOpenLink(args -> links.add(args[0]));
        assertEquals("[app://task/101, app://task/102]", links.toString());
    }

    @Test
    public void aPercentSignInTheHtmlOrNoHtmlStillPostsTheNotification() {
        // Html with a percent sign must come out as 50% done, with the tags dropped and the
        // percent kept; the second push has no html and shows its message.
        push("type", "comment", "html", "<b>50%</b> done", "icon", ICON);
        push("type", "comment", "text", "Ana Lee", "message", "Looks good", "icon", ICON);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 20 && shadowOf(manager).getAllNotifications().size() < 2; i++) {
            settle(Duration.ZERO);
        }
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(texts.toString(), texts.contains("50% done") && texts.contains("Looks good"));
    }

    @Test
    public void aCallShowsTheCallScreenWhoseAcceptOpensTheMeeting() {
        // Channel type 3 here gives a screen text without the channel, while type 1 in the decline
        // test appends in channel General.
        String meeting = "{\"link\":\"app://meeting/9\",\"channel\":{\"name\":\"General\",\"type\":3},"
                + "\"user\":{\"full_name\":\"Ana Lee\",\"profile_picture\":\"" + ICON + "\"}}";
        push("type", "call", "meeting", meeting);
        // getNextStartedService takes intents off in start order, so this one is the start and the
        // one read after accept is the stop; the service is then built from this very intent with
        // start id 1.
        Intent start = shadowApp.getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), start.getComponent().getClassName());
        ServiceController<IncomingCallService> service = Robolectric.buildService(IncomingCallService.class, start).create().startCommand(0, 1);
        Notification call = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Incoming call from Ana Lee", call.extras.getString(Notification.EXTRA_TITLE));

        Intent fullScreen = shadowOf(call.fullScreenIntent).getSavedIntent();
        CallingActivity screen = Robolectric.buildActivity(CallingActivity.class, fullScreen).setup().get();
        assertEquals("Ana Lee is calling you", ((TextView) screen.findViewById(R.id.callingText)).getText().toString());
        // Accept sends the stop action, which the test feeds back to the same service as start id
        // 2, and opens MainActivity with the meeting's link.
        screen.findViewById(R.id.accept).performClick();

        Intent stop = shadowApp.getNextStartedService();
        assertEquals(IncomingCallService.Constants.STOPTFOREGROUND_ACTION, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        Intent open = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("app://meeting/9", open.getStringExtra("link"));
    }

    @Test
    public void declineStopsTheCallAndClosesTheScreen() {
        String meeting = "{\"link\":\"app://meeting/9\",\"channel\":{\"name\":\"General\",\"type\":1},"
                + "\"user\":{\"full_name\":\"Ana Lee\",\"profile_picture\":\"" + ICON + "\"}}";
        // The screen's intent is built by hand, so decline is checked without a push or a running
        // service.
        Intent intent = new Intent(app, CallingActivity.class).putExtra("meeting", meeting).putExtra("notification_id", 4);
        CallingActivity screen = Robolectric.buildActivity(CallingActivity.class, intent).setup().get();
        assertEquals("Ana Lee is calling you in channel General", ((TextView) screen.findViewById(R.id.callingText)).getText().toString());
        screen.findViewById(R.id.decline).performClick();
        assertEquals(IncomingCallService.Constants.STOPTFOREGROUND_ACTION, shadowApp.getNextStartedService().getAction());
        assertTrue(screen.isFinishing());
    }
}
