package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import net.jcip.annotations.Immutable;

@Immutable
public final class MQTTCodec {

  private MQTTCodec() {
    // Utility class
  }

  public static int readVariableByteInteger(ByteBuffer in) throws MQTTMalformedPacketException {
    try {
      return EncodedDataCodec.readInt32(in);
    }
    catch (IOException e) {
      throw new MQTTMalformedPacketException("Malformed Variable Byte integer"); //$NON-NLS-1$
    }
  }

  public static void writeVariableByteInteger(ByteBuffer out, int v) {
    if (v < 0 || v > 268_435_455) {
      throw new IllegalArgumentException("Invalid integer: " + v); //$NON-NLS-1$
    }

    EncodedDataCodec.writeInt32(out, v);
  }

  public static int variableByteIntegerLength(int v) {
    return EncodedDataCodec.lengthOfEncodedInt32(v);
  }

  public static byte[] readBinary(ByteBuffer in) throws BufferUnderflowException {
    int length = in.getShort() & 0xFFFF;
    byte[] result = new byte[length];
    in.get(result);
    return result;
  }

  public static void writeBinary(ByteBuffer out, byte[] value) {
    if (value.length > (1 << 16) - 1) {
      throw new IllegalArgumentException("Binary too long: " + value.length); //$NON-NLS-1$
    }
    out.putShort((short) value.length);
    out.put(value);
  }

  public static String readString(ByteBuffer in)
      throws MQTTMalformedPacketException, BufferUnderflowException {
    int length = in.getShort() & 0xFFFF;
    if (in.remaining() < length) {
      throw new BufferUnderflowException();
    }

    int originalLimit = in.limit();
    in.limit(in.position() + length);
    final String result;
    try {
        result = CharsetUtils.UTF8.newDecoder().decode(in).toString();
    }
    catch (CharacterCodingException e) {
      // Not valid UTF-8
      throw new MQTTMalformedPacketException("Illegal MQTT string encoding (invalid UTF-8)"); //$NON-NLS-1$
    }
    finally {
      // Restore the input buffer limit
      in.limit(originalLimit);
    }

    // MQTT spec: disallow NULL characters in strings
    if (result.indexOf('\u0000') >= 0) {
      throw new MQTTMalformedPacketException("Illegal MQTT string encoding (null character)"); //$NON-NLS-1$
    }
    return result;
  }

  public static int stringLength(String value) {
    return FastEncoder.utf8Length(value);
  }

  public static void writeString(ByteBuffer out, int length, String value) {
    if (length > 65_535) {
      throw new IllegalArgumentException("String too long: " + length); //$NON-NLS-1$
    }

    out.putShort((short) length);
    FastEncoder.utf8Encode(value, out);
  }

}
