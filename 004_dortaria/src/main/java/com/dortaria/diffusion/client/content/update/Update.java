package com.dortaria.diffusion.client.content.update;

/**
 * Representation of an update.
 * <p>
 * <em>A Diffusion Client does not construct instances of this interface.</em>
 */
public interface Update {

    /**
     * Update's hash code. For a detailed description, see
     * the Java Object documentation.
     *
     * @return a hash code value for this update
     */
    @Override
    public abstract int hashCode();

    /**
     * Tests the object if it is equal to this update. For a detailed
     * description, see the Java Object documentation.
     *
     * @param object an object to determine if is equal to this one
     * @return {@code true} if the <code>object</code> is equal to this one,
     * or {@code false} otherwise
     */
    @Override
    public abstract boolean equals(final Object object);

    /**
     * Returns a string representation of this update. The format of the string
     * is not specified and can change.
     * @return a string representation of this update.
     */
    @Override
    public abstract String toString();
}
