/*
 * Server-side V4 service context that treats each message source as the client itself. getSession
 * casts the source to ClientSession, and getRecipient casts it to InternalClient and wraps it in a
 * SingleClientRecipient.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4ServiceContext;

import net.jcip.annotations.Immutable;

/**
 * {@link V4ServiceContext} for V4 services executing on the Diffusion server.
 */
@Immutable
public class ServerServiceContext implements V4ServiceContext<ClientSession> {

  /**
   * {@inheritDoc}
   */
  @Override
  public ServiceAdapter.Recipient getRecipient(MessageSource source) {
    // Each call builds a new recipient, and a source that is not an InternalClient fails here with
    // ClassCastException.
    return new SingleClientRecipient((InternalClient) source);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClientSession getSession(MessageSource source) {
    return (ClientSession) source;
  }

}
