/*
 * Holds one metadata codec, built around a new metadata factory, and one defaults object, both
 * created in the constructor and handed out unchanged by the two getters.
 */
package com.dortaria.diffusion.content.metadata;

import com.dortaria.diffusion.content.metadata.record.MetadataCodecImpl;
import com.dortaria.diffusion.content.metadata.record.MetadataFactoryImpl;

import net.jcip.annotations.Immutable;

/**
 * Internal class providing access to content building classes such as the codec and handlers.
 *
 */
@Immutable
public final class MetadataContextImpl implements MetadataContext {

    /**
     * Both fields are final and set only in the constructor, so every call to a getter on one
     * instance returns the same object.
     */
    private final MetadataCodec theMetadataCodec;
    private final MetadataDefaults theMetadataDefaults;

    public MetadataContextImpl() {
        theMetadataCodec = new MetadataCodecImpl(new MetadataFactoryImpl());
        theMetadataDefaults = new MetadataDefaultsImpl();
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.content.metadata.MetadataContext#getMetadataCodec()
     */
	@Override
	public MetadataCodec getMetadataCodec() {
	    return theMetadataCodec;
	}

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.content.metadata.MetadataContext#getMetadataDefaults()
     */
    @Override
    public MetadataDefaults getMetadataDefaults() {
        return theMetadataDefaults;
    }

}
