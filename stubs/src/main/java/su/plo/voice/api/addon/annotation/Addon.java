// Stand-in for Plasmo Voice's Addon annotation: what the loader reads about an addon.
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addon {
    String id();

    String name();

    String version();

    String[] authors();
}
