/*
 * Provides an editable working copy of system authentication state: principals keyed by name, the
 * action and roles for anonymous connections, and per-property validators for client-proposed
 * values. A model starts either empty, denying anonymous connections, or as a copy of a read-only
 * model. The mutators then change it in place, and toReadOnlyModel wraps the current fields in a
 * read-only model. Each change to a principal replaces its PrincipalImpl with a new one. Changing
 * a password, changing roles or removing a principal first checks that principal's lock against
 * the calling principal.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.persistence.model.DuplicateKeyException;
import com.dortaria.diffusion.server.security.persistence.model.UnknownKeyException;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable implementation of {@link SystemAuthenticationModel}.
 */
@NotThreadSafe
public final class MutableSystemAuthenticationModelImpl implements MutableSystemAuthenticationModel {

    /**
     * A LinkedHashMap keeps the order in which principals were first added. Replacing an entry
     * with put keeps that entry's position, so setPassword and assignRoles do not reorder
     * principals.
     */
    private final Map<String, Principal> thePrincipals; // mutable
    private SystemAuthenticationControl.AnonymousConnectionAction theAnonymousAction;
    /**
     * Only allowAnonymousConnections sets non-empty roles. The deny and abstain actions reset this
     * to an empty set.
     */
    private Set<String> theAnonymousRoles;
    private final PasswordSchemes thePasswordSchemes;
    /**
     * This same object is handed to toReadOnlyModel, and the trust and ignore methods mutate it in
     * place.
     */
    private final PropertyValidationImpl thePropertyValidation;

    /**
     * Constructor.
     * 
     * @param passwordSchemes
     *            the password schemes (for hashing)
     */
    public MutableSystemAuthenticationModelImpl(final PasswordSchemes passwordSchemes) {
        // An empty model has no principals, denies anonymous connections, has no anonymous roles
        // and has no property validators.
        this.thePrincipals = new LinkedHashMap<>();
        this.theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.DENY;
        this.theAnonymousRoles = Collections.emptySet();
        this.thePasswordSchemes = passwordSchemes;
        this.thePropertyValidation = new PropertyValidationImpl(new HashMap<>());
    }

    /**
     * Constructor. This creates a copy of the source model so that modifications can be made to the copy.
     * 
     * @param from
     *            the model upon which this is based on
     * @param passwordSchemes
     *            the password schemes (for hashing)
     */
    public MutableSystemAuthenticationModelImpl(final SystemAuthenticationModel from, final PasswordSchemes passwordSchemes) {
        // Copies the principal entries into a new map in the source's iteration order, so adding
        // or removing principals here leaves the source's map alone.
        this.thePrincipals = new LinkedHashMap<>(from.getPrincipals());
        this.theAnonymousAction = from.getAnonymousAction();
        this.theAnonymousRoles = from.getRolesForAnonymousSessions();
        this.thePasswordSchemes = passwordSchemes;
        // The cast requires the source's PropertyValidation to be a PropertyValidationImpl; any
        // other implementation throws a ClassCastException. The validator map is copied, so trust
        // and ignore calls here do not change the source's map.
        this.thePropertyValidation = new PropertyValidationImpl(new HashMap<>(((PropertyValidationImpl)from.getPropertyValidation()).getValidators()));
    }

    @Override
    public Principal addPrincipal(final String principal, final String password, final Set<String> roles,
            final String lock) throws DuplicateKeyException {
        // A null name fails here with a NullPointerException. A duplicate name is rejected before
        // any hashing happens.
        if (thePrincipals.containsKey(Objects.requireNonNull(principal))) {
            throw new DuplicateKeyException("principal", principal);
        }
        // The password is hashed before the PrincipalImpl constructor runs. An empty name is
        // therefore rejected with an IllegalArgumentException only after hashing, and the map
        // stays unchanged.
        final Principal newPrincipal = new PrincipalImpl(principal,
            thePasswordSchemes.hashPassword(password), roles, lock);
        thePrincipals.put(principal, newPrincipal);
        return newPrincipal;
    }

    @Override
    public Principal addPrincipalEncrypted(final String principal, final String password, final Set<String> roles,
            final String lock) throws DuplicateKeyException, IllegalArgumentException {
        if (thePrincipals.containsKey(Objects.requireNonNull(principal))) {
            throw new DuplicateKeyException("principal", principal);
        }
        // parsePassword takes the password as an already-encrypted form and does not hash it
        // again.
        final Principal newPrincipal = new PrincipalImpl(principal,
            thePasswordSchemes.parsePassword(password), roles, lock);
        thePrincipals.put(principal, newPrincipal);
        return newPrincipal;
    }

    @Override
    public Principal setPassword(final String principal, final String password)
        throws UnknownKeyException, NullPointerException {
        final Principal currentPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (currentPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }
        // The lock check runs before hashing, so a SecurityException leaves the existing principal
        // untouched.
        checkCallerMatchesLock(currentPrincipal);
        // Keeps the existing roles and lock. An empty Optional turns back into the null that
        // PrincipalImpl stores for "no lock".
        final Principal newPrincipal = new PrincipalImpl(principal,
            thePasswordSchemes.hashPassword(password), currentPrincipal.getRoles(), currentPrincipal.getLockingPrincipal().orElse(null));
        thePrincipals.put(principal, newPrincipal);
        return newPrincipal;
    }

    @Override
    public boolean checkPassword(final String principal, final String password)
            throws UnknownKeyException, NullPointerException {
        final Principal currentPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (currentPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }
        // No lock check is made, because this method only reads. An unknown principal throws
        // UnknownKeyException before a null password is checked.
        return currentPrincipal.getPasswordHash().checkPassword(Objects.requireNonNull(password));
    }

    @Override
    public void assignRoles(final String principal, final Set<String> roles)
            throws UnknownKeyException, NullPointerException {
        final Principal currentPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (currentPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }
        checkCallerMatchesLock(currentPrincipal);
        // Keeps the existing hash and lock. A null roles set is rejected by PrincipalImpl only
        // after the lock check has passed.
        thePrincipals.put(principal, new PrincipalImpl(principal, currentPrincipal.getPasswordHash(), roles, currentPrincipal.getLockingPrincipal().orElse(null)));
    }

    @Override
    public void removePrincipal(final String principal)
        throws UnknownKeyException, NullPointerException {
        final Principal removalPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (removalPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }
        checkCallerMatchesLock(removalPrincipal);
        // Removal happens only after the lock check passes.
        thePrincipals.remove(principal);
    }

    @Override
    public void allowAnonymousConnections(final Set<String> roles) {
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.ALLOW;
        // The roles are wrapped through ImmutableSet.from, and a null set throws a
        // NullPointerException.
        theAnonymousRoles = ImmutableSet.from(Objects.requireNonNull(roles));
    }

    @Override
    public void denyAnonymousConnections() {
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.DENY;
        theAnonymousRoles = Collections.emptySet();
    }

    @Override
    public void abstainAnonymousConnections() {
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.ABSTAIN;
        theAnonymousRoles = Collections.emptySet();
    }

    @Override
    public void trustClientProposedPropertyIn(final String propertyName, final Set<String> propertyValues) {
        // Replaces any existing validator for this name, whether it was a set validator or a regex
        // validator.
        thePropertyValidation.putSetValidator(Objects.requireNonNull(propertyName), Objects.requireNonNull(propertyValues));
    }

    @Override
    public void trustClientProposedPropertyMatches(final String propertyName, final String regexValue) {
        thePropertyValidation.putRegexValidator(Objects.requireNonNull(propertyName), Objects.requireNonNull(regexValue));
    }

    @Override
    public void ignoreClientProposedProperty(final String propertyName) {
        // Removing a name that has no validator does nothing.
        thePropertyValidation.removeValidator(Objects.requireNonNull(propertyName));
    }

    /**
     * Returns a new immutable {@link SystemAuthenticationModel} representation of this mutable {@link SystemAuthenticationModel}.
     * The new {@link SystemAuthenticationModel} may still share some state with this model.
     * 
     * @return
     *         a new immutable {@link SystemAuthenticationModel}
     */
    @Override
    public SystemAuthenticationModel toReadOnlyModel() {
        // Passes the principal map, roles set and validation object without copying them here.
        return new SystemAuthenticationModelImpl(thePrincipals, theAnonymousAction, theAnonymousRoles, thePropertyValidation);
    }

    /**
     * A locked principal may be changed only by its locking principal, or when no principal is
     * authenticated (the NO_AUTHENTICATED_PRINCIPAL sentinel, compared by reference). For example,
     * with "bob" locked by "admin": a caller "admin" passes, "carol" gets a SecurityException, and
     * an unauthenticated caller passes. A principal with no lock skips the check entirely.
     */
    private static void checkCallerMatchesLock(final Principal principal) {
        principal.getLockingPrincipal().ifPresent(
            lockingPrincipal -> {
                final AuthenticatedPrincipal caller = CurrentPrincipal.currentPrincipal();
                if (caller != AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL
                    && !caller.getPrincipal().equals(lockingPrincipal))
                {
                    throw new SecurityException(
                        "The principal '" + principal.getName() + "' is locked by the principal '" + lockingPrincipal
                            + "' and cannot be modified by the calling principal '" + caller.getPrincipal() + "'");
                }
            }
        );
    }
}
