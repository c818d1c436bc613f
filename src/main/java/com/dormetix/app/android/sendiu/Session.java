package com.dormetix.app.android.sendiu;

/**
 * The session that getSession resolves, as Gson fills it: the proxy's URL and port, its
 * credentials, and the sessionid sent with each request.
 */
public class Session {
  private String URL;
  private int port;
  private String username;
  private String password;
  private String sessionid;

  public String getURL() {
    return URL;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getSessionid() {
    return sessionid;
  }
}
