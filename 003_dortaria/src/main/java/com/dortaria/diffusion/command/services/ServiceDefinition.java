package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Optional;

/**
 * A unique service in Diffusion. A service maps a service ID to functionality
 * that the server exposes to its clients, and is equivalent to a defined
 * command. It has a name (for debugging purposes) and serialisers for the
 * command and response payloads.
 *
 * @param <C> the request/command class
 * @param <R> the response class
 */
public interface ServiceDefinition<C, R> {

  /**
   * @return the unique identifier for this service
   */
  int getID();

  /**
   * @return a debug name for this service
   */
  String getName();

  /**
   * @return the deprecation text of this service, if it is deprecated
   */
  default Optional<String> getDeprecated() {
    return Optional.empty();
  }

  /**
   * @return "true" if calls of this service are journaled, else "false"
   */
  default String getJournable() {
    return "false";
  }

  /**
   * @return true if calls of this service are journaled
   */
  default boolean isJournable() {
    return Boolean.parseBoolean(getJournable());
  }

  /**
   * Returns the serialiser for the command payload.
   *
   * By default, the serialiser that a Java client of the newest protocol
   * uses.
   *
   * @param context - the context to source the serialiser from
   * @return the command payload serialiser
   */
  default Serialiser<C> commandSerialiser(SerialisationContext context) {
    return requestSerialiserFor(context, ClientType.JAVA, Integer.MAX_VALUE);
  }

  /**
   * Returns the serialiser for the response payload.
   *
   * By default, the serialiser that a Java client of the newest protocol
   * uses.
   *
   * @param context - the context to source the serialiser from
   * @return the response payload serialiser
   */
  default Serialiser<R> responseSerialiser(SerialisationContext context) {
    return responseSerialiserFor(context, ClientType.JAVA, Integer.MAX_VALUE);
  }

  /**
   * Returns the serialiser for the command payload sent by or to a client of
   * the given type and protocol version: by default, the first of
   * {@link #serialisersFor}.
   *
   * @param context the context to source the serialiser from
   * @param clientType the client type
   * @param clientProtocol the protocol version of the client
   * @return the command payload serialiser, or null if the client cannot use
   *         the service
   */
  default Serialiser<C> requestSerialiserFor(
      SerialisationContext context,
      ClientType clientType,
      int clientProtocol) {
    final Pair<Serialiser<C>, Serialiser<R>> pair =
        serialisersFor(context, clientType, clientProtocol);
    return pair == null ? null : pair.getFirst();
  }

  /**
   * Returns the serialiser for the response payload sent by or to a client
   * of the given type and protocol version: by default, the second of
   * {@link #serialisersFor}.
   *
   * @param context the context to source the serialiser from
   * @param clientType the client type
   * @param clientProtocol the protocol version of the client
   * @return the response payload serialiser, or null if the client cannot use
   *         the service
   */
  default Serialiser<R> responseSerialiserFor(
      SerialisationContext context,
      ClientType clientType,
      int clientProtocol) {
    final Pair<Serialiser<C>, Serialiser<R>> pair =
        serialisersFor(context, clientType, clientProtocol);
    return pair == null ? null : pair.getSecond();
  }

  /**
   * Returns the command and response payload serialisers for a client of the
   * given type and protocol version. A definition that has one pair for
   * every client returns {@link #commandSerialiser} and
   * {@link #responseSerialiser}.
   *
   * @param context the context to source the serialisers from
   * @param clientType the client type
   * @param clientProtocol the protocol version of the client
   * @return the serialisers, or null if the client cannot use the service
   */
  default Pair<Serialiser<C>, Serialiser<R>> serialisersFor(
      SerialisationContext context,
      ClientType clientType,
      int clientProtocol) {
    return Pair.of(commandSerialiser(context), responseSerialiser(context));
  }
}
