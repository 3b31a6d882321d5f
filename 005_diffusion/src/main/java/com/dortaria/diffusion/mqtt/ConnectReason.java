/*
 * Lists the outcomes a CONNACK can report, each tied to one reason code byte through a two-way
 * converter. The strict fromByte turns an unmapped code into an IOException. The lenient one
 * returns the caller's default instead.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.io.IOException;

public enum ConnectReason {

  SUCCESS,
  BAD_AUTHENTICATION_METHOD,
  MALFORMED_PACKET,
  NOT_AUTHORIZED,
  PROTOCOL_ERROR,
  QOS_UNSUPPORTED,
  QUOTA_EXCEEDED,
  PACKET_TOO_LARGE,
  UNSPECIFIED_ERROR,
  UNSUPPORTED_PROTOCOL_VERSION;

  /**
   * Wire codes come from this table, not from declaration order, so reordering the constants does
   * not change encoding.
   */
  private static final EnumConverter<ConnectReason> CONVERTER =
      new EnumConverter.Builder<>(ConnectReason.class)
        .bimap(0x00, SUCCESS)
        .bimap(0x80, UNSPECIFIED_ERROR)
        .bimap(0x81, MALFORMED_PACKET)
        .bimap(0x82, PROTOCOL_ERROR)
        .bimap(0x84, UNSUPPORTED_PROTOCOL_VERSION)
        .bimap(0x87, NOT_AUTHORIZED)
        .bimap(0x8C, BAD_AUTHENTICATION_METHOD)
        .bimap(0x95, PACKET_TOO_LARGE)
        .bimap(0x97, QUOTA_EXCEEDED)
        .bimap(0x9B, QOS_UNSUPPORTED)
        .build();

  /**
   * E.g. 0x84 yields UNSUPPORTED_PROTOCOL_VERSION, while 0x83, absent from the table, throws.
   */
  public static ConnectReason fromByte(byte b) throws IOException {
    ConnectReason result = fromByte(b, null);
    if (result == null) {
      throw new IOException("Unknown connect reason code: " + b); //$NON-NLS-1$
    }
    return result;
  }

  public static ConnectReason fromByte(byte b, ConnectReason defaultValue) {
    return CONVERTER.fromByte(b, defaultValue);
  }

  /**
   * Gives the byte mapped to this constant in the converter table.
   */
  public byte toByte() {
    return CONVERTER.toByte(this);
  }

}
