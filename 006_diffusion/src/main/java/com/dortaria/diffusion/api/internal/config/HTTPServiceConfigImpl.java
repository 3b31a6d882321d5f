package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.PropertyConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link HTTPServiceConfig}.
 *
 */
public final class HTTPServiceConfigImpl extends ConfigImpl implements
	HTTPServiceConfig {

	/**
	 * The name of the HTTP service.
	 */
	private final String theName;

	/**
	 * The class name of the HTTP service.
	 */
	private final String theClassName;

	/**
	 * The URL pattern for the HTTP service.
	 */
	private final String theURLPattern;

	/**
	 * The name of the configured log to use for this HTTP service
	 */
	private String theLog = null;

	/**
	 * The maximum inbound request size handled by this HTTP service
	 */
	private int theMaxInboundRequestSize = 0;

	/**
	 * The flag using which the HTTP service is configured in debug mode
	 */
	private boolean thisIsDebug = false;

	/**
	 * The map of {@link PropertyConfig}s owned by this HTTP service
	 */
	private final Map<String, PropertyConfig> theProperties;

	/**
	 * Create a HTTP service configuration with the given name.
	 */
	public HTTPServiceConfigImpl(String name,
		String className, String urlPattern) throws ConfigException {

		// The name, class name and URL pattern are all checked here and held in final fields, so
		// they cannot change after construction.
		theName = checkAndTrim("HTTP Service name", name);
		theClassName = checkAndTrim("HTTP Service Class name", className);
		theURLPattern = checkAndTrim("HTTP Service URL pattern", urlPattern);
		// The LinkedHashMap keeps properties in the order they were added, and getProperties lists
		// them in that order.
		theProperties = new LinkedHashMap<String, PropertyConfig>();
	}

	/**
	 * @see ConfigImpl#setLocked(boolean)
	 */
	@Override
	public void setLocked(boolean b) {

		// Locking cascades to every property. The cast holds because addProperty only ever stores
		// PropertyConfigImpl instances.
		super.setLocked(b);

		for (PropertyConfig prop : theProperties.values()) {
			((PropertyConfigImpl) prop).setLocked(b);
		}
	}

	/**
	 * @see HTTPServiceConfig#getName()
	 */
	@Override
	public String getName() {

		return theName;
	}

	/**
	 * @see HTTPServiceConfig#getClassName()
	 */
	@Override
	public String getClassName() {

		return theClassName;
	}

	/**
	 * @see HTTPServiceConfig#getUrlPattern()
	 */
	@Override
	public String getUrlPattern() {

		return theURLPattern;
	}

	/**
	 * @see HTTPServiceConfig#getProperties()
	 */
	@Override
	public List<PropertyConfig> getProperties() {

		return new ArrayList<PropertyConfig>(theProperties.values());
	}

	/**
	 * @see HTTPServiceConfig#getProperty(java.lang.String)
	 */
	@Override
	public PropertyConfig getProperty(String propName) {

		return theProperties.get(propName);
	}

	/**
	 * @see HTTPServiceConfig#addProperty(java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public PropertyConfig addProperty(String name, String type, String value)
		throws ConfigException {

		failIfLocked();
		// Duplicates are detected using the checked name, which is also the key the property is
		// stored under.
		String checkName = checkAndTrim("Property name", name);
		PropertyConfig property = theProperties.get(checkName);
		if (property != null) {
			throw new ConfigException("Property " + name
				+ " is already defined");
		}
		property = new PropertyConfigImpl(checkName, type, value);
		theProperties.put(checkName, property);
		return property;
	}

	/**
	 * @see HTTPServiceConfig#addProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public PropertyConfig addProperty(String name, String value)
		throws ConfigException {

		// This delegates with a null type, so lock and duplicate checks are shared with the
		// three-argument form.
		return addProperty(name, null, value);
	}

	/**
	 * @see HTTPServiceConfig#setLog(String)
	 */
	@Override
	public void setLog(String log) throws ConfigException {

		failIfLocked();
		// Null clears the setting.
		if (log != null) {
			theLog = checkAndTrim("Log definition name", log);
		} else {
			theLog = null;
		}
	}

	/**
	 * @see HTTPServiceConfig#getLog()
	 */
	@Override
	public String getLog() {

		return theLog;
	}

	/**
	 * @see HTTPServiceConfig#setMaximumInboundRequestSize(int)
	 */
	@Override
	public void setMaximumInboundRequestSize(int maxSize)
		throws ConfigException {

		failIfLocked();
		// The size may be anything from 0 up to Integer.MAX_VALUE. Zero is also the default.
		theMaxInboundRequestSize = checkRange("Maximum inbound request size",
			maxSize, 0, Integer.MAX_VALUE);
	}

	/**
	 * @see HTTPServiceConfig#getMaximumInboundRequestSize()
	 */
	@Override
	public int getMaximumInboundRequestSize() {

		return theMaxInboundRequestSize;
	}

	/**
	 * @see HTTPServiceConfig#setDebug(boolean)
	 */
	@Override
	public void setDebug(boolean isDebug) {

		thisIsDebug = isDebug;
	}

	/**
	 * @see HTTPServiceConfig#isDebug()
	 */
	@Override
	public boolean isDebug() {

		return thisIsDebug;
	}
}
