package com.vellevio.workplace.core.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the annotated field should be accessed only while holding the given lock.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
public @interface GuardedBy {
    // Name of the lock that must be held whenever the field is accessed.
    String value();
}
