/*
 * Builds a fixed registry of service definitions keyed by integer ID while the class is being
 * initialised. Each public constant is created through add, which builds a ServiceDefinitionImpl
 * and records it in DEFINITIONS. getService and stream then read that shared map.
 * ServiceDefinitionImpl finds its serialisers by asking a SerialisationContext for the stored
 * command and response classes. Because of this, the interface's default per-client lookups give
 * the same pair to every client type and protocol version. DEFINITIONS is declared above the
 * constants because static initialisers run in text order, and add needs the map to exist when the
 * first constant is built.
 */
package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequest;
import com.dortaria.diffusion.command.commands.SubscriptionNotification;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequest;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registration.TopicSourceDeregistrationRequest;
import com.dortaria.diffusion.sources.registration.TopicSourceRegistrationRequest;
import com.dortaria.diffusion.sources.registration.TopicSourceStateRequest;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateRequest;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The definitive statement of the standard Diffusion services. Some services
 * only support a command and do not produce an response. These are
 * designated with a <code>Void</code> type.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

  /**
   * Defines the mapping between service ID, request payload, and response
   * payload.
   */
  private static final Map<Integer, ServiceDefinition<?, ?>> DEFINITIONS =
      new HashMap<Integer, ServiceDefinition<?, ?>>();

  /**
   * No name is given, so add derives one: "PingRequest" loses its trailing "Request" and becomes
   * "Ping".
   */
  public static final ServiceDefinition<PingRequest, PingResponse> PING =
      add(1, PingRequest.class, PingResponse.class);

  /**
   * A Void response type marks a command that produces no response payload.
   */
  public static final ServiceDefinition<FetchRequest, Void> FETCH =
      add(2, FetchRequest.class, Void.class);

  /**
   * The name is given explicitly because TopicSelector has no "Request" suffix, so the derived
   * name would be "TopicSelector". Subscribe and unsubscribe share a payload class and differ only
   * by ID and name.
   */
  public static final ServiceDefinition<TopicSelector, Void> SUBSCRIBE =
      add(3, "Subscribe", TopicSelector.class, Void.class);

  public static final ServiceDefinition<TopicSelector, Void> UNSUBSCRIBE =
      add(4, "Unsubscribe", TopicSelector.class, Void.class);

  public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
      add(5, ChangePrincipalRequest.class, Boolean.class);

  public static final ServiceDefinition<SendRequest, Void> SEND =
      add(6, SendRequest.class, Void.class);

  /**
   * IDs 7 to 9 are not registered. The explicit names keep the two entries apart, since both share
   * SubscriptionRequest and would both derive "Subscription".
   */
  public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
      add(10, "Subscription Control", SubscriptionRequest.class, Void.class);

  public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
      add(11, "Unsubscription Control",
          SubscriptionRequest.class, Void.class);

  public static final ServiceDefinition<StateProviderRequest, Content> STATE_PROVIDER =
      add(12, StateProviderRequest.class, Content.class);

  public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
      add(13, QueueEventRequest.class, Void.class);

  public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
      add(14, CloseClientRequest.class, Void.class);

  public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
      add(15, SetClientQueueConflationRequest.class, Void.class);

  public static final ServiceDefinition<ThrottleClientQueueRequest, Void> THROTTLE_CLIENT =
      add(16, ThrottleClientQueueRequest.class, Void.class);

  public static final ServiceDefinition<GetSessionDetailsRequest, SessionDetails> GET_SESSION_DETAILS =
      add(17, GetSessionDetailsRequest.class, SessionDetails.class);

  /**
   * The derived name stays "ControlRegistrationRequestImpl" because the suffix pattern only
   * matches "Request" at the very end, and this name ends in "Impl".
   */
  public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
      add(18, ControlRegistrationRequestImpl.class, Void.class);

  /**
   * Names whose class does not end in "Request", such as this one, keep the simple class name
   * unchanged.
   */
  public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
      add(19, ControlRegistrationParameters.class, Void.class);

  public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
      add(20, TopicControlRegistrationRequest.class, Void.class);

  public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
      add(21, TopicControlRegistrationParameters.class, Void.class);

  public static final ServiceDefinition<AuthenticationControlRegistrationRequest, Void> AUTHENTICATION_CONTROL_REGISTRATION =
      add(22, AuthenticationControlRegistrationRequest.class, Void.class);

  public static final ServiceDefinition<AuthenticationControlRegistrationParameters, Void> AUTHENTICATION_CONTROL_DEREGISTRATION =
      add(23, AuthenticationControlRegistrationParameters.class, Void.class);

  public static final ServiceDefinition<AuthenticationRequest, AuthenticationResponse> AUTHENTICATION =
      add(24, AuthenticationRequest.class, AuthenticationResponse.class);

  public static final ServiceDefinition<SessionListenerRegistrationRequest, Void> SESSION_DETAILS_REGISTRATION =
      add(25, SessionListenerRegistrationRequest.class, Void.class);

  public static final ServiceDefinition<SessionDetailsEvent, Void> SESSION_DETAILS_EVENT =
      add(26, SessionDetailsEvent.class, Void.class);

  /**
   * ID 27 is skipped, as are 29 and 33 below, so getService returns null for them and stream
   * yields null at those positions.
   */
  public static final ServiceDefinition<ClientSendRequest, Void> SEND_RECEIVER =
      add(28, ClientSendRequest.class, Void.class);

  public static final ServiceDefinition<TopicSourceRegistrationRequest, TopicSourceState> TOPIC_SOURCE_REGISTRATION =
      add(30, TopicSourceRegistrationRequest.class, TopicSourceState.class);

  public static final ServiceDefinition<TopicSourceDeregistrationRequest, Void> TOPIC_SOURCE_DEREGISTRATION =
      add(31, TopicSourceDeregistrationRequest.class, Void.class);

  public static final ServiceDefinition<TopicSourceStateRequest, Void> TOPIC_SOURCE_STATE =
      add(32, TopicSourceStateRequest.class, Void.class);

  public static final ServiceDefinition<TopicSourceUpdateRequest, TopicSourceUpdateResponse> TOPIC_SOURCE_UPDATE =
      add(34, TopicSourceUpdateRequest.class, TopicSourceUpdateResponse.class);

  public static final ServiceDefinition<SubscriptionNotification, Void> NOTIFY_SUBSCRIPTION =
      add(40, SubscriptionNotification.class, Void.class);

  public static final ServiceDefinition<GetTopicDetailsRequest, TopicDetails> GET_TOPIC_DETAILS =
      add(41, GetTopicDetailsRequest.class, TopicDetails.class);

  public static final ServiceDefinition<UnsubscriptionNotification, Void> NOTIFY_UNSUBSCRIPTION =
      add(42, UnsubscriptionNotification.class, Void.class);

  public static final ServiceDefinition<AddTopicRequest, AddTopicResponse> ADD_TOPIC =
      add(46, AddTopicRequest.class, AddTopicResponse.class);

  public static final ServiceDefinition<RemoveTopicsRequest, Void> REMOVE_TOPICS =
      add(47, RemoveTopicsRequest.class, Void.class);

  public static final ServiceDefinition<MissingTopicRequest, Void> MISSING_TOPIC =
      add(50, MissingTopicRequest.class, Void.class);

  public static final ServiceDefinition<RoutingSubscriptionControlRequest, Void> ROUTING_SUBSCRIBE_CONTROL =
      add(51, "Routing Subscription Control",
          RoutingSubscriptionControlRequest.class, Void.class);

  /**
   * The explicit name is needed because "RoutingSubscriptionResponse" has no "Request" suffix to
   * strip.
   */
  public static final ServiceDefinition<RoutingSubscriptionResponse, Boolean> ROUTING_SUBSCRIBE_CALLBACK =
      add(52, "Routing Subscription Control callback",
          RoutingSubscriptionResponse.class, Boolean.class);

  /**
   * Looks up the HashMap by boxed ID. Any ID that was never registered, such as 0 or 7, gives null
   * rather than an exception.
   */
  @Override
  public ServiceDefinition<?, ?> getService(int serviceID) {
    return DEFINITIONS.get(serviceID);
  }

  @Override
  public Stream<ServiceDefinition<?, ?>> stream() {
    // The stream's position matches the service ID: it walks every integer from 0 to the largest
    // registered ID (52 here, giving 53 elements) and maps each through the map. Unregistered IDs
    // therefore appear as null elements, and consumers must allow for them. Collections.max would
    // throw on an empty key set, but the constants fill the map during class initialisation,
    // before any instance method can run.
    return IntStream.rangeClosed(0, Collections.max(DEFINITIONS.keySet()))
        .mapToObj(DEFINITIONS::get);
  }

  /**
   * Derives the debug name from the command class by removing one trailing "Request". The regex
   * anchors at the end, so "CloseClientRequest" becomes "CloseClient" while "SessionDetailsEvent"
   * is kept whole.
   */
  private static <C,R> ServiceDefinition<C,R> add(
      int serviceID,
      Class<C> command,
      Class<R> response) {
    String name = command.getSimpleName().replaceFirst("Request$", "");
    return add(serviceID, name, command, response);
  }

  private static <C,R> ServiceDefinition<C,R> add(
      int serviceID,
      String name,
      Class<C> command,
      Class<R> response) {
    // Each definition is built once here and shared through both its public constant and the map.
    ServiceDefinition<C,R> definition = new ServiceDefinitionImpl<C, R>(
        serviceID, name, command, response);

    // A repeated ID would replace the earlier map entry, so getService would return the later
    // definition while the earlier constant still held its own object. Each ID here is used once.
    DEFINITIONS.put(serviceID, definition);

    return definition;
  }

  /**
   * A service definition.
   *
   * @param <C>
   *          the command request type
   * @param <R>
   *          the command response type (may be <code>Void</code>)
   */
  static final class ServiceDefinitionImpl<C,R> implements ServiceDefinition<C,R> {

    private final int serviceID;

    private final String serviceName;

    /**
     * The command and response classes are the keys the serialisation context uses to find
     * serialisers, so each must be a class the context can serialise, including Void.
     */
    private final Class<C> commandClass;

    private final Class<R> responseClass;

    /**
     * Create a new defined service.
     * @param serviceID the global identifier for this service
     * @param serviceName a debug name of the service
     * @param commandClass the type of the command
     * @param responseClass the (optional) type of the response payload
     */
    public ServiceDefinitionImpl(
        int serviceID,
        String serviceName,
        Class<C> commandClass,
        Class<R> responseClass) {
      this.serviceID = serviceID;
      this.serviceName = serviceName;
      this.commandClass = commandClass;
      this.responseClass = responseClass;
    }

    @Override
    public int getID() {
      return serviceID;
    }

    @Override
    public String getName() {
      return serviceName;
    }

    /**
     * These class accessors are not part of ServiceDefinition, so callers must hold the concrete
     * type to use them.
     */
    public Class<C> getCommandClass() {
      return commandClass;
    }

    public Class<R> getResponseClass() {
      return responseClass;
    }

    @Override
    public Serialiser<C> commandSerialiser(SerialisationContext context) {
      // Overrides the interface default, which would otherwise ask for a Java client of the newest
      // protocol and so depend on serialisersFor. Because serialisersFor calls this method, the
      // lookup resolves directly from the command class, and every client type and protocol gets
      // the same serialiser.
      return context.serialiserFor(commandClass);
    }

    @Override
    public Serialiser<R> responseSerialiser(SerialisationContext context) {
      // For services whose response type is Void, this asks the context for a serialiser of
      // Void.class. That serialiser is also what responseSerialiserFor returns.
      return context.serialiserFor(responseClass);
    }

    @Override
    public int hashCode() {
      // Adds the hash codes of the same four fields that equals compares, so equal definitions
      // always hash equal. The multiplications and additions wrap on int overflow, which does not
      // affect correctness.
      return 0x20F +
          (serviceID * 0x1f) +
          (serviceName.hashCode() * 0x1f) +
          (commandClass.hashCode() * 0x1f) +
          responseClass.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }

      // This compares the exact class instead of using instanceof. Since ServiceDefinitionImpl is
      // final, the result is the same, and no other ServiceDefinition implementation can ever
      // compare equal.
      if (o == null || o.getClass() != ServiceDefinitionImpl.class) {
        return false;
      }

      ServiceDefinitionImpl<?, ?> other = (ServiceDefinitionImpl<?, ?>) o;

      // Two definitions are equal only if the ID, name, and both payload classes all match. Two
      // distinct constants sharing a payload class, such as SUBSCRIBE and UNSUBSCRIBE, still
      // differ by ID and name.
      return other.serviceID == serviceID &&
          other.serviceName.equals(serviceName) &&
          other.commandClass.equals(commandClass) &&
          other.responseClass.equals(responseClass);
    }

    @Override
    public String toString() {
      // Shows the name and the simple names of the payload classes. For example, PING renders as
      // "Ping<PingRequest, PingResponse>" and SUBSCRIBE as "Subscribe<TopicSelector, Void>".
      return String.format(
          "%s<%s, %s>", getName(), commandClass.getSimpleName(), responseClass.getSimpleName());
    }
  }
}
