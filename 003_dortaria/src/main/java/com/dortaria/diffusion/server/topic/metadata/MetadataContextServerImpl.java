/*
 * Pairs the server-side metadata codec with the server defaults; both are created once when a
 * context instance is constructed, and the getters hand back those same objects on every call.
 */
package com.dortaria.diffusion.server.topic.metadata;

import com.dortaria.diffusion.content.metadata.MetadataCodec;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.content.metadata.MetadataDefaults;

import net.jcip.annotations.Immutable;

/**
 * Provides server side codec and defaults for metadata.
 */
@Immutable
public final class MetadataContextServerImpl implements MetadataContext {

    private final MetadataCodec theMetadataCodec = new MetadataCodecServerImpl();
    private final MetadataDefaults theMetadataDefaults = new MetadataServerDefaults();

    @Override
    public MetadataCodec getMetadataCodec() {
        return theMetadataCodec;
    }

    @Override
    public MetadataDefaults getMetadataDefaults() {
        return theMetadataDefaults;
    }
}
