package com.dortaria.diffusion.api.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows methods to be named something other than the default. The
 * default is to use the Java bean method name. This works with forms
 * of <code>getXXX()</code>, <code>isXXX</code> and
 * <code>setXXX</code>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Named {

    /**
     * Names the metric.
     * These will also be converted to snake_case when exported to Prometheus.
     * @see Gauge#value()
     */
    String value();

}
