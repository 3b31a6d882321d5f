package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.data.record.MRecordRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * As much of the shared implementation of {@link com.dortaria.diffusion.api.data.metadata.MRecord} as possible.
 */
public abstract class MRecordImpl extends MNodeImpl implements MRecord {

    private static final long serialVersionUID = 1L;

    /**
     * Children are kept in insertion order. That order fixes getChild indices, getChildIndex,
     * childBefore/childAfter, the serialised order and equality.
     */
    private final List<MNodeImpl> theChildren;


    protected MRecordImpl(String aName) {
        this(aName, null, null);
    }


    protected MRecordImpl(String aName, MRecordImpl aParent, Multiplicity aMultiplicity) {
        super(aName, aParent, aMultiplicity);

        theChildren = new ArrayList<>();
    }


    protected MRecordImpl(JAXBRecord aJaxbRecord, MRecordImpl aParent) throws APIException {
        super(aJaxbRecord, aParent);

        theChildren = new ArrayList<>();

        // The JAXB order is kept. Nodes that are neither JAXBField nor JAXBRecord are skipped.
        // Each child gets this record as its parent.
        for (JAXBNode json : aJaxbRecord.getRecordsAndFields()) {

            if (json instanceof JAXBField) {

                theChildren.add(MFieldImpl.create((JAXBField) json, this));

            } else if (json instanceof JAXBRecord) {

                theChildren.add(new MRecordRecord((JAXBRecord) json, this));

            }
        }
    }


    @Override
    public final boolean isRecord() {
        return true;
    }

    @Override
    public final boolean isField() {
        return false;
    }

    @Override
    public boolean isMessage() {
        return false;
    }


    @Override
    public final MRecord addRecord(String aName) throws APIException {
        return addRecord(aName, null);
    }


    @Override
    public final MRecord addRecord(String aName, Multiplicity aMultiplicity) throws APIException {
        // A null multiplicity takes the subclass default before any check. The name is then
        // trimmed and checked for duplicates before the subclass check.
        Multiplicity fieldMultiplicity = aMultiplicity;
        if (fieldMultiplicity == null) {
            fieldMultiplicity = getDefaultChildMultiplicity();
        }
        String fieldName = validateChildName(aName);
        checkAddRecord(fieldName, fieldMultiplicity);
        MRecordImpl aRecord = createRecord(fieldName, fieldMultiplicity);
        // The child is added only after the check and the creation succeed, so a thrown
        // APIException leaves the children unchanged.
        theChildren.add(aRecord);

        return aRecord;
    }

    /**
     * Check that the sub-record may be added.
     * 
     * @param aName
     *            the name of the sub-record. Guaranteed to be unique and valid.
     * @param aMultiplicity
     *            the multiplicity of the sub-record
     * 
     * @throws APIException
     *             on any problem found with the proposed sub-record
     */
    protected abstract void checkAddRecord(String aName, Multiplicity aMultiplicity) throws APIException;


    /**
     * Create a new record
     * 
     * @param aName
     *            the name of the sub-record. Guaranteed to be unique and valid.
     * @param aMultiplicity
     *            the multiplicity of the sub-record
     * 
     * @return the new sub-record
     * @throws APIException
     *             on any problem found with the proposed sub-record
     */
    protected abstract MRecordImpl createRecord(String aName, Multiplicity aMultiplicity) throws APIException;


    @Override
    public final MField addField(String aName) throws APIException {
        return addField(aName, (MDataType) null, (Multiplicity) null);
    }


    @Override
    public MField addField(String aName, Multiplicity aMultiplicity) throws APIException {
        return addField(aName, (MDataType) null, aMultiplicity);
    }


    @Override
    public final MField addField(String aName, MDataType aType) throws APIException {
        return addField(aName, aType, (Multiplicity) null);
    }


    @Override
    public final MField addField(String aName, MDataType aType, Multiplicity aMultiplicity) throws APIException {

        // A null data type defaults to STRING.
        MDataType fieldType = aType;
        if (fieldType == null) {
            fieldType = getDefaultDataType();
        }

        Multiplicity fieldMultiplicity = aMultiplicity;
        if (fieldMultiplicity == null) {
            fieldMultiplicity = getDefaultChildMultiplicity();
        }

        // The trimmed name is what gets stored, not the name as given.
        String fieldName = validateChildName(aName);
        checkAddField(fieldName, fieldType, fieldMultiplicity);

        MFieldImpl aField = createField(fieldName, fieldType, fieldMultiplicity);
        theChildren.add(aField);
        return aField;
    }


    @Override
    public final MField addField(String aName, Multiplicity aMuliplicity, CustomFieldHandler aHandler)
        throws APIException {
        return addCustomField(aName, aMuliplicity, aHandler);
    }


    @Override
    public final MField addCustomField(String aName, Multiplicity aMultiplicity, CustomFieldHandler aHandler)
        throws APIException {
        // The name is checked before the handler, so a duplicate name is reported even when the
        // handler is also null.
        String fieldName = validateChildName(aName);

        Multiplicity fieldMultiplicity = aMultiplicity;
        if (fieldMultiplicity == null) {
            fieldMultiplicity = getDefaultChildMultiplicity();
        }

        if (aHandler == null) {
            throw new APIException("Custom Field Handler not specified");
        }

        // The subclass check sees CUSTOM_STRING whatever the handler is.
        checkAddField(fieldName, MDataType.CUSTOM_STRING, fieldMultiplicity);

        // This is built directly instead of through createField, so a subclass's createField is
        // never used for custom fields.
        MFieldImpl aField = new MFieldCustomString(fieldName, this, fieldMultiplicity, aHandler);
        theChildren.add(aField);
        return aField;
    }


    @Override
    public final MField addCustomField(String aName, Multiplicity aMultiplicity, String aHandlerClassName)
        throws APIException {
        String fieldName = validateChildName(aName);

        Multiplicity fieldMultiplicity = aMultiplicity;
        if (fieldMultiplicity == null) {
            fieldMultiplicity = getDefaultChildMultiplicity();
        }

        if (aHandlerClassName == null) {
            throw new APIException("Custom Field Handler not specified");
        }

        checkAddField(fieldName, MDataType.CUSTOM_STRING, fieldMultiplicity);

        MFieldImpl aField = new MFieldCustomString(fieldName, this, fieldMultiplicity, aHandlerClassName);
        theChildren.add(aField);
        return aField;
    }


    /**
     * Check that the field may be added.
     * 
     * @param aName
     *            the name of the field. Guaranteed to be unique and valid.
     * @param aDataType
     *            the {@link MDataType} data type
     * @param aMultiplicity
     *            the multiplicity of the field
     * 
     * @throws APIException
     *             on any problem with the proposed field
     */
    protected abstract void checkAddField(String aName, MDataType aDataType, Multiplicity aMultiplicity)
        throws APIException;


    /**
     * Create a new field.
     * 
     * @param aName
     *            the name of the field. Guaranteed to be unique and valid.
     * @param aDataType
     *            the {@link MDataType} data type
     * @param aMultiplicity
     *            the multiplicity of the field
     * 
     * @return the new field
     * @throws APIException
     *             on any problem with the proposed field
     */
    protected abstract MFieldImpl createField(String aName, MDataType aDataType, Multiplicity aMultiplicity)
        throws APIException;


    /**
     * Trims the proposed child name and checks that it is not null and not already used by a child.
     */
    private String validateChildName(String aName) throws APIException {
        String childName;
        if (aName == null) {
            throw new APIException("Null name");
        }
        // Names are compared after trimming, so " a " collides with "a".
        childName = aName.trim();
        // One namespace covers fields and records, so a field and a record can never share a name.
        for (MNodeImpl child : theChildren) {
            if (child.getName().equals(childName)) {
                throw new APIException("Duplicate child name " + childName);
            }
        }
        return childName;
    }


    @Override
    public final List<MNode> childNodes() {
        // A copy is returned, so callers cannot add or remove children through it.
        return new ArrayList<MNode>(theChildren);
    }


    @Override
    public final int childCount() {
        return theChildren.size();
    }


    @Override
    public final MNode getChild(int aIndex) throws APIException {
        // Any failure, including a negative index, is reported as APIException rather than
        // IndexOutOfBoundsException.
        try {

            return theChildren.get(aIndex);

        } catch (Exception e) {
            throw new APIException("No such child - Index out of bounds");
        }
    }


    @Override
    public final MField getField(String aName) {
        for (MNodeImpl child : theChildren) {
            // Names are unique among children, so at most one child can match. A record with that
            // name gives null.
            if (child.isField() && child.getName().equals(aName)) {
                return (MField) child;
            }
        }
        return null;
    }


    @Override
    public final MRecord getRecord(String aName) {
        for (MNodeImpl child : theChildren) {
            if (child.isRecord() && (child.getName().equals(aName))) {
                return (MRecord) child;
            }
        }
        return null;
    }


    /**
     * Find the index of the child node given its name.
     * 
     * @param name
     *            The child node name
     * @return The index of the child node within its parent list in order of creation
     */
    public int getChildIndex(String name) {
        // Returns -1 when no child has that name. Names are compared exactly, not trimmed.
        for (int i = 0; i < theChildren.size(); i++) {
            if (theChildren.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }


    protected final MDataType getDefaultDataType() {
        return MDataType.STRING;
    }


    /**
     * The multiplicity used for a new child when none is given.
     */
    protected abstract Multiplicity getDefaultChildMultiplicity() throws APIException;


    public final MNodeImpl lastChild() {
        int childCount = childCount();
        if (childCount > 0) {
            return theChildren.get(childCount - 1);
        } else {
            return null;
        }
    }


    public final MNodeImpl childBefore(MNodeImpl aChild) {
        // indexOf uses equals, but equal nodes need equal names and names are unique, so this
        // finds the given child itself.
        int index = theChildren.indexOf(aChild);
        // Below 1 covers both "not a child" (-1) and "first child" (0).
        if (index < 1) {
            return null;
        } else {
            return theChildren.get(index - 1);
        }
    }


    public final MNodeImpl childAfter(MNodeImpl aChild) {
        int index = theChildren.indexOf(aChild);
        // Returns null when aChild is not a child or is the last one.
        if (index < 0 || index == theChildren.size() - 1) {
            return null;
        } else {
            return theChildren.get(index + 1);
        }
    }


    protected void fillJaxbObject(JAXBRecord aJaxbRecord) {
        super.fillJaxbObject(aJaxbRecord);
        // Children are written in insertion order, each through its own toJaxbObject.
        for (MNode child : childNodes()) {
            MNodeImpl childNodeImpl = (MNodeImpl) child;
            aJaxbRecord.getRecordsAndFields().add(childNodeImpl.toJaxbObject());
        }
    }


    @Override
    public JAXBNode toJaxbObject() {
        JAXBRecord aJaxbRecord = new JAXBRecord();
        fillJaxbObject(aJaxbRecord);
        return aJaxbRecord;
    }


    @Override
    public boolean equals(Object anObject) {
        if (super.equals(anObject)) {
            // List equality compares the children pairwise in order, so the same children in a
            // different order are not equal.
            return theChildren.equals(((MRecordImpl) anObject).theChildren);
        }
        return false;
    }


    @Override
    public int hashCode() {
        // This agrees with equals: the node hash is combined with the ordered hash of the
        // children.
        return (37 * super.hashCode())
        + theChildren.hashCode();
    }


    @Override
    public String toString() {
        return "Record: " + getName();
    }

}
