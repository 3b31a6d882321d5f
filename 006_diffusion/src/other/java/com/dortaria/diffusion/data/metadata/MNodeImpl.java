/*
 * Holds the name, parent and multiplicity shared by records and fields. The dotted full name and
 * the owning message are derived by walking parent links up the tree. `fillJaxbObject` copies the
 * name and multiplicity into a JAXB node for subclasses that build their own node type.
 * Multiplicity defaults to SINGLE_REQUIRED whenever none is supplied.
 */
package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

/**
 * As much of the shared implementation of {@link MRecord} and
 * {@link com.dortaria.diffusion.api.data.metadata.MField} as possible.
 */
public abstract class MNodeImpl implements MNode {

    private static final long serialVersionUID = 1L;

    private final String theName;
    private final MRecordImpl theParent;
    private final Multiplicity theMultiplicity;


    MNodeImpl(String aName) {
        this(aName, null, null);
    }

    MNodeImpl(String aName, MRecordImpl aParent, Multiplicity aMultiplicity) {
        theName = aName;
        theParent = aParent;
        // A null argument is normalised here, so nodes built through the name-only constructor are
        // always SINGLE_REQUIRED.
        if (aMultiplicity == null) {
            theMultiplicity = Multiplicity.SINGLE_REQUIRED;
        } else {
            theMultiplicity = aMultiplicity;
        }
    }

    MNodeImpl(JAXBNode aNode, MRecordImpl aParent) throws APIException {
        theName = aNode.getName();
        theParent = aParent;
        String mult = aNode.getMultiplicity();
        if (mult != null) {
            theMultiplicity = Multiplicity.parse(mult);
        } else {
            theMultiplicity = Multiplicity.SINGLE_REQUIRED;
        }
    }

    @Override
    public final String getName() {
        return theName;
    }

    @Override
    public final String getFullName() {
        if (theParent == null) {
            return theName;
        } else {
            // This uses the parent's full name. A field f in record R under message M gives
            // "M.R.f".
            return theParent.getFullName() + "." + theName;
        }
    }

    @Override
    public final MRecord getParent() {
        return theParent;
    }

    @Override
    public final MMessage getMessage() {
        // A message answers itself. Any other node asks its parent, recursing upward until a
        // message is found. If the root reached this way is not a message, the result is null.
        if (isMessage()) {
            return (MMessage) this;
        } else {
            MRecord aParent = getParent();
            if (aParent == null) {
                return null;
            } else {
                return aParent.getMessage();
            }
        }
    }

    @Override
    public final Multiplicity getMultiplicity() {
        return theMultiplicity;
    }

    protected final void fillJaxbObject(JAXBNode aJaxbNode) {
        // The default is left out of the XML. On reading back, a missing multiplicity becomes
        // SINGLE_REQUIRED again, so the value round-trips unchanged.
        if (!theMultiplicity.equals(Multiplicity.SINGLE_REQUIRED)) {
            aJaxbNode.setMultiplicity(theMultiplicity.toString());
        }
        aJaxbNode.setName(theName);
    }

    public abstract JAXBNode toJaxbObject();

    @Override
    public boolean equals(Object anObject) {
        // Equality needs the same runtime class, name and multiplicity, but ignores the parent.
        // For example, two STRING fields named "f" under different records compare equal.
        if (anObject != null
                && anObject.getClass().equals(this.getClass())) {
            MNodeImpl otherAsNode = (MNodeImpl) anObject;
            if (otherAsNode.theName.equals(theName)) {
                if (theMultiplicity != null) {
                    return theMultiplicity.equals(otherAsNode.theMultiplicity);
                } else {
                    return otherAsNode.theMultiplicity == null;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The class simple name is mixed in to match the same-class check in `equals`.
        result = 37 * result + getClass().getSimpleName().hashCode();
        result = 37 * result + theName.hashCode();
        if (theMultiplicity != null) {
            result = 37 * result + theMultiplicity.hashCode();
        }
        return result;
    }
}
