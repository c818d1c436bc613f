// Stand-in for the proxy gateway at api.proxygate.example, which can't be had here. It serves
// gettoken and getuser as the module calls them, and is itself the HTTP proxy that its sessions
// name. Start it with the JDK alone: java stubs/gateway/Gateway.java PORT APIKEY...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Gateway {
  /** Headers that belong to one hop and are not passed on. */
  static final Set<String> HOP = Set.of("proxy-authorization", "proxy-connection", "connection", "keep-alive", "host",
      "content-length", "transfer-encoding");
  static final Set<String> tokens = ConcurrentHashMap.newKeySet();
  /** The live sessions: sessionid to the Basic credentials that the proxy asks for. */
  static final Map<String, String> sessions = new ConcurrentHashMap<>();
  static List<String> apikeys;
  static int port;

  public static void main(String[] args) throws IOException {
    port = Integer.parseInt(args[0]);
    apikeys = Arrays.asList(args).subList(1, args.length);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", Gateway::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Gateway at http://localhost:" + port + "/v2/, proxy on the same port");
  }

  static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      URI uri = exchange.getRequestURI();
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (uri.isAbsolute()) {
        System.out.println("proxy " + exchange.getRequestMethod() + " " + uri + " sessionid="
            + exchange.getRequestHeaders().getFirst("sessionid") + " (" + body.length + " bytes)");
        proxy(exchange, uri, body);
        return;
      }
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
        String[] nameValue = pair.split("=", 2);
        form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
      System.out.println(exchange.getRequestMethod() + " " + uri + " " + form);
      if (uri.getPath().equals("/v2/gettoken")) {
        if (!apikeys.contains(form.get("apikey"))) {
          send(exchange, 412, "unknown apikey");
          return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, token);
      } else if (uri.getPath().equals("/v2/getuser")) {
        if (!tokens.contains(form.get("token"))) {
          send(exchange, 401, "{\"error\":\"unknown token\"}");
          return;
        }
        String sessionid = UUID.randomUUID().toString();
        String username = "user-" + UUID.randomUUID();
        String password = UUID.randomUUID().toString();
        sessions.put(sessionid, username + ":" + password);
        send(exchange, 200, "{\"URL\":\"http://localhost:" + port + "/\",\"port\":" + port + ",\"username\":\""
            + username + "\",\"password\":\"" + password + "\",\"sessionid\":\"" + sessionid + "\"}");
      } else {
        send(exchange, 404, "not found");
      }
    }
  }

  /** Forwards a request in absolute form for a live session that gives its Basic credentials. */
  static void proxy(HttpExchange exchange, URI uri, byte[] body) throws IOException {
    String credentials = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("sessionid")));
    if (credentials == null) {
      send(exchange, 403, "unknown session");
      return;
    }
    String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
      exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"gateway\"");
      send(exchange, 407, "proxy authentication required");
      return;
    }
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
    connection.setRequestMethod(exchange.getRequestMethod());
    exchange.getRequestHeaders().forEach((name, values) -> {
      if (!HOP.contains(name.toLowerCase())) {
        values.forEach(value -> connection.addRequestProperty(name, value));
      }
    });
    if (body.length > 0) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body);
    }
    int status = connection.getResponseCode();
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    byte[] answer = stream == null ? new byte[0] : stream.readAllBytes();
    connection.getHeaderFields().forEach((name, values) -> {
      if (name != null && !HOP.contains(name.toLowerCase())) {
        exchange.getResponseHeaders().put(name, values);
      }
    });
    System.out.println("  answered " + status + " (" + answer.length + " bytes)");
    exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    exchange.getResponseBody().write(answer);
  }

  static void send(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    System.out.println("  answered " + status + " " + text);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
