/*
 * Base for nodes that hold an ordered, unmodifiable list of child fields and records. A group is
 * built from an AbstractGroupBuilder, whose add methods check each child and record its
 * multiplicity, or recursively from a JAXB record. The JAXB path creates fields through
 * MFieldImpl.fromJAXBField and nested records as MRecordImpl. Building from a builder makes the
 * new group the parent of each child. fillJaxbObject walks the children to write them back out,
 * and lookups, equality, hashing and toString all work on the child list.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Objects;

abstract class MGroupImpl extends MNodeImpl implements MGroup {
    private final List<MNode> theChildNodes;

    /**
     * An empty builder is rejected. Every child is checked for an existing parent before any
     * parent is set, so a failure here leaves no child attached to this group.
     */
    MGroupImpl(AbstractGroupBuilder<?, ?> builder) throws MetadataViolationException {
        super(builder);
        List<MChildDetails> requestedChildren = builder.getChildren();
        if (requestedChildren.isEmpty()) {
            throw new MetadataViolationException("Empty Group not allowed");
        }
        // Set the parent in our children, and make sure we keep our children
        for (MChildDetails requestedChild : requestedChildren) {
            if (requestedChild.getNode().getParent() != null) {
                throw new MetadataViolationException("Node already has a parent");
            }
        }
        List<MNode> mChildren = new ArrayList<MNode>();
        for (MChildDetails requestedChild : requestedChildren) {
            MNodeImpl child = (MNodeImpl)requestedChild.getNode();
            // Each child receives this group before theChildNodes is assigned, together with the
            // multiplicity it was added with.
            child.setParent(this, requestedChild.getMultiplicity());
            mChildren.add(child);
        }
        theChildNodes = Collections.unmodifiableList(mChildren);
    }

    /**
     * JAXB nodes that are neither fields nor records are skipped. Each child built here gets this
     * group as its parent during construction.
     */
    MGroupImpl(JAXBRecord jaxbRecord, MGroupImpl parent) {
        super(jaxbRecord, parent);
        List<MNode> childNodes = new ArrayList<MNode>();
        for (JAXBNode jaxbNode : jaxbRecord.getRecordsAndFields()) {
            if (jaxbNode instanceof JAXBField) {
                childNodes.add(MFieldImpl.fromJAXBField((JAXBField) jaxbNode, this));
            }
            else if (jaxbNode instanceof JAXBRecord) {
                childNodes.add(new MRecordImpl((JAXBRecord) jaxbNode, this));
            }
        }
        theChildNodes = Collections.unmodifiableList(childNodes);
    }

    @Override
    public final List<MNode> childNodes() {
        return theChildNodes;
    }

    @Override
    public final int childCount() {
        return theChildNodes.size();
    }

    @Override
    public final MRecord getRecord(String recordName) {
        // Scans the children in order and returns the first record with the given name, or null if
        // there is none. A field with the same name is never returned.
        for (MNode node : theChildNodes) {
            if (node.getNodeType() == NodeType.RECORD && node.getName().equals(recordName)) {
                return (MRecord) node;
            }
        }
        return null;
    }

    @Override
    public final MField getField(String fieldName) {
        // Scans the children in order for a field with the given name and returns null if there is
        // none. Builder groups reject duplicate names, so at most one node matches.
        for (MNode node : theChildNodes) {
            if (node.getNodeType() == NodeType.FIELD && node.getName().equals(fieldName)) {
                return (MField) node;
            }
        }
        return null;
    }

    @Override
    public final MNode getChild(int index) throws IndexOutOfBoundsException {
        // An index outside 0 to childCount minus 1 throws IndexOutOfBoundsException from the list.
        return theChildNodes.get(index);
    }

    void fillJaxbObject(JAXBRecord jaxbRecord) {
        super.fillJaxbObject(jaxbRecord);
        // Recursive
        for (MNode child : theChildNodes) {
            MNodeImpl mChild = (MNodeImpl) child;
            // Each child converts itself, so nested groups recurse through their own fill and
            // child order is kept in the output.
            jaxbRecord.getRecordsAndFields().add(mChild.toJaxbObject());
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (super.equals(o)) {
            MGroupImpl another = (MGroupImpl) o;
            // The lists are compared element by element, so two groups with the same children in a
            // different order are not equal.
            return theChildNodes.equals(another.theChildNodes);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 37 * result + theChildNodes.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder toReturn = new StringBuilder(super.toString());
        // Children A and B append " [A],[B]" after the node's own text: a space before the first
        // child and a comma between the others.
        boolean first = true;
        for (MNode child : theChildNodes) {
            if (first) {
                first = false;
                toReturn.append(' ');
            }
            else {
                toReturn.append(',');
            }
            toReturn.append('[').append(child.toString()).append(']');
        }
        return toReturn.toString();
    }

    static abstract class AbstractGroupBuilder<T, B> extends AbstractBuilder<T, B> implements MGroup.Builder<T, B> {
        /**
         * Children in the order they were added, each with its multiplicity. getChildren hands
         * this live list to the group constructor.
         */
        private final List<MChildDetails> theChildren = new ArrayList<MChildDetails>();

        AbstractGroupBuilder(String name) {
            super(name);
        }

        @Override
        public B add(MNode node) throws MetadataViolationException {
            // A plain add uses single multiplicity.
            return addNode(node, MultiplicityImpl.SINGLE_MULTIPLICITY);
        }

        @Override
        public B add(MNode node, int occurrences) throws IllegalArgumentException, MetadataViolationException {
            return addNode(node, new MultiplicityImpl(occurrences));
        }

        @Override
        public B add(MNode node, int minimum, int maximum) throws IllegalArgumentException, MetadataViolationException {
            return addNode(node, new MultiplicityImpl(minimum, maximum));
        }

        private B addNode(MNode node, Multiplicity multiplicity) throws MetadataViolationException {
            // Checks run in this order: null, content node, existing parent, duplicate name, then
            // the subclass rule. The node is appended only if every check passes, so a failed add
            // leaves the builder unchanged.
            if (Objects.requireNonNull(node, "node is null").getNodeType() == NodeType.CONTENT) {
                throw new MetadataViolationException("Content node can not be a child of another another node");
            }
            if (node.getParent() != null) {
                throw new MetadataViolationException("Node already has a parent");
            }
            // Check for duplicate node names (field or record)
            for (MChildDetails existing : theChildren) {
                // Fields and records share one name space, so a field and a record both named
                // "price" conflict.
                if (existing.getNode().getName().equals(node.getName())) {
                    throw new MetadataViolationException("Duplicate node " + node.getName());
                }
            }
            MChildDetails previousChild = null;
            int childCount = theChildren.size();
            if (childCount > 0) {
                previousChild = theChildren.get(childCount - 1);
            }
            validateAddNode(node, multiplicity, previousChild);
            theChildren.add(new MChildDetails(node, multiplicity));
            return thisBuilder();
        }

        /**
         * Hook for placement rules specific to a group type. previousChild is null when the node
         * would be the first child.
         */
        abstract void validateAddNode(MNode node, Multiplicity multiplicity, MChildDetails previousChild)
            throws MetadataViolationException;

        List<MChildDetails> getChildren() {
            return theChildren;
        }

    }

}
