package com.dortaria.diffusion.properties;

/**
 * Singleton class wrapper for Internal Diffusion Properties
 */
final public class InternalProperties extends BaseProperties
{
	// ************************************************************
	// Fields
	// ************************************************************

	public static final String PROPERTIES_NAME = "internal";

	private static final String PRODUCT_NAME = "product.name";
	private static final String PRODUCT_NAME_DEFAULT = "Diffusion";
	private static final String PRODUCT_MAJOR = "product.major";
	private static final String PRODUCT_MINOR = "product.minor";
	private static final String PRODUCT_BUILD = "product.build";
	
	/**
	 * Stands in for any version part missing from the file.
	 */
	private static final String UNKNOWN = "?";

	/**
	 * Singleton
	 */
	private static volatile InternalProperties theInternalProperties = null;

	// ************************************************************
	// Constructors
	// ************************************************************

	/**
	 * Constructor - singleton
	 */
	private InternalProperties()
	{
		// Not dynamic, so these values are read once and never reloaded.
		super(false);
	}

	// ************************************************************
	// Accessor Methods
	// ************************************************************

	/**
	 * @return the singleton instance
	 */
	private static InternalProperties instance()
	{
		// Create if necessary
		if (theInternalProperties == null)
		{
			synchronized (InternalProperties.class)
			{
				if (theInternalProperties == null)
				{
					theInternalProperties = new InternalProperties();
				}
			}
		}
		// This accessor is private, so the values are reachable only through the static getters
		// below.
		return theInternalProperties;
	}

	/**
	 * @return the product name
	 */
	public static String getProductName()
	{
		String productName = instance().getProperty(PRODUCT_NAME);
		if (productName == null)
		{
			productName = PRODUCT_NAME_DEFAULT;
		}
		return productName;
	}

	/**
	 * @return the product major version
	 */
	public static String getProductMajor()
	{
		String value = instance().getProperty(PRODUCT_MAJOR);
		if (value == null)
		{
			value = UNKNOWN;
		}
		return value;
	}

	/**
	 * @return the product minor version
	 */
	public static String getProductMinor()
	{
		String value = instance().getProperty(PRODUCT_MINOR);
		if (value == null)
		{
			value = UNKNOWN;
		}
		return value;
	}

	/**
	 * @return the product release build
	 */
	public static String getProductBuild()
	{
		String value = instance().getProperty(PRODUCT_BUILD);
		if (value == null)
		{
			value = UNKNOWN;
		}
		return value;
	}

	/**
	 * @return the product release string
	 */
	public static String getReleaseString()
	{
		// For example, major 5, minor 1 and build 3 give "5.1.3". If all three are missing, the
		// result is "?.?.?".
		return getProductMajor() + "." + 
				getProductMinor() + "." +
				getProductBuild();
	}

	//************************************************************
	// Override Methods
	//************************************************************
	
	/**
	 * Override to load the internal properties from the product resources
	 * 
	 * @return properties file name
	 */
	@Override
	protected String getPropertiesFileName()
    {
		// The result is "com/dortaria/diffusion/resources/internal.properties". Every search
		// step, from the properties directory to the class loader resource, uses this path.
		// logLoadedMessage is overridden to do nothing, so this file is never logged or added to
		// the loaded-files list.
		return "com/dortaria/diffusion/resources/" + super.getPropertiesFileName();
    }

	/**
	 * Override to not show that Internal Properties have been loaded !!
	 * 
	 * @param reload boolean true if reloaded
	 */
    @Override
	protected void logLoadedMessage(boolean reload)
    {
    }

	/**
	 * @return properties name i.e. internal
	 * @see com.dortaria.diffusion.properties.BaseProperties#getPropertiesName()
	 */
	@Override
	String getPropertiesName()
	{
		return PROPERTIES_NAME;
	}

}
