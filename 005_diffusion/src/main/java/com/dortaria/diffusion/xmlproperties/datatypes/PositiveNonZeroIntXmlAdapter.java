/*
 * Reads an int through the registered converter and accepts only values of 1 or more, throwing
 * APIException otherwise; writing is plain toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to PositiveNonZeroInt type adapter
 */
public class PositiveNonZeroIntXmlAdapter extends XmlAdapter<String, Integer>
{
	@Override
	public Integer unmarshal(final String value) throws APIException
	{
		int tmp = DataTypeConverterSingleton.get().getIntValue(value.trim());
		// Both a converted 0 and negatives fail here, so "0" is rejected while "1" is returned.
		if (tmp < 1)
		{
			throw new APIException("Invalid positiveNonZeroInt type " + value);
		}
		return tmp;
	}

	@Override
	public String marshal(final Integer value)
	{
		return value.toString();
	}
}
