/*
 * Base for every metadata node, holding its name, its parent group and the multiplicity it has
 * under that parent. Builder-made nodes start with no parent and get parent and multiplicity once,
 * through setParent, when their group is built; nodes read from JAXB get both in the constructor.
 * Name and multiplicity, together with the runtime class, drive equality, hashing, the string form
 * and the common XML fields.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

/**
 * Common implementation elements of metadata nodes.
 *
 */
abstract class MNodeImpl implements MNode {

    private final String theName;
    /**
     * Guarded by this object's lock in setParent and getParent; null means the node is a root.
     */
    private MGroup theParent;
    private Multiplicity theMultiplicity;

    MNodeImpl(AbstractBuilder<?,?> builder) {

        theName = builder.getName();
        theMultiplicity = null;

    }

    MNodeImpl(JAXBNode node, MGroupImpl parent) {

        theName = node.getName();
        theParent = parent;
        if (parent == null) {
            theMultiplicity = null;
        } else {
            // Only child nodes carry a multiplicity; a root keeps null here.
            theMultiplicity = MultiplicityImpl.parse(node.getMultiplicity());
        }

    }


    final synchronized void setParent(MGroup parent, Multiplicity multiplicity)
            throws MetadataViolationException {

        // A node can be attached once; a second call throws and keeps the first parent.
        if (theParent != null) {
            throw new MetadataViolationException("Node " + theName + " already has a parent");
        }
        theParent = parent;
        theMultiplicity = multiplicity;

    }


    @Override
    public final String getName() {

        return theName;

    }

    @Override
    public final DataType getDataType() {

        return DataType.RECORD;

    }

    @Override
    public final String getFullName() {

        if (theParent == null) {
           return theName;
        }
        else {
          // The parent's full name is used: field "c" in group "b" under root "a" gives "a.b.c".
          return theParent.getFullName() + "." + theName;
        }

    }

    @Override
    public final Multiplicity getMultiplicity() {

        // Roots report Multiplicity.NONE whatever is stored.
        if (theParent == null) {
            return Multiplicity.NONE;
        }
        return theMultiplicity;

    }

    @Override
    public final synchronized MGroup getParent() {

        return theParent;

    }


    /**
     * Return the display title for the node type
     */
    abstract String getDisplayType();

    /**
     * Return the JAXB xml equivalent of this node
     */
    abstract JAXBNode toJaxbObject();

    /**
     * Fill the common node xml values
     */
    final void fillJaxbObject(JAXBNode jaxbNode) {

        // Multiplicity is written only for children whose multiplicity is not single-required, so
        // single-required children produce no multiplicity value in the XML.
        if ( (theParent != null) && (theMultiplicity != null) && !theMultiplicity.isSingleRequired()) {
            jaxbNode.setMultiplicity(theMultiplicity.toString());
        }
        jaxbNode.setName(theName);

    }

    @Override
    public boolean equals(Object other) {
    	// Equality needs the same runtime class, the same name and equal or both-null
    	// multiplicity; the parent is ignored, so matching nodes under different groups compare
    	// equal.
    	if ((other != null) &&
    	    (other.getClass().equals((this.getClass()))))
    	{
    		MNodeImpl otherNode = (MNodeImpl)other;
    		if (otherNode.theName.equals(theName))
    		{
    			if (theMultiplicity != null)
    			{
    				return theMultiplicity.equals(otherNode.theMultiplicity);
    			}
    			else
    			{
    				return otherNode.theMultiplicity == null;
    			}
    		}
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	int hash = 17;
    	// Hashes the same three parts that equals compares, taking the class by its simple name.
    	hash = 37 * hash + this.getClass().getSimpleName().hashCode();
    	hash = 37 * hash + theName.hashCode();
    	if (theMultiplicity != null)
    	{
    		hash = 37 * hash + theMultiplicity.hashCode();
    	}
    	return hash;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(getDisplayType());
        sb.append(" '").append(theName).append("'");
        Multiplicity multiplicity = getMultiplicity();
        // A single-required string child prints as "String 'x'"; any other multiplicity is
        // appended in parentheses, and roots add nothing.
        if (!multiplicity.isSingleRequired() && (multiplicity != Multiplicity.NONE)) {
            sb.append("(").append(multiplicity.toString()).append(")");
        }
        return sb.toString();
    }



    abstract static class AbstractBuilder<T, B>
        implements MNode.Builder<T, B> {

        private String theName;

        AbstractBuilder(String name) throws IllegalArgumentException {
            name(name);
        }

        /**
         * Return this, converted to the builder
         */
        abstract B thisBuilder();

        @Override
        public B name(String name) throws IllegalArgumentException {
            if (name == null) {
                throw new IllegalArgumentException("Null metadata node name");
            }
            // Leading and trailing spaces are removed, so "  title " becomes "title", the form
            // that later duplicate-name checks compare.
            theName = name.trim();
            return thisBuilder();
        }

        String getName() {
            return theName;
        }

    }

}
