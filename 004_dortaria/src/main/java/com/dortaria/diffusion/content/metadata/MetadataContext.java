package com.dortaria.diffusion.content.metadata;

/**
 * Context for obtaining metadata.
 *
 */
public interface MetadataContext {

  /**
   * Codec for converting metadata to and from strings.
   */
  MetadataCodec getMetadataCodec();

  MetadataDefaults getMetadataDefaults();
}
