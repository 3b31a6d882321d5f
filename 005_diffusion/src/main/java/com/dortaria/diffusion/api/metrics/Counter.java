package com.dortaria.diffusion.api.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates Java bean accessor methods that get exported to Prometheus
 * as counters. The values of methods annotated using this annotation
 * always increase and never reset.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Counter {

    /**
     * The name to expose the counter as.
     * These will also be converted to snake_case when exported to Prometheus.
     * @see Gauge#value()
     */
    String value() default "";

}
