package com.dortaria.diffusion.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a parameter of an MBean operation, since parameter names are
 * not otherwise available to management clients.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PName {

    /**
     * The parameter name.
     */
    String value();
}
