/*
 * Stand-in for Box.com's API server, which can't be reached here: a small replacement that does
 * the real work for the calls the Box Java SDK v2 makes for BoxFS (OAuth token refresh, file and
 * folder info, folder paging, download, upload, create folder, delete file), in Box's JSON shapes.
 * It serves a folder tree from disk as Box items, the folder itself being folder id 0, and keeps
 * its changes in memory. JDK only.
 *
 * Run: java stubs/BoxServer.java PORT FOLDER API_KEY API_SECRET REFRESH_TOKEN
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class BoxServer {
  /** Entries a folder's own item_collection holds; the rest is paged through the items call. */
  private static final int FIRST_PAGE = 100;
  private static final int MAX_LIMIT = 1000;

  /** A Box file or folder. */
  private static final class Item {
    final String id, name, parent, owner, group;
    final boolean folder;
    final long created, modified;
    byte[] content;

    Item(String id, String name, String parent, boolean folder, String owner, String group,
        long created, long modified) {
      this.id = id;
      this.name = name;
      this.parent = parent;
      this.folder = folder;
      this.owner = owner;
      this.group = group;
      this.created = created;
      this.modified = modified;
    }
  }

  /** An error answered in Box's error JSON. */
  private static final class BoxError extends RuntimeException {
    final int status;
    final String code;

    BoxError(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private final Map<String, Item> items = new LinkedHashMap<>();
  private final String apiKey, apiSecret;
  private String refreshToken, accessToken;
  private int nextId = 1;
  private final HttpServer server;

  public BoxServer(int port, Path folder, String apiKey, String apiSecret, String refreshToken)
      throws IOException {
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    this.refreshToken = refreshToken;
    load(folder, "0", null, "All Files");
    // Sends headers and body without waiting on delayed ACKs, which cost 40 ms a reused connection
    System.setProperty("sun.net.httpserver.nodelay", "true");
    this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    this.server.createContext("/", this::handle);
    this.server.start();
  }

  public static void main(String[] args) throws IOException {
    BoxServer s = new BoxServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args[4]);
    System.out.println("Box API replacement serving " + args[1] + " on http://localhost:" + s.port());
  }

  public int port() {
    return this.server.getAddress().getPort();
  }

  public void stop() {
    this.server.stop(0);
  }

  private void load(Path path, String id, String parent, String name) throws IOException {
    PosixFileAttributes a = Files.readAttributes(path, PosixFileAttributes.class);
    Item item = new Item(id, name, parent, a.isDirectory(), a.owner().getName(), a.group().getName(),
        a.creationTime().toMillis(), a.lastModifiedTime().toMillis());
    this.items.put(id, item);
    if (!item.folder) {
      item.content = Files.readAllBytes(path);
      return;
    }
    try (Stream<Path> children = Files.list(path)) {
      for (Path child : children.sorted().toList())
        load(child, String.valueOf(this.nextId++), id, child.getFileName().toString());
    }
  }

  private void handle(HttpExchange x) throws IOException {
    byte[] body = x.getRequestBody().readAllBytes();
    // Box serves uploads from a separate upload host; this stub answers every route, uploads
    // included, on one port, after stripping the /2.0 prefix with or without /api.
    String rest = x.getRequestURI().getPath().replaceFirst("^(/api)?/2\\.0", "");
    String route = x.getRequestMethod() + " " + rest.replaceAll("/\\d+", "/#");
    Matcher idMatch = Pattern.compile("/(\\d+)").matcher(rest);
    String id = idMatch.find() ? idMatch.group(1) : null;
    // Box returns only the fields named in a request's fields query parameter; this stub ignores
    // that parameter and always sends the same full set for a file or folder.
    Map<String, String> query = form(x.getRequestURI().getRawQuery());
    try {
      if (route.equals("POST /oauth2/token")) {
        refresh(x, form(new String(body, StandardCharsets.UTF_8)));
        return;
      }
      if (null == this.accessToken
          || !("Bearer " + this.accessToken).equals(x.getRequestHeaders().getFirst("Authorization"))) {
        x.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\"");
        send(x, 401, new byte[0]);
        return;
      }
      switch (route) {
        case "GET /files/#" -> json(x, 200, describe(item(id, false)));
        case "GET /files/#/content" -> send(x, 200, item(id, false).content);
        case "DELETE /files/#" -> {
          // Box moves a deleted file to the trash, from which it can be restored; this stub drops
          // the item from memory for good.
          this.items.remove(item(id, false).id);
          send(x, 204, new byte[0]);
        }
        case "GET /folders/#" -> json(x, 200, describe(item(id, true)));
        case "GET /folders/#/items" -> json(x, 200, page(item(id, true),
            Integer.parseInt(query.getOrDefault("offset", "0")),
            Math.min(MAX_LIMIT, Integer.parseInt(query.getOrDefault("limit", "100")))));
        case "POST /folders" -> {
          String json = new String(body, StandardCharsets.UTF_8);
          json(x, 201, describe(create(jsonString(json, "id"), jsonString(json, "name"), null)));
        }
        case "POST /files/content" -> {
          Map<String, byte[]> parts = multipart(x, body);
          Item file = create(new String(parts.get("parent_id"), StandardCharsets.UTF_8),
              jsonString(new String(parts.get("metadata"), StandardCharsets.UTF_8), "name"), parts.get("filename"));
          json(x, 201, "{\"total_count\":1,\"entries\":[" + describe(file) + "]}");
        }
        default -> throw new BoxError(404, "not_found", "Not Found");
      }
    }
    catch (BoxError e) {
      json(x, e.status, "{\"type\":\"error\",\"status\":" + e.status + ",\"code\":" + q(e.code)
          + ",\"message\":" + q(e.getMessage()) + "}");
    }
  }

  /** OAuth refresh: the refresh token is used once, and a new access token replaces the old. */
  private void refresh(HttpExchange x, Map<String, String> f) throws IOException {
    if (!"refresh_token".equals(f.get("grant_type")) || !this.apiKey.equals(f.get("client_id"))
        || !this.apiSecret.equals(f.get("client_secret")) || !this.refreshToken.equals(f.get("refresh_token"))) {
      json(x, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid client or refresh token\"}");
      return;
    }
    // Box access tokens expire after about an hour, as expires_in says; this stub never expires
    // one, and a token stays valid here until the next refresh replaces it.
    this.accessToken = UUID.randomUUID().toString();
    this.refreshToken = UUID.randomUUID().toString();
    json(x, 200, "{\"access_token\":" + q(this.accessToken) + ",\"expires_in\":3600,"
        + "\"token_type\":\"bearer\",\"refresh_token\":" + q(this.refreshToken) + "}");
  }

  private Item item(String id, boolean folder) {
    Item item = this.items.get(id);
    if (null == item || item.folder != folder)
      throw new BoxError(404, "not_found", "Not Found");
    return item;
  }

  /** A new folder, or a file when content is given, owned as the served folder is. */
  private Item create(String parentId, String name, byte[] content) {
    Item parent = item(parentId, true);
    for (Item child : children(parent))
      if (child.name.equals(name))
        throw new BoxError(409, "item_name_in_use", "Item with the same name already exists");
    long now = System.currentTimeMillis();
    Item root = this.items.get("0");
    Item item = new Item(String.valueOf(this.nextId++), name, parentId, null == content, root.owner,
        root.group, now, now);
    item.content = content;
    this.items.put(item.id, item);
    return item;
  }

  private List<Item> children(Item folder) {
    return this.items.values().stream().filter(i -> folder.id.equals(i.parent)).toList();
  }

  private long size(Item item) {
    return item.folder ? children(item).stream().mapToLong(this::size).sum() : item.content.length;
  }

  private static String mini(Item i) {
    return "{\"type\":\"" + (i.folder ? "folder" : "file") + "\",\"id\":" + q(i.id) + ",\"name\":" + q(i.name) + "}";
  }

  private String describe(Item i) {
    List<String> path = new ArrayList<>();
    for (Item p = this.items.get(i.parent); null != p; p = this.items.get(p.parent))
      path.add(0, mini(p));
    return mini(i).replaceFirst("}$", "") + ",\"size\":" + size(i) + ",\"created_at\":" + q(date(i.created))
        + ",\"modified_at\":" + q(date(i.modified)) + ",\"owned_by\":{\"type\":\"user\",\"login\":"
        + q(i.owner) + ",\"role\":" + q(i.group) + "},\"path_collection\":{\"total_count\":" + path.size()
        + ",\"entries\":[" + String.join(",", path) + "]}"
        + (i.folder ? ",\"item_collection\":" + page(i, 0, FIRST_PAGE) : "") + "}";
  }

  private String page(Item folder, int offset, int limit) {
    List<Item> all = children(folder);
    List<String> entries = all.stream().skip(offset).limit(limit).map(BoxServer::mini).toList();
    return "{\"total_count\":" + all.size() + ",\"entries\":[" + String.join(",", entries)
        + "],\"offset\":" + offset + ",\"limit\":" + limit + "}";
  }

  private static String date(long millis) {
    return Instant.ofEpochSecond(millis / 1000).toString();
  }

  private static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }

  /** The string value of a key in a JSON text, unescaped. */
  private static String jsonString(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    if (!m.find())
      throw new BoxError(400, "bad_request", "Missing " + key);
    StringBuilder b = new StringBuilder();
    Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
    while (e.find()) {
      String c = e.group(1);
      String ch = c.length() > 1 ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
          : "bfnrt".contains(c) ? String.valueOf("\b\f\n\r\t".charAt("bfnrt".indexOf(c))) : c;
      e.appendReplacement(b, Matcher.quoteReplacement(ch));
    }
    return e.appendTail(b).toString();
  }

  private static Map<String, String> form(String s) {
    Map<String, String> f = new HashMap<>();
    for (String pair : null == s ? new String[0] : s.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2)
        f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return f;
  }

  private static Map<String, byte[]> multipart(HttpExchange x, byte[] body) {
    String type = x.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
    Map<String, byte[]> parts = new HashMap<>();
    for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
      int head = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
      if (head >= 0 && name.find() && name.start() < head)
        parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
    }
    if (!parts.containsKey("parent_id") || !parts.containsKey("metadata") || !parts.containsKey("filename"))
      throw new BoxError(400, "bad_request", "Upload needs parent_id, metadata and filename");
    return parts;
  }

  private static void json(HttpExchange x, int status, String json) throws IOException {
    x.getResponseHeaders().add("Content-Type", "application/json");
    send(x, status, json.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int status, byte[] bytes) throws IOException {
    x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }
}
