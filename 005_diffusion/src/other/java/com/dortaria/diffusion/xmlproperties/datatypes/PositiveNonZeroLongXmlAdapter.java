/*
 * Reads a long through the registered converter after trimming and accepts only values of 1 or
 * more; zero or negative results throw APIException naming the original text.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to PositiveNonZeroLong type adapter
 */
public class PositiveNonZeroLongXmlAdapter extends XmlAdapter<String, Long>
{
	@Override
	public Long unmarshal(final String value) throws APIException
	{
		long tmp = DataTypeConverterSingleton.get().getLongValue(value.trim());
		if (tmp < 1)
		{
			throw new APIException("Invalid positiveNonZeroLong type " + value);
		}
		return tmp;
	}

	@Override
	public String marshal(final Long value)
	{
		return value.toString();
	}
}
