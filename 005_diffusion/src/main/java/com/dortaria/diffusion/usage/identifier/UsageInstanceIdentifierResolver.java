package com.dortaria.diffusion.usage.identifier;

import java.util.function.BiFunction;

/**
 * Interface to allow for instance identifier resolution.
 */
public interface UsageInstanceIdentifierResolver extends BiFunction<String, Integer, String> {

}
