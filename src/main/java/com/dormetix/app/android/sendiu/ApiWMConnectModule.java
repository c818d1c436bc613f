/*
 * Gives React Native, under the name "ApiWMConnect", promise-based network calls that run through
 * a gateway. getToken trades an API key for a token. getSession sends that token, together with
 * SIM, device and network details, to get session data. get, post and postMultipart then send
 * requests to any URL through an authenticated HTTP proxy described by a session map, and
 * setupClient builds a new OkHttpClient from that map on every call. The device fields are static
 * and shared; getSession refills them through getInfoSim and setDetailDevice just before it posts
 * them.
 */
package com.dormetix.app.android.sendiu;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dynatrace.android.callback.OkCallback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaredrummler.android.device.DeviceName;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiWMConnectModule extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "ApiWMConnect";
  /**
   * Set by every constructor call, so the most recently built module's context is the one
   * getSession and getFileFromBase64String use; neither can run before a module exists.
   */
  private static ReactApplicationContext reactContext = null;
  // The gateway base URL; the system property apiwmc.url points runs and tests elsewhere.
  private static final String UrlWmc = System.getProperty("apiwmc.url", "https://api.proxygate.example/v2/");
  /**
   * These codes are passed to promise.reject so JavaScript can tell host and URL failures
   * (E_HOST_ERROR) apart from failures of each kind of call; E_HTTP_ERROR carries only the status
   * code, as text, as its message.
   */
  private static final String E_HTTP_ERROR = "HttpResponseException";
  private static final String E_HOST_ERROR = "HttpHostException";
  private static final String E_TOKEN_ERROR = "E_TOKEN_ERROR";
  private static final String E_SESSION_ERROR = "E_SESSION_ERROR";
  private static final String E_REQUEST_ERROR = "E_REQUEST_ERROR";

  /**
   * Shared by every instance and every call. getSession overwrites them each time, but getInfoSim
   * leaves mcc, mnc and unique untouched when it returns early, so older values can carry over
   * into later sessions.
   */
  private static String device_name = "";
  private static String device_os = "";
  private static String appid = "";
  private static String app_Version = "";
  private static String language = "";
  private static String network_type = "";
  private static String mcc = "";
  private static String mnc = "";
  private static String unique = "";

  /**
   * Content type of the body sent by post; postMultipart sets its own part types.
   */
  public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  public ApiWMConnectModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("EXAMPLE_CONSTANT", "example");

    return constants;
  }

  @ReactMethod
  public void getToken(String apikey, Promise promise) {
    try {

      // A new client is made for each call, and its connection manager is shut down once the body
      // has been read.
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(UrlWmc + "gettoken");
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      // The status is not checked before the body is read, so error responses have their body read
      // and joined in the same way.
      HttpResponse response = httpclient.execute(httppost);
      BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      StringBuffer result = new StringBuffer();
      String line = "";
      // readLine strips line breaks, so a multi-line body comes back as one line with no
      // separators.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      httpclient.getConnectionManager().shutdown();

      Log.e("ApiWMC/getTokenCODE", "" + response.getStatusLine().getStatusCode());

      // Only 409, 412 and 503 resolve with null, so JavaScript sees "no token" rather than a
      // rejection. Any other status, for example 401, resolves with the body text as if it were a
      // token.
      if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT || response.getStatusLine().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED || response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
        promise.resolve(null);
        return;
      }

      promise.resolve(result.toString());

    } catch (HttpResponseException e) {
      promise.reject(E_HTTP_ERROR, String.valueOf(e.getStatusCode()));
    } catch (Exception e) {
      Log.e("ApiWMC/getToken", "error", e);
      promise.reject(E_TOKEN_ERROR, e);
    }
  }

  @ReactMethod
  public void getSession(String token, Promise promise) {
    try {

      HttpClient httpClient = new DefaultHttpClient();

      // The device data is gathered first, so that the defaults below fill in only what the
      // permission check, the SIM and the device id could not supply.
      getInfoSim(reactContext);
      setDetailDevice();

      // These defaults apply when the phone-state permission is missing, no SIM operator is
      // reported, or the device id is null. On a first call with the permission denied, all three
      // fields are empty and take these values.
      if (mcc == null || mcc.isEmpty()) {
        mcc = "214";
      }

      if (mnc == null || mnc.isEmpty()) {
        mnc = "07";
      }

      if (unique == null || unique.isEmpty()) {
        unique = "devuser";
      }

      Log.e("ApiWMC/getSession", "mcc " + mcc);
      Log.e("ApiWMC/getSession", "mnc " + mnc);
      Log.e("ApiWMC/getSession", "uniqid " + unique);
      // getTransport queries the connectivity service every time, so the logged value and the
      // posted value can differ if the network changes between the two calls.
      Log.e("ApiWMC/getSession", "transport " + getTransport(reactContext));
      Log.e("ApiWMC/getSession", "device_name " + device_name);
      Log.e("ApiWMC/getSession", "device_os " + device_os);
      Log.e("ApiWMC/getSession", "appid " + appid);
      Log.e("ApiWMC/getSession", "app_Version " + app_Version);
      Log.e("ApiWMC/getSession", "language " + language);
      Log.e("ApiWMC/getSession", "network_type " + network_type);

      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("token", token));
      params.add(new BasicNameValuePair("mcc", mcc));
      params.add(new BasicNameValuePair("mnc", mnc));
      params.add(new BasicNameValuePair("uniqid", unique));
      params.add(new BasicNameValuePair("transport", getTransport(reactContext)));
      params.add(new BasicNameValuePair("device_name", device_name));
      params.add(new BasicNameValuePair("device_os", device_os));
      params.add(new BasicNameValuePair("appid", appid));
      params.add(new BasicNameValuePair("app_Version", app_Version));
      params.add(new BasicNameValuePair("language", language));
      params.add(new BasicNameValuePair("network_type", network_type));

      // Sent as a form-encoded POST, and the response body is passed to JavaScript without being
      // parsed.
      HttpPost httpPost = new HttpPost(UrlWmc + "getuser");
      httpPost.setEntity(new UrlEncodedFormEntity(params));
      Log.e("ApiWMC/getSession", httpPost.getURI().toString());

      HttpResponse response = httpClient.execute(httpPost);
      BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      StringBuffer result = new StringBuffer();
      String line = "";
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      httpClient.getConnectionManager().shutdown();

      promise.resolve(result.toString());

    } catch (HttpResponseException e) {
      promise.reject(E_HTTP_ERROR, String.valueOf(e.getStatusCode()));
    } catch (Exception e) {
      Log.e("ApiWMC/getSession", "error", e);
      promise.reject(E_SESSION_ERROR, e);
    }
  }

  @ReactMethod
  public void post(String URL, ReadableMap sessionKeys, ReadableMap headers, ReadableMap body, Promise promise) {

    try {
      Gson gson = new GsonBuilder().create();
      // The session map goes through JSONObject and Gson into a Session, so its keys must match
      // the field names Session expects. The proxy URL, port and credentials, and the sessionid
      // header, are all read from that object.
      JSONObject jSession = MapUtil.toJSONObject(sessionKeys);
      String sessionString = jSession.toString();
      Session session = gson.fromJson(sessionString, Session.class);

      String json = getJSONString(body);

      OkHttpClient client = setupClient(session);

      Map<String, Object> headersMap = MapUtil.toMap(headers);

      Request.Builder builder = new Request.Builder();

      // Header entries with null values are skipped. addHeader appends, so a sessionid supplied
      // from JavaScript ends up next to the one added below, not replaced by it.
      for (Map.Entry<String, Object> entry : headersMap.entrySet()) {
        if (entry.getValue() != null)
          builder.addHeader(entry.getKey(), entry.getValue().toString());
      }

      RequestBody requestBody = RequestBody.create(JSON, json);

      // An invalid target URL makes builder.url throw IllegalArgumentException, which ends in
      // E_REQUEST_ERROR, not E_HOST_ERROR.
      builder.url(URL).addHeader("sessionid", session.getSessionid()).post(requestBody);

      Request request = builder.build();

      // Every status resolves. A 404 from the target comes back as
      // {"status":404,"response":"..."}, so JavaScript must check the status itself.
      // try-with-resources closes the response after its body has been read.
      try (Response response = OkCallback.execute(client.newCall(request))) {
        JSONObject responseObject = new JSONObject();
        responseObject.put("status", response.code());
        responseObject.put("response", response.body().string());
        promise.resolve(responseObject.toString());
      }
    } catch (HttpResponseException e) {
      promise.reject(E_HTTP_ERROR, String.valueOf(e.getStatusCode()));
    } catch (MalformedURLException e) {
      // MalformedURLException and UnknownHostException come from setupClient, when the session URL
      // cannot be parsed or its host cannot be resolved.
      promise.reject(E_HOST_ERROR, e);
    } catch (UnknownHostException e) {
      promise.reject(E_HOST_ERROR, e);
    } catch (Exception e) {
      Log.e("ApiWMC/post", "error", e);
      promise.reject(E_REQUEST_ERROR, e);
    }

  }

  @ReactMethod
  public void postMultipart(String URL, ReadableMap sessionKeys, ReadableMap headers, ReadableMap body,
      ReadableArray images, Promise promise) {

    try {
      Gson gson = new GsonBuilder().create();
      JSONObject jSession = MapUtil.toJSONObject(sessionKeys);
      String sessionString = jSession.toString();
      Session session = gson.fromJson(sessionString, Session.class);

      String json = getJSONString(body);

      OkHttpClient client = setupClient(session);

      Map<String, Object> headersMap = MapUtil.toMap(headers);

      Request.Builder builder = new Request.Builder();

      for (Map.Entry<String, Object> entry : headersMap.entrySet()) {
        if (entry.getValue() != null)
          builder.addHeader(entry.getKey(), entry.getValue().toString());
      }

      // The form carries one "body" part with the JSON string from getJSONString, plus one "image"
      // part for each entry in the array.
      MultipartBody.Builder multipart = new MultipartBody.Builder();
      multipart.setType(MultipartBody.FORM);
      multipart.addFormDataPart("body", json);

      for (int i = 0; i < images.size(); i++) {
        String filename = images.getMap(i).getString("uri").replace("file:", "");
        File imagefile = new File(filename);
        // The file is read only when the request is written, so a missing file shows up as an
        // IOException during sending and becomes E_REQUEST_ERROR.
        multipart.addFormDataPart("image", imagefile.getName(),
            RequestBody.create(MediaType.parse("application/octet-stream"), imagefile));
      }

      builder.url(URL).addHeader("sessionid", session.getSessionid()).post(multipart.build());

      Request request = builder.build();

      try (Response response = OkCallback.execute(client.newCall(request))) {
        JSONObject responseObject = new JSONObject();
        responseObject.put("status", response.code());
        responseObject.put("response", response.body().string());
        promise.resolve(responseObject.toString());
      }
    } catch (HttpResponseException e) {
      promise.reject(E_HTTP_ERROR, String.valueOf(e.getStatusCode()));
    } catch (MalformedURLException e) {
      promise.reject(E_HOST_ERROR, e);
    } catch (UnknownHostException e) {
      promise.reject(E_HOST_ERROR, e);
    } catch (Exception e) {
      // Failures here are logged under the same tag as post.
      Log.e("ApiWMC/post", "error", e);
      promise.reject(E_REQUEST_ERROR, e);
    }

  }

  /**
   * Writes the decoded bytes to a new temp file in the app cache directory; the name starts with
   * "image" and gets the default suffix. It returns null if the file cannot be opened or written.
   * Base64 input that cannot be decoded throws out of the method.
   */
  private File getFileFromBase64String(String base64String) throws IOException {
    byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
    File outputFile = File.createTempFile("image", null, reactContext.getCacheDir());
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(outputFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }

    BufferedOutputStream bos = new BufferedOutputStream(fos);

    try {
      bos.write(bytes);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return outputFile;
  }

  /**
   * Every value is stored as its toString(), so numbers and booleans reach the server as JSON
   * strings. Null values are left out, and a null map gives "{}".
   */
  private String getJSONString(ReadableMap readableMap) {
    JSONObject jsonObject = new JSONObject();

    if (readableMap != null) {
      for (Map.Entry<String, Object> entry : MapUtil.toMap(readableMap).entrySet()) {
        try {
          if (entry.getValue() != null)
            jsonObject.put(entry.getKey(), entry.getValue().toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return jsonObject.toString();
  }

  @ReactMethod
  public void get(String URL, ReadableMap sessionKeys, ReadableMap headers, ReadableMap req_params, Promise promise) {

    try {
      Gson gson = new GsonBuilder().create();
      JSONObject jSession = MapUtil.toJSONObject(sessionKeys);
      String sessionString = jSession.toString();
      Session session = gson.fromJson(sessionString, Session.class);

      OkHttpClient client = setupClient(session);

      List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

      // URIBuilder parses the URL up front, so a malformed URL fails here with URISyntaxException
      // and ends in E_REQUEST_ERROR.
      URIBuilder uriBuilder = new URIBuilder(URL);

      if (req_params != null) {
        Map<String, Object> paramsMap = MapUtil.toMap(req_params);

        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
          if (entry.getValue() != null)
            queryParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
        }

        uriBuilder.addParameters(queryParams);
      }

      URI uri = uriBuilder.build();

      Map<String, Object> headersMap = MapUtil.toMap(headers);

      Request.Builder builder = new Request.Builder();

      for (Map.Entry<String, Object> entry : headersMap.entrySet()) {
        if (entry.getValue() != null)
          builder.addHeader(entry.getKey(), entry.getValue().toString());
      }

      // uri.toURL() throws MalformedURLException for schemes java.net.URL cannot handle; the catch
      // below turns that into E_HOST_ERROR.
      builder.url(uri.toURL()).addHeader("sessionid", session.getSessionid()).get();

      Request request = builder.build();

      try (Response response = OkCallback.execute(client.newCall(request))) {
        JSONObject responseObject = new JSONObject();
        responseObject.put("status", response.code());
        responseObject.put("response", response.body().string());
        promise.resolve(responseObject.toString());
      }
    } catch (HttpResponseException e) {
      promise.reject(E_HTTP_ERROR, String.valueOf(e.getStatusCode()));
    } catch (MalformedURLException e) {
      promise.reject(E_HOST_ERROR, e);
    } catch (UnknownHostException e) {
      promise.reject(E_HOST_ERROR, e);
    } catch (Exception e) {
      Log.e("ApiWMC/get", "error", e);
      promise.reject(E_REQUEST_ERROR, e);
    }
  }

  private OkHttpClient setupClient(Session session) throws MalformedURLException, UnknownHostException {
    // Only the host of the session URL is used; its scheme and path are ignored. The name is
    // looked up here, on the calling thread, and a failed lookup throws UnknownHostException back
    // to the caller.
    InetAddress inetAddress = InetAddress.getByName(new URL(session.getURL()).getHost());

    // The proxy address is built unresolved from the IP text already obtained, so OkHttp gets the
    // literal address rather than the host name.
    Proxy proxy = new Proxy(Proxy.Type.HTTP,
        InetSocketAddress.createUnresolved(inetAddress.getHostAddress(), session.getPort()));

    return new OkHttpClient.Builder().proxy(proxy)
        .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1, Protocol.SPDY_3))
        .proxyAuthenticator(new Authenticator() {
          @Override
          public Request authenticate(Route route, Response response) throws IOException {
            String credential = Credentials.basic(session.getUsername(), session.getPassword());
            return response.request().newBuilder().header("Proxy-Authorization", credential).build();
          }
        }).connectTimeout(30, TimeUnit.SECONDS)
        .addNetworkInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            return chain.proceed(request.newBuilder().header("Accept", "application/json")
                .header("Connection", "close").method(request.method(), request.body()).build());
          }
        }).readTimeout(30, TimeUnit.SECONDS).build();
  }

  private void getInfoSim(Context context) {

    // Without READ_PHONE_STATE the method returns at once, leaving network_type as well as the SIM
    // fields unchanged.
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String networkOperator = telephonyManager.getSimOperator();
    // getDeviceId may return null; getSession then substitutes "devuser". Android 10 and later give
    // ordinary apps no device id (the call throws), so there unique keeps its value.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      unique = telephonyManager.getDeviceId();
    }

    if (!TextUtils.isEmpty(networkOperator)) {
      // The first three characters of the SIM operator code become mcc and the rest mnc, so
      // "12345" gives mcc "123" and mnc "45". A non-empty code shorter than three characters
      // throws, and getSession rejects with E_SESSION_ERROR.
      mcc = networkOperator.substring(0, 3);
      mnc = networkOperator.substring(3);
    }

    // network_type is refreshed only on this path, once the permission has been granted.
    network_type = Utils.getNetwork(context);

  }

  /**
   * Returns "wifi" or "mobile", and "wifi" when no active network is found. Before Android M,
   * "wifi" needs a connected Wi-Fi network, and any other active network, even a disconnected one,
   * gives "mobile".
   */
  private String getTransport(Context context) {
    String activeNetwork = "wifi";
    final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (manager != null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
          if (activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            activeNetwork = "wifi";
          } else {
            activeNetwork = "mobile";
          }
        }
      } else {
        Network net = manager.getActiveNetwork();
        if (net != null) {
          NetworkCapabilities nwc = manager.getNetworkCapabilities(net);
          // From Android M on, any active network without a Wi-Fi transport, such as Ethernet, is
          // reported as "mobile".
          if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            activeNetwork = "wifi";
          } else {
            activeNetwork = "mobile";
          }
        }
      }
    }

    return activeNetwork;

  }

  /**
   * The app id and version are fixed strings, not read from the installed package, so they must be
   * updated by hand. language is the bare language code of the default locale, such as "en".
   */
  private void setDetailDevice() {
    device_name = DeviceName.getDeviceName();
    device_os = Utils.currentVersion();
    appid = "com.dormetix.app.android";
    app_Version = "4.8.10";
    language = Locale.getDefault().getLanguage();
  }

}
