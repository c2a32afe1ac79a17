/*
 * Stand-in for the icepick library: marks a field whose value Icepick saves into and restores from
 * a Bundle. An optional Bundler class takes over the writing and reading of that field.
 */
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
    Class<? extends Bundler> value() default Bundler.class;
}
