package com.dortaria.diffusion.comms.connection;

import net.jcip.annotations.Immutable;

/**
 * Holds connection capabilities structure.
 */
@Immutable
public final class ConnectionCapabilities {

  /** Can encrypt messages. */
  private static final byte CAPABILITY_ENCRYPT = 0x01;

  /** Can compress messages. */
  private static final byte CAPABILITY_COMPRESS = 0x02;

  /** Can use Base64. */
  private static final byte CAPABILITY_BASE64 = 0x04;

  /** Can use unified api. */
  private static final byte CAPABILITY_UNIFIED = 0x08;

  /** No capabilities. */
  public static final ConnectionCapabilities NO_CAPABILITIES =
      new ConnectionCapabilities(0);

  /** Classic capabilities. */
  public static final ConnectionCapabilities
  CLASSIC_ALL_CAPABILITIES =
      new ConnectionCapabilities(
          ConnectionCapabilities.CAPABILITY_ENCRYPT
          | ConnectionCapabilities.CAPABILITY_COMPRESS
          | ConnectionCapabilities.CAPABILITY_BASE64);

  /** All classic capabilities, by the name classic connections use. */
  public static final ConnectionCapabilities ALL_CAPABILITIES = CLASSIC_ALL_CAPABILITIES;

  /** Unified API capabilities. */
  public static final ConnectionCapabilities UNIFIED_ALL_CAPABILITIES =
      new ConnectionCapabilities(
          CAPABILITY_ENCRYPT
          | CAPABILITY_COMPRESS
          | CAPABILITY_BASE64
          | CAPABILITY_UNIFIED
          );

  /** Capabilities byte. */
  private final byte capabilitiesByte;

  /**
   * Obtain capabilities from a byte.
   *
   * @param capabilitiesByte byte
   * @return capabilities
   */
  public static ConnectionCapabilities fromByte(byte capabilitiesByte) {
    // Any byte is accepted. Bits other than 0x01 to 0x08 are kept in asByte and equals, but no
    // accessor reports them.
    return new ConnectionCapabilities(capabilitiesByte);
  }

  /**
   * Construct from byte.
   *
   * @param capabilitiesByte byte
   */
  private ConnectionCapabilities(int capabilitiesByte) {
    // Only the low 8 bits are kept. All the constants fit; for example, UNIFIED_ALL_CAPABILITIES
    // is 0x0F.
    this.capabilitiesByte = (byte) capabilitiesByte;
  }

  /**
   * Can encrypt.
   *
   * @return boolean
   */
  public boolean canEncrypt() {
    return (capabilitiesByte & CAPABILITY_ENCRYPT) != 0;
  }

  /**
   * Can compress.
   *
   * @return boolean
   */
  public boolean canCompress() {
    return (capabilitiesByte & CAPABILITY_COMPRESS) != 0;
  }

  /**
   * Can use base64.
   *
   * @return boolean
   */
  public boolean canBase64() {
    return (capabilitiesByte & CAPABILITY_BASE64) != 0;
  }

  /**
   * Can use unified api
   *
   * @return boolean
   */
  public boolean isUnifiedAPI() {
    return (capabilitiesByte & CAPABILITY_UNIFIED) != 0;
  }

  /**
   * The same capabilities without compression.
   *
   * @return capabilities
   */
  public ConnectionCapabilities withoutZlibCompression() {
    return new ConnectionCapabilities(capabilitiesByte & ~CAPABILITY_COMPRESS);
  }

  /**
   * Convert to byte.
   *
   * @return byte
   */
  public byte asByte() {
    return capabilitiesByte;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(64);

    sb.append("Encrypt=");
    sb.append(canEncrypt());
    sb.append(",Compress=");
    sb.append(canCompress());
    sb.append(",Base64=");
    sb.append(canBase64());
    sb.append(",UnifiedAPI=");
    sb.append(isUnifiedAPI());

    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality depends on the byte alone. fromByte((byte) 0) equals NO_CAPABILITIES but is a
    // different instance.
    if (o == null || o.getClass() != ConnectionCapabilities.class) {
      return false;
    }
    final ConnectionCapabilities other = (ConnectionCapabilities) o;
    return other.capabilitiesByte == capabilitiesByte;
  }

  @Override
  public int hashCode() {
    // The byte sign-extends, so 0x80 hashes to -128. This stays consistent with equals.
    return capabilitiesByte;
  }

}
