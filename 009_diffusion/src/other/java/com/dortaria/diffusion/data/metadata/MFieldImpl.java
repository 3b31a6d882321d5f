package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

/**
 * A leaf metadata node, that is a field that has a data type.<br>
 * This is the parent of any field.<br>
 * The metadata node abstract methods apply.
 *
 */
public abstract class MFieldImpl extends MNodeImpl implements MField {

	private static final long serialVersionUID = 1L;

	/**
	 * The data type of the field
	 */
	private MDataType theDataType;
	
	/**
	 * The default value of the field
	 */
	private Object theDefaultValue;
	
	/**
	 * The scale applicable to the field 
	 */
	private int theScale = 2;
	
	/**
	 * @see {@link MNodeImpl} constructor
	 * @param name
	 * @param dataType
	 * @param parent
	 * @param multiplicity
	 */
	public MFieldImpl( String name, MDataType dataType,  MRecordImpl parent, Multiplicity multiplicity) {
		super( name, parent, multiplicity);
		theDataType = dataType;
		// Every field starts with its type's initial default, taken on first read once the
		// subclass is fully built; setDefaultValue(null) later restores that same value.
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MNode#isField()}
	 * @return true
	 */
	public final boolean isField() {
		// Final, so no field subclass can claim to be a record or message; MNodeImpl.getMessage
		// relies on this to pass the question up to the parent.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MNode#isRecord()}
	 * @return false
	 */
	public final boolean isRecord() {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MNode#isMessage()}
	 * @return false
	 */
	public final boolean isMessage() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MField#getDataType}
	 */
	public final MDataType getDataType() {
		return theDataType;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MField#getDefaultValue()}
	 */
	public final Object getDefaultValue() {
		if ( theDefaultValue == null ) {
			theDefaultValue = getInitialDefaultValue();
		}
		return theDefaultValue;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MField#setDefaultValue(Object)}
	 */
	public final void setDefaultValue(Object value) throws APIException {
		// Null means reset, not "no default": the stored default becomes the initial default
		// again, so parse is only ever handed non-null values.
		if ( value == null ) {
			theDefaultValue = getInitialDefaultValue();
		}
		else {
			// An exception from parse propagates and leaves the previous default in place.
			theDefaultValue = parse(value);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MField#getScale()}
	 */
	public final int getScale() {
		return theScale;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link com.dortaria.diffusion.api.data.metadata.MField#setScale(int)}
	 */
	public void setScale(int scale) {
		// negative values are ignored
		if ( scale >= 0) {
			// Zero is accepted; until a value of zero or more is set, the scale stays at 2.
			theScale = scale;
		}
	}
	
	/* **********************************************************************
	 * Abstract methods
	 **************************************************** */
	/**
	 * @return the initial default value of the field 
	 */
	public abstract Object getInitialDefaultValue();
	
	/**
	 * parse a value to be applied to that field
	 * 
	 * @param value non null value
	 * @return The parsed new value to be applied to the field
	 * @throws APIException
	 */
	public abstract Object parse(Object value) throws APIException;
	
	/**
	 * @param obj1 a non-null value
	 * @param obj2 a non-null value
	 * @return true if both values are the same for this field
	 */
	public abstract boolean areEqual(Object obj1, Object obj2);
	
}
