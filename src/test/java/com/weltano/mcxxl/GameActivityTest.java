/*
 * Runs GameActivity and Syvinex under Robolectric against LoopbackServer, once per operator SIM,
 * and checks what each start and purchase ends in. Results are read from the logs the stub SDKs
 * write (tag Unity for messages to the game object, plus Danji37, Unipay and Syvinex) and from the
 * latest toast. The stubs' static paid flags decide each billing answer, so a test buys once
 * unpaid, then sets its flag and buys again. The SIM has to be set before the activity, Syvinex or
 * the application is created, and every static flag is reset after each test.
 */
package com.weltano.mcxxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.syvinex.sdk.offlinegame.GameConfig;
import com.syvinex.sdk.offlinegame.Syvinex;
import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.unicom.dcLoader.Utils;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // start() rewrites the proxy properties on every call, so a port spoiled by one test
        // (telecomSimBuysThroughTheServer sets https.proxyPort to 1) is put back before the next
        // test runs.
        LoopbackServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // These flags are static and outlive the test; if one were left true, the next test's
        // first, unpaid purchase would succeed.
        Purchase.paid = false;
        Utils.paid = false;
        LoopbackServer.paid = false;
        LoopbackServer.shieldPayments = "";
    }

    private void sim(String imsi) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round so
        // answers posted to the main thread, such as the stub request queue's, get delivered; the
        // final assert fails when the condition never came true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // An empty string when the tag has no log lets callers test the result without a size
        // check.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    /** Buys point 001 for the Unity object Shop and waits for the game's answer to Unity. */
    private String buy(GameActivity game) throws Exception {
        // Clearing first matters: a Shop. message left from an earlier buy would end the wait at
        // once and return the old answer.
        ShadowLog.clear();
        game.PurchaseByAction("001", "Shop");
        await(() -> lastLog("Unity").startsWith("Shop."));
        // The answer reads as the Unity call, a space, then the toast, e.g.
        // "Shop.OnBuySuccess(001) 支付成功".
        return lastLog("Unity") + " " + ShadowToast.getTextOfLatestToast();
    }

    private GameActivity start(String imsi) {
        sim(imsi);
        // setup() drives the activity through create, start and resume, so start-up work,
        // including the start report, begins here.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void chinaMobileStartAppliesServerAnswerAndBuysThroughMobileBilling() throws Exception {
        // The server hands this string back in its init answer; the SDK parses it into
        // shieldPmtList, checked below as [14, 19].
        LoopbackServer.shieldPayments = "14#19";
        GameActivity game = start("460001234567890");
        // The start report's answer is stored only after the main looper has run the reply, so
        // this polls until the prefs hold a userId.
        await(() -> !app.getSharedPreferences("syvinex", 0).getString("userId", "").isEmpty());
        assertEquals(1, app.getSharedPreferences("syvinex", 0).getInt("defaultSimType", 0));
        assertEquals(1, app.getSharedPreferences("syvinex", 0).getInt("showResultFlag", 0));
        assertEquals("[14, 19]", GameConfig.shieldPmtList.toString());
        assertEquals("game center shown", lastLog("Danji37"));

        // Unpaid, the Mobile stub answers code 401, and Purchase.getReason(401) gives the text
        // after the prefix in this toast.
        assertEquals("Shop.OnBuyFailed(001) 订购结果：订购失败, 错误码 401", buy(game));
        Purchase.paid = true;
        assertEquals("Shop.OnBuySuccess(001) 支付成功", buy(game));
    }

    @Test
    public void unicomSimBuysThroughUnicomBilling() throws Exception {
        GameActivity game = start("460012345678901");
        // The Unicom stub answers result code 2 until Utils.paid is set.
        assertEquals("Shop.OnBuyFailed(001) 支付失败", buy(game));
        Utils.paid = true;
        assertEquals("Shop.OnBuySuccess(001) 支付成功", buy(game));
    }

    @Test
    public void telecomSimBuysThroughTheServer() throws Exception {
        GameActivity game = start("460032345678901");
        // A telecom SIM pays through the loopback /api, which answers status 0 until
        // LoopbackServer.paid is set.
        assertEquals("Shop.OnBuyFailed(001) 支付失败，请稍后重试", buy(game));
        LoopbackServer.paid = true;
        assertEquals("Shop.OnBuySuccess(001) 支付成功", buy(game));
        // This points HTTPS at port 1 instead of the tunnel, so the pay request cannot reach the
        // server and the SDK reports a network error.
        System.setProperty("https.proxyPort", "1");
        assertEquals("Shop.OnBuyFailed(001) 网络异常, 请稍候重试!", buy(game));
    }

    /** What a listener of the billing SDK was told. */
    private static class Result implements SyvinexListener {
        /**
         * Empty until a callback arrives, so a test that still sees "" knows that neither callback
         * ran.
         */
        String text = "";

        @Override
        public void onSuccess(Bundle result) {
            text = "success";
        }

        @Override
        public void onFailure(int code, String msg) {
            text = code + " " + msg;
        }
    }

    @Test
    public void feeTypeInConfOverridesTheOperator() throws Exception {
        // A zip holding assets/conf is added below as an asset path, so Syvinex reads this conf
        // instead of the app's own.
        File apk = File.createTempFile("conf", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/conf"));
            zip.write("feeType=2\n".getBytes());
        }
        // AssetManager's no-argument constructor and addAssetPath are hidden platform APIs,
        // reached here by reflection.
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        sim("460001234567890");
        // Only getAssets is overridden; every other call goes to the app.
        Syvinex syvinex = new Syvinex(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, 1008);
        Result result = new Result();
        syvinex.pay(app, "001", "游戏充值", result);
        // The result is read right after pay with no waiting, so this failure must arrive before
        // pay returns.
        assertEquals("203 支付失败", result.text);
    }

    @Test
    public void unreadableSimStartsAndExitsWithoutAChannel() throws Exception {
        // With no subscriber ID the operator code is 0, as GameConfigTest shows, so no billing
        // channel is picked.
        sim(null);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("sim卡状态有误, 请检测sim卡!", ShadowToast.getTextOfLatestToast());
        assertEquals("Shop.OnBuyFailed(001) 没有合适的计费方式", buy(game.get()));
        // Base Activity.onDestroy sets mCalled to true, so resetting it first makes the check
        // after destroy prove that GameActivity's onDestroy reached super even without a channel.
        ReflectionHelpers.setField(game.get(), "mCalled", false); // as Android checks after onDestroy
        game.destroy();
        assertTrue((Boolean) ReflectionHelpers.getField(game.get(), "mCalled"));
    }

    @Test
    public void exitAndLifecycleReachTheChannel() {
        // 46007 maps to code 1, China Mobile, as GameConfigTest shows.
        sim("460071234567890");
        Syvinex syvinex = new Syvinex(app, 1008);
        // Each lifecycle call is forwarded to the channel, which logs under tag Syvinex; only the
        // last, onStop, is asserted.
        syvinex.onPause();
        syvinex.onResume();
        syvinex.onStop();
        assertEquals("移动计费 onStop", lastLog("Syvinex"));
        Result result = new Result();
        syvinex.exit(app, result);
        assertEquals("success", result.text);
    }

    @Test
    public void applicationStartLoadsMobileLibraryOrStartsUnicomSdk() {
        // The application already ran onCreate before any SIM was set, so it is run again after
        // each SIM change: first on a China Mobile SIM (46002), which must merely not throw, then
        // on a Unicom SIM, whose start shows in the Unipay log.
        sim("460021234567890");
        app.onCreate();
        sim("460012345678901");
        app.onCreate();
        assertEquals("SDK started for com.weltano.mcxxl", lastLog("Unipay"));
    }
}
