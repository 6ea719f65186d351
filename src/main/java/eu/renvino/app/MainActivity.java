/*
 * Hosts the Capacitor bridge behind a splash screen, registering both local plugins before
 * super.onCreate so the bridge loads them, and lets the activity turn the screen on.
 */
package eu.renvino.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        registerPlugin(TripNotificationPlugin.class);
        registerPlugin(BluetoothSystemPlugin.class);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces getIntent so plugins reading it on resume see the newest launch intent.
        setIntent(intent);
    }
}
