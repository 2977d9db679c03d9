package crawler.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  private Utils() {
  }

  /** Logs an interrupt; the caller carries on with what it was doing. */
  public static void handleInterrupt(InterruptedException e) {
    LOG.warn("Interrupted", e);
  }
}
