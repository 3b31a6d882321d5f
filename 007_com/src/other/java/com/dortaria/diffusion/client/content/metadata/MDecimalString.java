package com.dortaria.diffusion.client.content.metadata;

import java.math.BigDecimal;

/**
 * Represents metadata for fields defining string representation of
 * {@code BigDecimal} values.
 *
 * <p>Fields are capable of holding representations of values belonging to
 * precisely specified sets of <code>BigDecimal</code> objects. The actual set
 * of allowed values represented by a persisted value of a field may be
 * constrained by additional policies of different metadata fields' builders
 * which produce actual fields' metadata.</p>
 *
 * @see MString
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MDecimalString
    extends MString {

    /**
     * @return Scale of the field.
     */
    int getScale();

    /**
     * Builds instances of {@link MDecimalString}.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder
        extends MString.AbstractBuilder <
            MDecimalString, MDecimalString.Builder> {

        /**
         * @param scale Scale of numbers represented by the underlying field.
         *
         * @return This builder.
         */
        MDecimalString.Builder scale(int scale);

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
        MDecimalString.Builder defaultValue(BigDecimal defaultValue);

    }

}
