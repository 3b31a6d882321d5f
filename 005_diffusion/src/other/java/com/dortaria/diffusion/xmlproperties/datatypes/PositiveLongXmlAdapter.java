/*
 * Long counterpart of PositiveIntXmlAdapter: reads through the registered converter's getLongValue
 * after trimming, rejects values below zero with APIException, and accepts zero.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to PositiveLong type adapter
 */
public class PositiveLongXmlAdapter extends XmlAdapter<String, Long>
{
	@Override
	public Long unmarshal(final String value) throws APIException
	{
		long tmp = DataTypeConverterSingleton.get().getLongValue(value.trim());
		if (tmp < 0)
		{
			throw new APIException("Invalid positiveLong type " + value);
		}
		return tmp;
	}

	@Override
	public String marshal(final Long value)
	{
		return value.toString();
	}
}
