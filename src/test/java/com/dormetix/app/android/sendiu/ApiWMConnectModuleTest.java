/*
 * Tests the module under Robolectric against two MockWebServers. One is a static gateway whose
 * /v2/ URL is published through apiwmc.url before any module exists. The other is a per-test proxy
 * whose port the fake session names. Each test queues canned responses and calls one module method
 * with a RecordingPromise. It then checks both the settled outcome and the request the server
 * recorded.
 */
package com.dormetix.app.android.sendiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiWMConnectModuleTest {
  /** Plays the gateway; the module reads its base URL once, so one server serves every test. */
  private static final MockWebServer gateway = new MockWebServer();
  /**
   * A fresh proxy for each test, started in setUp and shut down in tearDown, so queued responses
   * and recorded requests never carry over between tests.
   */
  private final MockWebServer proxy = new MockWebServer();
  private Application app;
  private List<NativeModule> modules;
  private ApiWMConnectModule module;
  /**
   * Serves a test's first call; a test that needs a second outcome makes another, since only the
   * first one is kept.
   */
  private final RecordingPromise promise = new RecordingPromise();

  @BeforeClass
  public static void startGateway() throws Exception {
    gateway.start();
    System.setProperty("apiwmc.url", gateway.url("/v2/").toString());
  }

  @Before
  public void setUp() throws Exception {
    // The module keeps the device fields in statics: clear them, so no test rests on another.
    for (Field field : ApiWMConnectModule.class.getDeclaredFields()) {
      // Only non-final static Strings are reset, and to "" rather than null; calling set on a
      // static final field would throw IllegalAccessException.
      if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == String.class) {
        field.setAccessible(true);
        field.set(null, "");
      }
    }
    app = RuntimeEnvironment.getApplication();
    modules = new ApiWMConnectPackage().createNativeModules(new ReactApplicationContext(app));
    module = (ApiWMConnectModule) modules.get(0);
    proxy.start();
  }

  @After
  public void tearDown() throws Exception {
    proxy.shutdown();
  }

  private JavaOnlyMap session() {
    // The port is boxed as a double, the type JavaScript numbers take on the bridge; u1, p1 and s1
    // are what the proxy tests look for in Proxy-Authorization and the sessionid header.
    return JavaOnlyMap.of("URL", "http://localhost/", "port", (double) proxy.getPort(), "username", "u1",
        "password", "p1", "sessionid", "s1");
  }

  @Test
  public void registersAsApiWMConnectWithItsConstant() {
    assertEquals(1, modules.size());
    assertTrue(new ApiWMConnectPackage().createViewManagers(new ReactApplicationContext(app)).isEmpty());
    assertEquals("ApiWMConnect", module.getName());
    assertEquals("example", module.getConstants().get("EXAMPLE_CONSTANT"));
  }

  @Test
  public void getTokenResolvesTheBodyAndNullOnARefusal() throws Exception {
    gateway.enqueue(new MockResponse().setBody("tok-1"));
    module.getToken("key 1", promise);
    assertEquals("tok-1", promise.value);
    RecordedRequest request = gateway.takeRequest();
    assertEquals("/v2/gettoken", request.getPath());
    // The form encoding turns the space in "key 1" into +.
    assertEquals("apikey=key+1", request.getBody().readUtf8());

    RecordingPromise refused = new RecordingPromise();
    // A 412 must still resolve, with null, rather than reject; the settled check tells that apart
    // from a promise never called.
    gateway.enqueue(new MockResponse().setResponseCode(412).setBody("no"));
    module.getToken("bad", refused);
    gateway.takeRequest();
    assertTrue(refused.settled);
    assertNull(refused.value);
  }

  @Test
  public void getTokenRejectsWhenTheCallFails() throws Exception {
    // Dropping the connection makes the call itself fail, and that is the case expected to reject
    // with E_TOKEN_ERROR.
    gateway.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
    module.getToken("key", promise);
    gateway.takeRequest();
    assertEquals("E_TOKEN_ERROR", promise.code);
  }

  @Test
  public void getSessionSendsTheSimAndDeviceFields() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The operator 310260 is expected to split into a three-digit mcc, 310, and the rest as mnc,
    // 260.
    shadowOf(telephony).setSimOperator("310260");
    shadowOf(telephony).setDeviceId("imei-1");
    // NETWORK_TYPE_LTE is 13, which should end the form as network_type=13.
    shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    gateway.enqueue(new MockResponse().setBody("{\"sessionid\":\"s1\"}"));
    module.getSession("tok-1", promise);
    assertEquals("{\"sessionid\":\"s1\"}", promise.value);
    RecordedRequest request = gateway.takeRequest();
    assertEquals("/v2/getuser", request.getPath());
    String form = request.getBody().readUtf8();
    // Android 15 gives the app no device id, so the fallback goes in its place.
    assertTrue(form, form.startsWith("token=tok-1&mcc=310&mnc=260&uniqid=devuser&transport="));
    // device_os is expected to match Build.VERSION.RELEASE under the SDK that Robolectric runs.
    assertTrue(form, form.contains("&device_os=15&appid=com.dormetix.app.android&app_Version=4.8.10&"));
    assertTrue(form, form.endsWith("&network_type=13"));
  }

  @Test
  public void getSessionFallsBackWithoutThePermission() throws Exception {
    gateway.enqueue(new MockResponse().setBody("{}"));
    module.getSession("tok-2", promise);
    assertEquals("{}", promise.value);
    String form = gateway.takeRequest().getBody().readUtf8();
    // With no permission granted, the expected mcc and mnc are 214 and 07, and network_type is
    // left empty instead of a number.
    assertTrue(form, form.startsWith("token=tok-2&mcc=214&mnc=07&uniqid=devuser&"));
    assertTrue(form, form.endsWith("&network_type="));
  }

  @Test
  public void getGoesThroughTheProxyAndAnswersItsChallenge() throws Exception {
    // The first answer is a 407 challenge, so the proxy should see two requests: the bare attempt
    // and a retry carrying credentials.
    proxy.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"gw\""));
    proxy.enqueue(new MockResponse().setBody("found"));
    // The null-valued skip must be dropped, and q is expected after the URL's own page=2, with its
    // space encoded as +.
    JavaOnlyMap params = JavaOnlyMap.of("q", "a b", "skip", null);
    module.get("http://target.example/items?page=2", session(), JavaOnlyMap.of("X-App", "1"), params, promise);

    JSONObject result = new JSONObject((String) promise.value);
    assertEquals(200, result.getInt("status"));
    assertEquals("found", result.getString("response"));
    RecordedRequest challenged = proxy.takeRequest();
    // Credentials go out only in answer to the challenge, not on the first attempt.
    assertNull(challenged.getHeader("Proxy-Authorization"));
    RecordedRequest request = proxy.takeRequest();
    // Absolute-form request line: the whole target URL goes to the proxy, as HTTP proxying
    // requires.
    assertEquals("GET http://target.example/items?page=2&q=a+b HTTP/1.1", request.getRequestLine());
    assertEquals(Credentials.basic("u1", "p1"), request.getHeader("Proxy-Authorization"));
    assertEquals("s1", request.getHeader("sessionid"));
    assertEquals("1", request.getHeader("X-App"));
  }

  @Test
  public void postSendsEveryValueAsAJsonStringAndResolvesAnErrorStatus() throws Exception {
    // A 500 still resolves, with the status and body inside the JSON string rather than as a
    // rejection.
    proxy.enqueue(new MockResponse().setResponseCode(500).setBody("failed"));
    module.post("http://target.example/orders", session(), JavaOnlyMap.of("Accept", "text/plain"),
        JavaOnlyMap.of("name", "Ana", "paid", true), promise);

    JSONObject result = new JSONObject((String) promise.value);
    assertEquals(500, result.getInt("status"));
    assertEquals("failed", result.getString("response"));
    RecordedRequest request = proxy.takeRequest();
    assertEquals("POST http://target.example/orders HTTP/1.1", request.getRequestLine());
    // The caller's Accept of text/plain is expected to be replaced by application/json.
    assertEquals("application/json", request.getHeader("Accept"));
    assertEquals("s1", request.getHeader("sessionid"));
    JSONObject body = new JSONObject(request.getBody().readUtf8());
    assertEquals("Ana", body.get("name"));
    // paid arrives as the string "true", not as a JSON boolean.
    assertEquals("true", body.get("paid"));
  }

  @Test
  public void postMultipartSendsTheBodyFieldAndOneImagePartPerFile() throws Exception {
    File first = File.createTempFile("first", ".png");
    File second = File.createTempFile("second", ".jpg");
    Files.write(first.toPath(), "AAA".getBytes());
    Files.write(second.toPath(), "BBB".getBytes());
    proxy.enqueue(new MockResponse().setBody("stored"));
    JavaOnlyArray images = JavaOnlyArray.of(JavaOnlyMap.of("uri", "file:" + first.getPath()),
        JavaOnlyMap.of("uri", "file:" + second.getPath()));
    module.postMultipart("http://target.example/upload", session(), new JavaOnlyMap(), JavaOnlyMap.of("title", "t"),
        images, promise);

    assertEquals("stored", new JSONObject((String) promise.value).getString("response"));
    String body = proxy.takeRequest().getBody().readUtf8();
    // The fields go as JSON in one part named body; Content-Length 13 is the length of
    // {"title":"t"}.
    assertTrue(body, body.contains("name=\"body\"\r\nContent-Length: 13\r\n\r\n{\"title\":\"t\"}\r\n"));
    // Each file gets its own part named image, carrying its temp file name.
    assertTrue(body, body.contains("name=\"image\"; filename=\"" + first.getName() + "\""));
    assertTrue(body, body.contains("name=\"image\"; filename=\"" + second.getName() + "\""));
    assertTrue(body, body.contains("\r\n\r\nAAA\r\n") && body.contains("\r\n\r\nBBB\r\n"));
  }

  @Test
  public void anUnknownProxyHostRejectsWithAHostError() {
    JavaOnlyMap session = session();
    // The .invalid domain never resolves, so the proxy host lookup fails and post is expected to
    // reject with HttpHostException.
    session.putString("URL", "http://no-such-proxy.invalid/");
    module.post("http://target.example/", session, new JavaOnlyMap(), new JavaOnlyMap(), promise);
    assertEquals("HttpHostException", promise.code);
  }
}
