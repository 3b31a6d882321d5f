package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBNode;

/**
 * This is the base class of all MNode classes. A MNode is an element of the
 * metadata tree. It has a name, a parent node (that is defined by MRecordImpl)
 * and is either a record or a field.
 */
public abstract class MNodeImpl implements MNode {

    /** Serialization ID.*/
    private static final long serialVersionUID = 1L;

    /** The name of the node. */
    private String theName;

    /** The parent record of the node. */
    private MRecordImpl theParent;

    /** The multiplicity of the node. */
    private Multiplicity theMultiplicity;

    /**
     * Creates a node with specified name, parent and multiplicity.
     *
     * @param name The name of the node.
     * @param parent The record the node will belong to. If this node is a
     *        top-level node (which will occur with message field definitions)
     *        this parameter will be null.
     * @param multiplicity The multiplicity of this node.
     */
    MNodeImpl(
            final String name,
            final MRecordImpl parent,
            final Multiplicity multiplicity) {
        theName = name;
        theParent = parent;
        theMultiplicity = multiplicity;
    }

    /**
     * This is the constructor to create a node from the XML definition.
     * @param jaxbNode The JAXB representation of the node.
     * @param parent the parent record that contains this node.
     * @throws APIException in case of anything goes wrong.
     */
    MNodeImpl(final JAXBNode jaxbNode, final MRecordImpl parent)
    throws APIException {
        theName = jaxbNode.getName();
        theParent = parent;
        String mult = jaxbNode.getMultiplicity();
        // When the XML has no multiplicity, the node gets the default SINGLE_REQUIRED.
        if (mult != null) {
            theMultiplicity = Multiplicity.parse(mult);
        } else {
            theMultiplicity = Multiplicity.SINGLE_REQUIRED;
        }
    }

    /** {@inheritDoc} */
    public final String getName() {
        return theName;
    }

    /** {@inheritDoc} */
    public final String getFullName() {
        if (theParent == null) {
            return theName; // no parent -> root record
        } else {
            // The parent's full name is used: field "f" in record "r" under
            // message "m" gives "m.r.f".
            return theParent.getFullName() + "." + theName;
        }
    }

    /** {@inheritDoc} */
    public final MRecord getParent() {
        return theParent;
    }

    /** {@inheritDoc} */
    public final MMessage getMessage() {
        // Every node that is not a message must have a message among its ancestors; the walk goes
        // up one parent per call.
        if (isMessage()) {
            return (MMessage)this;
        } else {
            return getParent().getMessage();
        }
    }

    /** {@inheritDoc} */
    public final Multiplicity getMultiplicity() {
        return theMultiplicity;
    }

    /**
     * Fills the given JAXBNode with the data from this node.
     * @param jaxbNode The node to fill.
     */
    protected void fillJaxbObject(JAXBNode jaxbNode) {
        Multiplicity mult = getMultiplicity();
        // Null is also not written. When read back, an omitted multiplicity becomes
        // SINGLE_REQUIRED.
        if (mult != null
            && !mult.equals(Multiplicity.SINGLE_REQUIRED)) {
            // single required is the default and is not written out
            jaxbNode.setMultiplicity(getMultiplicity().toString());
        }
        jaxbNode.setName(getName());
    }

    /**
     * Converts this node to its JAXB representation.
     *
     * @return The JAXB representation of this node.
     */
    public abstract JAXBNode toJaxbObject();
}
