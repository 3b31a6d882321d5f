/*
 * Enumerates MQTT v5 property identifiers, maps each one to and from its wire byte through a
 * shared EnumConverter, and lets a packet decoder step over a property's value without using it. A
 * decoder reads the identifier byte, calls fromByte to get the constant, then calls skip to move
 * the buffer past that property's value. Constants without a skip override throw
 * UnsupportedOperationException, so callers should only skip those that override it. Unknown
 * identifier bytes are rejected as malformed rather than ignored.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.nio.ByteBuffer;

/**
 * MQTT properties.
 *
 * Only properties that can be skipped override {@link #skip(ByteBuffer)}.
 * A single enumeration constant is used even if a property
 * is used in multiple packet types (e.g. user properties).
 */
public enum Property {
   ASSIGNED_CLIENT_IDENTIFIER,

   /**
    * Skipped by reading the value as MQTT binary data and discarding it.
    */
   AUTHENTICATION_DATA {
      @Override
      public void skip(ByteBuffer in) {
         MQTTCodec.readBinary(in);
      }
   },

   AUTHENTICATION_METHOD,

   CONTENT_TYPE,

   CORRELATION_DATA {
      @Override
      public void skip(ByteBuffer in) {
         MQTTCodec.readBinary(in);
      }
   },

   MAXIMUM_QOS,

   MAXIMUM_PACKET_SIZE,

   /**
    * The value is a four-byte integer, so getInt advances the position by four; ByteBuffer throws
    * BufferUnderflowException if fewer bytes remain.
    */
   MESSAGE_EXPIRY_INTERVAL {
      @Override
      public void skip(ByteBuffer in) {
         in.getInt();
      }
   },

   /**
    * A single-byte value, so one get is enough to step over it.
    */
   PAYLOAD_FORMAT_INDICATOR {
      @Override
      public void skip(ByteBuffer in) {
         in.get();
      }
   },

   /**
    * The two-byte value is consumed with getShort and discarded.
    */
   RECEIVE_MAXIMUM {
      @Override
      public void skip(ByteBuffer in) {
         in.getShort();
      }
   },

   REQUEST_PROBLEM_INFORMATION {
      @Override
      public void skip(ByteBuffer in) {
         in.get();
      }
   },

   REQUEST_RESPONSE_INFORMATION {
      @Override
      public void skip(ByteBuffer in) {
         in.get();
      }
   },

   /**
    * Skipped as a string; the override declares MQTTMalformedPacketException because readString
    * can throw it.
    */
   RESPONSE_TOPIC {
      @Override
      public void skip(ByteBuffer in) throws MQTTMalformedPacketException {
         MQTTCodec.readString(in);
      }
   },

   RETAIN_AVAILABLE,

   SESSION_EXPIRY_INTERVAL {
      @Override
      public void skip(ByteBuffer in) {
         in.getInt();
      }
   },

   SERVER_KEEP_ALIVE,

   SUBSCRIPTION_IDENTIFIER_AVAILABLE,

   SUBSCRIPTION_IDENTIFIER,

   SHARED_SUBSCRIPTION_AVAILABLE,

   TOPIC_ALIAS,

   TOPIC_ALIAS_MAXIMUM {
      @Override
      public void skip(ByteBuffer in) {
         in.getShort();
      }
   },

   /**
    * A user property is a name-value pair, so two strings are read in order; reading only one
    * would leave the buffer on the value and misparse every property after it.
    */
   USER_PROPERTY {
      @Override
      public void skip(ByteBuffer in) throws MQTTMalformedPacketException {
         // Name and value strings.
         MQTTCodec.readString(in);
         MQTTCodec.readString(in);
      }
   },

   WILL_DELAY_INTERVAL {
      @Override
      public void skip(ByteBuffer in) {
         in.getInt();
      }
   };

   /**
    * Every constant has an entry here, so toByte finds a byte for each one; for example,
    * CONTENT_TYPE maps to 0x03.
    */
   private static final EnumConverter<Property> CONVERTER =
      new EnumConverter.Builder<>(Property.class)
         .bimap((byte) 0x01, PAYLOAD_FORMAT_INDICATOR)
         .bimap((byte) 0x02, MESSAGE_EXPIRY_INTERVAL)
         .bimap((byte) 0x03, CONTENT_TYPE)
         .bimap((byte) 0x08, RESPONSE_TOPIC)
         .bimap((byte) 0x09, CORRELATION_DATA)
         .bimap((byte) 0x0b, SUBSCRIPTION_IDENTIFIER)
         .bimap((byte) 0x11, SESSION_EXPIRY_INTERVAL)
         .bimap((byte) 0x12, ASSIGNED_CLIENT_IDENTIFIER)
         .bimap((byte) 0x13, SERVER_KEEP_ALIVE)
         .bimap((byte) 0x15, AUTHENTICATION_METHOD)
         .bimap((byte) 0x16, AUTHENTICATION_DATA)
         .bimap((byte) 0x17, REQUEST_PROBLEM_INFORMATION)
         .bimap((byte) 0x18, WILL_DELAY_INTERVAL)
         .bimap((byte) 0x19, REQUEST_RESPONSE_INFORMATION)
         .bimap((byte) 0x21, RECEIVE_MAXIMUM)
         .bimap((byte) 0x22, TOPIC_ALIAS_MAXIMUM)
         .bimap((byte) 0x23, TOPIC_ALIAS)
         .bimap((byte) 0x24, MAXIMUM_QOS)
         .bimap((byte) 0x25, RETAIN_AVAILABLE)
         .bimap((byte) 0x26, USER_PROPERTY)
         .bimap((byte) 0x27, MAXIMUM_PACKET_SIZE)
         .bimap((byte) 0x29, SUBSCRIPTION_IDENTIFIER_AVAILABLE)
         .bimap((byte) 0x2a, SHARED_SUBSCRIPTION_AVAILABLE)
         .build();

   /**
    * Skips a property.
    *
    * @param in the buffer to skip.
    * @throws MQTTMalformedPacketException if input buffer doesn't contain a legitimate property.
    */
   public void skip(ByteBuffer in) throws MQTTMalformedPacketException {
      throw new UnsupportedOperationException();
   }

   /**
    * Convert byte to property.
    *
    * @param b the byte.
    * @return the property.
    * @throws MQTTMalformedPacketException if invalid.
    */
   public static Property fromByte(byte b) throws MQTTMalformedPacketException {
      // With null as the default, an unmapped byte such as 0x04 yields null instead of a constant,
      // and the check below turns that into a malformed-packet error.
      final Property result = CONVERTER.fromByte(b, null);
      if (result == null) {
         // The byte is concatenated as a signed Java byte, so identifiers of 0x80 or above appear
         // as negative numbers in the message.
         throw new MQTTMalformedPacketException("Unknown property identifier: " + b);
      } else {
         return result;
      }
   }

   /**
    * @return the byte representing the property.
    */
   public byte toByte() {
      return CONVERTER.toByte(this);
   }
}
