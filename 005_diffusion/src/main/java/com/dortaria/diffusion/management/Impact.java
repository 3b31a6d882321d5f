package com.dortaria.diffusion.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The impact of an MBean operation, one of the
 * {@link javax.management.MBeanOperationInfo} constants
 * ({@code INFO} 0, {@code ACTION} 1, {@code ACTION_INFO} 2,
 * {@code UNKNOWN} 3).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Impact {

    /**
     * The impact.
     */
    int value();
}
