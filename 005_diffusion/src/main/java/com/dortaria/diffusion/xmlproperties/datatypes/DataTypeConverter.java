package com.dortaria.diffusion.xmlproperties.datatypes;

import java.util.concurrent.TimeUnit;

/**
 * Abstract basic data type converter
 *
 * Used to provide plug-gable raw data type values which are used in
 * JAXB to bean and reverse conversion.
 *
 **/
public interface DataTypeConverter
{
	/**
	 * Get a Boolean value.
	 * @param value Value to convert
	 * @return Converted value
	 */
	boolean getBooleanValue(String value);

	/**
	 * Get a String value.
	 * @param value to convert
	 * @return converted String value
	 */
	String getStringValue(String value);

	/**
	 * Get an int value.
	 * @param value to convert
	 * @return converted int value
	 */
	int getIntValue(String value);

	/**
	 * Get a Long Value.
	 * @param value to convert
	 * @return Long converted value
	 */
	long getLongValue(String value);

	/**
	 * Get a Double Value.
	 * @param value to convert
	 * @return double converted value
	 */
	double getDoubleValue(String value);

	/**
	 * Get a percentage as an integer value.
	 * For instance "100%" will result in 100
	 * @param value to convert
	 * @return Int percentage
	 */
	int getPercentageValue(String value);

	/**
	 * Get a TimeUnit
	 * @param value to convert
	 * @return TimeUnit representation
	 */
	TimeUnit getTimeUnitValue(String value);
}
