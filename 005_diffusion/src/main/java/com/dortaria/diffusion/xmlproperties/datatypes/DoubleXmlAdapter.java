package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB double adapter.
 * Allow to override the default java Double handling
 */
public class DoubleXmlAdapter extends XmlAdapter<String, Double>
{
	@Override
	public Double unmarshal(final String value)
	{
		// Trimmed first; the parsing rules come from the converter set in
		// DataTypeConverterSingleton.
		return DataTypeConverterSingleton.get().getDoubleValue(value.trim());
	}

	@Override
	public String marshal(final Double value)
	{
		return value.toString();
	}
}
