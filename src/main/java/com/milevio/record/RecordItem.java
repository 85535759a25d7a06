/*
 * Wraps a RecordEntry so a record can be handed between threads; the factories set type, value and
 * a start time in milliseconds.
 */
package com.milevio.record;

import gamexun.sdk.record.RecordEntry;

/** 在调用线程与统计线程之间传递一条记录 */
public final class RecordItem {
    public RecordEntry entry;

    public static RecordItem create(String type, String value) {
        return createTimed(type, value, System.currentTimeMillis());
    }

    public static RecordItem createTimed(String type, String value, long millis) {
        RecordItem item = new RecordItem();
        item.entry = new RecordEntry(type);
        item.entry.setValue(value);
        item.entry.setStart(millis);
        return item;
    }

    /**
     * Uses "" rather than null as the value, and RecordEntry.equals treats those as different
     * records.
     */
    public static RecordItem forType(String type) {
        return create(type, "");
    }

    /**
     * After recycle, toString throws NullPointerException because entry is null.
     */
    public void recycle() {
        entry = null;
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
