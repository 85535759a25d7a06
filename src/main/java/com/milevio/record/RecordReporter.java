/*
 * Lists the calls the analytics side accepts: lifecycle hooks, open/close pairs for keys, events
 * and pages, one-shot sends, flushing and heartbeat control.
 */
package com.milevio.record;

import gamexun.sdk.record.GxBaseData;

/** 统计 SDK 对外的调用 */
public interface RecordReporter {
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void openKey(String key);

    void closeKey(String key);

    void openEvent(String key, String value);

    void closeEvent(String key, String value);

    void openPage(String key);

    void closePage(String key);

    void sendEvent(String key, String value);

    void sendRaw(String json);

    void onAction(String action);

    void flushOpen();

    void ensureHeartbeat();

    void reportBaseData(GxBaseData gxBaseData);
}
