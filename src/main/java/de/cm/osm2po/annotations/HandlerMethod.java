package de.cm.osm2po.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a proxy handler class that returns a ServiceResponse. Without it the
 * method answers the cmd of its own name, on GET, not heavy, with no path mapping.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface HandlerMethod {

    /** The cmd answered; empty for the method's name. */
    String cmd() default "";

    /** The HTTP method accepted. */
    String method() default "GET";

    /** Heavy requests count against service.threads.heavy. */
    boolean heavy() default false;

    /** Paths below the context that map to the cmd, e.g. "/route". */
    String[] mapping() default {};

    /** Leaves the method out. */
    boolean ignore() default false;
}
