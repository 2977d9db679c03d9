/*
 * Describes a Box-backed filesystem connector type: it names BoxFS as the filesystem class, lists
 * the BoxFS settings a user configures, and supplies a fixed set of global crawl settings. Each
 * call to getGlobalStaticProperties builds a new map.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.BoxFS;

import java.util.HashMap;
import java.util.Map;

public class BoxAndaType extends FSAndaType {

  /**
   * Protected, so instances come from code in this package or from subclasses; the three strings
   * go to the FSAndaType constructor.
   */
  protected BoxAndaType() {
    super("Filesystem", "Box.com file storage", "Box.com");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return BoxFS.class;
  }

  @Override
  public String[] getFSProperties() {
    // Each key returned here is read by BoxFS.init from the crawl configuration.
    return new String[] {
        BoxFS.API_KEY_PROP,
        BoxFS.API_SECRET_PROP,
        BoxFS.OAUTH_REFRESH_TOKEN_PROP,
        BoxFS.OAUTH_REFRESH_TOKEN_FILE_PROP,
        BoxFS.API_URL_PROP
    };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // An anonymous HashMap subclass fills the map in its initializer, so every call returns a new,
    // separately mutable map. Tree restriction, filtering, CSV and archive splitting are all off,
    // and the "*" entry lets legalURISchemes accept any scheme. HashMap permits the null values.
    return new HashMap<String, Object>() {
      {
        // uri tree restrictions
        put("restrictToTree", false);
        put("restrictToTreeAllowSubdomains", false);
        put("restrictToTreeUseHostAndPath", false);
        put("restrictToTreeIgnoredHostPrefixes", null);

        // scheme tree based settings
        put("legalURISchemes", new String[] { "*" });

        // include/exclude elements
        put("includeExtensions", null);
        put("excludeExtensions", null);
        put("includeRegexes", null);
        put("excludeRegexes", null);

        // link parsing/transformation
        put("rewriteLinkScript", null);

        // csv configuration
        put("splitCSV", false);
        put("csvFormat", null);
        put("csvWithHeader", false);
        put("csvIDColumn", null);
        put("csvDelimeterOverride", null);
        put("csvCommentOverride", null);
        put("csvCharacterSetOverride", null);

        // archive support
        put("splitArchives", false);

        // don't toggle this unless you know what you're doing
        put("trackEmbeddedIDs", false);

        // crawldb
        put("reevaluateCrawlDBOnStart", false);

        // security trimming
        put("enable_security_trimming", false);

        // politeness
        put("fetchDelayMSPerHost", false);
      }
    };
  }
}
