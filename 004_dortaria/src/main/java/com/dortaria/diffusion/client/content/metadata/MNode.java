package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents the shared core of the hierarchy of metadata declarations.
 */
public interface MNode {

    /**
     * The type of the metadata, useful when switching on types.
     */
    enum NodeType {
        /** A Content definition. */
        CONTENT,
        /** A Record definition. */
        RECORD,
        /** A Field definition. */
        FIELD,
    }
    
    /**
     * The data type of the metadata, useful when switching on types.
     */
    enum DataType {
        /** Record data type. */
        RECORD
    }

    /**
     * The name of the metadata value, useful when logging.
     * <p>
     * All metadata types must have a name.
     * <p>
     * The names already used amongst the sibilings (that directly belong to the
     * same parent) must be unique and can contain the following characters:
     * <ul>
     * <li>alphabet letters</li>
     * <li>digits</li>
     * <li>underscore character</li>
     * </ul>
     * It can't start with a digit.
     *
     * @return The name for the metadata.
     *
     * @see com.dortaria.diffusion.client.content.metadata.MString.Builder
     * @see com.dortaria.diffusion.client.content.metadata.MIntegerString.Builder
     * @see com.dortaria.diffusion.client.content.metadata.MCustomString.Builder
     * @see com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder
     */ 
    String getName();
    
    /**
     * The NodeType that corresponds to this metadata.
     * 
     * @return the {@link NodeType}
     */
    NodeType getNodeType();
    
    /**
     * The DataType that corresponds to this metadata.
     * 
     * @return the {@link DataType}
     */
    DataType getDataType();
    
    /**
     * A name of the metadata including the names of the parent metadata
     * appended with a dot ('.').
     *
     * @return the name of this metadata appended with parent metadata names.
     */ 
    String getFullName();

    /**
     * The multiplicity of this metadata within its parent.
     *
     * @return the {@link Multiplicity}
     */
    Multiplicity getMultiplicity();

    /**
     * The group that contains this metadata.
     *
     * @return the parent group
     */
    MGroup getParent();
    
    /**
     * The way of representing the multiplicity of a collection, for example
     * a field in a record.
     * <p>
     * Where multiplicity is expressed using a range, the minimum and maximum
     * are <strong>inclusive</strong>.
     * <p>
     * Some methods are provided as convenience to distinguish between the most
     * common multiplicities.
     */
    public interface Multiplicity {
        
        /**
         * Denotes the absence of a field, i.e. {@code 0}.
         */
        Multiplicity NONE = new MultiplicityNoneImpl();

        /**
         * Denotes an arbitrary multiplicity, i.e. {@code 0-Infinity }.
         */
        Multiplicity UNBOUNDED = new MultiplicityUnboundedImpl();

        /**
         * Denotes a single field, i.e. {@code 1}.
         */
        Multiplicity SINGLE = new MultiplicitySingleImpl();
        
        /**
         * Denotes the presence of 'infinity'; or 'unlimited'; or 'unbounded'
         * when specifying the maximum multiplicity.
         */
        int UNLIMITED = -1;

        /**
         * @return the minimum
         */
        int minimum();

        /**
         * @return the maximum, or {@link Multiplicity#UNLIMITED} if infinity
         */
        int maximum();
        
        /**
         * Indicates whether there is a limit on the maximum
         * acceptable number of members in this range.
         *
         * @return {@code true} if multiplicity has a maximum.
         */
        boolean hasMaximum();


        /**
         * A multiplicity where the maximum is greater than {@code 1}.
         *
         * @return {@code true} if multiplicity is repeating.
         */
        boolean isRepeating();

        /**
         * A multiplicity of {@code 1}.
         *
         * @return {@code true} if multiplicity is a single.
         */
        boolean isSingle();
        
        /**
         * A multiplicity of {@code 1-1}.
         *
         * @return {@code true} if multiplicity is a required single.
         */
        boolean isSingleRequired();

        /**
         * A multiplicity of {@code 0-1}.
         *
         * @return {@code true} if multiplicity is an optional single.
         */
        boolean isSingleOptional();

        /**
         * A multiplicity where the minimum is equal to the maximum.
         *
         * @return {@code true} if multiplicity fixed.
         */
        boolean isFixed();

        /**
         * A multiplicity where the minimum is less than the maximum.
         *
         * @return {@code true} if multiplicity is variable.
         */
        boolean isVariable();
    }

    /**
     * Convenience interface common to builders of metadata.
     *
     * @param <T> The type that this builder constructs.
     * @param <B> The type of this builder.
     */
    public interface Builder<T, B> {
        
        /**
         * Sets the name for the metadata.
         * <p>
         * All metadata types must have a name.
         * <p>
         * The names already used amongst the sibilings (that directly belong to
         * the same parent) must be unique and can contain the following characters:
         * <ul>
         * <li>alphabet letters</li>
         * <li>digits</li>
         * <li>underscore character</li>
         * </ul>
         * It can't start with a digit.
         *
         * @param name the name for the metadata
         * @return the builder
         * @throws IllegalArgumentException If <code>name</code> argument is
         * null
         */
        B name(String name) throws IllegalArgumentException;

        /**
         * Create a new metadata.
         * @return the new metadata
         * @throws MetadataViolationException If the metadata is not valid.
         */
        T build() throws MetadataViolationException;
    }
}
