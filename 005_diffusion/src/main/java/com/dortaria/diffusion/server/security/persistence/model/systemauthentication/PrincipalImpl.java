package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A {@link Principal} is the name of a principal (user) in a {@link SystemAuthenticationModel}, the roles they
 * inherit, and a locking principal that, if non-null, is the only principal that can alter or remove this principal.
 */
@Immutable
public final class PrincipalImpl implements Principal {

    private final String theName;
    private final PasswordHash thePasswordHash;
    private final ImmutableSet<String> theRoles;
    private final String lockingPrincipal;

    /**
     * Constructor for a {@link Principal}, a unit the available local identities.
     * 
     * @param name
     *            identifies the principal
     * @param passwordHash
     *            the encrypted password
     * @param roles
     *            the roles for the principal
     * @param lockingPrincipal
     *            the principal (could be null) which must approve changes to this principal
     * @throws NullPointerException
     *             if name, password or roles are null
     * @throws IllegalArgumentException
     *             if the name is ""
     */
    public PrincipalImpl(final String name, final PasswordHash passwordHash, final Set<String> roles,
            final String lockingPrincipal) throws NullPointerException, IllegalArgumentException {
        // The name must be non-null and not ""; a failure throws before any field is set.
        if ("".equals(Objects.requireNonNull(name))) {
            throw new IllegalArgumentException("Invalid principal name");
        }
        this.theName = name;
        this.thePasswordHash = Objects.requireNonNull(passwordHash);
        // Roles must be non-null and are held as an ImmutableSet.
        this.theRoles = ImmutableSet.from(Objects.requireNonNull(roles));
        // A null lock means unlocked and is exposed as an empty Optional. Any non-null value, even
        // "", counts as a lock.
        this.lockingPrincipal = lockingPrincipal;
    }
    
    /**
     * Constructor for a {@link Principal}, a unit the available local identities.
     * 
     * @param name
     *            identifies the principal
     * @param passwordHash
     *            the encrypted password
     * @param roles
     *            the roles for the principal
     * @throws NullPointerException
     *             if name, password or roles are null
     * @throws IllegalArgumentException
     *             if the name is ""
     */
    public PrincipalImpl(final String name, final PasswordHash passwordHash, final Set<String> roles) throws NullPointerException, IllegalArgumentException {
        // Creates an unlocked principal.
        this(name, passwordHash, roles, null);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public PasswordHash getPasswordHash() {
        return thePasswordHash;
    }

    @Override
    public Set<String> getRoles() {
        return theRoles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        return Optional.ofNullable(lockingPrincipal);
    }

    /**
     * Covers every field that equals compares, including the nullable lock.
     */
    @Override
    public int hashCode() {
        return Objects.hash(theName, thePasswordHash, theRoles, lockingPrincipal);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PrincipalImpl other = (PrincipalImpl) obj;
        return theName.equals(other.theName)
                && thePasswordHash.equals(other.thePasswordHash)
                && theRoles.equals(other.theRoles)
                && Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public String toString() {
        return "Name=" + theName + ", Password=" + thePasswordHash + ", Roles=" + theRoles
                + ", LockingPrincipal=" + lockingPrincipal;
    }

}
