package crawler.common;

/**
 * Thrown when a crawler component cannot be initialised from its configuration.
 */
public class ComponentInitException extends Exception {
  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
