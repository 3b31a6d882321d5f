package com.dortaria.diffusion.xmlproperties.datatypes;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Singleton to implement the specific plug-gable DataTypeConverter.
 */
@ThreadSafe
public final class DataTypeConverterSingleton
{
	/** Singleton instance of class */
	@GuardedBy("class-name.class")
	private static DataTypeConverter instance;

	/**
	 * Private Constructor
	 */
	private DataTypeConverterSingleton()
	{
	}

	/**
	 * Set the DataTypeConverter for use
	 * @param newInstance value
	 */
	public static void set(final DataTypeConverter newInstance)
	{
		// This must be set before any adapter unmarshals. Until then get() returns null and every
		// adapter fails on its first value.
		instance = newInstance;
	}

	/**
	 * Retrieve the actual instance, which implements the DataTypeConverter interface
	 * @return DataTypeConverter plug-in
	 */
	static DataTypeConverter get()
	{
		return instance;
	}
}
