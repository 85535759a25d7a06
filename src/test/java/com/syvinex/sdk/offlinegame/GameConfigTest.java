/*
 * Checks GameConfig's static results under Robolectric: the operator code it derives from the
 * SIM's subscriber ID, and what loadConfig reads for game 1008.
 */
package com.syvinex.sdk.offlinegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.syvinex.sdk.offlinegame.util.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void operatorComesFromImsiDigitsFourAndFive() {
        // Robolectric's TelephonyManager throws SecurityException from getSubscriberId without
        // READ_PHONE_STATE, so the grant must come before any case runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each pair is a subscriber ID and the expected code: 460 then 00, 02 or 07 gives 1, 01
        // gives 2, 03 gives 3; other digits (05), an ID too short to hold both digits, and null
        // all give 0.
        String[][] cases = {{"46000", "1"}, {"46002", "1"}, {"46007", "1"}, {"46001", "2"}, {"46003", "3"},
                {"46005", "0"}, {"4600", "0"}, {null, "0"}};
        for (String[] c : cases) {
            shadowOf(tm).setSubscriberId(c[0]);
            // The ID is the assertion message, so a failure names its case, with null printed as
            // "null".
            assertEquals(c[0], Integer.parseInt(c[1]), GameConfig.detectTelecom(app));
        }
    }

    @Test
    public void confGivesFeeTipsGameIdAndPayImsi() {
        GameConfig.loadConfig(app, 1008);
        assertEquals(0, GameConfig.feeType);
        assertEquals("购买100金币", GameConfig.getFeeTip("001"));
        // A point with no tip gives an empty string, not null.
        assertEquals("", GameConfig.getFeeTip("009"));
        assertEquals(0f, GameConfig.getFeeRate("001"), 0f);
        assertEquals(1008, SdkUtils.getGameId(app));
        assertTrue(SdkUtils.getPayImsi(app).startsWith("CM_"));
    }
}
