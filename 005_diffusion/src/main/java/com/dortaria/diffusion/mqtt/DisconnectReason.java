/*
 * Lists the reasons a DISCONNECT can carry, each paired with one reason code byte through a
 * two-way converter. Decoding has a strict form that throws IOException for an unmapped code and a
 * lenient form that returns a supplied default. toByte encodes a constant back to its byte.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.io.IOException;

public enum DisconnectReason {

  ADMINISTRATIVE_ACTION,
  IMPLEMENTATION_SPECIFIC_ERROR,
  KEEP_ALIVE_TIMEOUT,
  MALFORMED_PACKET,
  NORMAL_DISCONNECTION,
  PACKET_TOO_LARGE,
  PROTOCOL_ERROR,
  QOS_NOT_SUPPORTED,
  QUOTA_EXCEEDED,
  RETAIN_NOT_SUPPORTED,
  SHARED_SUBSCRIPTIONS_NOT_SUPPORTED,
  SERVER_SHUTTING_DOWN,
  SESSION_TAKEN_OVER,
  SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED,
  TOPIC_ALIAS_INVALID;

  /**
   * Codes are assigned here rather than by ordinal, so the alphabetical declaration order has no
   * effect on the wire value.
   */
  private static final EnumConverter<DisconnectReason> CONVERTER =
      new EnumConverter.Builder<>(DisconnectReason.class)
        .bimap(0x00, NORMAL_DISCONNECTION)
        .bimap(0x81, MALFORMED_PACKET)
        .bimap(0x82, PROTOCOL_ERROR)
        .bimap(0x83, IMPLEMENTATION_SPECIFIC_ERROR)
        .bimap(0x8B, SERVER_SHUTTING_DOWN)
        .bimap(0x8D, KEEP_ALIVE_TIMEOUT)
        .bimap(0x8E, SESSION_TAKEN_OVER)
        .bimap(0x94, TOPIC_ALIAS_INVALID)
        .bimap(0x95, PACKET_TOO_LARGE)
        .bimap(0x97, QUOTA_EXCEEDED)
        .bimap(0x98, ADMINISTRATIVE_ACTION)
        .bimap(0x9A, RETAIN_NOT_SUPPORTED)
        .bimap(0x9B, QOS_NOT_SUPPORTED)
        .bimap(0x9E, SHARED_SUBSCRIPTIONS_NOT_SUPPORTED)
        .bimap(0xA1, SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED)
        .build();

  /**
   * A null from the lenient lookup means the code is unmapped; e.g. 0x80 is not in this table and
   * throws.
   */
  public static DisconnectReason fromByte(byte b) throws IOException {
    DisconnectReason result = fromByte(b, null);
    if (result == null) {
      throw new IOException("Unknown disconnect reason code: " + b); //$NON-NLS-1$
    }
    return result;
  }

  /**
   * The default, which may be null, is returned for any byte without a mapping.
   */
  public static DisconnectReason fromByte(byte b, DisconnectReason defaultValue) {
    return CONVERTER.fromByte(b, defaultValue);
  }

  /**
   * Returns the byte mapped to this constant, e.g. 0x00 for NORMAL_DISCONNECTION.
   */
  public byte toByte() {
    return CONVERTER.toByte(this);
  }

}
