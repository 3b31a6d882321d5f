package com.dortaria.diffusion.server.security.authorisation.enforcement;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * Checks for permissions required for an operation.
 */
@ThreadSafe
public final class AccessControl {

    /**
     * Until injectAuthorisation is called, NoAuthorisation is used and every check below passes
     * for every caller.
     */
    private static volatile Authorisation authorisation = new NoAuthorisation();

    /**
     * Check that the caller has at least the specified global permissions.
     *
     * @param permissions to check.
     */
    public static void check(
        ImmutableEnumSet<GlobalPermission> permissions) {

        // The principal comes from the calling thread, so a check made on another thread sees that
        // thread's principal, not the original caller's.
        if (!authorisation.hasGlobalAccess(CurrentPrincipal.currentPrincipal(), permissions)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Check that the caller has at least the specified path-based permission.
     *
     * @param permissions to check.
     * @param path        to check against.
     */
    public static void check(
        ImmutableEnumSet<PathPermission> permissions,
        String path) {

        if (!authorisation.hasPathAccess(CurrentPrincipal.currentPrincipal(), permissions, path)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Check that the caller has at least the specified path-based permission,
     * unless a predicate holds.
     *
     * @param permissions to check.
     * @param path        to check against
     * @param unless      exemption
     */
    public static void check(
        ImmutableEnumSet<PathPermission> permissions,
        String path,
        Predicate<AuthenticatedPrincipal> unless) {

        AuthenticatedPrincipal principal = CurrentPrincipal.currentPrincipal();
        // The exemption is tested first, so when it holds the authorisation is not consulted at
        // all. The same principal instance is passed to both.
        if (!unless.test(principal) && !authorisation.hasPathAccess(principal, permissions, path)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Check that the caller has at least the specified path-based permission.
     *
     * @param permissions to check.
     * @param topic       to check.
     */
    public static void check(
        ImmutableEnumSet<PathPermission> permissions,
        PathBinding topic) {

        // Checks against the topic's path, with the same outcome as passing that path directly.
        check(permissions, topic.getPath());
    }

    /**
     * Check that the caller has at least the specified path-based permission,
     * unless a predicate holds.
     *
     * @param permissions to check.
     * @param topic       to check.
     * @param unless      exemption
     */
    public static void check(
        ImmutableEnumSet<PathPermission> permissions,
        PathBinding topic,
        Predicate<AuthenticatedPrincipal> unless) {

        check(permissions, topic.getPath(), unless);
    }

    /**
     * Check that the caller has at least the specified path-based permission
     * for a selector.
     *
     * @param permissions to check.
     * @param selector    to check.
     */
    public static void check(
        ImmutableEnumSet<PathPermission> permissions,
        InternalTopicSelector selector) {

        // Selector checks go to a separate authorisation method, since a selector can cover many
        // paths.
        if (!authorisation.hasSelectorAccess(CurrentPrincipal.currentPrincipal(),
            permissions, selector)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Check that the caller has at least the specified path-based permission,
     * unless a predicate holds.
     *
     * @param permissions to check.
     * @param selector    to check.
     * @param unless      exemption
     */
    public static void check(
        ImmutableEnumSet<PathPermission> permissions,
        InternalTopicSelector selector,
        Predicate<AuthenticatedPrincipal> unless) {

        AuthenticatedPrincipal principal = CurrentPrincipal.currentPrincipal();

        if (!unless.test(principal) && !authorisation.hasSelectorAccess(principal, permissions, selector)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Replaces the authorisation used by every later check on all threads. Checks already under
     * way keep the instance they read.
     */
    public static void injectAuthorisation(Authorisation newAuthorisation) {
        authorisation = newAuthorisation;
    }

    /**
     * Not instantiable; all checks are static.
     */
    private AccessControl() {
    }
}
