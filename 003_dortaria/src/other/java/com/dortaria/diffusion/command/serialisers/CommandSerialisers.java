/*
 * Gathers the serialisers used for command messages into one SerialisationContext, so callers look
 * up the serialiser for a type through a single object. The constructor hands three collaborators
 * and a fixed list of serialiser classes to a PicoSerialisationContextBuilder, builds a context
 * from them and stores it as the only field. Each of the three overridden methods passes its call
 * straight to that stored context and returns its answer unchanged, adding no caching, checks or
 * state of its own. Because the field is final and set once, no call order is needed after
 * construction, which fits the class's Immutable annotation.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.command.CommandErrorSerialiser;
import com.dortaria.diffusion.command.CommandHeaderSerialiser;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.StatusResponseSerialiser;
import com.dortaria.diffusion.command.commands.SubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientLocationSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientSummarySerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicySerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.SendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.content.HeadersSerialiser;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.sources.TopicSourceStateSerialiser;
import com.dortaria.diffusion.sources.registration.TopicSourceDeregistrationRequestSerialiser;
import com.dortaria.diffusion.sources.registration.TopicSourceRegistrationRequestSerialiser;
import com.dortaria.diffusion.sources.registration.TopicSourceStateRequestSerialiser;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateRequestSerialiser;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.TopicIdSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.TopicDetailsSerialiser;
import com.dortaria.diffusion.topics.info.TopicInfoSerialiser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.types.SendOptionsSerialiser;
import com.dortaria.diffusion.types.UpdateOptionsSerialiser;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * All command serialisers in one place.
 *
 */
@Immutable
public final class CommandSerialisers implements SerialisationContext {

    /**
     * Every lookup goes to this context, which is built once in the constructor and never
     * replaced.
     */
    private final SerialisationContext delegate;

    /**
     * Constructor.
     *
     * @param serviceDefinitions service definitions
     * @param selectorParser selector parser
     * @param metadataContext metadata context
     */
    public CommandSerialisers(
            ServiceDefinitionRegistry serviceDefinitions,
            TopicSelectorParser selectorParser,
            MetadataContext metadataContext) {

        // Some constructors here need arguments, so the builder gets instances as well as classes.
        // ClientInfoSerialiser takes a SessionIdSerialiser, and both topic selector serialisers
        // take a TopicSelectorParser.
        final PicoSerialisationContextBuilder builder = new PicoSerialisationContextBuilder();

        // The three instances come first, and SessionIdSerialiser is listed as a class, because
        // these are the constructor arguments the shown serialisers need. Without them those
        // serialisers could not be constructed. A serialiser class absent from this list is not
        // part of the built context, so a new command serialiser must be added here.
        builder
            .add(serviceDefinitions)
            .add(metadataContext)
            .add(selectorParser)
            .add(AddTopicRequestSerialiser.class)
            .add(AddTopicResponseSerialiser.class)
            .add(AuthenticationControlRegistrationParametersSerialiser.class)
            .add(AuthenticationControlRegistrationRequestSerialiser.class)
            .add(AuthenticationRequestSerialiser.class)
            .add(AuthenticationResponseSerialiser.class)
            .add(BooleanSerialiser.class)
            .add(ChangePrincipalRequestSerialiser.class)
            .add(ClientLocationSerialiser.class)
            .add(ClientSendRequestSerialiser.class)
            .add(ClientSummarySerialiser.class)
            .add(ClientInfoSerialiser.class)
            .add(CloseClientRequestSerialiser.class)
            .add(CommandErrorSerialiser.class)
            .add(CommandHeaderSerialiser.class)
            .add(ContentSerialiser.class)
            .add(ControlGroupSerialiser.class)
            .add(ControlRegistrationParametersSerialiser.class)
            .add(ControlRegistrationRequestImplSerialiser.class)
            .add(ConversationIdSerialiser.class)
            .add(CredentialsSerialiser.class)
            .add(SessionListenerRegistrationRequestSerialiser.class)
            .add(MissingTopicRequestSerialiser.class)
            .add(FetchRequestSerialiser.class)
            .add(GetSessionDetailsRequestSerialiser.class)
            .add(GetTopicDetailsRequestSerialiser.class)
            .add(HeadersSerialiser.class)
            .add(MessageQueuePolicySerialiser.class)
            .add(NullSerialiser.class)
            .add(PingRequestSerialiser.class)
            .add(PingResponseSerialiser.class)
            .add(QueueEventRequestSerialiser.class)
            .add(QueueEventSerialiser.class)
            .add(RemoveTopicsRequestSerialiser.class)
            .add(RoutingSubscriptionControlRequestSerialiser.class)
            .add(RoutingSubscriptionResponseSerialiser.class)
            .add(SendOptionsSerialiser.class)
            .add(SendRequestSerialiser.class)
            .add(SessionDetailsSerialiser.class)
            .add(SessionDetailsEventSerialiser.class)
            .add(SessionIdSerialiser.class)
            .add(SetClientQueueConflationRequestSerialiser.class)
            .add(StateProviderRequestSerialiser.class)
            .add(StatusResponseSerialiser.class)
            .add(SubscriptionNotificationSerialiser.class)
            .add(SubscriptionRequestSerialiser.class)
            .add(ThrottleClientQueueRequestSerialiser.class)
            .add(TopicControlRegistrationParametersSerialiser.class)
            .add(TopicControlRegistrationRequestSerialiser.class)
            .add(TopicIdSerialiser.class)
            .add(TopicDetailsSerialiser.class)
            .add(TopicInfoSerialiser.class)
            .add(TopicPathSelectorSerialiser.class)
            .add(TopicSelectorSerialiser.class)
            .add(TopicSelectionEventSerialiser.class)
            .add(TopicSourceStateSerialiser.class)
            .add(TopicSourceStateRequestSerialiser.class)
            .add(TopicSourceUpdateRequestSerialiser.class)
            .add(TopicSourceUpdateResponseSerialiser.class)
            .add(TopicSourceRegistrationRequestSerialiser.class)
            .add(TopicSourceDeregistrationRequestSerialiser.class)
            .add(UnsubscriptionNotificationSerialiser.class)
            .add(UpdateOptionsSerialiser.class);

        // The builder is used once and then dropped; only the built context is kept.
        delegate = builder.build();
    }

    /**
     * Returns the delegate's answer for the requested class. The type parameter ties the argument
     * to the result, so a caller asking with String.class receives a Serialiser<String> without a
     * cast. Whether that serialiser really handles the class rests on how the delegate was built
     * in the constructor. This method does not check that pairing, and it does not catch anything
     * the delegate throws, so such exceptions reach the caller unchanged.
     */
    @Override
    public <V> Serialiser<V> serialiserFor(Class<V> clazz) {
        // Lookups, including for types that were never registered, behave exactly as in the
        // delegate.
        return delegate.serialiserFor(clazz);
    }

    /**
     * Describes this object by the delegate's text instead of the default class-name-and-hash
     * form. A log line that prints this context therefore shows whatever the built context reports
     * about itself.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * Returns the delegate's collection itself, with no wrapping or copying here. Whether a caller
     * may change that collection, and whether it can change later, is decided by the delegate's
     * own implementation and not by this class.
     */
    @Override
    public Collection<Class<?>> getSupportedTypes() {
        // The supported types are those of the built context, so they reflect the list above.
        return delegate.getSupportedTypes();
    }
}
