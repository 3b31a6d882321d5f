/*
 * Maps XML text to a TimeUnit through the registered converter's getTimeUnitValue, and writes the
 * constant's toString name back.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to TimeUnit adapter
 */
public class TimeUnitXmlAdapter extends XmlAdapter<String, TimeUnit>
{
	@Override
	public String marshal(final TimeUnit value)
	{
		return value.toString();
	}

	@Override
	public TimeUnit unmarshal(final String value)
	{
		// The text is passed without trimming, unlike the other adapters, so surrounding
		// whitespace reaches the converter.
		return DataTypeConverterSingleton.get().getTimeUnitValue(value);
	}
}
