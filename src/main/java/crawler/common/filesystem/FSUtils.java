package crawler.common.filesystem;

public final class FSUtils {
  private FSUtils() {
  }

  /** Throws unless the filesystem's open state is the expected one. */
  public static void checkOpen(FS fs, boolean expected) throws FSException {
    if (fs.isOpen() != expected)
      throw new FSException(expected ? "The filesystem is not open" : "The filesystem is already open");
  }

  /** Strips a leading "scheme://" from the path. */
  public static String removeScheme(String path, String scheme) {
    String prefix = scheme + "://";
    return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
  }
}
