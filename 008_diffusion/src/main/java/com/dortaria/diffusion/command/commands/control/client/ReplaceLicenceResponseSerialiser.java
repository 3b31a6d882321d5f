/*
 * Converts a licence-replacement outcome to a single byte on the stream and back, using a fixed
 * two-way table between enum constants and byte codes. Both write and readUnchecked go through the
 * same shared converter, so that table alone defines the wire format.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of Serialiser interface to convert instances of ReplaceLicenceResponse to and from stream data.
 */
@Immutable
@CommandSerialiser(spec = "replace-licence-response", valueType = ReplaceLicenceResponse.class)
public final class ReplaceLicenceResponseSerialiser extends AbstractSerialiser<ReplaceLicenceResponse> {
  /**
   * Wire codes do not follow the enum's declaration order. For example, LICENCE_FILE_MISSING has
   * ordinal 10 but code 5, and UNKNOWN_ERROR has ordinal 4 but code 6, so codes must not be
   * derived from ordinal(). A new constant needs its own code here before it can be written or
   * read.
   */
  private static final EnumConverter<ReplaceLicenceResponse> CONVERTER =
      new EnumConverter.Builder<>(ReplaceLicenceResponse.class)
          .bimap(0, ReplaceLicenceResponse.LICENCE_REPLACEMENT_SUCCESS)
          .bimap(1, ReplaceLicenceResponse.LICENCE_INVALID_FOR_VERSION)
          .bimap(2, ReplaceLicenceResponse.LICENCE_UNABLE_TO_LOOK_UP_ADDRESS)
          .bimap(3, ReplaceLicenceResponse.LICENCE_EXPIRED)
          .bimap(4, ReplaceLicenceResponse.FILE_DATE_INVALID)
          .bimap(5, ReplaceLicenceResponse.LICENCE_FILE_MISSING)
          .bimap(6, ReplaceLicenceResponse.UNKNOWN_ERROR)
          .bimap(7, ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_IP_ADDRESS)
          .bimap(8, ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS)
          .bimap(9, ReplaceLicenceResponse.LICENCE_FILE_INVALID)
          .bimap(10, ReplaceLicenceResponse.INCOMPATIBLE_FEATURE_SET)
          .bimap(11, ReplaceLicenceResponse.EXTERNAL_LICENCE_VERIFIER_CHANGED)
          .build();

  @Override
  public void write(final OutputStream stream, final ReplaceLicenceResponse content) throws IOException {
    EncodedDataCodec.writeByte(stream, CONVERTER.toByte(content));
  }

  /**
   * Read the response from the stream.
   */
  @Override
  public ReplaceLicenceResponse readUnchecked(final InputStream stream) throws IOException {
    return CONVERTER.fromByte(EncodedDataCodec.readByte(stream));
  }
}
