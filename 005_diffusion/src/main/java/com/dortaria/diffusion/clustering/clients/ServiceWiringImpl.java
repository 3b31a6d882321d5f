/*
 * Gives a cluster peer session the pieces it needs to call services on the member at the other
 * end: a serialisation context, a conversation set, a protocol version and a sender. Callers get a
 * ServiceLocator from getServiceLocator and ask it for a service definition. The locator builds a
 * ServiceReferenceImpl from serialisers chosen for the cluster peer client type and this protocol
 * version. It passes this object and the sender to that reference. Message-loss notification is
 * refused outright.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.v4.services.ServiceReferenceImpl;

/**
 * {@link ServiceWiring} implementation.
 * <p>
 * Contains all components to interact with an implicit target.
 *
 */
final class ServiceWiringImpl implements ServiceWiring {

    private final SerialisationContext serialisers;
    private final ConversationSet conversations;
    private final ProtocolVersion protocolVersion;
    private final Sender sender;
    /**
     * Built once from a method reference to obtainService, so every call to getServiceLocator
     * returns the same locator instance.
     */
    private final ServiceLocator serviceLocator = this::obtainService;

    /**
     * Constructor.
     *
     * @param serialisers the serialisation context
     * @param conversations the conversation set
     * @param protocolVersion the protocol version
     * @param sender the message sender
     */
    ServiceWiringImpl(
        SerialisationContext serialisers,
        ConversationSet conversations,
        ProtocolVersion protocolVersion,
        Sender sender) {
        this.serialisers = serialisers;
        this.conversations = conversations;
        this.protocolVersion = protocolVersion;
        this.sender = sender;
    }

    @Override
    public ConversationSet getConversations() {
        return conversations;
    }

    @Override
    public void replaceConversationSet(Throwable throwable) {
        // Always throws, so any caller that tries to swap the conversation set after message loss
        // on a peer session gets an exception.
        throw new UnsupportedOperationException(
            "Cluster peer sessions should not be notified of message loss");
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return serviceLocator;
    }

    private <C, R> ServiceReference<C, R> obtainService(
        ServiceDefinition<C, R> definition) {
        // Serialisers are looked up by the fixed CLUSTER_PEER_CLIENT type and the protocol version
        // byte, so the same definition can resolve differently on peers at different protocol
        // versions.
        Serialiser<C> requestSerialiser = definition.requestSerialiserFor(
            serialisers,
            InternalConnectionType.CLUSTER_PEER_CLIENT.getClientType(),
            protocolVersion.asByte());
        // A null request serialiser is taken to mean the definition has no form for this client
        // type and version, so the shared UNSUPPORTED_SERVICE sentinel is returned instead of a
        // working reference.
        if (requestSerialiser == null) {
            // The sentinel is typed without the request and response parameters, so it is cast
            // unchecked to fit the generic signature.
            @SuppressWarnings("unchecked")
            ServiceReference<C, R> cast =
                  (ServiceReference<C, R>) ServiceLocator.UNSUPPORTED_SERVICE;
            return cast;
        }
        Serialiser<R> responseSerialiser =
            definition.responseSerialiserFor(
                serialisers,
                InternalConnectionType.CLUSTER_PEER_CLIENT.getClientType(),
                protocolVersion.asByte());
        // This wiring is passed in, so the reference can reach the conversation set held here.
        return new ServiceReferenceImpl<>(
            definition,
            requestSerialiser,
            responseSerialiser,
            this,
            sender);
    }

}
