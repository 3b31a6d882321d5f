package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java8.util.Objects;

/**
 * Implementation of {@link MNode}
 */
abstract class MNodeImpl implements MNode
{
    /**
     * The name of this node.
     */
    private final String theName;
    /**
     * The parent of this node.
     */
    private MGroup theParent;
    /**
     * Multiplicity of this node within the parent.
     */
    private Multiplicity theMultiplicity;

    /**
     * Create a new instance.
     *
     * The multiplicity <b>cannot</b> be set using this constructor.
     *
     * @param builder The builder supplying the state of the new object.
     */
    MNodeImpl(AbstractBuilder<?, ?> builder)
    {
        // Nodes built this way start with no parent and no multiplicity. Both are set once, by
        // setParent, when the node is added to a group.
        theName = builder.getName();
        theMultiplicity = null;
    }

    /**
     * Create a new instance.
     *
     * @param node Source node.
     * @param parent The parent.
     */
    MNodeImpl(JAXBNode node, MGroupImpl parent)
    {
        theName = node.getName();
        theParent = parent;
        // A node decoded with no parent is a top-level node, so any multiplicity in its source is
        // ignored and getMultiplicity reports NONE.
        if(parent == null)
        {
            theMultiplicity = null;
        }
        else
        {
            theMultiplicity = MultiplicityImpl.parse(node.getMultiplicity());
        }
    }

    /**
     * A node may be attached only once. A second call fails even with the same parent, so one node
     * instance cannot sit in two groups.
     */
    final synchronized void setParent(MGroup parent,
                                      Multiplicity multiplicity)
    throws MetadataViolationException
    {
        if(theParent != null)
        {
            throw new MetadataViolationException(
                "Node " + theName + " already has a parent");
        }
        theParent = parent;
        theMultiplicity = multiplicity;
    }

    @Override
    public final String getName()
    {
        return theName;
    }

    @Override
    public final DataType getDataType()
    {
        return DataType.RECORD;
    }

    @Override
    public final String getFullName()
    {
        // The parent's full name is used. For example, field "price" in record "Quote" under
        // root "m" gives "m.Quote.price".
        if(theParent == null)
        {
            return theName;
        }
        else
        {
            return theParent.getFullName() + '.' + theName;
        }
    }

    @Override
    public final Multiplicity getMultiplicity()
    {
        // Without a parent the stored multiplicity is ignored, so NONE is returned even if one was
        // set.
        if(theParent == null)
        {
            return Multiplicity.NONE;
        }
        else
        {
            return theMultiplicity;
        }
    }

    @Override
    public final synchronized MGroup getParent()
    {
        return theParent;
    }

    /**
     * Fill in the common node fields in the JAXBNode object.
     *
     * @param jaxbNode The JAXBNode to be filled in.
     */
    final void fillJaxbObject(JAXBNode jaxbNode)
    {
        // Single required is the implied multiplicity, so it is left out of the XML. Top-level
        // nodes never carry one.
        if(theParent != null && theMultiplicity != null)
        {
            if(!theMultiplicity.isSingleRequired())
            {
                jaxbNode.setMultiplicity(theMultiplicity.toString());
            }
        }
        jaxbNode.setName(theName);
    }

    @Override
    public boolean equals(Object other)
    {
        // The classes must match exactly, so nodes of different subclasses with the same name are
        // never equal. The parent takes no part in equality.
        if(other == null || !other.getClass().equals(this.getClass()))
        {
            return false;
        }
        MNodeImpl otherNode = (MNodeImpl)other;
        if(!otherNode.theName.equals(theName))
        {
            return false;
        }
        if(theMultiplicity != null)
        {
            return theMultiplicity.equals(otherNode.theMultiplicity);
        }
        return otherNode.theMultiplicity == null;
    }

    @Override
    public int hashCode()
    {
        int hash = 17;
        // The simple class name is hashed to agree with the exact-class test in equals.
        hash = 37 * hash + this.getClass().getSimpleName().hashCode();
        hash = 37 * hash + theName.hashCode();
        if(theMultiplicity != null)
        {
            hash = 37 * hash + theMultiplicity.hashCode();
        }
        return hash;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(getDisplayType());
        sb.append(" '").append(theName).append('\'');
        Multiplicity multiplicity = getMultiplicity();
        // NONE and single required are both left out, giving "Record 'r'" rather than "Record
        // 'r'(0..*)".
        if(!multiplicity.isSingleRequired()
           && multiplicity != Multiplicity.NONE)
        {
            sb.append('(').append(multiplicity.toString()).append(')');
        }
        return sb.toString();
    }

    /**
     * Get the type of this object as used for this instance of {@link #toString()}.
     *
     * @return The type of this node.
     */
    abstract String getDisplayType();
    /**
     * Convert the node to an object suitable for conversion to XML.
     *
     * @return A JAXB compatible object.
     */
    abstract JAXBNode toJaxbObject();

    /**
     * Builder superclass for nodes.
     *
     * @param <T> The base type produced on completion.
     * @param <B> The builder interface type.
     */
    static abstract class AbstractBuilder<T, B> implements MNode.Builder<T, B>
    {
        /**
         * The node name.
         */
        private String theName;

        /**
         * Create a new instance.
         *
         * @param name The name of the node.
         */
        AbstractBuilder(String name)
        {
            name(name);
        }

        /**
         * Get this builder.
         *
         * @return The builder.
         */
        abstract B thisBuilder();

        @Override
        public B name(String name) throws IllegalArgumentException
        {
            // Names are trimmed, so " a " and "a" build equal nodes. A null name throws
            // NullPointerException.
            theName = Objects.requireNonNull(name, "name is null").trim();
            return thisBuilder();
        }

        /**
         * Get the node name.
         *
         * @return The node name.
         */
        String getName()
        {
            return theName;
        }
    }
}
