// Stand-in for Plasmo Voice's InjectPlasmoVoice: marks the addon field that the loader sets to the voice server.
package su.plo.voice.api.addon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectPlasmoVoice {
}
