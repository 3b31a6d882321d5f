/*
 * Reads the first packet on a connection and decides whether it is an acceptable MQTT version 5
 * CONNECT, returning a ReadControl. It returns null if the bytes are not a CONNECT, partial if
 * more bytes are needed, or close after a rejection. parse checks the packet type, remaining
 * length, protocol prefix and size limit, then runs the subclass hook additionalChecks. Only once
 * the whole packet is buffered does it call parseRemainder, which reads the version, flags,
 * properties, client id, user name and password. Every rejection goes through reject, which writes
 * the subclass's formatConnackReject bytes. A packet that passes all checks goes to onParsed.
 */
package com.dortaria.diffusion.mqtt;

import static com.dortaria.diffusion.client.types.Credentials.Type.PLAIN_PASSWORD;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;
import static com.dortaria.diffusion.mqtt.ConnectReason.BAD_AUTHENTICATION_METHOD;
import static com.dortaria.diffusion.mqtt.ConnectReason.MALFORMED_PACKET;
import static com.dortaria.diffusion.mqtt.ConnectReason.PACKET_TOO_LARGE;
import static com.dortaria.diffusion.mqtt.ConnectReason.PROTOCOL_ERROR;
import static com.dortaria.diffusion.mqtt.ConnectReason.QOS_UNSUPPORTED;
import static com.dortaria.diffusion.mqtt.ConnectReason.UNSUPPORTED_PROTOCOL_VERSION;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Parses an incoming {@code CONNECT} packet.
 *
 */
public abstract class AbstractMQTTConnectParser {

  private static final Logger LOG = I18nLogger.getLogger(AbstractMQTTConnectParser.class);

  /**
   * Exact bytes that must follow the fixed header; their six-byte length is why parse needs a
   * remaining length of at least 6.
   */
  private static final byte[] MQTT = new byte[] {0, 4, 77, 81, 84, 84}; // $NON-NLS$

  /**
   * Bit masks tested against the connect flags byte by isSet; for example, flags 194 has user name
   * (128) and password (64) set and reserved (1) clear.
   */
  private static final int CONNECT_RESERVED = 1;
  private static final int CONNECT_WILL = 4;
  private static final int CONNECT_PASSWORD = 64;
  private static final int CONNECT_USER_NAME = 128;

  public ReadControl parse(Connector connector, NetworkChannel channel, ByteBuffer in, int overhead)
      throws IOException {
    int start = in.position();
    try {
      if (MQTTPacketType.fromByte(in.get(), null) != MQTTPacketType.CONNECT) {
        return null;
      }
      int length = MQTTCodec.readVariableByteInteger(in);
      // Position in the buffer where the packet ends; e.g. start 0, one type byte and a one-byte
      // length of 20 gives 2 + 20 = 22.
      int expectedEnd = in.position() + length;

      // Check protocol magic
      if (length < 6 || !consume(in, MQTT)) {
        in.rewind();
        return null;
      }

      int maximumMessageSize = connector.getConfig().getMaximumMessageSize();
      // Length now counts the whole packet, fixed header included (22 - 0 = 22 above). The limit
      // is checked before waiting for the rest, so an oversized packet is rejected without being
      // buffered.
      length = expectedEnd - start;
      if (length > maximumMessageSize) {
        LOG.debug("Rejecting MQTT connection from {} – request of {} bytes exceeds maximum message size ({})", //$NON-NLS-1$
            channel, length, maximumMessageSize);
        return reject(channel, connector, PACKET_TOO_LARGE);
      }

      // A non-null result from the hook ends parsing with that result.
      ReadControl additionalChecksResult = additionalChecks(connector, channel);
      if (additionalChecksResult != null) {
        return additionalChecksResult;
      }
      // Packet not fully buffered: compact moves its bytes, from start onward, to the front of the
      // buffer so more input can be appended and the packet reparsed from its first byte.
      if (expectedEnd > in.limit()) {
        in.position(start);
        in.compact();
        return READ_CONTROL.partial();
      }
      return parseRemainder(connector, channel, in, expectedEnd, overhead);
    }
    catch (MQTTMalformedPacketException e) {
      LOG.debug("Rejecting malformed MQTT CONNECT packet from {}", channel, e); //$NON-NLS-1$
      return reject(channel, connector, MALFORMED_PACKET);
    }
    catch (ConnectionException e) {
      ConnectReason reason = e.getReason();
      LOG.debug("Rejecting MQTT CONNECT packet from {} due to {}", channel, reason, e); //$NON-NLS-1$
      return reject(channel, connector, reason);
    }
    catch (BufferUnderflowException e) {
      in.position(start);
      in.compact();
      return READ_CONTROL.partial();
    }
  }

  public ReadControl parse(Connector connector, NetworkChannel channel, ByteBuffer in)
      throws IOException {
    return parse(connector, channel, in, 0);
  }

  /**
   * Precondition: the whole packet is buffered up to expectedEnd and the position is just after
   * the protocol prefix.
   */
  private ReadControl parseRemainder(Connector connector, NetworkChannel channel, ByteBuffer in, int expectedEnd,
      int overhead) throws MQTTMalformedPacketException, ConnectionException {
    // Check protocol version
    byte version = in.get();
    if (version != 5) {
      LOG.info("MQTT_UNSUPPORTED_VERSION", version, channel);
      return reject(channel, connector, UNSUPPORTED_PROTOCOL_VERSION);
    }
    byte connectFlags = in.get();
    // Keep alive is currently ignored
    in.getShort();

    ConnectProperties properties = processConnectProperties(in);
    String clientId = MQTTCodec.readString(in);

    // The will flag is rejected before the user name is read, so will fields are never parsed.
    if (isSet(connectFlags, CONNECT_WILL)) {
      LOG.info("MQTT_REJECTING_WILL", channel); //$NON-NLS-1$
      return reject(channel, connector, QOS_UNSUPPORTED);
    }

    // An absent user name becomes an empty string; an absent password becomes null, which
    // toCredentials maps to NO_CREDENTIALS.
    String userName = isSet(connectFlags, CONNECT_USER_NAME) ? MQTTCodec.readString(in) : ""; //$NON-NLS-1$
    byte[] password = isSet(connectFlags, CONNECT_PASSWORD) ? MQTTCodec.readBinary(in) : null;
    // The fields must use up exactly the declared remaining length; bytes left over or overrun
    // mean a malformed packet.
    if (in.position() != expectedEnd) {
      LOG.debug("Rejecting MQTT connection from {} – incorrect remaining length", channel); //$NON-NLS-1$
      return reject(channel, connector, MALFORMED_PACKET);
    }

    if (isSet(connectFlags, CONNECT_RESERVED)) {
      LOG.debug("Rejecting MQTT connection from {} – connect reserved flag set", channel); //$NON-NLS-1$
      return reject(channel, connector, MALFORMED_PACKET);
    }

    LOG.debug("MQTT CONNECT connect flags: {}, client id: {}, username: {}", //$NON-NLS-1$
        connectFlags, clientId, userName);
    // headers is overhead plus the buffer position reached after the last field.
    return onParsed(connector, channel, clientId, userName, toCredentials(password), properties.getMaximumPacketSize(),
        overhead + in.position());
  }

  /**
   * Subclass hook run after the size check and before the buffering check; null lets parsing
   * continue.
   */
  protected ReadControl additionalChecks(Connector connector, NetworkChannel channel) {
    return null;
  }

  /**
   * maximumPacketSize is Integer.MAX_VALUE when the client sent no such property.
   */
  protected abstract ReadControl onParsed(Connector connector, NetworkChannel channel, String clientId,
      String userName, Credentials credentials, int maximumPacketSize, int headers);

  protected abstract ByteBuffer formatConnackReject(ConnectReason reason);

  /**
   * A failed write is only logged, so the result is close whether or not the rejection was sent.
   */
  protected final ReadControl reject(ByteSink channel, Connector connector, ConnectReason reason) {
    try {
      channel.write(formatConnackReject(reason), connector.getTimeoutsConfig().getWriteTimeout());
    }
    catch (IOException e) {
      LOG.debug("failure writing rejection response", e); //$NON-NLS-1$
    }
    return READ_CONTROL.close();
  }

  private static Credentials toCredentials(byte[] password) {
    if (password == null) {
      return CredentialsImpl.NO_CREDENTIALS;
    }
    return new CredentialsImpl(PLAIN_PASSWORD, password);
  }

  private static boolean isSet(byte b, int flag) {
    return (b & flag) != 0;
  }

  /**
   * The properties section is a length prefix followed by properties. Listed ones are skipped, the
   * maximum packet size is kept, an authentication method is rejected with
   * BAD_AUTHENTICATION_METHOD, and any other property is malformed.
   */
  private static ConnectProperties processConnectProperties(ByteBuffer in)
      throws MQTTMalformedPacketException, ConnectionException {
    int end = MQTTCodec.readVariableByteInteger(in) + in.position();
    ConnectProperties result = new ConnectProperties();
    while (in.position() < end) {
      Property property = Property.fromByte(in.get());
      switch (property) {
        case SESSION_EXPIRY_INTERVAL:
        case AUTHENTICATION_DATA:
        case REQUEST_PROBLEM_INFORMATION:
        case REQUEST_RESPONSE_INFORMATION:
        case RECEIVE_MAXIMUM:
        case TOPIC_ALIAS_MAXIMUM:
        case USER_PROPERTY:
          property.skip(in);
          break;
        case MAXIMUM_PACKET_SIZE:
          // The four bytes are read as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1;
          // setMaximumPacketSize then caps it at Integer.MAX_VALUE.
          result.setMaximumPacketSize(in.getInt() & 0xFFFFFFFFL);
          break;
        case AUTHENTICATION_METHOD:
          throw new ConnectionException("Rejecting connection with AUTHENTICATION_METHOD property", //$NON-NLS-1$
              BAD_AUTHENTICATION_METHOD);
        default:
          throw new MQTTMalformedPacketException("Unhandled property: " + property); //$NON-NLS-1$
      }
    }
    return result;
  }

  /**
   * Stops at the first differing byte; each byte compared, including the mismatch, is consumed.
   */
  private static boolean consume(ByteBuffer in, byte[] expected) {
    for (int b : expected) {
      if (in.get() != b) {
        return false;
      }
    }
    return true;
  }

  @NotThreadSafe
  private static final class ConnectProperties {

    /**
     * Integer.MAX_VALUE marks "not yet set", so a second maximum packet size property raises
     * PROTOCOL_ERROR.
     */
    private int maximumPacketSize = Integer.MAX_VALUE;

    ConnectProperties() {
      // Nothing to do
    }

    void setMaximumPacketSize(long maximum) throws ConnectionException {
      if (maximumPacketSize != Integer.MAX_VALUE) {
        throw new ConnectionException("Connect packet has multiple Receive Maximum properties", PROTOCOL_ERROR);
      }
      this.maximumPacketSize = (int) Math.min(Integer.MAX_VALUE, maximum);
    }

    int getMaximumPacketSize() {
      return maximumPacketSize;
    }

  }

  /**
   * Carries the reason code that parse's catch block sends in the rejection.
   */
  private static final class ConnectionException extends CheckedDiffusionException {

    private final ConnectReason reason;

    ConnectionException(String message, ConnectReason reason) {
      super(message);
      this.reason = reason;
    }

    ConnectReason getReason() {
      return reason;
    }

  }

}
