/*
 * A root configuration that identifies itself as client-side: isClient returns true and isServer
 * returns false.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientConfig;

public final class ClientConfigImpl extends RootConfigImpl
    implements ClientConfig {

    @Override
    public boolean isServer() {
        return false;
    }

    @Override
    public boolean isClient() {
        return true;
    }

}
