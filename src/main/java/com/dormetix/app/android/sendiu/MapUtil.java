/*
 * Turns a bridge map into plain Java collections at every depth. toHashMap converts the first
 * level, then toObject walks each value, so any ReadableMap or ReadableArray still inside becomes
 * a Java map or list before JSONObject reads it.
 */
package com.dormetix.app.android.sendiu;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Converts maps from JavaScript into plain Java maps and JSON; nested maps and arrays are kept.
 */
public class MapUtil {

  public static Map<String, Object> toMap(ReadableMap readableMap) {
    Map<String, Object> map = readableMap.toHashMap();
    map.replaceAll((key, value) -> toObject(value));
    return map;
  }

  public static JSONObject toJSONObject(ReadableMap readableMap) {
    return new JSONObject(toMap(readableMap));
  }

  private static Object toObject(Object value) {
    if (value instanceof ReadableMap) {
      return toMap((ReadableMap) value);
    }
    if (value instanceof ReadableArray) {
      List<Object> list = ((ReadableArray) value).toArrayList();
      // Recursing through the method reference converts arrays inside arrays too; strings,
      // numbers, booleans and null fall through to the return below unchanged.
      list.replaceAll(MapUtil::toObject);
      return list;
    }
    return value;
  }
}
