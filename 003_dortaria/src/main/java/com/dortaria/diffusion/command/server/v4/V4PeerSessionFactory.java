package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.PeerSessionFactory;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4ServiceReference;

/**
 * See {@link PeerSessionFactory}.
 */
public class V4PeerSessionFactory implements
    PeerSessionFactory<InternalClient> {

  /**
   * The adapter used to send/receive PeerSession messages.
   */
  private final V4ServiceAdapter adapter;
  /**
   * Context to resolve serialisers.
   */
  private final SerialisationContext serialisers;
  /**
   * Factory to create ConversationSet implementations for each PeerSession.
   */
  private final ConversationSetFactory factory;
  /**
   * A ConversationSet that has been discarded.
   */
  private final ConversationSet discardedConversationSet;

  /**
   * Constructor.
   *
   * @param adapter
   * @param serialisers
   * @param factory
   */
  public V4PeerSessionFactory(
      V4ServiceAdapter adapter,
      SerialisationContext serialisers,
      ConversationSetFactory factory) {
    this.adapter = adapter;
    this.serialisers = serialisers;
    this.factory = factory;
    // A single pre-discarded set is created once and shared by every session as the "not
    // connected" placeholder. This means getConversations never returns null.
    ConversationSet cs = factory.create(new ConversationIdGenerator());
    cs.discard();
    discardedConversationSet = cs;
  }

  @Override
  public PeerSession createSession(final InternalClient client) {

    // The session starts on the discarded placeholder until connected() below.
    final PeerSessionImpl session = new PeerSessionImpl(client);

    // The listener removes itself after the first onClosing call, so it runs once per client.
    client.addClientListener(
        new ClientListeners.SkeletonInternalClientListener() {

          @Override
          public void onClosing(InternalClient client) {
            // Discards the live conversation set and drops back to the shared placeholder.
            session.disconnected();
            client.removeClientListener(this);
          }
        });

    // The set is built from the session's own idGenerator, so every set this session uses draws
    // conversation IDs from one generator.
    session.connected(factory.create(session.idGenerator));

    return session;
  }

  /**
   * Implementation of a {@link PeerSession}.
   */
  private final class PeerSessionImpl implements PeerSession {

    /**
     * The recipient for this PeerSession.
     */
    private final ServiceAdapter.Recipient recipient;
    /**
     * The {@link ServiceLocator} for this PeerSession.
     */
    private final ServiceLocator locator =
        new ServiceLocatorImpl();

    /**
     * The {@link ConversationIdGenerator} for this PeerSession.
     */
    private final ConversationIdGenerator idGenerator =
        new ConversationIdGenerator();
    /**
     * The {@link ConversationSet} for this PeerSession.
     */
    private volatile ConversationSet conversations;

    /**
     * Constructor.
     *
     * @param client {@link InternalClient} representing this PeerSession
     */
    PeerSessionImpl(InternalClient client) {
      recipient = new SingleClientRecipient(client);
      // The placeholder is used until connected() installs a live set.
      conversations = discardedConversationSet;
    }

    /**
     * PeerSession has reconnected, as represented by the specified
     * {@link ConversationSet}.
     *
     * @param newConversationSet {@link ConversationSet} for the reconnection
     */
    void connected(ConversationSet newConversationSet) {
      // The previous live set is discarded before it is replaced, so a reconnect never leaves an
      // undiscarded set behind.
      disconnected();
      conversations = newConversationSet;
    }

    /**
     * PeerSession has disconnected.
     *
     * <p>Any current {@link ConversationSet} is discarded and replaced with
     * the shared discarded set.
     */
    void disconnected() {
      // The identity check keeps the shared placeholder from being discarded again. That matters
      // because every session holds the same placeholder instance.
      if (conversations != discardedConversationSet) {
        conversations.discard();
        conversations = discardedConversationSet;
      }
    }

    @Override
    public ServiceLocator getServiceLocator() {
      return locator;
    }

    @Override
    public ConversationSet getConversations() {
      return conversations;
    }

    @Override
    public String toString() {
      return recipient.toString();
    }

    /**
     * Locator for any service as PeerSession.
     */
    private class ServiceLocatorImpl implements ServiceLocator {

      @Override
      public <C, R> ServiceReference<C, R> obtainService(
          ServiceDefinition<C, R> definition) {

        // A new reference is created on each call. All of them share this session's adapter,
        // serialisers and recipient.
        return new V4ServiceReference<>(
            adapter,
            serialisers,
            definition,
            PeerSessionImpl.this,
            recipient);
      }

      @Override
      public String toString() {
        return "ServiceLocator<" + recipient + '>';
      }
    }

  }

}
