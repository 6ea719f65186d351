/*
 * Tests of TripNotification through the bridge, reading posted notifications from the shadow
 * NotificationManager. They check that repeated show calls update one ongoing notification with
 * two actions, that each action's broadcast produces its event and a pending flag handed over
 * once, and that a flag set with no plugin loaded survives until a fresh launch.
 */
package eu.renvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class TripNotificationPluginTest extends BridgeTestCase {

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification show() throws Exception {
        call("TripNotification", "show", "{\"title\":\"Trip running\",\"body\":\"12 km\"}");
        // Index 0 is valid because every show reuses one notification id.
        return posted().get(0);
    }

    private JSONObject consume() throws Exception {
        return call("TripNotification", "consumePendingActions", "{}").getJSONObject("data");
    }

    @Test
    public void showPostsOneOngoingNotificationWithTwoActionsAndHideRemovesIt() throws Exception {
        call("TripNotification", "show", "{\"title\":\"Trip\",\"body\":\"0 km\"}");
        // A second show after the first must leave one notification carrying the new text.
        Notification notification = show();
        assertEquals(1, posted().size());
        assertEquals("Trip running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12 km", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(2, notification.actions.length);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        call("TripNotification", "hide", "{}");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void eachActionReachesItsReceiverAndIsHandedOverOnce() throws Exception {
        String[] events = {"endTripRequested", "finishTripRequested"};
        String[] flags = {"endTrip", "finishTrip"};
        for (int i = 0; i < 2; i++) {
            String listener = listen("TripNotification", events[i]);
            // Action 0 is End and action 1 is Finish, in the order show adds them.
            show().actions[i].actionIntent.send();
            settle();
            assertEquals(1, events(listener).size());

            JSONObject pending = consume();
            assertTrue(pending.getBoolean(flags[i]));
            assertFalse(pending.getBoolean(flags[1 - i]));
            // A second consume finds both flags cleared.
            JSONObject after = consume();
            assertFalse(after.getBoolean("endTrip") || after.getBoolean("finishTrip"));
        }
    }

    @Test
    public void anActionFiredWithNoPluginLoadedIsHandedOverLater() throws Exception {
        Notification notification = show();
        // Destroying the activity clears the plugin instance, so the action's dispatch finds no
        // plugin.
        controller.pause().stop().destroy();
        notification.actions[0].actionIntent.send();
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A new launch loads a new plugin, whose consume still finds the earlier End flag.
        launch();
        assertTrue(consume().getBoolean("endTrip"));
    }
}
