/*
 * React Native stand-in (stubs/react-native): makes the maps and arrays that cross to JavaScript.
 * They are plain in-memory collections of strings, numbers, booleans, nulls, maps and arrays.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new MemoryMap();
  }

  public static WritableArray createArray() {
    return new MemoryArray();
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof WritableArray) return ((WritableArray) value).toArrayList();
    return value;
  }

  private static final class MemoryMap implements WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }

    @Override
    public String getString(String name) {
      Object value = values.get(name);
      return value == null ? null : (String) value;
    }

    @Override
    public double getDouble(String name) {
      Object value = values.get(name);
      if (!(value instanceof Number)) throw new IllegalArgumentException(name + " is not a number");
      return ((Number) value).doubleValue();
    }

    @Override
    public HashMap<String, Object> toHashMap() {
      HashMap<String, Object> copy = new LinkedHashMap<>();
      values.forEach((key, value) -> copy.put(key, plain(value)));
      return copy;
    }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putLong(String key, long value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putArray(String key, WritableArray value) { values.put(key, value); }
    @Override public void putMap(String key, WritableMap value) { values.put(key, value); }
  }

  /**
   * Only strings and maps can be pushed here, while react-native's WritableArray also takes nulls,
   * booleans, numbers and nested arrays.
   */
  private static final class MemoryArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(WritableMap value) { values.add(value); }

    @Override
    public ArrayList<Object> toArrayList() {
      ArrayList<Object> copy = new ArrayList<>();
      values.forEach(value -> copy.add(plain(value)));
      return copy;
    }
  }
}
