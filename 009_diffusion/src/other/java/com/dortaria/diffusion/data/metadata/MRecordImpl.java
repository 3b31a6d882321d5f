package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata node that contains children nodes (records and or fields).<br>
 * This is the parent of any message, record and fields, with the exception
 * of {@link MFieldImpl} and its derivatives.<br>
 */
public abstract class MRecordImpl extends MNodeImpl  implements MRecord {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The children that record node contains.
	 * The list will be maintained as fully ready, i.e. the MNode children will have been 
	 * correctly instantiated at the time of add.
	 */
	private List<MNodeImpl> theChildren = new ArrayList<MNodeImpl>();

	/**
	 * Create a new metadata node.<br>
	 * Note: the initial list of children will be an empty list
	 * See {@link MNodeImpl} for description of each argument
	 * 
	 * @param name
	 * @param parent
	 * @param multiplicity
	 */
	public MRecordImpl( String name, MRecordImpl parent, Multiplicity multiplicity){
		super( name, parent, multiplicity);
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MNode#isRecord()}
	 * @return true
	 */
	public final boolean isRecord() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MNode#isField()}
	 * @return false
	 */
	public final boolean isField() {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MNode#isMessage()}
	 * Default implementation returns false
	 * @return false
	 */
	public boolean isMessage() {
		return false;
	}


	/**
	 * {@inheritDoc}
	 * @see {@link #addRecord(String, Multiplicity)}
	 */
	public final MRecord addRecord(String name) throws APIException  {
		// A null multiplicity makes the record take getDefaultChildMultiplicity().
		return addRecord( name, null);
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link MRecord#addRecord(String, Multiplicity)}<br>
	 * The new instance will be created through {@link #createRecord(String, Multiplicity)},
	 * before its addition to the list of children.
	 */
	public final MRecord addRecord(String name, Multiplicity multiplicity) throws APIException {
		Multiplicity childMultiplicity = multiplicity;
		if ( childMultiplicity == null ) {
			childMultiplicity = getDefaultChildMultiplicity();
		}
		// Names are trimmed before the duplicate check and stored trimmed, so " a " and "a"
		// collide.
		name = validateChildName( name);
		// The subclass check runs on the trimmed name and the resolved multiplicity, before
		// anything is created.
		checkAddRecord( name, childMultiplicity);
		MRecordImpl newChild = createRecord( name, childMultiplicity);
		// Appended only after createRecord succeeds, so a failed check or creation leaves the
		// children unchanged, and insertion order is kept.
		theChildren.add(newChild);
		return newChild;
	}

	/**
	 * Could it add a new record in that level.<br>
	 * This method will be called by {@link #addRecord(String, Multiplicity)}
	 * prior actually creating the node and adding it to the list of children.
	 * <br>This should not be used to validate child name.
	 * 
	 * @param childName the child name
	 * @param multiplicity the multiplicity of the child
	 * @throws APIException if the record cannot be added in that level
	 */
	protected abstract void checkAddRecord(String childName, Multiplicity multiplicity) throws APIException;
	
	/**
	 * Create a new record with given name and multiplicty, that this record will adopt
	 * <br>See {@link MRecordImpl#addRecord(String)}
	 * 
	 * @param childName the child name
	 * @param multiplicity the multiplicity wanted for the child
	 * @throws APIException if the record cannot be created
	 */
	protected abstract MRecordImpl createRecord(String childName, Multiplicity multiplicity) throws APIException;

	/**
	 * {@inheritDoc}
	 * @see {@link MRecord#addField(String)}
	 */
	public final MField addField(String name) throws APIException {
		// Both defaults apply: a STRING field with the default child multiplicity.
		return addField( name, (MDataType)null, (Multiplicity)null);
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link MRecord#addField(String, Multiplicity)}
	 */
	public MField addField(String name, Multiplicity multiplicity) throws APIException {
		// Unlike the other addField overloads this one is not final, though it still delegates to
		// the final four-argument form.
		return addField( name, (MDataType)null, multiplicity);
	}

	/**
	 * {@inheritDoc}
	 * @see {@link MRecord#addField(String, MDataType)}
	 */
	public final MField addField(String name, MDataType dataType) throws APIException {
		return addField( name, dataType, null);
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link MRecord#addField(String, MDataType, Multiplicity)}<br>
	 * the data type is optional, if null will apply {@link #getDefaultDataType()}<br>
	 * the multiplicity is optional, if null will apply {@link #getDefaultChildMultiplicity()}
	 * <br>See {@link #checkAddField(String, MDataType, Multiplicity)} and {@link #createField(String, MDataType, Multiplicity)} 
	 */
	public final MField addField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {
		MDataType childType = dataType;
		if ( childType == null ) {
			childType = getDefaultDataType();
		}
		Multiplicity childMultiplicity = multiplicity;
		if ( childMultiplicity == null ) {
			childMultiplicity = getDefaultChildMultiplicity();
		}
		// The data type and multiplicity defaults are resolved first, so checkAddField never
		// receives null for either.
		name = validateChildName( name);
		checkAddField( name, childType, childMultiplicity);
		MFieldImpl newChild = createField( name, childType, childMultiplicity);
		// Same rule as for records: the field is only added once checkAddField and createField
		// have both succeeded.
		theChildren.add(newChild);
		return newChild;
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link MRecord#addField(String, Multiplicity, CustomFieldHandler)}
	 */
	public final MField addField(String name, Multiplicity multiplicity, CustomFieldHandler fieldHandler) throws APIException {
		
		// The name is validated before the handler null check, so a null or duplicate name is
		// reported ahead of a missing handler.
		name = validateChildName( name);
		MDataType childType = MDataType.CUSTOM_STRING;
		
		Multiplicity childMultiplicity = multiplicity;
		if ( childMultiplicity == null ) {
			childMultiplicity = getDefaultChildMultiplicity();
		}	
		if ( fieldHandler == null ) {
			throw new APIException( "Custom Field Handler not specified");
		}
		checkAddField( name, childType, childMultiplicity);
		// Built directly rather than through createField, so subclasses cannot substitute custom
		// fields; checkAddField still sees CUSTOM_STRING.
		MFieldImpl newChild = new MFieldCustomString ( name, childType, this, childMultiplicity, fieldHandler);
		theChildren.add(newChild);
		return newChild;
	}

	/**
	 * See if a field of that type and multiplicity can be added at this level
	 * <br>This should not be used to validate child name or data type.
	 * 
	 * @param childName the child name (already validated)
	 * @param dataType the data type (already validated / default applied)
	 * @param multiplicity the multiplicty wanted
	 * @throws APIException if the field cannot be added at this level
	 */
	protected abstract void checkAddField(String childName, MDataType dataType, Multiplicity multiplicity) throws APIException;
	
	/**
	 * Create a new metadata node for a field, that this record will adopt<br>
	 * The new field will be of given name, data type and multiplicty.<br>
	 * <br>See {@link MFieldImpl} for the description of the fields of the new instance.
	 * 
	 * @param childName the child name
	 * @param dataType the data type of the child
	 * @param multiplicity the multiplicity wanted for the child
	 * @throws APIException if the field cannot be created
	 */
	protected abstract MFieldImpl createField(String childName, MDataType dataType, Multiplicity multiplicity) throws APIException;


	/**
	 * Checks whether a child with such name can be added as a child of this record node
	 * @param name the requested name
	 * @return the valid child name (trimmed)
	 * @throws APIException if the child name is null or alread used.
	 */
	private String validateChildName( String name) throws APIException {
		if ( name == null ) {
			throw new APIException( "Null name");
		}
		name = name.trim();
		// Records and fields share one namespace, and matching is exact and case sensitive.
		for ( MNodeImpl child : theChildren ) {
			if ( child.getName().equals(name)) {
				throw new APIException( "Duplicate child name " + name);
			}
		}
		return name;
	}


	/**
	 * {@inheritDoc}
	 * @see MRecord#childNodes()
	 * @return a new list with all children
	 * 
	 */
	public final List<MNode> childNodes() {
		// A copy, so callers cannot add or remove children behind the validation in addField and
		// addRecord.
		return new ArrayList<MNode>(theChildren);
	}
	
	/**
	 * {@inheritDoc}
	 * @see MRecord#childCount()
	 */
	public final int childCount() {
		return theChildren.size();
	}

	/**
	 * {@inheritDoc}
	 * @see MRecord#getChild(int)
	 */
	public final MNode getChild(int index) throws APIException {
		try {
			return theChildren.get(index);
		} catch (Exception e) {
			throw new APIException( "No such child - Index out of bounds");
		}
	}
	
	/**
	 * {@inheritDoc}
	 * @see MRecord#getField(String)
	 */
	public final MField getField(String fieldName) {
		// The argument is not trimmed: after addField(" a ") stores "a", getField(" a ") returns
		// null. A matching name that belongs to a record also yields null.
		for ( MNodeImpl child : theChildren) {
			if ( child.isField() && child.getName().equals(fieldName)) {
				return (MField) child;
			}
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 * @see MRecord#getRecord(String)
	 */
	public final MRecord getRecord(String recordName) {
		for ( MNodeImpl child : theChildren) {
			if ( child.isRecord() && child.getName().equals(recordName)) {
				return (MRecord) child;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param childName the child name to find
	 * @return the index of the child, or -1 if not found
	 */
	public int getChildIndex(String childName) {
		// Searches fields and records alike; the -1 result follows the indexOf convention.
		for (int index = 0; index < theChildren.size(); index++) {
			if ( (theChildren.get(index)).getName().equals(childName)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * get the default data type that will be used for this record children.
	 * 
	 * @return the default data type for children.<br>
	 * At Record level, {@link MDataType#STRING} is the default data type
	 */
	protected final MDataType getDefaultDataType() {
		// Final, so every record level defaults its children to STRING.
		return MDataType.STRING;
	}


	/**
	 * get the default multiplicity to be applied to its children<br>
	 * This should be overridden in order to provide a default child multiplicity
	 * 
	 * @return a multiplicity
	 * @throws APIException if the default child multiplicity cannot be computed
	 * from this record multiplicity
	 */
	protected abstract Multiplicity getDefaultChildMultiplicity() throws APIException;
	
	/**
	 * Return the last child.
	 * 
	 * @return the last child, or null if there are no children
	 */
	public final MNodeImpl lastChild() {
		int childCount = childCount();
		return (childCount > 0 ? theChildren.get(childCount - 1) : null);
	}

	/**
	 * 
	 * @param child
	 * @return the child before the given child in the list of children
	 */
	public final MNodeImpl childBefore(MNodeImpl child) {
		int index = theChildren.indexOf(child);
		// Null both for the first child and for a node that is not a child.
		return ( index < 1 ? null : theChildren.get(index - 1));
	}
	

	/**
	 * 
	 * @param child
	 * @return the child after the given child in the list of children
	 */
	public final MNodeImpl childAfter(MNodeImpl child) {
		int index = theChildren.indexOf(child);
		// Null both for the last child and for a node that is not a child, since indexOf then
		// returns -1.
		return ( index < 0 || index == theChildren.size() - 1 ? null : theChildren.get(index + 1));
	}
	
	public String toString() {
		return "Record: " + this.getName();
	}


}
