package com.dortaria.diffusion.client.types;

import com.dortaria.diffusion.client.content.Headers;

/**
 * Context information about a received message.
 *
 */
public interface ReceiveContext {

    /**
     * @return {@link Headers headers}.
     */
    Headers getHeaders();

}
