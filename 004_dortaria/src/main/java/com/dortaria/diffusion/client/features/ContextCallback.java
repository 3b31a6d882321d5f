package com.dortaria.diffusion.client.features;

/**
 * The {@link com.dortaria.diffusion.client.callbacks.ContextCallback} of the features that name it here.
 *
 * @see com.dortaria.diffusion.client.callbacks.ContextCallback
 */
public interface ContextCallback<C> extends com.dortaria.diffusion.client.callbacks.ContextCallback<C> {
}
