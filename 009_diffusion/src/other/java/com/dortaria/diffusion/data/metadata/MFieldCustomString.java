/*
 * Field whose equality, initial default and parsing are all handed to a handler given at
 * construction; MRecordImpl builds it with the CUSTOM_STRING type after rejecting a null handler,
 * and MFieldImpl's default-value getter and setter reach the handler through these overrides.
 */
package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

public class MFieldCustomString extends MFieldImpl {

	private static final long serialVersionUID = 1L;

	private CustomFieldHandler theHandler;
		
	public MFieldCustomString( String name, MDataType dataType,  MRecordImpl parent, Multiplicity multiplicity, CustomFieldHandler customHandler) {
		super(name, dataType, parent, multiplicity);
		theHandler = customHandler;
	}
		
	public boolean areEqual(Object obj1, Object obj2) {
		return theHandler.areEqual(obj1, obj2);
	}
	
	/**
	 * Reached lazily from getDefaultValue rather than from the superclass constructor, so the
	 * handler is already set when this runs.
	 */
	public Object getInitialDefaultValue() {
		return theHandler.getInitialDefaultValue();
	}
	
	public Object parse(Object value) throws APIException {
		return theHandler.parse(value);
	}
}
