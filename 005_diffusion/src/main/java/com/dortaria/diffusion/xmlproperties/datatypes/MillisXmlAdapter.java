package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Milli-Sec String converter
 * Transformation for configuration type millisPositive
 *
 */
public class MillisXmlAdapter extends XmlAdapter<String, Long>
{
	/**
	 * Constant for second size (in ms)
	 */
	private static final long SECOND = 1000;

	/**
	 * Constant for minute size (in ms = 60 seconds)
	 */
	private static final long MINUTE = 60 * SECOND;

	/**
	 * Constant for hour size (in ms)
	 */
	private static final long HOUR = 60 * MINUTE;

	/**
	 * Constant for day size (in ms)
	 */
	private static final long DAY = 24 * HOUR;

	/**
	 * Transform from String to Long size in ms
	 * @param value to adapt
	 * @return number of ms
	 * @throws APIException  if conversion fails
	 */
	@Override
	public Long unmarshal(final String value) throws APIException
	{
		return ConfigurationUtils.millisNumberConverter(DataTypeConverterSingleton.get().getStringValue(value).trim());
	}

	/**
	 * Transform ms to String, with preferably human readable summary, such as seconds, minutes, hours
	 * @param value to compact into time.
	 * @return string based on ms input
	 */
	@Override
	public String marshal(final Long value)
	{
		// Only the unit matching the value's size is tried. For example, 86400000 gives "1d", but
		// 5400000 (90 minutes) is not whole hours and stays "5400000" rather than "90m".
		if (value >= DAY)
		{
			if (value % DAY == 0)
			{
				return (value / DAY) + "d";
			}
		}
		else if (value >= HOUR)
		{
			if (value % HOUR == 0)
			{
				return (value / HOUR) + "h";
			}
		}
		else if (value >= MINUTE)
		{
			if (value % MINUTE == 0)
			{
				return (value / MINUTE) + "m";
			}
		}
		else if (value >= SECOND && value % SECOND == 0)
		{
			return (value / SECOND) + "s";
		}
		// Values under a second, zero and negatives are written as plain milliseconds.
		return value.toString();
	}
}
