/*
 * Reads int values through the registered DataTypeConverter after trimming whitespace, and writes
 * them back with plain toString, so no range check applies.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to int type adapter
 */
public class IntXmlAdapter extends XmlAdapter<String, Integer>
{
	@Override
	public Integer unmarshal(final String value)
	{
		return DataTypeConverterSingleton.get().getIntValue(value.trim());
	}

	@Override
	public String marshal(final Integer value)
	{
		return value.toString();
	}
}
