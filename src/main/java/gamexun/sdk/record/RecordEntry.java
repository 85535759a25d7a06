/*
 * One analytics record, serialized by Gson by field name, so the JSON keys are type, value, start,
 * time and batchId. finish sets time to milliseconds elapsed since start, so setStart must come
 * first.
 */
package gamexun.sdk.record;

import com.google.gson.Gson;

/** 一条统计记录：start 与 time（时长）都以毫秒计 */
public final class RecordEntry {
    private String type;
    private String value;
    private long start;
    private long time;
    private int batchId;

    public RecordEntry(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setStart(long millis) {
        start = millis;
    }

    public long getStart() {
        return start;
    }

    public void setTime(long ms) {
        time = ms;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public void finish() {
        time = System.currentTimeMillis() - start;
    }

    // 类型与内容相同即为同一记录，关闭时据此找到打开的那条
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordEntry)) {
            return false;
        }
        RecordEntry e = (RecordEntry) o;
        // start, time and batchId play no part, so a fresh entry with the same type and value
        // matches the open one; type must not be null.
        return type.equals(e.type) && (value == null ? e.value == null : value.equals(e.value));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries hash alike in sets and maps.
        return type.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
