package com.dortaria.diffusion.server.security.authorisation.annotations;

import com.dortaria.diffusion.client.types.PathPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation applied to protected API methods and parameters to signify
 * which {@link PathPermission}s must be held by the caller for a path.
 * <p>
 * The required permissions are given either by {@code value} or by
 * {@code expression}. The {@code path} field may give the path against
 * which to check access, and the {@code unless} field may give an
 * expression that, when true, skips the check.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface PathPermissions {

    /**
     * Permissions required to execute the method. May be the empty
     * array.
     *
     * @return The required permissions.
     */
    PathPermission[] value() default {};

    /**
     * Evaluates to permissions that must be held.
     *
     * @return The required permissions.
     */
    String expression() default "";

    /**
     * Evaluates to the path against which to check permissions.
     *
     * @return The path.
     */
    String path() default "";

    /**
     * Optional Boolean expression - if it evaluates to true then
     * do nothing.
     *
     * @return The skip check expression.
     */
    String unless() default "";
}
