/*
 * Reads a percentage through the registered converter's getPercentageValue and keeps it only when
 * it lies within 0 to 100 inclusive; writing appends a % sign, so 40 becomes "40%".
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Percent type.
 * Value % has syntax: "0 - 100" and %
 */
public class PercentXmlAdapter extends XmlAdapter<String, Integer>
{
	@Override
	public Integer unmarshal(final String value) throws APIException
	{
		int percent = DataTypeConverterSingleton.get().getPercentageValue(value.trim());
		if (percent >= 0 && percent <= 100)
		{
			return percent;
		}
		// Out-of-range results such as 101 or -1 end here, and the message quotes the text as
		// received, before trimming.
		throw new APIException("Invalid percent value " + value);
	}

	@Override
	public String marshal(final Integer value)
	{
		return value.toString() + "%";
	}
}
