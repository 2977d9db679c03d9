package crawler.common.config;

import crawler.common.config.annotations.Property;
import crawler.common.container.CrawlerContainer;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A crawl's settings: the global ones shared by all its components, and the crawl's container.
 */
public class CrawlConfig {
  private final Map<String, Object> globals;
  private final CrawlerContainer container;

  public CrawlConfig(Map<String, Object> globals, CrawlerContainer container) {
    this.globals = globals;
    this.container = container;
  }

  /** The crawl's settings as the given component sees them, with its own settings. */
  public View getView(Class<?> component, Map<String, String> settings) {
    return new View(component, settings);
  }

  public class View {
    private final Class<?> component;
    private final Map<String, String> settings;

    private View(Class<?> component, Map<String, String> settings) {
      this.component = component;
      this.settings = settings;
    }

    /**
     * The component's own setting, else the default of the component's @Property field that holds
     * the key, else null.
     */
    public String getString(String key) {
      String value = this.settings.get(key);
      if (null != value)
        return value;
      for (Field field : this.component.getFields()) {
        Property property = field.getAnnotation(Property.class);
        try {
          if (null != property && !property.defaultValue().isEmpty() && key.equals(field.get(null)))
            return property.defaultValue();
        }
        catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
      return null;
    }

    public String[] getGlobalStringArray(String key) {
      return (String[]) globals.get(key);
    }

    public CrawlerContainer getContainer() {
      return container;
    }
  }
}
