/*
 * Checks the shared helpers: LRU eviction in the cache and set, a config view falling back to a
 * @Property default, and FSUtils' open-state check on a new BoxFS.
 */
package crawler.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.impl.BoxFS;
import crawler.common.util.LRUCache;
import crawler.common.util.LRUSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class FrameworkTest {

  @Test
  public void lruCacheAndSetDropTheLeastRecentlyUsed() {
    LRUCache<String, Integer> cache = new LRUCache<>(2);
    cache.put("a", 1);
    cache.put("b", 2);
    // The get makes a the most recent, so putting c raises the size to 3, above 2, and drops b,
    // now the eldest.
    cache.get("a");
    cache.put("c", 3);
    assertEquals(Set.of("a", "c"), cache.keySet());

    LRUSet<String> set = new LRUSet<>(2);
    set.add("a");
    set.add("b");
    // contains goes through the map's get, so it refreshes a just as the get above did.
    set.contains("a");
    set.add("c");
    assertEquals(Set.of("a", "c"), set);
  }

  @Test
  public void viewFallsBackToThePropertyDefault() {
    CrawlConfig.View view =
        new CrawlConfig(new HashMap<>(), null).getView(BoxFS.class, Map.of(BoxFS.API_KEY_PROP, "k"));
    assertEquals("k", view.getString(BoxFS.API_KEY_PROP));
    // No setting holds this key, so the default on BoxFS's matching @Property field comes back.
    assertEquals("refresh_token.txt", view.getString(BoxFS.OAUTH_REFRESH_TOKEN_FILE_PROP));
    assertNull(view.getString(BoxFS.API_SECRET_PROP));
  }

  @Test
  public void checkOpenRefusesTheWrongState() throws FSException {
    BoxFS closed = new BoxFS();
    FSUtils.checkOpen(closed, false);
    assertThrows(FSException.class, () -> FSUtils.checkOpen(closed, true));
  }
}
