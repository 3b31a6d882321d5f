package com.dortaria.diffusion.api.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates Java bean accessor methods that get exported to Prometheus
 * as info. The values of methods annotated using this annotation
 * will always be '1' and refer to a single or multiple information
 * 'tags'.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Info {

    /**
     * Default for key(), so a metric that sets no key reports its main information under "value".
     */
    String DEFAULT_KEY = "value";

    /**
     * The key for the main information value.
     * These will also be converted to snake_case when exported to Prometheus.
     */
    String key() default DEFAULT_KEY;

    /**
     * Additional information keys and value names.
     */
    String[] additional() default {};

}
