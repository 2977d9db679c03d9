/*
 * Checked error that FS operations throw, with a message and optional cause.
 */
package crawler.common.filesystem;

public class FSException extends Exception {
  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
