package com.dortaria.diffusion.api.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates Java bean accessor methods that get exported to Prometheus
 * as gauges. The values of methods annotated using this annotation can
 * increase and decrease.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Gauge {
    
    /**
     * The name to expose the gauge as.
     * These will also be converted to snake_case when exported to Prometheus.
     */
    String value() default "";

}
