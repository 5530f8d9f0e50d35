/*
 * React Native stand-in (stubs/react-native): the host that owns the React context and its native
 * modules, and that activities hand their lifecycle, results and intents to.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
  /** Builds the React context and the packages' native modules once. */
  void start();

  ReactContext getCurrentReactContext();

  void onHostResume(Activity activity);

  void onHostDestroy(Activity activity);

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
