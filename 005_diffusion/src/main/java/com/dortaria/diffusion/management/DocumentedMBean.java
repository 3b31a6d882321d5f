package com.dortaria.diffusion.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an MBean interface whose {@link Description}, {@link PName} and
 * {@link Impact} annotations are used to describe the MBean to management
 * clients.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocumentedMBean {

    /**
     * The value of the {@code type} key of the MBean's object name.
     */
    String type() default "";

    /**
     * The documented form of the MBean's object name.
     */
    String objectNameFormat() default "";
}
