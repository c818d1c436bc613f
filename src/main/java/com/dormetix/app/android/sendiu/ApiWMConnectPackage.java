/*
 * Hands React Native its one native module: createNativeModules wraps the given context in a new
 * ApiWMConnectModule and returns it as the only list entry, and createViewManagers returns an
 * empty list because the package adds no views.
 */
package com.dormetix.app.android.sendiu;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package that the app lists, so that React Native creates the module.
 */
public class ApiWMConnectPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new ApiWMConnectModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
