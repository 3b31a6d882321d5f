/*
 * Wraps another Authorisation and logs its decisions without changing them. Each has*Access method
 * asks the delegate, then at debug level logs a denial or a non-trivial grant together with a
 * readable description of the caller. The two permission queries log their results at trace level.
 * The factory decides once, at creation, whether to wrap at all.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Collection;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Authorisation} decorator for logging.
 */
@ThreadSafe
public final class LoggingAuthorisation implements Authorisation {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingAuthorisation.class);

    private final Authorisation delegate;

    public static Authorisation create(Authorisation delegate) {
        // Debug is tested only here; if it is off at creation the plain delegate is returned, so
        // enabling debug later logs no access decisions for that instance.
        return LOG.isDebugEnabled() ? new LoggingAuthorisation(delegate) : delegate;
    }

    private LoggingAuthorisation(Authorisation delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasGlobalAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<GlobalPermission> requiredPermissions) {

        boolean result = delegate.hasGlobalAccess(caller, requiredPermissions);
        // isInteresting is evaluated first; the debug level is checked again because it may have
        // been lowered after the decorator was created.
        if (isInteresting(result, caller, requiredPermissions) && LOG.isDebugEnabled()) {
            LOG.debug(
                "{} {} access to permissions {}",
                describeCaller(caller),
                describeResult(result),
                requiredPermissions);
        }
        // The delegate's result is returned unchanged whether or not anything was logged.
        return result;
    }

    @Override
    public boolean hasPathAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        String path) {

        boolean result = delegate.hasPathAccess(caller, requiredPermissions, path);
        if (isInteresting(result, caller, requiredPermissions) && LOG.isDebugEnabled()) {
            LOG.debug(
                "{} {} access to {} for '{}'",
                describeCaller(caller),
                describeResult(result),
                requiredPermissions,
                path);
        }
        return result;
    }

    @Override
    public boolean hasSelectorAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        InternalTopicSelector selector) {

        boolean result = delegate.hasSelectorAccess(caller, requiredPermissions, selector);
        if (isInteresting(result, caller, requiredPermissions) && LOG.isDebugEnabled()) {
            LOG.debug(
                "{} {} access to {} for '{}'",
                describeCaller(caller),
                describeResult(result),
                requiredPermissions,
                selector);
        }
        return result;
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(
        AuthenticatedPrincipal caller,
        String path) {

        ImmutableEnumSet<PathPermission> ret = delegate.pathPermissions(caller, path);
        // Guarded so getPrincipal is only called when trace output is wanted.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Calling principal {} has permissions {} on path {}.", caller.getPrincipal(), ret, path);
        }
        return ret;
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(
        AuthenticatedPrincipal caller) {

        final ImmutableEnumSet<GlobalPermission> ret = delegate.globalPermissions(caller);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Calling principal {} has global permissions {}.", caller.getPrincipal(), ret);
        }
        return ret;
    }

    private static boolean isInteresting(
        boolean result,
        AuthenticatedPrincipal caller,
        Collection<? extends Permission> required) {

        // Every denial is logged; a grant is logged only when the caller is not the internal
        // principal and at least one permission was required, which skips grants that are
        // trivially true.
        return !result
            || ((caller != AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL) && !required.isEmpty());
    }

    private static String describeResult(boolean result) {
        return result ? "granted" : "denied";
    }

    private static String describeCaller(AuthenticatedPrincipal caller) {
        final String principalName = caller.getPrincipal();
        final StringBuilder result = new StringBuilder(64);

        // A principal with an empty name is shown as an anonymous session, identified by the
        // caller's own string form.
        if (principalName.equals("")) {
            result.append("<anonymous session [").append(caller).append("]>");
        } else {
            result.append('<').append(principalName).append('>');
        }

        result.append(" with assigned roles ");
        // Roles are appended in the collection's own string form, for example "<user> with
        // assigned roles [r1, r2]".
        result.append(caller.getAssignedRoles());

        return result.toString();
    }

}
