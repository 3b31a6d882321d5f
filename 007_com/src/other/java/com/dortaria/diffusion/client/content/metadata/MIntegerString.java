package com.dortaria.diffusion.client.content.metadata;

import java.math.BigInteger;

/**
 * Represents metadata for fields defining string representation of
 * {@code BigInteger} values.
 *
 * <p>Fields are capable of holding representations of values belonging to
 * precisely specified sets of <code>BigInteger</code> objects. The actual
 * set of allowed values represented by a persisted value of a field may be
 * constrained by additional policies of different metadata fields' builders
 * which produce actual fields' metadata.</p>
 *
 * @see MString
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MIntegerString
    extends MString {

    /**
     * Builds instances of {@link MIntegerString}.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder
        extends MString.AbstractBuilder <
            MIntegerString, MIntegerString.Builder> {

        /**
         * {@inheritDoc}
         *
         * @param defaultValue {@inheritDoc}
         *
         * @return {@inheritDoc}
         *
         * @throws NullPointerException {@inheritDoc}
         */
        MIntegerString.Builder defaultValue(int defaultValue);

        /**
         * {@inheritDoc}
         *
         * @param defaultValue {@inheritDoc}
         *
         * @return {@inheritDoc}
         *
         * @throws IllegalArgumentException {@inheritDoc}
         * @throws NullPointerException {@inheritDoc}
         */
        MIntegerString.Builder defaultValue(BigInteger defaultValue);

    }

}
