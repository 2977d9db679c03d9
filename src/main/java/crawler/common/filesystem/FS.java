/*
 * A component is built, given its settings once through init, then opened; path queries, metadata
 * and reads run while it is open, and shutdown is the last call a caller makes. Paths are plain
 * strings that each implementation interprets, and metadata comes back as a map of named values,
 * each with its type.
 */
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;

/**
 * A filesystem the crawler reads: configured by init, then used between open and close.
 */
public interface FS {
  /** A metadata value and its type. */
  class Metadata {
    /**
     * Typed as Object; the type field names the class a reader may cast it to.
     */
    public final Object value;
    public final Class<?> type;

    public Metadata(Object value, Class<?> type) {
      this.value = value;
      this.type = type;
    }
  }

  void init(CrawlConfig.View config) throws ComponentInitException;

  void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException;

  void open() throws FSException;

  boolean isOpen();

  void close() throws FSException;

  void shutdown();

  String getFileSeparator();

  String getScheme();

  boolean exists(String path) throws FSException;

  boolean isDirectory(String path) throws FSException;

  String[] getDirectoryListing(String path) throws FSException;

  long getLastModified(String path) throws FSException;

  /**
   * The length is an int, so it cannot report more than Integer.MAX_VALUE bytes.
   */
  int getLength(String filePath) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  String getAbsolutePath(String path);

  String getName(String path);

  String getParent(String path);

  byte[] read(String filePath) throws FSException;

  void read(String filePath, byte[] bytes) throws FSException;
}
