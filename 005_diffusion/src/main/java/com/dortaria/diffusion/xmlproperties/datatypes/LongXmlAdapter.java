/*
 * Reads long values through the registered DataTypeConverter after trimming, and writes them with
 * toString; no sign or range check applies.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to Long type adapter
 */
public class LongXmlAdapter extends XmlAdapter<String, Long>
{
	@Override
	public Long unmarshal(final String value)
	{
		return DataTypeConverterSingleton.get().getLongValue(value.trim());
	}

	@Override
	public String marshal(final Long value)
	{
		return value.toString();
	}
}
