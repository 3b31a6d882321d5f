package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

/**
 * A unique service in Diffusion. A service maps a service ID to functionality
 * that the server exposes to its clients, and is equivalent to a defined
 * command. It has a name (for debugging purposes) and a pair of classes that
 * represent the command and response payloads.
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
   * Returns the command payload type for this service.
   *
   * @return the command payload type for this service
   */
  Class<C> getCommandClass();

  /**
   * Returns the response payload type for this service.
   *
   * @return the response payload type for this service
   */
  Class<R> getResponseClass();

  /**
   * Returns the serialiser for the command payload.
   *
   * @param context - the context to source the serialiser from
   * @return the command payload serialiser
   */
  Serialiser<C> commandSerialiser(SerialisationContext context);

  /**
   * Returns the serialiser for the response payload.
   *
   * @param context - the context to source the serialiser from
   * @return the response payload serialiser
   */
  Serialiser<R> responseSerialiser(SerialisationContext context);
}
