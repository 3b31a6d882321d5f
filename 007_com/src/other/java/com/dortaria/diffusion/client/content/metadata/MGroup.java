package com.dortaria.diffusion.client.content.metadata;

import java.util.List;

/**
 * Represents metadata for a group node, which is a composite node in the tree.
 *
 * <p>Group nodes are used to produce more complex structures from the
 * primitive fields and other nodes.
 *
 * <p>Instances of this class are immutable after being built by an instance of
 * {@link Builder}. Builder instances may be obtained using an instance of
 * {@link Helper#newMetadataFactory()}.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MGroup
    extends MNode {

    /**
     * An unmodifiable view of the list of child nodes.
     *
     * @return unmodifiable view of the list of child nodes.
     */
    List<MNode> childNodes();

    /**
     * Count of child nodes of the tree.
     *
     * @return Count of child nodes.
     */
    int childCount();

    /**
     * Obtain the metadata of a child group or root node, identified by name.
     *
     * @param name Name of the child group or content node
     * @return the requested child group
     * @throws NullPointerException
     *             if {@code name} is {@code null}
     * @throws MetadataViolationException
     *             if there is no child group with the specified name, or if the
     *             specified name representing a field rather than group
     */
    MRecord getRecord(String name);

    /**
     * Obtain the metadata of a field identified by name.
     *
     * @param name Name of the field.
     * @return the requested field
     * @throws NullPointerException
     *             if {@code name} is {@code null}
     * @throws MetadataViolationException
     *             if there is no field with the specified name, or if the
     *             specified name representing a group rather than a field
     */
    MField getField(String name);

    /**
     * Obtain the metadata of the child node at the specified position. This may
     * be a group, content or field node.
     *
     * @param index 0 based index of the field to retrieve
     * @return the requested child node
     * @throws IndexOutOfBoundsException
     *             if 0 is less than or equal to {@code index} and is strictly
     *             greater than the {@link #childCount()} of this group, in
     *             other words {@code 0 <= .. index .. < childCount() is not true}
     */
    MNode getChild(int index)
        throws IndexOutOfBoundsException;

    /**
     * Builds instances of {@link MGroup} and types derived from it.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder<T, B>
        extends MNode.Builder <T, B> {

        /**
         * Adds specified node to this group. The multiplicity of the added
         * node is left unchanged.
         *
         * @param node Node to add.
         *
         * @return This builder.
         *
         * @throws NullPointerException If {code node} is <code>null</code>.
         * @throws MetadataViolationException If node being added to the tree
         *         produces circular reference. Circular reference is any
         *         recurrent appearance of the same node.
         */
        B add(MNode node)
            throws MetadataViolationException;

        /**
         * Adds specified node to this group with the specified minimum
         * multiplicity.
         *
         * @param node Node to add.
         * @param minimum Minimum subnode multiplicity.
         *
         * @return This builder.
         *
         * @throws IllegalArgumentException if <code>minimum</code> is less than
         *         zero.
         *
         * @throws NullPointerException If {code node} is <code>null</code>.
         * @throws MetadataViolationException If node being added to the tree
         *         produces circular reference. Circular reference is any
         *         recurrent appearance of the same node.
         */
        B add(MNode node, int minimum)
            throws IllegalArgumentException, MetadataViolationException;

        /**
         * Adds specified node to this group with the specified minimum and
         * maximum multiplicity.
         *
         * @param node Node to add.
         * @param minimum Minimum subnode multiplicity.
         * @param maximum Maximum subnode multiplicity.
         *
         * @return This builder.
         *
         * @throws IllegalArgumentException if <code>minimum</code> is less than
         *         <code>zero</code>.
         * @throws IllegalArgumentException if <code>maximum</code> is less than
         *         <code>minimum</code>.
         *
         * @throws NullPointerException If {code node} is <code>null</code>.
         * @throws MetadataViolationException If node being added to the tree
         *         produces circular reference. Circular reference is any
         *         recurrent appearance of the same node.
         */
        B add(MNode node, int minimum, int maximum)
            throws IllegalArgumentException, MetadataViolationException;

    }

}
