/*
 * Passes trimmed element text through the registered converter's getStringValue on read, and
 * writes strings back unchanged, with no trimming or conversion.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to String type adapter
 */
public class StringXmlAdapter extends XmlAdapter<String, String>
{
	@Override
	public String unmarshal(final String value)
	{
		return DataTypeConverterSingleton.get().getStringValue(value.trim());
	}

	@Override
	public String marshal(final String value)
	{
		return value;
	}
}
