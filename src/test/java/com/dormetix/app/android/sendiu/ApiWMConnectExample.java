/*
 * Drives the module end to end against a live gateway. It gets a token, turns it into a session,
 * then passes the session's JSON keys, the parsed fields and the image paths to get, post and
 * postMultipart at example.url. Each step reads the previous promise's value, so a rejected
 * getToken hands getSession a null token and leaves the requests an empty session map.
 */
package com.dormetix.app.android.sendiu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part: creates the module as the app does and calls each of its methods in
 * turn, printing every outcome. Run by the README's command, not by the plain test run. Inputs:
 * apiwmc.url, example.apikey, example.url, example.fields (name=value,...), example.images
 * (paths, comma-separated) and, optionally, example.sim (a SIM operator such as 21407).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiWMConnectExample {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String sim = System.getProperty("example.sim");
    // Without example.sim, the shadow telephony keeps its defaults and READ_PHONE_STATE is never
    // granted.
    if (sim != null) {
      shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
      shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(sim);
    }
    // The module comes from the package, as React Native gets it, and get(0) relies on the package
    // listing only that one module.
    ApiWMConnectModule module = (ApiWMConnectModule) new ApiWMConnectPackage()
        .createNativeModules(new ReactApplicationContext(app)).get(0);
    System.out.println("getName: " + module.getName() + ", getConstants: " + module.getConstants());

    RecordingPromise token = call("getToken");
    module.getToken(System.getProperty("example.apikey"), token);
    RecordingPromise session = call("getSession");
    module.getSession((String) token.value, session);

    List<Object> pairs = new ArrayList<>();
    // The session JSON is flattened into alternating key and value entries for JavaOnlyMap.of, in
    // the order keys() yields them; {"sessionid":"s1","port":8080} gives sessionid, s1, port,
    // 8080.
    if (session.value != null) {
      JSONObject json = new JSONObject((String) session.value);
      json.keys().forEachRemaining(key -> {
        pairs.add(key);
        pairs.add(json.opt(key));
      });
    }
    JavaOnlyMap sessionKeys = JavaOnlyMap.of(pairs.toArray());
    JavaOnlyMap fields = new JavaOnlyMap();
    // An unset example.fields splits into one empty string, which gives one field with an empty
    // name and value; "a=1,b" gives a="1" and b="".
    for (String field : System.getProperty("example.fields", "").split(",")) {
      String[] nameValue = field.split("=", 2);
      fields.putString(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
    }
    JavaOnlyArray images = new JavaOnlyArray();
    for (String path : System.getProperty("example.images", "").split(",")) {
      // Each path gets the file: scheme, so /tmp/x.png becomes file:/tmp/x.png; an unset
      // example.images likewise yields one entry, plain file:.
      images.pushMap(JavaOnlyMap.of("uri", "file:" + path));
    }
    String url = System.getProperty("example.url");
    module.get(url, sessionKeys, new JavaOnlyMap(), fields, call("get"));
    module.post(url, sessionKeys, new JavaOnlyMap(), fields, call("post"));
    module.postMultipart(url, sessionKeys, new JavaOnlyMap(), fields, images, call("postMultipart"));
  }

  private static RecordingPromise call(String name) {
    RecordingPromise promise = new RecordingPromise();
    promise.name = name + ": ";
    return promise;
  }
}
