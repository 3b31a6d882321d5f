package com.dortaria.diffusion.client.content.update;

/**
 * Defines the root update factory interface.
 * <p>
 * {@code UpdateFactory} is extended to create type specific
 * updates. Therefore it contains no methods.
 */
public interface UpdateFactory {
}
