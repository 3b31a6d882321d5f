/*
 * Builds one metadata codec from the given factory and one defaults object at construction, and
 * returns those same two instances from every getter call.
 */
package com.dortaria.diffusion.content.metadata;

import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.content.metadata.record.MetadataCodecImpl;

import net.jcip.annotations.Immutable;

/**
 * {@link MetadataContext} implementation.
 *
 */
@Immutable
public final class MetadataContextImpl implements MetadataContext {

  private final MetadataCodec theMetadataCodec;
  private final MetadataDefaults theMetadataDefaults;

  /**
   * Constructor.
   *
   * @param metadataFactory {@link MetadataFactory}.
   */
  public MetadataContextImpl(MetadataFactory metadataFactory) {
    // The factory is handed only to the codec; the defaults object needs nothing from it.
    theMetadataCodec = new MetadataCodecImpl(metadataFactory);
    theMetadataDefaults = new MetadataDefaultsImpl();
  }

  @Override
  public MetadataCodec getMetadataCodec() {
    return this.theMetadataCodec;
  }

  @Override
  public MetadataDefaults getMetadataDefaults() {
    return this.theMetadataDefaults;
  }
}
