package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * BYTES String converter
 *
 */
public class BytesXmlAdapter extends XmlAdapter<String, Integer>
{
	/**
	 * Constant for kilobyte size (in bytes)
	 */
	private static final int KILOBYTE = 1024;

	/**
	 * Constant for megabyte size (in bytes)
	 */
	private static final int MEGABYTE = KILOBYTE * KILOBYTE;

	/**
	 * Constant for gigabyte size (in bytes)
	 */
	private static final int GIGABYTE = MEGABYTE * KILOBYTE;

	/**
	 * Transform from String to Integer number of bytes
	 * @param value to adapt
	 * @return integer number of bytes value
	 * @throws APIException  if conversion fails
	 */
	@Override
	public Integer unmarshal(final String value) throws APIException
	{
		// Text is trimmed and passed through the plug-in converter before the size suffix is
		// parsed.
		return ConfigurationUtils.byteNumberConverter(DataTypeConverterSingleton.get().getStringValue(value.trim()));
	}

	/**
	 * Marshals Integer bytes value to a String
	 * @param value to marshal
	 * @return String value
	 */
	@Override
	public String marshal(final Integer value)
	{
		// Exactly one gigabyte gets its own suffix; otherwise it would print as "1024M".
		if (value == GIGABYTE)
		{
			return "1G";
		}
		// Only whole megabytes get a suffix here. For example, 1572864 is not written as "1536K"
		// and falls through to plain bytes.
		if (value >= MEGABYTE)
		{
			if (value % MEGABYTE == 0)
			{
				return (value / MEGABYTE) + "M";
			}
		}
		else if (value >= KILOBYTE && value % KILOBYTE == 0)
		{
			return (value / KILOBYTE) + "K";
		}
		return value.toString();
	}
}
