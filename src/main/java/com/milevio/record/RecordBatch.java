/*
 * Holds one batch as a map from type to content, so a second record of the same type replaces the
 * first.
 */
package com.milevio.record;

import java.util.HashMap;

/** 同一批次的记录：键为类型，值为内容 */
public final class RecordBatch {
    final HashMap<String, String> values = new HashMap<String, String>();
}
