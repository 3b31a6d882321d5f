/*
 * Base for metadata groups, holding an ordered, unmodifiable list of child nodes. A group is made
 * either from its builder, whose add methods validate and collect children that the constructor
 * then attaches, or from a parsed JAXB record whose fields and nested records become nodes
 * recursively. Lookups, equality, hashing, string form and XML output all walk that list in order.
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

/**
 * Common implementation elements of metadata groups.
 *
 */
abstract class MGroupImpl extends MNodeImpl implements MGroup {

    /**
     * Set once in each constructor, in the order children were added or appeared in the XML.
     */
    private final List<MNode> theChildNodes;

    MGroupImpl(AbstractGroupBuilder<?, ?> builder)
        throws MetadataViolationException {

        super(builder);

        // The child nodes must be in a list for ordering purposes.

        List<MChildDetails> proposedChildren = builder.getChildren();
        // Every child is checked for an existing parent before any is attached, so a node added to
        // two builders fails here when the second group is built, before any sibling gets this
        // group as parent.
        if (proposedChildren.size() == 0) {
            throw new MetadataViolationException("Empty Group not allowed");
        }
        for (MChildDetails childDetails : proposedChildren) {
            if (childDetails.getNode().getParent() != null) {
                throw new MetadataViolationException("Node already has a parent");
            }
        }
        List<MNode> childNodes = new ArrayList<MNode>();
        for (MChildDetails childDetails : proposedChildren) {
            MNodeImpl childNode = (MNodeImpl)childDetails.getNode();
            // The cast relies on every child being an MNodeImpl; setParent also stores the
            // multiplicity chosen when the child was added.
            childNode.setParent(this, childDetails.getMultiplicity());
            childNodes.add(childNode);
        }
        theChildNodes =
            Collections.unmodifiableList(childNodes);

    }

    MGroupImpl(JAXBRecord record, MGroupImpl parent) {

        super(record, parent);

        // The child nodes must be in a list for ordering purposes.

        List<MNode> childNodes = new ArrayList<MNode>();
        // JAXB nodes that are neither fields nor records are skipped; each child is built with
        // this group as parent, so nested records recurse through this constructor.
        for (JAXBNode node : record.getRecordsAndFields()) {
            if (node instanceof JAXBField) {
                childNodes.add(
                	MFieldImpl.fromJAXBField((JAXBField)node, this));
            } else if (node instanceof JAXBRecord) {
            	childNodes.add(
            		new MRecordImpl((JAXBRecord)node, this));
            }
        }
        theChildNodes =
            Collections.unmodifiableList(childNodes);
    }


    /* (non-Javadoc)
     * @see com.dortaria.diffusion.client.content.metadata.MGroup#childNodes()
     */
    @Override
    public final List<MNode> childNodes() {

        return theChildNodes;

    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.client.content.metadata.MGroup#childCount()
     */
    @Override
    public final int childCount() {

        return theChildNodes.size();

    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.client.content.metadata.MGroup#getRecord(java.lang.String)
     */
    @Override
    public final MRecord getRecord(String name) {

        // Linear scan returning the first record child with an equal name, or null; names are
        // unique among children added through the builder.
        for (MNode node : theChildNodes) {
        	if ((node.getNodeType() == NodeType.RECORD) && node.getName().equals(name)) {
        		return (MRecord)node;
        	}
        }

        return null;

    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.client.content.metadata.MGroup#getField(java.lang.String)
     */
    @Override
    public final MField getField(String name) {

        for (MNode node : theChildNodes) {
        	if ((node.getNodeType() == NodeType.FIELD) && node.getName().equals(name)) {
        		return (MField)node;
        	}
        }

        return null;

    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.client.content.metadata.MGroup#getChild(int)
     */
    @Override
    public final MNode getChild(int index) throws IndexOutOfBoundsException {

        return theChildNodes.get(index);

    }

    /**
     * Fill the common node xml values and add the xml of each child node
     */
    void fillJaxbObject(JAXBRecord jaxbRecord) {

        // The node part writes the name and any non-default multiplicity; each child then appends
        // its own JAXB object, recursing through nested groups.
        super.fillJaxbObject(jaxbRecord);
        for (MNode node : theChildNodes) {
            MNodeImpl nodeImpl = (MNodeImpl)node;
            jaxbRecord.getRecordsAndFields().add(nodeImpl.toJaxbObject());
        }

    }

    @Override
    public final boolean equals(Object other) {
    	// The node check already requires the same runtime class, so the cast holds; child lists
    	// must then match element by element in order, and the parent is not compared.
    	if (super.equals(other))
    	{
    		return theChildNodes.equals(((MGroupImpl)other).theChildNodes);
    	}
    	return false;
    }

    @Override
    public final int hashCode() {
    	return 37 * super.hashCode() + theChildNodes.hashCode();
    }

    @Override
    public final String toString() {

        StringBuilder sb = new StringBuilder(super.toString());
        boolean firstChild = true;
        // The first child is preceded by a space and later ones by a comma, so two default string
        // children x and y render as " [String 'x'],[String 'y']" after the node text.
        for (MNode child : theChildNodes) {
            if (firstChild) {
                firstChild = false;
                sb.append(" ");
            }
            else {
                sb.append(",");
            }
            sb.append("[");
            sb.append(child.toString());
            sb.append("]");
        }
        return sb.toString();

    }


    abstract static class AbstractGroupBuilder<T, B>
        extends MNodeImpl.AbstractBuilder<T, B>
        implements MGroup.Builder<T, B> {

        /**
         * Kept in insertion order and read by the group constructor; nodes listed here get no
         * parent until the group is built.
         */
        private List<MChildDetails> theChildren = new ArrayList<MChildDetails>();

        AbstractGroupBuilder(String name) throws IllegalArgumentException {
            super(name);
        }


        @Override
        public B add(MNode node) throws IllegalArgumentException,
                MetadataViolationException {
            return addNode(node, MultiplicityImpl.SINGLE_MULTIPLICITY);
        }

        @Override
        public B add(MNode node, int occurrences) throws IllegalArgumentException,
                MetadataViolationException {
            return addNode(node, new MultiplicityImpl(occurrences));
        }

        @Override
        public B add(MNode node, int minimum, int maximum)
                throws IllegalArgumentException, MetadataViolationException {
            return addNode(node, new MultiplicityImpl(minimum, maximum));
        }

        private B addNode(MNode node, Multiplicity multiplicity)
                throws IllegalArgumentException, MetadataViolationException {

            // Checks run in order: null node, content node, existing parent, duplicate name, then
            // the subclass check; the first failure throws and leaves the child list unchanged.
            if (node == null) {
                throw new IllegalArgumentException("Null child node");
            }

            if (node.getNodeType() == NodeType.CONTENT) {
                throw new MetadataViolationException("Content node can not be a child of another another node");
            }

            // Check the node does not have a parent

            if (node.getParent() != null) {
                throw new MetadataViolationException("Node already has a parent");
            }

            // Check for duplicates

            for (MChildDetails child : theChildren) {
                // Duplicates are found by name alone, whatever the node type, so a field and a
                // record both named a cannot share a group.
                if (child.getNode().getName().equals(node.getName())) {
                    throw new MetadataViolationException("Duplicate node " + node.getName());
                }
            }

            // Does the node build on from the previous node.

            MChildDetails lastChild = null;
            int numberOfChildren = theChildren.size();
            if (numberOfChildren > 0) {
                // The previous child is null when the list is empty, so subclass checks must
                // handle the first addition.
                lastChild = theChildren.get(numberOfChildren - 1);
            }

            // Check the proposed child

            validateAddNode(node, multiplicity, lastChild);

            // OK add the node to the last position and return the builder.

            theChildren.add(new MChildDetails(node, multiplicity));
            return thisBuilder();

        }

        /**
         * Subclasses decide whether the node may follow the given previous child with the given
         * multiplicity, throwing to reject it.
         */
        abstract void validateAddNode(
        		MNode node, Multiplicity multiplicity, MChildDetails previousDetails)
        		throws MetadataViolationException;

        List<MChildDetails> getChildren() {
            return theChildren;
        }
    }


}
