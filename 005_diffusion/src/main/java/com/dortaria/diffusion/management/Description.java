package com.dortaria.diffusion.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an MBean interface, one of its operations or attributes, or
 * one of an operation's parameters. The text is shown by management
 * clients.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
public @interface Description {

    /**
     * The description.
     */
    String value();
}
