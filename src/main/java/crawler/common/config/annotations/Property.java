package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component's constant that names one of its configuration keys. An empty defaultValue
 * means the key has no default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
  enum Type {
    STRING, SECRET
  }

  String title();

  Type type();

  String defaultValue() default "";
}
