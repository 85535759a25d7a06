/*
 * Robolectric tests that drive the RecordManager singleton against LoopbackServer, which stores
 * each received form post as a map holding its path and fields. Helpers read private manager state
 * by reflection, poll with a 10-second deadline, advance the record thread's looper clock, count
 * encrypted cache blocks, and fake background or offline states through shadows. Each test calls
 * start first, which waits for registration; the @After method drops the singleton and quits its
 * looper, so the next getInstance builds a fresh manager.
 */
package com.milevio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import gamexun.sdk.record.GxBaseData;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.LoopbackServer;

/** The analytics SDK as a library: a plain application, without the billing SDK's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordManagerTest {
    private Context context;
    private RecordManager manager;
    private RecordSession session;

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        // received is filled from the server's thread, so clearing and reading both lock the list.
        synchronized (LoopbackServer.received) {
            LoopbackServer.received.clear();
        }
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        LoopbackServer.start(); // the proxy back, after failedPostCachesItsPayload
        // Reads and nulls the static singleton, which also lets tests call stop mid-test to
        // simulate a restart before calling start again.
        Object m = field(null, "instance", true);
        if (m != null) {
            // Quitting the looper ends the old manager's record thread.
            looper(m).quit();
        }
    }

    private static Looper looper(Object manager) {
        return ((Handler) field(manager, "handler", false)).getLooper();
    }

    /**
     * Reads a declared field of RecordManager; a null target reads a static field, and clear sets
     * it to null after reading.
     */
    private static Object field(Object target, String name, boolean clear) {
        try {
            Field f = RecordManager.class.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(target);
            if (clear) {
                f.set(target, null);
            }
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void start() throws Exception {
        manager = RecordManager.getInstance(context);
        // Satisfied only once the manager has its session and a user id is stored, that is, after
        // the first-open registration.
        waitFor(() -> (session = (RecordSession) field(manager, "session", false)) != null
                && session.isRegistered());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline counts whole seconds, so a wait times out somewhere between 9 and 10
        // seconds in.
        long deadline = now() + 10;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", now() < deadline);
            Thread.sleep(10);
        }
    }

    private static List<Map<String, String>> posts(String page) {
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (LoopbackServer.received) {
            for (Map<String, String> post : LoopbackServer.received) {
                // Matches by path suffix, so "Server.aspx" selects only record uploads.
                if (post.get("path").endsWith(page)) {
                    list.add(post);
                }
            }
        }
        return list;
    }

    private static Map<String, String> posted(String page, int n) throws InterruptedException {
        waitFor(() -> posts(page).size() >= n);
        // n is 1-based: posted(page, 2) waits for two posts and returns the second.
        return posts(page).get(n - 1);
    }

    private static JSONArray data(int n) throws Exception {
        return new JSONArray(posted("Server.aspx", n).get("Data"));
    }

    private static String types(int n) throws Exception {
        String types = "";
        for (int i = 0; i < data(n).length(); i++) {
            // Joins record types with single spaces: two level records give "level level".
            types += (i > 0 ? " " : "") + data(n).getJSONObject(i).getString("type");
        }
        return types;
    }

    /** Moves the clock on by ms and lets the record thread handle what is due. */
    private void idle(long ms) {
        shadowOf(looper(manager)).idleFor(Duration.ofMillis(ms));
    }

    /** Cached blocks: each ends with '+'. */
    private int cachedBlocks() {
        int n = 0;
        try {
            for (File f : RecordSession.getCacheDir(context).listFiles()) {
                // The -1 limit keeps the trailing empty piece, so "A+B+" splits into three parts
                // and counts 2; a missing directory makes listFiles null and counts 0.
                n += new String(Files.readAllBytes(f.toPath())).split("\\+", -1).length - 1;
            }
        } catch (Exception e) {
            // no cache yet
        }
        return n;
    }

    private void background() {
        ActivityManager.RunningAppProcessInfo p =
                new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        // CACHED importance makes RecordUtil.isForeground false for this package.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
    }

    private void offline() {
        // A null active network makes RecordUtil.isNetworkAvailable false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void firstStartRegistersLaterStartPostsOpenTimes() throws Exception {
        start();
        // The first run registers through UserFirstOpen with a numeric OpenTime and the device id.
        Map<String, String> first = posted("UserFirstOpen.aspx", 1);
        assertTrue(first.get("OpenTime").matches("\\d+") && first.containsKey("DeviceId"));
        stop();
        start();
        // After a restart, the stored user id goes out with UserOpen, and the open-time file is
        // deleted afterwards.
        Map<String, String> open = posted("UserOpen.aspx", 1);
        assertTrue(open.get("OpenTime").matches("\\d+"));
        Map<String, String> kept = new HashMap<>();
        session.fillParams(kept, false);
        assertEquals(kept.get("UserId"), open.get("UserId"));
        waitFor(() -> !session.getOpenTimeFile().exists());
    }

    @Test
    public void sendEventPostsRealtimeBatchesAfterIntervalCachesOtherwise() throws Exception {
        start();
        manager.sendEvent("level", "1");
        // Realtime mode posts each event at once.
        assertEquals("level", types(1));
        session.mode = "batch";
        manager.sendEvent("level", "2");
        manager.sendEvent("level", "3");
        // idle(0) lets queued work run; a full interval then releases both batch events in one
        // post.
        idle(0);
        idle(session.getInterval());
        assertEquals("level level", types(2));
        session.mode = "cache";
        manager.sendEvent("level", "4");
        idle(0);
        session.mode = "realtime";
        offline();
        manager.sendEvent("level", "5");
        idle(0);
        // Cache mode, and realtime mode while offline, each leave one cached block, and no further
        // upload happens.
        assertEquals(2, cachedBlocks());
        assertEquals(2, posts("Server.aspx").size());
    }

    @Test
    public void closeSendsOneRecordWithItsOpenStartAndDuration() throws Exception {
        start();
        long t0 = System.currentTimeMillis();
        manager.openKey("fight");
        manager.openEvent("shop", "sword");
        manager.openPage("menu");
        long t1 = System.currentTimeMillis();
        // The sleep separates the opening window from the closing one, so each record's start must
        // fall in the first and start + time in the second.
        Thread.sleep(20);
        long t2 = System.currentTimeMillis();
        manager.closePage("menu");
        manager.closeEvent("shop", "sword");
        manager.closeKey("fight");
        long t3 = System.currentTimeMillis();
        for (int n = 1; n <= 3; n++) {
            JSONObject r = data(n).getJSONObject(0);
            long start = r.getLong("start");
            long end = start + r.getLong("time");
            assertTrue(r.toString(), start >= t0 && start <= t1 && end >= t2 && end <= t3);
        }
        // Each close is sent as its own post, in call order; openPage's record has type "page",
        // while keys and events use their own names.
        assertEquals("page shop fight", types(1) + " " + types(2) + " " + types(3));
    }

    @Test
    public void rawAndBaseDataSendOneRecordPerKeyWithAdvancingBatchId() throws Exception {
        start();
        int batch = session.getBatchId();
        manager.sendRaw("{\"a\":\"1\",\"b\":\"2\"}");
        manager.reportBaseData(new GxBaseData().put("c", "3"));
        assertEquals("a b", types(1));
        // Both keys of one raw JSON share a batch id, base data gets the next one, and each send
        // advances the stored id by one.
        assertEquals(batch, data(1).getJSONObject(1).getInt("batchId"));
        assertEquals("c", types(2));
        assertEquals(batch + 1, data(2).getJSONObject(0).getInt("batchId"));
        assertEquals(batch + 2, session.getBatchId());
    }

    @Test
    public void connectivityUploadsCacheInBackgroundOtherActionIsAnEvent() throws Exception {
        start();
        session.mode = "cache";
        manager.sendEvent("coin", "9");
        idle(0);
        background();
        // A connectivity action in the background uploads the cached event; idle(100) lets the
        // upload run.
        manager.onAction(ConnectivityManager.CONNECTIVITY_ACTION);
        idle(100);
        assertEquals("coin", types(1));
        session.mode = "realtime";
        // Any other action is sent as an event whose type is the action string.
        manager.onAction("android.intent.action.SCREEN_ON");
        assertEquals("android.intent.action.SCREEN_ON", types(2));
    }

    @Test
    public void flushOpenSendsOpenRecordsWithPendingOnes() throws Exception {
        start();
        session.mode = "batch";
        manager.openKey("boss");
        manager.sendEvent("gift", "1");
        // Pending records and still-open ones go out together in one post, pending first.
        manager.flushOpen();
        assertEquals("gift boss", types(1));
    }

    @Test
    public void heartbeatSendsOnlineInForegroundCachesItInBackground() throws Exception {
        start();
        session.heartbeat = true;
        // With heartbeat enabled, ensureHeartbeat posts Online at once.
        manager.ensureHeartbeat();
        assertEquals("Online", types(1));
        idle(0);
        offline();
        // Two more ticks follow, one offline and one also in the background; together they must
        // leave exactly one cached block.
        idle(session.getInterval());
        background();
        idle(session.getInterval());
        assertEquals(1, cachedBlocks());
    }

    @Test
    public void preloadUploadsCachedFilesDecryptedAndDeletesThem() throws Exception {
        start();
        session.mode = "cache";
        manager.sendEvent("a", "1");
        manager.sendEvent("b", "2");
        idle(0);
        // then records enough that the last one's closing '+' is byte 7168, the first of the reader's second block
        for (int i = 0; i < 21; i++) {
            session.cache("{\"type\":\"c\"}");
        }
        session.cache("{\"type\":\"d\",\"value\":\"" + "x".repeat(4696) + "\"}");
        File cache = new File(RecordSession.getCacheDir(context), "record.dat");
        assertEquals('+', Files.readAllBytes(cache.toPath())[7168]);
        stop();
        background();
        // preload runs without a prior getInstance, must upload every cached record decrypted and
        // in file order in a single post, then delete the files.
        RecordManager.preload(context);
        assertEquals("a b" + " c".repeat(21) + " d", types(1));
        waitFor(() -> RecordSession.getCacheDir(context).list().length == 0);
        // the game's getInstance after a preload still starts the session: the open time is posted
        start();
        posted("UserOpen.aspx", 1);
    }

    @Test
    public void failedPostCachesItsPayload() throws Exception {
        start();
        // Binding port 0 and closing it gives a port nothing listens on; pointing http.proxyPort
        // there makes the upload fail, and its payload must end up as one cached block.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        manager.sendEvent("lost", "1");
        waitFor(() -> cachedBlocks() == 1);
    }
}
