/*
 * Reads an int through the registered converter and rejects negatives with an APIException, so
 * zero is accepted; writing is plain toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to PositiveInt type adapter
 */
public class PositiveIntXmlAdapter extends XmlAdapter<String, Integer>
{
	@Override
	public Integer unmarshal(final String value) throws APIException
	{
		int tmp = DataTypeConverterSingleton.get().getIntValue(value.trim());
		// Only values below zero fail, so "0" passes, unlike PositiveNonZeroIntXmlAdapter, which
		// needs at least 1.
		if (tmp < 0)
		{
			throw new APIException("Invalid positiveInt type " + value);
		}
		return tmp;
	}

	@Override
	public String marshal(final Integer value)
	{
		return value.toString();
	}
}
