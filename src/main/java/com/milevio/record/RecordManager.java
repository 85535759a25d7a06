/*
 * Collects analytics records from callers on any thread and handles them on one background handler
 * thread, where each record is sent to the server, held for a batch, or stored in the session
 * cache. Public methods only post messages and handleMessage does the work, so openRecords,
 * pendingRecords, the session and the dispatcher are touched only on that thread. An init message
 * loads the session and sends either a first-open or an open-time request. Warm-up messages
 * re-upload cached files every minute while the app is in the background. Open and close calls
 * pair up into timed records, and a heartbeat loop reports an Online record while the app is in
 * the foreground.
 */
package com.milevio.record;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.common.util.RecordUtil;
import com.common.util.net.RequestDispatcher;
import com.google.gson.Gson;

import gamexun.sdk.record.GxBaseData;
import gamexun.sdk.record.RecordEntry;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class RecordManager implements Handler.Callback, RecordReporter {

    private static final int SESSION_TIMEOUT_MS = 5 * 60 * 1000;
    private static final String PAGE_TYPE = "page";

    private static final int MSG_INIT = 0x0001;
    private static final int MSG_WARM_UP = 0x0002;
    private static final int MSG_SEND_EVENT = 0x0003;
    private static final int MSG_SPARE = 0x0004;
    private static final int MSG_FLUSH_PENDING = 0x0005;
    private static final int MSG_OPEN_RECORD = 0x0006;

    private static final int MSG_CLOSE_RECORD = 0x0007;
    private static final int MSG_HEARTBEAT = 0x0008;
    private static final int MSG_BATCH = 0x0009;
    private static final int MSG_CONNECTIVITY = 0x000a;
    private static final int MSG_FLUSH_OPEN = 0x000b;
    private static final int MSG_RAW = 0x000c;

    private static final int MSG_BASE_DATA = 0x000d;

    private static final int MSG_NEXT_WARM_UP = 0x000e;

    /**
     * This is the single shared instance, created by getInstance or preload; its constructor
     * starts the handler thread.
     */
    private static RecordManager instance;

    private Context context;
    private Handler handler;
    /**
     * True once an init message has been queued for this instance, so later getInstance calls do
     * not load the session again.
     */
    private boolean initSent;
    private RecordSession session;
    private RequestDispatcher dispatcher;

    /**
     * Holds records that were opened but not yet closed, each carrying its open timestamp as its
     * start.
     */
    private final List<RecordEntry> openRecords;
    /**
     * Holds batched records until the delayed flush message sends them; the list is cleared after
     * each send.
     */
    private final List<RecordEntry> pendingRecords;

    private RecordManager(Context context, int firstMessage) {
        Volley.setTag("Gamexun:record", Log.DEBUG);

        HandlerThread handlerThread = new HandlerThread("Gamexun:record");
        handlerThread.start();

        // Only the application context is kept, so the manager holds no activity.
        this.context = context.getApplicationContext();
        this.handler = new Handler(handlerThread.getLooper(), this);
        // The first message is MSG_INIT from getInstance or MSG_WARM_UP from preload, and it runs
        // on the new thread.
        this.handler.sendEmptyMessage(firstMessage);

        openRecords = new ArrayList<RecordEntry>(3);
        pendingRecords = new ArrayList<RecordEntry>(3);
    }

    public static RecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordManager(context, MSG_INIT);
        } else {
            instance.context = context.getApplicationContext();
            // An instance created by preload began with a warm-up message only, so the first
            // getInstance call queues the init that loads the session and reports the open.
            if (!instance.initSent) {
                instance.handler.sendEmptyMessage(MSG_INIT);
            }
        }
        instance.initSent = true;
        return instance;
    }

    static String buildServerUrl(String relativePath, RecordSession session) {
        String result = null;
        try {
            URL url =
                    new URL("http", session.getHost(), session.getPort(), "/Spread" + "/" + relativePath);
            result = url.toString();
        } catch (Exception e) {
            // ignored
        }
        return result;
    }

    private static void uploadCachedRecords(Context context, RecordSession session,
                                            RequestDispatcher dispatcher) {
        // An existing open-time file means an earlier open report got no reply, so that report is
        // resent first.
        if (session.getOpenTimeFile().exists()) {
            dispatcher.submit(context, new OpenRequest(session));
        }

        File cacheDir = RecordSession.getCacheDir(context);
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            // 缓存的记录文件逐个重新投递
            List<File> cacheFiles = new ArrayList<File>(3);
            // Only files whose names start with "record" are resent, one UploadRequest each, and
            // each request deletes its file when a reply arrives.
            for (File f : cacheDir.listFiles()) {
                if (f.getName().startsWith("record")) {
                    cacheFiles.add(f);
                }
            }

            if (!cacheFiles.isEmpty()) {
                for (File cacheFile : cacheFiles) {
                    dispatcher.submit(context,
                            new UploadRequest(RecordManager.buildServerUrl("Server.aspx", session),
                                    cacheFile, session));
                }

                cacheFiles.clear();
            }
        }
    }

    private void sendRecord(RecordEntry record) {
        sendPayload(record.toString());
    }

    public static void preload(Context context) {
        if (instance == null) {
            instance = new RecordManager(context.getApplicationContext(), MSG_WARM_UP);
        } else {
            instance.handler.sendEmptyMessageDelayed(MSG_WARM_UP, 100);
        }
    }

    /**
     * Turns each key of a JSON object into one record tagged with the session's current batch id,
     * joins the records with commas, and sends them as one payload. For example, {"a":"1","b":"2"}
     * gives two records joined as "<a>,<b>". An empty object leaves data empty, so the substring
     * call throws and the catch drops the send; parse errors are dropped the same way.
     */
    private void sendJsonRecords(String jsonObject) {
        try {
            JSONObject json = new JSONObject(jsonObject);

            final RecordSession session = this.session;
            int batchId = session.getBatchId();

            StringBuilder data = new StringBuilder();
            final Iterator<String> it = json.keys();

            String key;
            RecordItem item;

            while (it.hasNext()) {
                key = it.next();
                item = RecordItem.create(key, json.getString(key));
                item.entry.setBatchId(batchId);
                data.append(item.toString()).append(",");
                // Each item is turned into text before recycle, because it must not be used after
                // being recycled.
                item.recycle();
            }

            // onBatchSent is called once per batch, after every record has taken the batch id.
            session.onBatchSent();
            sendPayload(data.substring(0, data.length() - 1));
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Serializes each pending record with Gson, joins them with commas into one payload, and
     * clears the list after sending, so this path sends no record twice. An empty list sends
     * nothing.
     */
    private void flushPendingRecords() {
        if (!pendingRecords.isEmpty()) {
            StringBuilder data = new StringBuilder();
            Gson gson = new Gson();
            for (RecordEntry record : pendingRecords) {
                if (data.length() > 0) {
                    data.append(",");
                }
                data.append(gson.toJson(record));
            }
            sendPayload(data.toString());
            pendingRecords.clear();
        }
    }

    /**
     * Sends at once only when the network is up and the session is registered; otherwise the
     * payload goes to the session cache for a later upload. Any exception is swallowed.
     */
    private void sendPayload(String payload) {
        try {
            if (RecordUtil.isNetworkAvailable(context)) {
                if (session.isRegistered()) {
                    EventRequest request;
                    request = new EventRequest(
                            buildServerUrl("Server.aspx", session), payload, session);
                    dispatcher.submit(context, request);
                } else {
                    // 首次登录调用
                    session.cache(payload);
                }
            } else {
                session.cache(payload);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Reports foreground time as an Online record and reschedules itself every session interval
     * while the app stays in front. A fresh "Online" entry serves as the lookup key into
     * openRecords. In the background the loop is not rescheduled: a stored Online entry is timed
     * and cached instead of sent, and the loop stays stopped until ensureHeartbeat or a
     * connectivity change restarts it.
     */
    private void sendOnlineHeartbeat() {
        int idx;
        RecordEntry record;

        record = new RecordEntry("Online");
        idx = openRecords.indexOf(record);

        if (Log.isLoggable("Gamexun:record", Log.DEBUG)) {
            Log.d("Gamexun:record", "jump jump ");
        }

        if (RecordUtil.isForeground(context)) {
            RecordItem item = RecordItem.forType("Online");
            if (RecordUtil.isNetworkAvailable(context)) {
                if (idx >= 0) {
                    // 找出真实的 Online 的记录
                    record = openRecords.remove(idx);
                    long start = record.getStart();
                    record.setStart(start);
                    record.setTime(System.currentTimeMillis() - start);
                    item.entry = record;
                }

                EventRequest request;
                request = new EventRequest(buildServerUrl("Server.aspx", session), item.toString(),
                        session);
                item.recycle();
                dispatcher.submit(context, request);

            } else {
                // 空的 Online 记录只需要放一份到 openRecords 中
                if (idx < 0) {
                    record.setTime(System.currentTimeMillis());
                    openRecords.add(record);
                }
            }

            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, session.getInterval());
        } else {
            if (idx >= 0) {
                record = openRecords.remove(idx);
                long start = record.getStart();
                record.setStart(start);
                record.setTime(System.currentTimeMillis() - start);
                session.cache(record.toString());
            }
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        boolean result = true;

        RecordSession session;
        switch (message.what) {
            case MSG_INIT:

                // The dispatcher and the session are created here, and the later cases use both.
                dispatcher = new RequestDispatcher(handler);

                // The session id comes from the message's obj, or is an empty string when none is
                // attached.
                session = this.session = RecordSession.load(context,
                        message.obj != null ? String.valueOf(message.obj) : "");

                session.init();

                if (RecordUtil.isNetworkAvailable(context)) {
                    Request request;
                    // An unregistered session sends first-open data marked closing, so the body
                    // carries OpenTime and a failure is not cached; a registered session resends
                    // the stored open time. Without network nothing is sent here, and a later
                    // connectivity message retries the first-open call.
                    if (!session.isRegistered()) {
                        EventRequest r =
                                new EventRequest(buildServerUrl("UserFirstOpen.aspx", session),
                                        session.getFirstOpenData(), session);
                        r.markClosing();

                        request = r;
                    } else {
                        request = new OpenRequest(session);
                    }

                    dispatcher.submit(context, request);
                }

                if (session.isHeartbeatEnabled()) {
                    handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, session.getInterval());
                }

                break;

            case MSG_WARM_UP:
            case MSG_NEXT_WARM_UP:
                session = this.session;
                if (session == null) {
                    session = this.session = RecordSession.load(context,
                            message.obj != null ? String.valueOf(message.obj) : "");
                }

                // Cached files are resent only when the network is up, the session is registered
                // and the app is in the background.
                if (RecordUtil.isNetworkAvailable(context) && session.isRegistered() && !RecordUtil
                        .isForeground(context)) {
                    if (dispatcher == null) {
                        dispatcher = new RequestDispatcher(handler);
                    }

                    RecordManager.uploadCachedRecords(context, session, dispatcher);
                }

                // The check repeats every 60000 ms for as long as the thread runs, whatever
                // happened above.
                handler.sendEmptyMessageDelayed(MSG_NEXT_WARM_UP, 1000L * 60);
                break;

            case MSG_SPARE:

                break;

            case MSG_SEND_EVENT: {
                RecordItem item = (RecordItem) message.obj;
                session = this.session;
                // Realtime mode sends each event at once. Batch mode queues it and restarts the
                // flush timer, so the flush fires one interval after the last event; with an
                // interval of 30000, events at 0 and 10000 ms flush together at 40000 ms. In any
                // other mode the event goes straight to the cache.
                if (session.isRealtime()) {
                    sendPayload(item.entry.toString());
                } else if (session.isBatchMode()) {
                    pendingRecords.add(item.entry);
                    if (handler.hasMessages(MSG_FLUSH_PENDING)) {
                        handler.removeMessages(MSG_FLUSH_PENDING);
                    }
                    handler.sendEmptyMessageDelayed(MSG_FLUSH_PENDING, session.getInterval());
                } else {
                    session.cache(item.toString());
                }
                // The item is recycled here for every branch, including items forwarded from
                // MSG_CLOSE_RECORD.
                item.recycle();
            }
            break;

            case MSG_FLUSH_PENDING:

                flushPendingRecords();
                break;

            case MSG_OPEN_RECORD: {
                RecordItem item = (RecordItem) message.obj;
                openRecords.add(item.entry);
            }
            break;

            case MSG_CLOSE_RECORD: {
                RecordItem item = (RecordItem) message.obj;
                RecordEntry record = item.entry;
                // The closing item is matched against a stored open entry; a close with no match
                // is dropped.
                int idx = openRecords.indexOf(record);
                if (idx >= 0) {
                    RecordEntry openedRecord = openRecords.get(idx);
                    // The duration is the close timestamp minus the open timestamp, and the record
                    // then takes the open time as its start; opened at 1000 and closed at 4000
                    // gives time 3000 and start 1000. The order matters, because calling setStart
                    // first would make the duration zero.
                    record.setTime(record.getStart() - openedRecord.getStart());
                    record.setStart(openedRecord.getStart());
                    openRecords.remove(idx);
                    // The item is forwarded rather than recycled, so MSG_SEND_EVENT applies the
                    // session's send mode to it.
                    handler.obtainMessage(MSG_SEND_EVENT, item).sendToTarget();
                }
            }
            break;

            case MSG_HEARTBEAT:

                session = this.session;
                if (session.isHeartbeatEnabled()) {
                    sendOnlineHeartbeat();
                }
                break;

            case MSG_BATCH:
                RecordBatch batch = (RecordBatch) message.obj;

                final RecordSession sess = this.session;
                int batchId = sess.getBatchId();

                StringBuilder data = new StringBuilder();

                RecordItem item;

                // This follows the same flow as sendJsonRecords but reads a map, and the map is
                // cleared afterwards so the batch object ends up empty.
                final HashMap<String, String> recordMap = batch.values;
                final Set<String> ks = recordMap.keySet();
                for (String k : ks) {
                    item = RecordItem.create(k, recordMap.get(k));
                    item.entry.setBatchId(batchId);
                    data.append(item.toString()).append(",");
                    item.recycle();
                }

                recordMap.clear();
                sess.onBatchSent();
                sendPayload(data.substring(0, data.length() - 1));
                break;

            case MSG_CONNECTIVITY:
                session = this.session;
                // Each connectivity change retries the first-open report until the session is
                // registered; after that, if the app is in the background, it resends the cached
                // files.
                if (!session.isRegistered()) {
                    EventRequest r = new EventRequest(
                            buildServerUrl("UserFirstOpen.aspx", session), session.getFirstOpenData(), session);
                    r.markClosing();

                    dispatcher.submit(context, r);
                } else if (!RecordUtil.isForeground(context)) {
                    RecordManager.uploadCachedRecords(context, session, dispatcher);
                }
                if (session.isHeartbeatEnabled()) {
                    // The pending heartbeat is replaced, so only one loop runs, restarted one
                    // interval from now.
                    handler.removeMessages(MSG_HEARTBEAT);
                    handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, session.getInterval());
                }
                break;

            case MSG_FLUSH_OPEN:

                if (!openRecords.isEmpty()) {

                    // Each open record is finished and moved to pending, so it goes out in the
                    // same flush as any queued batch records.
                    for (RecordEntry record : openRecords) {
                        record.finish();
                        pendingRecords.add(record);
                    }

                    openRecords.clear();
                }

                flushPendingRecords();

                break;

            case MSG_RAW:

                sendJsonRecords(String.valueOf(message.obj));

                break;

            case MSG_BASE_DATA:

                // The output of GxBaseData's toString is parsed as a JSON object.
                sendJsonRecords(((GxBaseData) message.obj).toString());

                break;

            default:
                break;
        }
        return result;

    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onResume() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public final void openKey(String key) {
        // The timestamp is taken on the caller's thread, so time spent in the queue does not
        // change the recorded times.
        handler.obtainMessage(MSG_OPEN_RECORD, RecordItem.createTimed(key, "", System
                .currentTimeMillis())).sendToTarget();
    }

    @Override
    public final void closeKey(String key) {
        handler.obtainMessage(MSG_CLOSE_RECORD, RecordItem.createTimed(key, "", System
                .currentTimeMillis())).sendToTarget();
    }

    @Override
    public final void openEvent(String key, String value) {
        handler.obtainMessage(MSG_OPEN_RECORD, RecordItem.createTimed(key, value, System
                .currentTimeMillis())).sendToTarget();
    }

    @Override
    public final void closeEvent(String key, String value) {
        handler.obtainMessage(MSG_CLOSE_RECORD, RecordItem.createTimed(key, value, System
                .currentTimeMillis())).sendToTarget();
    }

    @Override
    public final void openPage(String key) {
        // All pages use the key "page", with the page name as the value.
        handler.obtainMessage(MSG_OPEN_RECORD,
                RecordItem.createTimed(PAGE_TYPE, key, System.currentTimeMillis())).sendToTarget();
    }

    @Override
    public final void closePage(String key) {
        handler.obtainMessage(MSG_CLOSE_RECORD,
                RecordItem.createTimed(PAGE_TYPE, key, System.currentTimeMillis())).sendToTarget();
    }

    @Override
    public final void sendEvent(String key, String value) {
        handler.obtainMessage(MSG_SEND_EVENT,
                RecordItem.create(key, value)).sendToTarget();

    }

    @Override
    public final void sendRaw(String json) {
        handler.obtainMessage(MSG_RAW, json).sendToTarget();
    }

    @Override
    public final void onAction(String action) {
        // 事件来自 broadcast
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Repeated connectivity broadcasts within 100 ms collapse into one handling.
            if (handler.hasMessages(MSG_CONNECTIVITY)) {
                handler.removeMessages(MSG_CONNECTIVITY);
            }
            handler.sendEmptyMessageDelayed(MSG_CONNECTIVITY, 100);
        } else {
            // Any other broadcast action is recorded as an event of that type.
            handler.obtainMessage(MSG_SEND_EVENT,
                    RecordItem.forType(action)).sendToTarget();
        }
    }

    @Override
    public final void flushOpen() {
        // Removing any queued flush first leaves at most one pending flush, and it runs at once.
        if (handler.hasMessages(MSG_FLUSH_OPEN)) {
            handler.removeMessages(MSG_FLUSH_OPEN);
        }
        handler.obtainMessage(MSG_FLUSH_OPEN).sendToTarget();
    }

    @Override
    public final void ensureHeartbeat() {
        // The heartbeat is started only when none is pending, so repeated calls never create a
        // second loop.
        if (!handler.hasMessages(MSG_HEARTBEAT)) {
            handler.sendEmptyMessage(MSG_HEARTBEAT);
        }
    }

    @Override
    public final void reportBaseData(GxBaseData gxBaseData) {
        handler.obtainMessage(MSG_BASE_DATA, gxBaseData).sendToTarget();
    }
}
