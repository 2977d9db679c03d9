package crawler.common.config;

/**
 * Thrown when a component finds a crawl configuration invalid.
 */
public class CrawlConfigException extends Exception {
}
