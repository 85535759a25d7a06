/*
 * Collects string pairs in a JSONObject; put returns this so calls chain, a repeated key
 * overwrites the earlier value, and toString gives the JSON text.
 */
package gamexun.sdk.record;

import org.json.JSONObject;

/** 基础数据：调用方逐项填入，每一项成为一条记录 */
public final class GxBaseData {
    private final JSONObject values = new JSONObject();

    public GxBaseData put(String key, String value) {
        try {
            values.put(key, value);
        } catch (Exception e) {
            // key 为 null 时忽略
        }
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
