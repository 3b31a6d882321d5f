package com.dortaria.diffusion.client.features;

/**
 * The {@link com.dortaria.diffusion.client.callbacks.ServerHandler} of the features that name it here.
 *
 * @see com.dortaria.diffusion.client.callbacks.ServerHandler
 */
public interface ServerHandler extends com.dortaria.diffusion.client.callbacks.ServerHandler {
}
