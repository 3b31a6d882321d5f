/*
 * Encodes session property events to a stream and decodes them back. Each message is an optional
 * conversation id, a session id, and a kind byte (0 open, 1 update, 2 close). A kind-specific body
 * follows: property maps plus, for update and close, a converted type or reason byte. Whether the
 * conversation id is present is fixed per instance by whether a conversation id serialiser was
 * supplied, so writer and reader must be configured alike. writeUpdateMaps and
 * completeReadUpdateEvent carry the update body and can be overridden.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for client session property events.
 */
@Immutable
@CommandSerialiser(
    spec = "session-properties-event",
    valueType = SessionPropertiesEvent.class)
public class SessionPropertiesEventSerialiser extends AbstractSerialiser<SessionPropertiesEvent> {

  /* The various representations for {@link ClientControl.CloseReason} */

  static final EnumConverter<ClientControl.CloseReason> CLOSE_REASON_CONVERTER =
    new EnumConverter.Builder<>(ClientControl.CloseReason.class)
      .bimap(0, ClientControl.CloseReason.CONNECTION_LOST)
      .bimap(1, ClientControl.CloseReason.IO_EXCEPTION)
      .bimap(2, ClientControl.CloseReason.CLIENT_UNRESPONSIVE)
      .bimap(3, ClientControl.CloseReason.MESSAGE_QUEUE_LIMIT_REACHED)
      .bimap(4, ClientControl.CloseReason.CLOSED_BY_CLIENT)
      .bimap(5, ClientControl.CloseReason.MESSAGE_TOO_LARGE)
      .bimap(6, ClientControl.CloseReason.INTERNAL_ERROR)
      .bimap(7, ClientControl.CloseReason.INVALID_INBOUND_MESSAGE)
      .bimap(8, ClientControl.CloseReason.ABORTED)
      .bimap(9, ClientControl.CloseReason.LOST_MESSAGES)
      .bimap(11, ClientControl.CloseReason.CLOSED_BY_CONTROLLER)
      .bimap(12, ClientControl.CloseReason.FAILED_OVER)
      .bimap(13, ClientControl.CloseReason.EXPIRED)
      .bimap(14, ClientControl.CloseReason.REVOKED)
      .bimap(15, ClientControl.CloseReason.SESSION_TAKEN_OVER)
      .build();

  /* The various representations for {@link ClientControl.SessionPropertiesStream.EventType} */

  private static final EnumConverter<ClientControl.SessionPropertiesStream.EventType> UPDATE_TYPE_CONVERTER =
    new EnumConverter.Builder<>(ClientControl.SessionPropertiesStream.EventType.class)
      .bimap(0, ClientControl.SessionPropertiesStream.EventType.UPDATED)
      .bimap(1, ClientControl.SessionPropertiesStream.EventType.RECONNECTED)
      .bimap(2, ClientControl.SessionPropertiesStream.EventType.FAILED_OVER)
      .bimap(3, ClientControl.SessionPropertiesStream.EventType.DISCONNECTED)
      .build();

  private final Serialiser<InternalSessionId> theSessionIdSerialiser;
  /**
   * Null when built with the one-argument constructor, in which case no conversation id is written
   * and decoded events get a null conversation id.
   */
  private final Serialiser<ConversationId> theConversationIdSerialiser;

  /**
   * Construct Serialiser for
   * {@link SessionPropertiesEvent} values.
   *
   * @param sessionIdSerialiser the stream serialiser to use for
   *        {@link InternalSessionId}
   * @param conversationIdSerialiser the stream serialiser to use for
   *        {@link ConversationId}
   */
  public SessionPropertiesEventSerialiser(SessionIdSerialiser sessionIdSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
    theSessionIdSerialiser = sessionIdSerialiser;
    theConversationIdSerialiser = conversationIdSerialiser;
  }

  // Creates a serialiser that neither writes nor reads conversation ids.
  SessionPropertiesEventSerialiser(SessionIdSerialiser sessionIdSerialiser) {
    this(sessionIdSerialiser, null);
  }


  /**
   * The write order must mirror readUnchecked: conversation id if configured, session id, kind
   * byte, then body. OPEN writes the new properties; UPDATE writes the update-type byte, then the
   * old and new maps; CLOSE writes the close-reason byte, then the old properties.
   */
  @Override
  public final void write(OutputStream stream, SessionPropertiesEvent event) throws IOException {
    if (theConversationIdSerialiser != null) {
      theConversationIdSerialiser.write(stream, event.getContext());
    }
    theSessionIdSerialiser.write(stream, event.sessionId());
    switch (event.getType()) {
      case OPEN:
        EncodedDataCodec.writeByte(stream, (byte) 0);
        EncodedDataCodec.writeStringMap(stream, event.getNewProperties());
        break;
      case UPDATE:
        EncodedDataCodec.writeByte(stream, (byte) 1);
        EncodedDataCodec.writeByte(stream, UPDATE_TYPE_CONVERTER.toByte(event.getUpdateType()));
        writeUpdateMaps(stream, event.getOldProperties(), event.getNewProperties());
        break;
      case CLOSE:
        EncodedDataCodec.writeByte(stream, (byte) 2);
        EncodedDataCodec.writeByte(stream, CLOSE_REASON_CONVERTER.toByte(event.closeReason()));
        EncodedDataCodec.writeStringMap(stream, event.getOldProperties());
        break;
      // Reached only for an event type other than the three handled; by then the conversation id
      // and session id are already on the stream.
      default:
        throw new IOException("Invalid event type");
    }
  }

  /**
   * @param stream target
   * @param oldMap previously recorded values
   * @param newMap current values
   * @throws IOException if the stream does
   */
  protected void writeUpdateMaps(
    final OutputStream stream,
    final Map<String, String> oldMap,
    final Map<String, String> newMap) throws IOException {
    // Only the old map has nulls stripped; the new map is written as given. For example, an old
    // map {a=1, b=null} is written as {a=1}.
    EncodedDataCodec.writeStringMap(stream, removeNullValues(oldMap));
    EncodedDataCodec.writeStringMap(stream, newMap);
  }

  /**
   * Returns the same map when it has no null values, so the usual case allocates nothing. On the
   * first null found, it builds a copy holding only the non-null entries. For example, {x=1,
   * y=null} becomes a new map {x=1}, while {x=1} is returned unchanged. The copy is a HashMap, so
   * the input's iteration order is not kept.
   */
  private Map<String, String> removeNullValues(final Map<String, String> map) {
    for (final String value : map.values()) {
      if (value == null) {
        final Map<String, String> newMap = new HashMap<>(map.size());
        for (final Map.Entry<String, String> mapEntry : map.entrySet()) {
          if (mapEntry.getValue() != null) {
            newMap.put(mapEntry.getKey(), mapEntry.getValue());
          }
        }
        return newMap;
      }
    }
    return map;
  }


  @Override
  protected final SessionPropertiesEvent readUnchecked(InputStream inputStream) throws IOException {
    // Reads a conversation id only when this instance is configured to write one, so data from a
    // differently configured serialiser would be misread.
    ConversationId conversationId = theConversationIdSerialiser == null ? null : theConversationIdSerialiser.read(inputStream);
    InternalSessionId sessionId = theSessionIdSerialiser.read(inputStream);
    final byte option = EncodedDataCodec.readByte(inputStream);
    // The codes match those written by write; any other byte leaves the switch and reaches the
    // IOException below.
    switch (option) {
      case 0:
        return SessionPropertiesEvent.createOpenEvent(conversationId,
            sessionId,
            EncodedDataCodec.readStringMap(inputStream));
      case 1:
        return completeReadUpdateEvent(
            inputStream,
            conversationId,
            sessionId,
            UPDATE_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(inputStream)));
      case 2:
        return SessionPropertiesEvent.createCloseEvent(conversationId,
            sessionId,
            CLOSE_REASON_CONVERTER.fromByte(EncodedDataCodec.readByte(inputStream)),
            EncodedDataCodec.readStringMap(inputStream));
      default:
        // Fall through
    }

    throw new IOException("Invalid option");
  }

  /**
   * @param stream to read from
   * @param conversationId leading serialised item
   * @param sessionId following serialised session
   * @param eventType type of event
   * @return updated {@link SessionPropertiesEvent}
   * @throws IOException on read from stream
   */
  protected SessionPropertiesEvent completeReadUpdateEvent(
      InputStream stream,
      ConversationId conversationId,
      InternalSessionId sessionId,
      ClientControl.SessionPropertiesStream.EventType eventType
      ) throws IOException {
    // The two maps are read in the order writeUpdateMaps writes them, old properties first and
    // then new properties, and are passed on in that order.
    return SessionPropertiesEvent.createUpdateEvent(
            conversationId,
            sessionId,
            eventType,
            EncodedDataCodec.readStringMap(stream),
            EncodedDataCodec.readStringMap(stream));
  }

}
