/*
 * Parses byte sizes into a Long by passing the trimmed text through the registered converter and
 * then ConfigurationUtils.longByteNumberConverter; this adapter only reads.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB to Long byte type adapter
 */
public final class LongBytesXmlAdapter extends XmlAdapter<String, Long>
{
	@Override
	public Long unmarshal(final String value)
	{
		return ConfigurationUtils.longByteNumberConverter(DataTypeConverterSingleton.get().getStringValue(value.trim()));
	}

	@Override
	public String marshal(final Long value)
	{
		// Writing back is unsupported: any marshal call throws UnsupportedOperationException, so
		// fields bound to this adapter must not be marshalled.
		throw new UnsupportedOperationException();
	}
}
