/*
 * Reads an int through the registered converter and accepts it only as a port number from 1 to
 * 65535; writing is plain toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Port type.
 * Value is in range: 1 - 65535
 */
public class PortXmlAdapter extends XmlAdapter<String, Integer>
{
	@Override
	public Integer unmarshal(final String value) throws APIException
	{
		int port = DataTypeConverterSingleton.get().getIntValue(value.trim());
		if (port >= 1 && port <= 65535)
		{
			return port;
		}
		// Results of 0, negatives and 65536 or more fail here; unlike the other range checks, the
		// message omits the rejected value.
		throw new APIException("Invalid port range ");
	}

	@Override
	public String marshal(final Integer value)
	{
		return value.toString();
	}
}
