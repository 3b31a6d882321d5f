package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.CommandErrorSerialiser;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol4UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicySerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.SendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.content.HeadersSerialiser;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.content.update.UpdateSerialiser;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParametersSerialiser;
import com.dortaria.diffusion.control.registration.WillRegistrationResultSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.SystemPrincipalSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceStateSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequestSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;
import com.dortaria.diffusion.types.SendOptionsSerialiser;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * A {@link SerialisationContext} containing all serialisers that are needed for commands.
 *
 */
@Immutable
public class CommandSerialisers implements SerialisationContext {

    private final SerialisationContext delegate;

    /**
     * Constructor.
     */
    public CommandSerialisers(
        ServiceDefinitionRegistry serviceDefinitions,
        TopicSelectorParser selectorParser,
        MetadataContext metadataContext) {

        // The builder is a local and is dropped after build(). Once the constructor returns,
        // nothing can register further serialisers with this context.
        final PicoSerialisationContextBuilder builder = new PicoSerialisationContextBuilder();

        // The first three entries are instances, not classes. They are the collaborators the
        // serialisers below can draw on when the builder constructs them. TopicSelectorSerialiser,
        // for example, takes a TopicSelectorParser in its constructor, and selectorParser is the
        // only parser supplied here. Every other entry is a serialiser class, so any new
        // serialiser whose constructor needs another object depends on that object being added
        // here as well.
        builder
            .add(serviceDefinitions)
            .add(metadataContext)
            .add(selectorParser)

            .add(Protocol4UnsubscriptionNotificationSerialiser.class)
            .add(AuthenticationControlRegistrationRequestSerialiser.class)
            .add(ClientFilterSendRequestSerialiser.class)
            .add(GetSessionPropertiesResultSerialiser.class)
            .add(SubscriptionRequestSerialiser.class)
            .add(ChangePrincipalRequestSerialiser.class)
            .add(UpdateSourceStateSerialiser.class)
            .add(UpdateSourceRegistrationRequestSerialiser.class)
            .add(MessageReceiverControlRegistrationRequestSerialiser.class)
            .add(BooleanSerialiser.class)
            .add(SessionListenerRegistrationRequestSerialiser.class)
            .add(GetSessionPropertiesRequestSerialiser.class)
            .add(SessionPropertiesEventSerialiser.class)
            .add(MessageQueuePolicySerialiser.class)
            .add(UpdateTopicSetRequestSerialiser.class)
            .add(PingRequestSerialiser.class)
            .add(QueueEventRequestSerialiser.class)
            .add(SessionIdSerialiser.class)
            .add(TopicSelectorSerialiser.class)
            .add(RoutingSubscriptionResponseSerialiser.class)
            .add(UpdateSourceUpdateResponseSerialiser.class)
            .add(QueueEventSerialiser.class)
            .add(CredentialsSerialiser.class)
            .add(UpdateSourceStateRequestSerialiser.class)
            .add(MissingTopicPropagationRequestSerialiser.class)
            .add(TopicEventRequestSerialiser.class)
            .add(SetClientQueueConflationRequestSerialiser.class)
            .add(PingResponseSerialiser.class)
            .add(SendOptionsSerialiser.class)
            .add(HeadersSerialiser.class)
            .add(NullSerialiser.class)
            .add(CloseClientRequestSerialiser.class)
            .add(ClientFilterSendResultSerialiser.class)
            .add(SendRequestSerialiser.class)
            .add(ClientFilterUnsubscribeResultSerialiser.class)
            .add(UpdateSourceDeltaRequestSerialiser.class)
            .add(SecurityCommandScriptSerialiser.class)
            .add(ClientForwardSendRequestSerialiser.class)
            .add(MessageReceiverControlRegistrationParametersSerialiser.class)
            .add(ThrottleClientQueueRequestSerialiser.class)
            .add(UpdateSourceSetRequestSerialiser.class)
            .add(ControlRegistrationParametersSerialiser.class)
            .add(ErrorReportSerialiser.class)
            .add(WillRegistrationResultSerialiser.class)
            .add(PagedNotificationEventSerialiser.class)
            .add(UpdateSerialiser.class)
            .add(SystemAuthenticationConfigurationSerialiser.class)
            .add(MissingTopicRequestSerialiser.class)
            .add(ConversationIdSerialiser.class)
            .add(GetTopicDetailsRequestSerialiser.class)
            .add(ControlGroupSerialiser.class)
            .add(ClientFilterSubscribeRequestSerialiser.class)
            .add(AuthenticationResponseSerialiser.class)
            .add(ContentSerialiser.class)
            .add(ClientFilterSubscribeResultSerialiser.class)
            .add(SecurityCommandScriptResultSerialiser.class)
            .add(RoutingSubscriptionControlRequestSerialiser.class)
            .add(SystemPrincipalSerialiser.class)
            .add(AuthenticationControlRegistrationParametersSerialiser.class)
            .add(CommandErrorSerialiser.class)
            .add(UpdateSourceUpdateRequestSerialiser.class)
            .add(PagedNotificationListenerRegistrationRequestSerialiser.class)
            .add(UpdateSourceDeregistrationRequestSerialiser.class)
            .add(ClientSendRequestSerialiser.class)
            .add(ClientFilterUnsubscribeRequestSerialiser.class)
            .add(ControlRegistrationRequestImplSerialiser.class)
            .add(UpdateTopicResponseSerialiser.class)
            .add(PagedNotificationRequestSerialiser.class)
            .add(UpdateTopicDeltaRequestSerialiser.class)
            .add(SetTopicDetailsLevelRequestSerialiser.class)
            .add(UpdateTopicRequestSerialiser.class)
            .add(TopicEventRegistrationRequestSerialiser.class)
            .add(FetchRequestSerialiser.class)
            .add(TopicControlRegistrationParametersSerialiser.class)
            .add(UnsubscriptionNotificationSerialiser.class)
            .add(SessionPropertiesEventBatchSerialiser.class)
            .add(SessionPropertiesListenerRegistrationRequestSerialiser.class)
            .add(RemoveTopicsRequestSerialiser.class)
            .add(TopicControlRegistrationRequestSerialiser.class)
            .add(TopicWillParametersSerialiser.class)
        ;

        // build() is called once, after every add. The built context is the only thing kept, so
        // the set of serialisers is fixed from this point.
        delegate = builder.build();
    }

    /**
     * Forwards unchanged, so which value types resolve is decided entirely by the add list in the
     * constructor. What comes back for an unregistered class is up to the delegate.
     */
    @Override
    public <V> Serialiser<V> serialiserFor(Class<V> clazz) {
        return delegate.serialiserFor(clazz);
    }

    /**
     * Forwards unchanged. The lookup is by serialiser class rather than by value type, so only
     * classes registered above can be expected to resolve.
     */
    @Override
    public <V> Serialiser<V> getInstance(Class<? extends Serialiser<V>> clazz) {
        return delegate.getInstance(clazz);
    }

    /**
     * Returns whatever collection the delegate gives; this class neither copies nor wraps it.
     */
    @Override
    public Collection<Serialiser<?>> serialisers() {
        return delegate.serialisers();
    }

    /**
     * Describes the delegate rather than this wrapper.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }
}
