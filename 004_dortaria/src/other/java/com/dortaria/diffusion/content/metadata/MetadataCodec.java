package com.dortaria.diffusion.content.metadata;

/**
 * Codec to convert metadata definition to string suitable for persistence/transport.
 *
 */
public interface MetadataCodec {

  /**
   * Encodes metadata instance as a String.
   *
   * @param metadata the metadata instance (e.g. {@code MRecord}).
   * @return the encoded metadata.
   * @throws Exception typically this is a {@link MetadataCodecException}.
   */
  String encode(Object metadata) throws Exception;

  /**
   * Decodes XML metadata representation as instance.
   *
   * @param metadata the encoded metadata.
   * @return metadata instance (e.g. {@code MRecord}).
   * @throws Exception typically this is a {@link MetadataCodecException}.
   */
  Object decode(String metadata) throws Exception;
}
