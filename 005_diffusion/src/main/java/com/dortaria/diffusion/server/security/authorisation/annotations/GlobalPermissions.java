package com.dortaria.diffusion.server.security.authorisation.annotations;

import com.dortaria.diffusion.client.types.GlobalPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation applied to protected API methods and constructors to signify
 * which {@link GlobalPermission}s must be held by the caller.
 * <p>
 * The required permissions are given either by {@code value} or by
 * {@code expression}.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface GlobalPermissions {

    /**
     * Permissions required to execute the method. May be the empty
     * array.
     *
     * @return The required permissions.
     */
    GlobalPermission[] value() default {};

    /**
     * Evaluates to the permissions required to execute the method.
     *
     * Defaults to "".
     *
     * @return The required permissions.
     */
    String expression() default "";
}
