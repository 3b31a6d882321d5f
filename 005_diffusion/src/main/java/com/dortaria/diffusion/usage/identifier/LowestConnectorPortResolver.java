package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.api.config.ConnectorConfig;

import java.util.List;
import java.util.function.Function;

/**
 * Interface to allow for lowest connector port resolution.
 */
public interface LowestConnectorPortResolver extends Function<List<ConnectorConfig>, Integer> {

}
