/*
 * Records how a promise settled so tests can assert on it. resolve stores the value, and every
 * reject overload passes through the four-argument one, which stores code and message. Once
 * settled is set, later calls do nothing; name labels the printed line, as ApiWMConnectExample
 * uses it.
 */
package com.dormetix.app.android.sendiu;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Stands in for React Native's PromiseImpl, whose reject needs native code. Like it, only the
 * first outcome counts; each outcome is printed.
 */
public class RecordingPromise implements Promise {
  /** Printed before the outcome. */
  public String name = "";
  /**
   * Set by the first resolve or reject, so a test can tell a resolve with null apart from no call
   * at all.
   */
  public boolean settled;
  public Object value;
  public String code;
  public String message;

  @Override
  public void resolve(Object value) {
    if (!settled) {
      System.out.println(name + "resolved: " + value);
      settled = true;
      this.value = value;
    }
  }

  @Override
  public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    if (!settled) {
      System.out.println(name + "rejected: " + code + " " + message);
      settled = true;
      this.code = code;
      this.message = message;
    }
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    // With no message given, the throwable's toString is used instead, or "null" when the
    // throwable is null.
    reject(code, String.valueOf(throwable), throwable, null);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    reject(code, message, throwable, null);
  }

  @Override
  public void reject(Throwable throwable) {
    // Overloads without a code record a null code.
    reject(null, String.valueOf(throwable), throwable, null);
  }

  @Override
  public void reject(Throwable throwable, WritableMap userInfo) {
    reject(null, String.valueOf(throwable), throwable, userInfo);
  }

  @Override
  public void reject(String code, WritableMap userInfo) {
    // This overload leaves the message null.
    reject(code, null, null, userInfo);
  }

  @Override
  public void reject(String code, Throwable throwable, WritableMap userInfo) {
    reject(code, String.valueOf(throwable), throwable, userInfo);
  }

  @Override
  public void reject(String code, String message, WritableMap userInfo) {
    reject(code, message, null, userInfo);
  }

  @Override
  public void reject(String message) {
    reject(null, message, null, null);
  }
}
