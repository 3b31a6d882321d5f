/*
 * Defines an abstract record node in a metadata tree, keeping an ordered list of child fields and
 * child records. The list is filled in one of two ways: the JAXB constructor copies the children
 * of a parsed XML record, or the add methods append children one at a time. Every add method runs
 * the same steps in order: fill in default values, trim the name and check it, call the subclass
 * check hook, build the node, then append it. A rejected child therefore never reaches the list.
 * Navigation reads the list by position or by name, and fillJaxbObject walks it recursively to
 * rebuild the XML form.
 */
package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;
import com.dortaria.diffusion.data.metadata.xml.JAXBNode;
import com.dortaria.diffusion.data.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.data.record.MRecordRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link MRecord}.
 */
public abstract class MRecordImpl extends MNodeImpl implements MRecord {

    private static final long serialVersionUID = 1L;

    /**
     * Children in insertion order, with fields and records mixed in one list. Position matters to
     * getChild, getChildIndex, childBefore, childAfter and lastChild, and it sets the element
     * order in the XML output.
     */
    private List<MNodeImpl> theChildren = new ArrayList<MNodeImpl>();

    public MRecordImpl(String name, MRecordImpl parent, Multiplicity multiplicity) {
        super(name, parent, multiplicity);
    }

    /**
     * Create a new instance.
     *
     * @param jaxbRecord
     *            - the record from which this will be created.
     * @param parent
     *            - this will be the parent node of the created record.
     * @throws APIException
     */
    public MRecordImpl(JAXBRecord jaxbRecord, MRecordImpl parent) throws APIException {
        // Children built here do not go through validateChildName, so names are kept exactly as
        // they appear in the XML, without trimming or a duplicate check.
        super(jaxbRecord, parent);

        // Create all the children from the JAXB Class
        for (JAXBNode child : jaxbRecord.getRecordsAndFields()) {
            // Any JAXBNode that is neither a JAXBField nor a JAXBRecord is skipped silently.
            // Nested records always become MRecordRecord, whatever subclass this record is.
            if (child instanceof JAXBField) {
                theChildren.add(MFieldImpl.create((JAXBField) child, this));
            } else if (child instanceof JAXBRecord) {
                theChildren.add(new MRecordRecord((JAXBRecord) child, this));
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

    /**
     * This method is not final, unlike isRecord and isField, so subclasses may report themselves
     * as messages.
     */
    @Override
    public boolean isMessage() {
        return false;
    }


    // Records

    @Override
    public final MRecord addRecord(String name) throws APIException {
        return addRecord(name, null);
    }

    @Override
    public final MRecord addRecord(String name, Multiplicity multiplicity) throws APIException {
        // A null multiplicity means the subclass default is used, which is how the one-argument
        // addRecord works.
        if (multiplicity == null) {
            multiplicity = getDefaultChildMultiplicity();
        }

        name = validateChildName(name);

        // The hook runs before createRecord, so a subclass that throws here leaves the child list
        // unchanged.
        checkAddRecord(name, multiplicity);

        MRecordImpl newRecord = createRecord(name, multiplicity);
        theChildren.add(newRecord);

        return newRecord;
    }

    // Override to perform extra checks
    protected abstract void checkAddRecord(String name, Multiplicity multiplicity) throws APIException;

    protected abstract MRecordImpl createRecord(String name, Multiplicity multiplicity) throws APIException;


    // Fields

    @Override
    public final MField addField(String name) throws APIException {
        return addField(name, (MDataType) null, (Multiplicity) null);
    }

    /**
     * This overload is not final, unlike the other addField overloads, but it still forwards to
     * the three-argument form.
     */
    @Override
    public MField addField(String name, Multiplicity multiplicity) throws APIException {
        return addField(name, null, multiplicity);
    }

    @Override
    public final MField addField(String name, MDataType type) throws APIException {
        return addField(name, type, null);
    }

    @Override
    public final MField addField(String name, MDataType type, Multiplicity multiplicity) throws APIException {
        // A null type falls back to getDefaultDataType, which always gives STRING.
        if (type == null) {
            type = getDefaultDataType();
        }
        if (multiplicity == null) {
            multiplicity = getDefaultChildMultiplicity();
        }
        name = validateChildName(name);

        checkAddField(name, type, multiplicity);

        MFieldImpl newField = createField(name, type, multiplicity);
        theChildren.add(newField);

        return newField;
    }

    @Override
    public final MField addField(String name, Multiplicity multiplicity, CustomFieldHandler customFieldHandler) throws APIException {
        return addCustomField(name, multiplicity, customFieldHandler);
    }

    @Override
    public final MField addCustomField(String name, Multiplicity multiplicity, CustomFieldHandler customFieldHandler) throws APIException {
        name = validateChildName(name);
        if (multiplicity == null) {
            multiplicity = getDefaultChildMultiplicity();
        }
        if (customFieldHandler == null) {
            throw new APIException("Custom Field Handler not specified");
        }
        checkAddField(name, MDataType.CUSTOM_STRING, multiplicity);

        MFieldImpl newField = new MFieldCustomString(name,this,multiplicity,customFieldHandler);
        theChildren.add(newField);

        return newField;
    }

    @Override
    public final MField addCustomField(String name, Multiplicity multiplicity, String customFieldHandler) throws APIException {
        name = validateChildName(name);
        if (multiplicity == null) {
            multiplicity = getDefaultChildMultiplicity();
        }
        if (customFieldHandler == null) {
            throw new APIException("Custom Field Handler not specified");
        }
        checkAddField(name, MDataType.CUSTOM_STRING, multiplicity);

        MFieldImpl newField = new MFieldCustomString(name,this,multiplicity,customFieldHandler);
        theChildren.add(newField);

        return newField;
    }

    protected abstract void checkAddField(String name, MDataType type, Multiplicity multiplicity) throws APIException;

    protected abstract MFieldImpl createField(String name, MDataType type, Multiplicity multiplicity) throws APIException;


    /**
     * Trims the name and then compares it with every child, fields and records alike. For example,
     * adding " price " when a field "price" already exists fails as a duplicate, and the same is
     * true when "price" is a record. A blank name trims to "" and is accepted unless "" is already
     * taken.
     */
    private String validateChildName(String name) throws APIException {
        if (name == null) {
            throw new APIException("Null name");
        }

        name = name.trim();

        for (MNodeImpl childNode : theChildren) {
            if (childNode.getName().equals(name)) {
                throw new APIException("Duplicate child name " + name);
            }
        }
        return name;
    }

    // Navigation

    @Override
    public final List<MNode> childNodes() {
        // The list is copied, so adding to or removing from the result does not change this
        // record's children. The node objects themselves are still shared.
        return new ArrayList<MNode>(theChildren);
    }

    @Override
    public final int childCount() {
        return theChildren.size();
    }

    @Override
    public final MNode getChild(int index) throws APIException {
        // Any failure, such as index -1 or an index equal to childCount, is reported as an
        // APIException rather than an IndexOutOfBoundsException.
        try {
            return theChildren.get(index);
        } catch (Exception ex) {
            throw new APIException("No such child - Index out of bounds");
        }
    }

    @Override
    public final MField getField(String name) {
        // Only fields match, so a name that belongs to a record returns null here. The name is not
        // trimmed, so " price " does not find "price".
        for (MNodeImpl childNode : theChildren) {
            if (childNode.isField()
            && childNode.getName().equals(name)) {
                return (MField)childNode;
            }
        }
        return null;
    }

    @Override
    public final MRecord getRecord(String name) {
        for (MNodeImpl childNode : theChildren) {
            if (childNode.isRecord()
            && childNode.getName().equals(name)) {
                return (MRecord)childNode;
            }
        }
        return null;
    }

    /**
     * Gives the position of the first child with exactly this name, whether field or record, or -1
     * if none matches.
     */
    public int getChildIndex(String name) {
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

    protected abstract Multiplicity getDefaultChildMultiplicity() throws APIException;


    public final MNodeImpl lastChild() {
        int childCount = childCount();
        if (childCount > 0) {
            return theChildren.get(childCount - 1);
        } else {
            return null;
        }
    }

    /**
     * indexOf locates the child using equals. For children [a, b, c], childBefore(b) is a, while
     * childBefore(a) and childBefore of a node that is not a child are both null.
     */
    public final MNodeImpl childBefore(MNodeImpl child) {
        int index = theChildren.indexOf(child);
        if (index < 1) {
            return null;
        } else {
            return theChildren.get(index - 1);
        }
    }

    /**
     * For children [a, b, c], childAfter(b) is c, while childAfter(c) and childAfter of a node
     * that is not a child are both null.
     */
    public final MNodeImpl childAfter(MNodeImpl child) {
        int index = theChildren.indexOf(child);
        if (index < 0 || index == theChildren.size() - 1) {
            return null;
        } else {
            return theChildren.get(index + 1);
        }
    }


    // XML...

    protected void fillJaxbObject(JAXBRecord jaxbObject) {
        // Appends each child's JAXB form to the live list returned by getRecordsAndFields, in
        // child order. Record children call their own toJaxbObject, so the whole subtree is
        // written.
        super.fillJaxbObject(jaxbObject);
        for (MNode childNode : this.childNodes()) {
            MNodeImpl nodeImpl = (MNodeImpl)childNode;
            jaxbObject.getRecordsAndFields().add(nodeImpl.toJaxbObject());
        }
    }

    @Override
    public JAXBNode toJaxbObject() {
        JAXBRecord core = new JAXBRecord();
        this.fillJaxbObject(core);
        return core;
    }

    @Override
    public String toString() {
        return "Record: " + getName();
    }
}
