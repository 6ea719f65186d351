/*
 * Checks that the activity set up by BridgeTestCase has a WebView, has both plugins under the ids
 * the other tests call, and asks to turn the screen on.
 */
package eu.renvino.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {

    @Test
    public void startsWithBothPluginsOnTheBridge() {
        assertNotNull(bridge.getWebView());
        assertNotNull(bridge.getPlugin("BluetoothSystem"));
        assertNotNull(bridge.getPlugin("TripNotification"));
        assertTrue(shadowOf(controller.get()).getTurnScreenOn());
        System.out.println("RenviNo started: MainActivity resumed, plugins on the bridge: "
            + bridge.getPlugin("BluetoothSystem").getId() + ", " + bridge.getPlugin("TripNotification").getId());
    }
}
