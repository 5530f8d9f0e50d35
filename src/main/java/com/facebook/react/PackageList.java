package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

/**
 * The autolinked packages of the app's native dependencies, as React Native's Gradle plugin
 * generates it. No autolinked library ships native modules in this build; MainApplication adds the
 * app's own package.
 */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
