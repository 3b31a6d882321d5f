package com.dortaria.diffusion.client.features;

/**
 * The {@link com.dortaria.diffusion.client.callbacks.Callback} of the features that name it here.
 *
 * @see com.dortaria.diffusion.client.callbacks.Callback
 */
public interface Callback extends com.dortaria.diffusion.client.callbacks.Callback {
}
