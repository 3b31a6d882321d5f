/*
 * Turns XML text into a Boolean through the converter held by DataTypeConverterSingleton, so
 * DataTypeConverterSingleton.set must be called before any unmarshal; marshal writes the value
 * back with toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to Boolean type adapter
 */
public class BooleanXmlAdapter extends XmlAdapter<String, Boolean>
{
	@Override
	public Boolean unmarshal(final String value)
	{
		// Trimming first keeps whitespace around the element text from reaching the converter.
		return DataTypeConverterSingleton.get().getBooleanValue(value.trim());
	}

	@Override
	public String marshal(final Boolean value)
	{
		return value.toString();
	}
}
