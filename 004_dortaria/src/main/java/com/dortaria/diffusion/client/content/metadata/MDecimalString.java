package com.dortaria.diffusion.client.content.metadata;

import java.math.BigDecimal;

/**
 * Decimal metadata.
 * <P>
 * Decimal metadata are built from a series of ASCII digits ('0' through '9')
 * with an optional leading '-' to indicate a negative number and an optional single dot ('.').
 *
 * @see MString
 */
public interface MDecimalString extends MString {

    /**
     * The scale of the metadata.
     * <p>
     * All Decimal types have a scale.
     * <p>
     * Each value must conform to the metadata scale.
     * <p>
     * The default value of {@code scale} defaults to {@code 0}.
     *
     * @return The scale for the metadata.
     *
     * @see Builder#scale(int)
     */
    int getScale();

    /**
     * Builds MDecimalString metadata.
     * <p>
     * Adding a metadata declaration to its parent is a responsibility of
     * the builder (i.e., an implementation of this interface) and
     * a caller does not need to do that explicitly.
     *
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#decimalBuilder(String)
     */
    public interface Builder extends AbstractBuilder<MDecimalString, Builder> {

        /**
         * Sets the scale for the metadata.
         * <p>
         * All Decimal types have a scale.
         * <p>
         * Each value must conform to the metadata scale.
         * <p>
         * The default value of {@code scale} defaults to {@code 0}.
         *
         * @param scale the scale for the metadata
         * @return the builder
         */
        Builder scale(int scale);

        /**
         * Sets the metadata default value.
         * <p>
         * The default value must conform to the rules imposed by the metadata
         * configuration, such as scale. You can use the
         * {@code defaultValue(BigDecimal)} method that does not have the same
         * rules.
         * <p>
         * The default value of {@code defaultValue} defaults to no default
         * value (i.e. {@code null}).
         *
         * @param defaultValue the default value for the metadata
         * @return the builder
         * @throws IllegalArgumentException If the default value and the scale
         * are not compatible.
         *
         * @deprecated This method has been replaced by
         * {@link #defaultValue(BigDecimal)}.
         */
        @Deprecated
        Builder defaultValue(double defaultValue);

        /**
         * Sets the default value on all data.
         * <p>
         * All MDecimalString types support default values.
         * <p>
         * The default value must be capable of being represented by this type
         * of metadata. That is, it cannot exceed the configured scale. To set a
         * default value that would exceed the scale use
         * {@link #defaultValue(double)}.
         * <p>
         * Once set the default value will be used for all data of this type.
         * <p>
         * The default value defaults to no value (i.e. {@code null}).
         *
         * @param defaultValue the default value.
         * @return the builder.
         * @throws IllegalArgumentException If the default value and the scale
         * are not compatible.
         */
        Builder defaultValue(BigDecimal defaultValue) throws IllegalArgumentException;
    }
}
