package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents base metadata for a node in the metadata tree.
 *
 * <p>Actual metadata nodes are used to define structure of user created
 * content. Metadata can define two types of content: <code>CONTENT</code>
 * and <code>RECORD</code>.
 *
 * <p><code>RECORD</code> type of metadata nodes are used to define simple
 * record structures (such as those used by the records of {@code Value}
 * objects). Such structures are building by first coining base set of
 * actual {@link MField fields} and then recursively combining them into more
 * complex structures using {@link MGroup group} nodes.
 *
 * <p><code>CONTENT</code> type of metadata nodes are built recursively
 * from any record structures or other content structures.
 * <code>CONTENT</code> nodes provide a mechanism for the complex data
 * structures to be defined.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MNode {

    /**
     * @return Name of the node.
     */
    String getName();

    /**
     * @return Type of the node.
     */
    NodeType getNodeType();

    /** Full name of the node.
     * <p>Full name starts with a double forward slash (<code>//</code>) used
     * as an artificial name of the only root node of the metadata tree,
     * and it is concatenated with the name of the actual descendant node of
     * the tree by the naming convention which includes components of the path
     * in the organisation tree.
     *
     * @return Full name of the node.
     */
    String getFullName();

    /**
     * @return Parent of this node or <code>null</code> if this node is
     *         the root content node.
     */
    MGroup getParent();

    /**
     * @return Data type of the metadata tree node.
     */
    DataType getDataType();

    /**
     * @return Multiplicity of the node.
     */
    Multiplicity getMultiplicity();

    /**
     * Node types supported by Diffusion Metadata Layer V.1.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public enum NodeType {

        /**
         * Root content node.
         */
        CONTENT,

        /**
         * Record node.
         */
        RECORD,

        /**
         * Field node.
         */
        FIELD
    }

    /**
     * Node datatype types supported by Diffusion Metadata Layer V.1.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public enum DataType {

        /**
         * Everything.
         */
        RECORD
    }

    /**
     * Structure to study nesting and composition data of metadata nodes.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Multiplicity {

        /**
         * Constant for specifying unbounded multiplicity.
         */
        static int UNLIMITED = -1;

        /**
         * Object specifying that some node does not have any (fixed)
         * nesting.
         */
        static Multiplicity NONE = new MultiplicityNoneImpl();

        /**
         * Object specifying that some node does have unbounded
         * nesting.
         */
        static Multiplicity UNBOUNDED = new MultiplicityUnboundedImpl();

        /**
         * Object specifying that some node does have single (which is the
         * same as bounded to <code>[1;1]</code>) nesting.
         */
        static Multiplicity SINGLE = new MultiplicitySingleImpl();

        /**
         * Minimum repeats count specified by this multiplicity.
         *
         * @return Minimum repeats count.
         */
        int minimum();

        /**
         * Maximum repeats count specified by this multiplicity or
         * {@link #UNLIMITED} if there is no maximum to the count of
         * repeats specified by this multiplicity.
         *
         * <p><b>Note:</b> If this method returns a value less than
         * <code>minimum()</code>, then the maximum value of this
         * multiplicity is unbounded and <code>hasMaximum()</code>
         * returns <code>false</code>. Otherwise, the result of
         * this method is the actual maximum bounds.
         *
         * @return Maximum repeat count.
         *
         * @see #hasMaximum()
         */
        int maximum();

        /**
         * Determines whether this multiplicity has an upper bound.
         *
         * <p>If this multiplicity is bounded above, the result will
         * be <code>true</code> and the actual maximum bound will be the
         * return value of {@link #maximum()}, which in this case is
         * guaranteed to be greater or equal than the return value of
         * {@link #minimum()}.
         *
         * <p>If this multiplicity is unbounded, the result will be
         * <code>false</code> and the return value of this method is not
         * specified as having any particular semantic.
         *
         * @return <code>true</code> if this multiplicity is bounded above;
         *         <code>false</code> otherwise.
         *
         * @see #maximum()
         */
        boolean hasMaximum();

        /**
         * Determines whether this multiplicity is set to more than one
         * repetition.
         *
         * @return <code>true</code> if this multiplicity is set to
         *         more than one repetition; <code>false</code> otherwise.
         */
        boolean isRepeating();

        /**
         * Determines whether this multiplicity is set to exactly one
         * repetition.
         *
         * @return <code>true</code> if this multiplicity is set to exactly
         *         one repetition; <code>false</code> otherwise.
         */
        boolean isSingle();

        /**
         * Determines whether this multiplicity is required to hold exactly
         * one repetition, that is a required singleton.
         *
         * @return <code>true</code> if this multiplicity is required
         *         singleton; <code>false</code> otherwise.
         */
        boolean isSingleRequired();

        /**
         * Determines whether this multiplicity is optional at holds not
         * more than one repetition, that is an optional singleton.
         *
         * @return <code>true</code> if this multiplicity is optional
         *         singleton; <code>false</code> otherwise.
         */
        boolean isSingleOptional();

        /**
         * Determines whether this multiplicity is fixed size.
         *
         * <p><code>isFixed()</code> returns <code>true</code> only if
         * <code>isVariable()</code> returns <code>false</code>. The
         * converse and the inverse are also both true.
         *
         * @return <code>true</code> if this multiplicity is of fixed size;
         *         <code>false</code> otherwise.
         *
         * @see #isVariable()
         */
        boolean isFixed();

        /**
         * Determines whether this multiplicity is of variable size, that is
         * do not have associated constant value of the cardinality.
         *
         * <p>If this multiplicity is variable, <code>isVariable()</code> will
         * return <code>true</code> and <code>isFixed()</code> will return
         * <code>false</code>. Otherwise, <code>isVariable()</code> will
         * return <code>false</code> and <code>isFixed()</code> will return
         * <code>true</code>.
         *
         * @return <code>true</code> if this multiplicity is variable,
         *         <code>false</code> otherwise.
         *
         * @see #isFixed()
         */
        boolean isVariable();

    }

    /**
     * Base interface for builders of immutable instances of implementations of
     * {@link MNode}. Actual implementations of this interface may include
     * additional node type-specific setter methods, all implemented using
     * fluent interface pattern.
     *
     * @param <T> Type of built objects. The return type of the {@link #build()}
     *        method.
     * @param <B> Builder type. All mutator methods of builders implementing
     *        this interface will return objects of this type. The type of
     *        this parameter also helps to prevent repeated instantiation of
     *        the same type parameter of the base {@link MNode} interface.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder<T, B> {

        /**
         * All the nodes need names.
         * Hence the only property included.
         *
         * @param nodeName The name of the node
         *
         * @return This builder.
         *
         * @throws NullPointerException If {@code nodeName} is {@code null}.
         */
        B name(String nodeName);

        /**
         * Builds new immutable instance of {@link MNode} of the specified
         * structure.
         *
         * @return New immutable instance of requested {@link MNode}.
         */
        T build()
            throws MetadataViolationException;
    }


}
