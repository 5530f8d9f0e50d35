/*
 * React Native stand-in (stubs/react-native): an array handed back to JavaScript.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
  int size();

  void pushString(String value);

  void pushMap(WritableMap value);

  ArrayList<Object> toArrayList();
}
