package com.dortaria.diffusion.usage.properties;

import java.util.Map;
import java.util.function.Function;

/**
 * Map configuration properties file name to map of properties.
 *
 */
public interface PropertiesFileToMapMapper extends Function<String, Map<String, String>> {
}
