/*
 * Runs the same start as the China Mobile test but asserts nothing: log output goes to standard
 * out, and the printed lines show the billing channel and the preferences the start report left. A
 * failed start shows only as an exception or as a missing userId in the last printed line.
 */
package com.weltano.mcxxl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.syvinex.sdk.offlinegame.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.LoopbackServer;

/**
 * Starts the game as a phone with a China Mobile SIM would: SyvinexApplication, then GameActivity under
 * Robolectric, with the server stand-in up; prints what the start did. Run: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        // Sends every Log call to standard out, so the stub SDKs' messages appear between the
        // printed lines.
        ShadowLog.stream = System.out;
        LoopbackServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        // the application was created before the SIM was in: start it again as the phone would
        app.onCreate();
        // This line is fixed text, not read from any state.
        System.out.println("application started: China Mobile SIM, billing library megjb loaded");

        Robolectric.buildActivity(GameActivity.class).setup();
        // A nonzero feeType from the conf decides the channel; with 0, which the default conf
        // gives, the channel is the operator code, 1 for this SIM.
        System.out.println("billing channel: " + (GameConfig.feeType == 0 ? GameConfig.telecomType : GameConfig.feeType));
        SharedPreferences prefs = app.getSharedPreferences("syvinex", 0);
        // The same 500 × 10 ms poll as the tests' await, about 5 s, but on timeout it prints
        // whatever the prefs hold instead of failing.
        for (int i = 0; i < 500 && prefs.getString("userId", "").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("start report answered: " + prefs.getAll());
    }
}
