/*
 * Exposes Box storage through the crawler's writable filesystem interface under the "box" scheme,
 * addressing items by Box id. Calls must follow this order: init reads settings and the refresh
 * token and builds the caches; open builds the connection manager and client, registers a
 * token-refresh listener, authenticates and probes the first start link; the file operations call
 * FSUtils.checkOpen first; close shuts the connections and clears the caches. Every item lookup
 * passes through getItem, which keeps fetched items and failed ids in bounded LRU caches.
 * getBoxPath turns a crawler path into the string passed to the Box managers.
 */
package crawler.common.filesystem.impl;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxJSONException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.WriteableFS;
import crawler.common.util.LRUCache;
import crawler.common.util.LRUSet;
import crawler.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem implementation that reads box.com files.
 */
public class BoxFS implements WriteableFS {
  private static final Logger LOG = LoggerFactory.getLogger(BoxFS.class);

  @Property(title = "Box API Key", type = Property.Type.STRING)
  public static final String API_KEY_PROP = "apiKey";

  @Property(title = "Box API Secret", type = Property.Type.SECRET)
  public static final String API_SECRET_PROP = "apiSecret";

  @Property(title = "Box OAuth Refresh Token", type = Property.Type.SECRET)
  public static final String OAUTH_REFRESH_TOKEN_PROP = "refreshToken";

  /**
   * init reads the token from this container resource when it exists, and the refresh listener
   * overwrites it with each new token.
   */
  @Property(title = "Box OAuth Refresh Token File", type = Property.Type.STRING, defaultValue = "refresh_token.txt")
  public static final String OAUTH_REFRESH_TOKEN_FILE_PROP = "refreshTokenFile";

  /**
   * When unset, open uses the default BoxConfigBuilder configuration; otherwise buildBoxConfig
   * points every endpoint at this URL.
   */
  @Property(title = "Box API URL", type = Property.Type.STRING)
  public static final String API_URL_PROP = "apiUrl";

  /**
   * Both request objects are static and are shared by every BoxFS instance.
   */
  private static final BoxDefaultRequestObject DEFAULT_FILE_REQ = new BoxDefaultRequestObject();
  private static final BoxDefaultRequestObject DEFAULT_FOLDER_REQ = new BoxDefaultRequestObject();
  static {
    // Files are fetched with these fields because getMetadata, getLastModified, getLength and read
    // use the name, dates, size, owner and path collection.
    DEFAULT_FILE_REQ.getRequestExtras().addField("name").addField("modified_at").addField("size")
        .addField("created_at").addField("owned_by").addField("path_collection");
    // Folder fetches include item_collection, which getDirectoryListing lists and getItem pages
    // through.
    DEFAULT_FOLDER_REQ.getRequestExtras().addField("item_collection");
  }

  /** Crawl Config **/
  private CrawlConfig.View config;
  private String boxApiKey;
  private String boxApiSecret;
  private String boxOAuthRefreshTokenFile;
  private String boxApiUrl;
  /**
   * open builds the BoxOAuthToken from this map; it has no refresh_token until init adds one, and
   * the refresh listener replaces it after each refresh.
   */
  private final Map<String, Object> boxOAuthParams = new HashMap<String, Object>() {
    {
      put("access_token", "null");
      put("token_type", "Bearer");
      put("expires_in", 0);
    }
  };
  /**
   * Volatile so that isOpen, which is not synchronized, sees the value set by the synchronized
   * open and close.
   */
  private volatile boolean opened;

  /** Box Client **/
  private BoxClient boxClient;
  private BoxConnectionManagerBuilder.BoxConnectionManager boxConnectionManager;

  /** Item Cache **/
  private Map<String, BoxItem> itemCache;
  /**
   * Holds ids whose lookup failed, so getItem can fail for them without contacting Box.
   */
  private Set<String> errorCache;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    this.config = config;

    // Init Config
    this.boxApiKey = this.config.getString(API_KEY_PROP);
    this.boxApiSecret = this.config.getString(API_SECRET_PROP);
    this.boxOAuthRefreshTokenFile = this.config.getString(OAUTH_REFRESH_TOKEN_FILE_PROP);
    this.boxApiUrl = this.config.getString(API_URL_PROP);
    try {
      String boxOAuthRefreshToken;
      // A token stored in the container resource takes precedence over the configured refreshToken
      // property.
      if (this.config.getContainer().resourceExists(boxOAuthRefreshTokenFile)) {
        byte[] b = this.config.getContainer().readResource(this.boxOAuthRefreshTokenFile);
        // Decoded as UTF-8, the same encoding the refresh listener uses when it writes the token.
        boxOAuthRefreshToken = new String(b, "UTF-8");
      }
      else {
        boxOAuthRefreshToken = this.config.getString(OAUTH_REFRESH_TOKEN_PROP);
      }
      boxOAuthParams.put("refresh_token", boxOAuthRefreshToken);
    }
    catch (IOException e) {
      // An IOException from either the existence check or the read aborts init.
      throw new ComponentInitException("Failed to read the OAuth refresh-token from the container",
          e);
    }

    // Init Caches
    this.itemCache = Collections.synchronizedMap(new LRUCache<>(10000));
    // Each cache holds at most 10000 entries and is wrapped so that single get, put and contains
    // calls are synchronized.
    this.errorCache = Collections.synchronizedSet(new LRUSet<>(10000));
  }

  @Override
  public synchronized void open() throws FSException {
    FSUtils.checkOpen(this, false);

    // Setup Rest Client
    this.boxConnectionManager = buildBoxConnectionManager();
    // A null apiUrl selects the library's default configuration.
    this.boxClient =
        new BoxClient(this.boxApiKey, this.boxApiSecret, null, null,
            null == this.boxApiUrl ? new BoxConfigBuilder().build() : buildBoxConfig(this.boxApiUrl),
            this.boxConnectionManager);
    // Copied into final locals so the anonymous listener below can capture them.
    final CrawlerContainer c = this.config.getContainer();
    final String tokenFile = this.boxOAuthRefreshTokenFile;
    // Saves every new refresh token to the file init reads, so a restart resumes from the latest
    // token, and to the params a later open authenticates with. A failed write is only logged and
    // does not stop the crawl.
    this.boxClient.addOAuthRefreshListener(new OAuthRefreshListener() {
      @Override
      public void onRefresh(IAuthData newAuthData) {
        boxOAuthParams.put("refresh_token", newAuthData.getRefreshToken());
        try {
          c.writeResource(tokenFile, newAuthData.getRefreshToken().getBytes("UTF-8"));
        }
        catch (IOException e) {
          LOG.error("Failed to persist the OAuth refresh-token in the container", e);
        }
      }
    });
    // By this point the params hold the refresh token from init, or the newest one saved by the
    // listener during an earlier open.
    this.boxClient.authenticate(new BoxOAuthToken(this.boxOAuthParams));

    // Ensure we can reach Box
    try {
      // Probes the first start link with mayNotExist true, so an id that is missing as both file
      // and folder still lets open succeed; any other failure aborts open with opened still false.
      // The fetched item is also cached.
      String testID = this.config.getGlobalStringArray("startLinks")[0];
      getItem(testID, true);
    }
    catch (FSException e) {
      throw new FSException("Testing access to Box failed", e);
    }

    // Done
    this.opened = true;
  }

  @Override
  public boolean isOpen() {
    return this.opened;
  }

  @Override
  public String getFileSeparator() {
    return "/";
  }

  @Override
  public String getScheme() {
    return "box";
  }

  @Override
  public void delete(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    String aPath = getAbsolutePath(path);
    // A single leading and trailing separator is stripped from the path before it is sent to Box.
    String boxPath = getBoxPath(aPath);
    try {
      this.boxClient.getFilesManager().deleteFile(FSUtils.removeScheme(boxPath, this.getScheme()),
          null);
    }
    catch (BoxRestException | BoxServerException | AuthFatalFailureException e) {
      throw new FSException("Failed to delete '" + aPath + "'", e);
    }
  }

  @Override
  public boolean exists(String path) throws FSException {
    // Uses mayNotExist true, so an id that is missing as both file and folder gives false instead
    // of an exception; other Box errors still throw.
    FSUtils.checkOpen(this, true);

    // Try to grab the item
    return null != getItem(path, true);
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // With mayNotExist false, a missing id throws instead of returning false.
    return getItem(path, false) instanceof BoxFolder;
  }

  @Override
  public String[] getDirectoryListing(String path) throws FSException {
    FSUtils.checkOpen(this, true);

    // Figure out what the user wants
    boolean hasScheme = path.startsWith(this.getScheme() + "://");
    boolean hasSchemeAndSep = path.startsWith(this.getScheme() + "://" + this.getFileSeparator());
    String aPath = getAbsolutePath(path);
    BoxItem item = getItem(aPath, false);

    // Fail on wrong paths
    if (!(item instanceof BoxFolder))
      throw new FSException("'" + aPath + "' is not a directory");

    // The entries include any pages that getItem appended, so the listing covers the whole folder.
    List<String> files = new ArrayList<String>();

    // Get path listing
    for (BoxTypedObject entry : ((BoxFolder) item).getItemCollection()
        .getEntries()) {
      // Ignore all non-item entries
      if (!(entry instanceof BoxItem))
        continue;

      // Figure out return type
      files.add(
          (hasScheme ? this.getScheme() + "://" + (hasSchemeAndSep ? this.getFileSeparator() : "")
              : "") + entry.getId());
    }
    return files.toArray(new String[files.size()]);
  }

  @Override
  public long getLastModified(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // Folders return 0; files return their modified_at time in milliseconds.
    BoxItem item = getItem(path, false);

    // Ignore all non-boxfiles
    return item instanceof BoxFile ? item.dateModifiedAt().getTime() : 0;
  }

  @Override
  public int getLength(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    // The size comes from the cached item, so repeated calls do not contact Box.
    return getItem(filePath, false).getSize().intValue();
  }

  @Override
  public Map<String, Metadata> getMetadata(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    Map<String, Metadata> metadata = new HashMap<String, FS.Metadata>();

    // We don't do anything for non-BoxFiles
    BoxItem item = getItem(path, false);
    // Only files get metadata; a folder yields an empty map. The group value is the owner's role.
    if (item instanceof BoxFile) {
      // Track owner
      metadata.put("owner",
          new Metadata(item.getOwnedBy().getLogin(), String.class));

      // Track file group
      metadata.put("group",
          new Metadata(item.getOwnedBy().getRole(), String.class));

      // Track creation date
      metadata.put("created",
          new Metadata(item.dateCreatedAt().getTime(), Long.class));

      // Track file name
      StringBuilder name = new StringBuilder(this.getFileSeparator());
      // Builds the full name from the ancestor names. For example, ancestors A and B and the name
      // f.txt give "/" then "/A/" then "/A/B/" and finally "/A/B/f.txt".
      for (BoxTypedObject entry : item.getPathCollection()
          .getEntries()) {
        if (entry instanceof BoxItem)
          name.append(((BoxItem) entry).getName()).append(this.getFileSeparator());
      }
      name.append(item.getName());
      metadata.put("name", new Metadata(name.toString(), String.class));
    }
    return metadata;
  }

  @Override
  public void makeDirectory(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);

    // Resolve name / parent paths
    String aPath = getAbsolutePath(directoryPath);
    String boxParentPath = getBoxPath(this.getParent(aPath));
    String boxNamePath = getBoxPath(this.getName(aPath));

    // Create Folder
    try {
      // Any Box error here is rethrown as FSException naming the requested path.
      this.boxClient.getFoldersManager()
          .createFolder(BoxFolderRequestObject.createFolderRequestObject(boxParentPath, boxNamePath));
    }
    catch (BoxRestException | BoxServerException | AuthFatalFailureException e) {
      throw new FSException("Failed to create folder '" + aPath + "'", e);
    }
  }

  @Override
  public String getAbsolutePath(String path) {
    return path;
  }

  @Override
  public String getName(String path) {
    return path;
  }

  @Override
  public String getParent(String path) {
    return path;
  }

  @Override
  public byte[] read(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    // The buffer is sized from the item's reported size, then filled by the two-argument read.
    byte[] bytes = new byte[getItem(filePath, false).getSize().intValue()];
    read(filePath, bytes);
    return bytes;
  }

  @Override
  public void read(String filePath, byte[] bytes) throws FSException {
    FSUtils.checkOpen(this, true);
    String aPath = getAbsolutePath(filePath);
    String boxPath = getBoxPath(aPath);
    try (InputStream is = this.boxClient.getFilesManager().downloadFile(boxPath, null)) {
      // IOUtils.read stops when the buffer is full or the stream ends; try-with-resources closes
      // the download stream either way.
      IOUtils.read(is, bytes);
    }
    catch (BoxRestException | BoxServerException | AuthFatalFailureException | IOException e) {
      throw new FSException("Failed to read '" + aPath + "'", e);
    }
  }

  @Override
  public void write(String filePath, byte[] bytes, boolean sync) throws FSException {
    FSUtils.checkOpen(this, true);

    // Resolve name / parent paths
    String aPath = getAbsolutePath(filePath);
    String boxParentPath = getBoxPath(this.getParent(aPath));
    String boxNamePath = getBoxPath(this.getName(aPath));

    // Upload File - retry after interrupts
    boolean done = false;
    // Only an InterruptedException repeats the upload, after Utils.handleInterrupt; any Box error
    // throws on the first attempt. Each attempt wraps the bytes in a new stream, so a retry
    // uploads from the first byte.
    while (!done) {
      try {
        this.boxClient.getFilesManager().uploadFile(BoxFileUploadRequestObject
            .uploadFileRequestObject(boxParentPath, boxNamePath, new ByteArrayInputStream(bytes)));
        done = true;
      }
      catch (BoxJSONException | BoxRestException | BoxServerException
          | AuthFatalFailureException e) {
        throw new FSException("Failed to upload '" + aPath + "'", e);
      }
      catch (InterruptedException e) {
        Utils.handleInterrupt(e);
      }
    }
  }

  @Override
  public synchronized void close() throws FSException {
    // Clearing the caches means a later open fetches every item and error from Box again. The
    // client's pooled connections are shut down; open builds a new client.
    if (isOpen()) {
      // Shuts the HTTP connection manager that open created.
      this.boxConnectionManager.getMonitoredRestClient().getConnectionManager().shutdown();
      if (null != this.itemCache)
        this.itemCache.clear();
      if (null != this.errorCache)
        this.errorCache.clear();
      // Clearing the flag makes a second close, or a later shutdown, do nothing.
      this.opened = false;
    }
  }

  @Override
  public void shutdown() {
    // Closes only when open and logs an FSException instead of throwing it, because shutdown
    // declares no checked exception.
    if (isOpen()) {
      try {
        this.close();
      }
      catch (FSException e) {
        LOG.warn("Failed to close the filesystem", e);
      }
    }
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
  }

  /**
   * Looks up an id as a file first, then as a folder, caching the result. Returns null only when
   * both lookups return 404 and mayNotExist is true. Any failure is recorded in errorCache, so
   * later lookups of that id without mayNotExist fail without contacting Box until close.
   */
  private BoxItem getItem(String path, boolean mayNotExist) throws FSException {
    // Get local copy
    String aPath = getAbsolutePath(path);
    String boxPath = getBoxPath(aPath);
    // A cache hit returns without any Box request.
    BoxItem item = this.itemCache.get(aPath);

    // Check remote state
    if (null == item) {
      // Check the cache
      if (this.errorCache.contains(aPath) && !mayNotExist) {
        throw new FSException("'" + aPath + "' does not exist");
      }

      // When mayNotExist is true, an id recorded in errorCache is looked up again instead of
      // failing from the cache.
      try {
        try {
          // Check to see if its a file
          item = this.boxClient.getFilesManager().getFile(boxPath, DEFAULT_FILE_REQ);
        }
        catch (BoxServerException serverException) {
          // Give up on anything but 404
          if (404 != serverException.getError().getStatus()) {
            // A non-404 error skips the folder lookup and reaches the outer catch, which records
            // the id in errorCache.
            throw serverException;
          }

          try {
            // Check to see if its a folder
            item = this.boxClient.getFoldersManager().getFolder(boxPath, DEFAULT_FOLDER_REQ);

            // Page through folders whose item collection came back incomplete
            BoxFolder bf = (BoxFolder) item;
            if (null != bf.getItemCollection()
                && bf.getItemCollection().getTotalCount() > bf.getItemCollection().getEntries().size()) {
              // Starts from the entries already returned. For example, with a total of 2500 and
              // 100 entries in the first page, requests at offsets 100, 1100 and 2100 bring the
              // count to 1100, 2100 and 2500, and the loop ends.
              int i = bf.getItemCollection().getEntries().size();
              while (i < bf.getItemCollection().getTotalCount()) {

                // Get next page of contents
                BoxPagingRequestObject bp = BoxPagingRequestObject.pagingRequestObject(1000, i);
                BoxCollection bc = this.boxClient.getFoldersManager().getFolderItems(boxPath, bp);

                // Track all entries in this folder
                bf.getItemCollection().getEntries().addAll(bc.getEntries());
                i += bc.getEntries().size();
              }
            }
          }
          catch (BoxServerException folderException) {
            // A 404 with mayNotExist true leaves item null, and the caller gets null instead of an
            // exception.
            if (404 != folderException.getError().getStatus() || !mayNotExist) {
              throw folderException;
            }
          }
        }
      }
      catch (BoxServerException | BoxRestException | AuthFatalFailureException e) {
        // A 404 tolerated under mayNotExist never reaches this point, so only real failures are
        // recorded.
        this.errorCache.add(aPath);
        throw new FSException("Failed to retrieve '" + aPath + "' from Box", e);
      }

      // Cache what we have
      this.itemCache.put(aPath, item);
    }
    return item;
  }

  private String getBoxPath(String path) {
    String boxPath = FSUtils.removeScheme(path, this.getScheme());
    // Strips one leading and one trailing separator but keeps a lone "/". For example, "/123/"
    // becomes "123/" and then "123".
    if (boxPath.startsWith(this.getFileSeparator()) && !boxPath.equals(this.getFileSeparator()))
      boxPath = boxPath.substring(this.getFileSeparator().length(), boxPath.length());
    if (boxPath.endsWith(this.getFileSeparator()) && !boxPath.equals(this.getFileSeparator()))
      boxPath = boxPath.substring(0, boxPath.length() - this.getFileSeparator().length());
    return boxPath;
  }

  /** Sends API, upload, download and OAuth requests all to the scheme://host:port of apiUrl. */
  private static IBoxConfig buildBoxConfig(String apiUrl) {
    // Only the scheme and authority are used. An apiUrl with scheme https and authority h:8443
    // sends API, upload, download and OAuth requests to https and h:8443, and any path in apiUrl
    // is dropped.
    final URI u = URI.create(apiUrl);
    final BoxConfigBuilder b = new BoxConfigBuilder();
    b.apiUrlScheme(u.getScheme());
    b.apiUrlAuthority(u.getAuthority());
    b.setUploadUrlScheme(u.getScheme());
    b.setUploadUrlAuthority(u.getAuthority());
    b.setDownloadUrlScheme(u.getScheme());
    b.setDownloadUrlAuthority(u.getAuthority());
    b.setAuthUrlScheme(u.getScheme());
    b.setOAuthUrlAuthority(u.getAuthority());
    return b.build();
  }

  private static BoxConnectionManagerBuilder.BoxConnectionManager buildBoxConnectionManager() {
    final BoxConnectionManagerBuilder b = new BoxConnectionManagerBuilder();
    // Allows up to 1000 pooled connections per route and passes 30 as the idle-connection clean-up
    // period.
    b.setMaxConnectionPerRoute(1000);
    b.setTimePeriodCleanUpIdleConnection(30L);
    return b.build();
  }
}
