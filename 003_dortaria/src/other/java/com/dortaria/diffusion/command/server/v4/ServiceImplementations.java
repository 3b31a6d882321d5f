/*
 * Builds the fixed table of server command services, keyed by service definition, by letting a
 * caching, constructor-injecting PicoContainer build each service class from the collaborators
 * passed in. The constructor first registers those collaborators, then pairs each StandardServices
 * definition with its service class. It then builds every CommandService the container holds,
 * passes each through LoggingCommandService.create and freezes the result. get looks a service up
 * by its definition, and iterator walks the registered definitions. The container is local to the
 * constructor, so no services can be added after it returns.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.listeners.session.SessionDetailsListenerRegistry;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.ChangePrincipalService;
import com.dortaria.diffusion.clients.services.ClientSendService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.FetchService;
import com.dortaria.diffusion.clients.services.GetSessionDetailsService;
import com.dortaria.diffusion.clients.services.RoutingSubscriptionControl;
import com.dortaria.diffusion.clients.services.SessionListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationService;
import com.dortaria.diffusion.clients.services.SubscriptionControlService;
import com.dortaria.diffusion.clients.services.SubscriptionService;
import com.dortaria.diffusion.clients.services.ThrottleClientQueueService;
import com.dortaria.diffusion.clients.services.TopicSendService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlService;
import com.dortaria.diffusion.clients.services.UnsubscriptionService;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingCommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.server.control.services.AuthenticationParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.ControlDeregistrationService;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.ServerParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.TopicParametersToControlPoint;
import com.dortaria.diffusion.server.topic.services.AddTopicService;
import com.dortaria.diffusion.server.topic.services.GetTopicDetailsService;
import com.dortaria.diffusion.server.topic.services.RemoveTopicsService;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.services.TopicSourceDeregistrationService;
import com.dortaria.diffusion.sources.services.TopicSourceRegistrationService;
import com.dortaria.diffusion.sources.services.TopicSourceUpdateService;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.details.TopicDetailsManager;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.Parameter;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

/**
 * Standard services implemented by this server node.
 */
public final class ServiceImplementations
    implements ServiceRegistry<ClientSession> {

  /**
   * Service map.
   */
  private final Map<ServiceDefinition<?, ?>, CommandService<?, ?, ClientSession>>
      services;

  /**
   * Constructor.
   *
   * @param timeSource
   * @param clientSessions
   * @param registry
   * @param serverThreadPools
   * @param sourceRegistry
   * @param definitions
   * @param topicSelectorParser
   * @param publisher
   * @param sessionDetailsListenerRegistry
   * @param topics
   * @param topicDetailsManager
   * @param topicServices
   */
  public ServiceImplementations(
      TimeSource timeSource,
      ClientSessions clientSessions,
      ControlRegistry registry,
      ServerThreadPools serverThreadPools,
      TopicSourceRegistry sourceRegistry,
      ServiceDefinitionRegistry definitions,
      TopicSelectorParser topicSelectorParser,
      Publisher publisher,
      SessionDetailsListenerRegistry sessionDetailsListenerRegistry,
      TopicTree topics,
      TopicDetailsManager topicDetailsManager,
      TopicServices topicServices) {
    // Caching makes the container build each component at most once and return that same instance
    // afterwards. Constructor injection means each service class is built through a constructor
    // whose arguments the container fills from the components it holds.
    MutablePicoContainer container =
        new PicoBuilder().withCaching()
        .withConstructorInjection().build();

    // These ready-made collaborators are what the service constructors are filled from, matched by
    // type. If a service's constructor needs a type that is not registered here, the container
    // throws when that service is built below, and this constructor fails.
    container.addComponent(timeSource)
        .addComponent(clientSessions)
        .addComponent(definitions)
        .addComponent(registry)
        .addComponent(serverThreadPools)
        .addComponent(sourceRegistry)
        .addComponent(topicSelectorParser)
        .addComponent(publisher)
        .addComponent(sessionDetailsListenerRegistry)
        .addComponent(topics)
        .addComponent(topicDetailsManager)
        .addComponent(topicServices);

    // ControlRegistrationService and ControlDeregistrationService are each registered three times,
    // under server, topic and authentication definitions, and the registrations differ only in the
    // adapter that these constants supply. In those registrations the Parameter arrays give every
    // constructor argument: ComponentParameter.DEFAULT lets the container resolve that position by
    // type, and the constant injects the given object. The registration service therefore receives
    // the adapter as its fourth argument and the deregistration service as its second. Each
    // constant wraps one adapter instance that the matching pair shares.
    ConstantParameter serverRegistrationAdapter =
        new ConstantParameter(new ServerParametersToControlPoint());
    ConstantParameter topicRegistrationAdapter =
        new ConstantParameter(new TopicParametersToControlPoint());
    // Shared by the authentication registration and deregistration services.
    ConstantParameter authenticationRegistrationAdapter =
        new ConstantParameter(
            new AuthenticationParametersToControlPoint());

    // CHECKSTYLE:IGNORE JavaNCSS FOR 1000 LINES: Too many services
    container.addComponent(
        StandardServices.ADD_TOPIC, AddTopicService.class)
        .addComponent(
            StandardServices.CLOSE_CLIENT, CloseClientService.class)
        .addComponent(
            StandardServices.FETCH, FetchService.class)
        .addComponent(
            StandardServices.GET_SESSION_DETAILS,
            GetSessionDetailsService.class)
        .addComponent(
            StandardServices.GET_TOPIC_DETAILS,
            GetTopicDetailsService.class)
        .addComponent(
            StandardServices.PING,
            PingService.class)
        .addComponent(
            StandardServices.SET_CLIENT_CONFLATION,
            SetClientQueueConflationService.class)
        .addComponent(
            StandardServices.THROTTLE_CLIENT,
            ThrottleClientQueueService.class)
        .addComponent(
            StandardServices.SUBSCRIBE,
            SubscriptionService.class)
        .addComponent(
            StandardServices.SUBSCRIBE_CONTROL,
            SubscriptionControlService.class)
        .addComponent(
            StandardServices.UNSUBSCRIBE,
            UnsubscriptionService.class)
        .addComponent(
            StandardServices.UNSUBSCRIBE_CONTROL,
            UnsubscriptionControlService.class)
        .addComponent(
            StandardServices.SEND,
            TopicSendService.class)
        .addComponent(
            StandardServices.SEND_RECEIVER,
            ClientSendService.class)
        .addComponent(
            StandardServices.SERVER_CONTROL_REGISTRATION,
            ControlRegistrationService.class,
            new Parameter[]{
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                serverRegistrationAdapter})
        .addComponent(
            StandardServices.SERVER_CONTROL_DEREGISTRATION,
            ControlDeregistrationService.class,
            new Parameter[]{
                ComponentParameter.DEFAULT,
                serverRegistrationAdapter})
        .addComponent(
            StandardServices.TOPIC_CONTROL_REGISTRATION,
            ControlRegistrationService.class,
            new Parameter[]{
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                topicRegistrationAdapter})
        .addComponent(
            StandardServices.TOPIC_CONTROL_DEREGISTRATION,
            ControlDeregistrationService.class,
            new Parameter[]{
                ComponentParameter.DEFAULT,
                topicRegistrationAdapter})
        .addComponent(
            StandardServices.AUTHENTICATION_CONTROL_REGISTRATION,
            ControlRegistrationService.class,
            new Parameter[]{
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                authenticationRegistrationAdapter})
        .addComponent(
            StandardServices.AUTHENTICATION_CONTROL_DEREGISTRATION,
            ControlDeregistrationService.class,
            new Parameter[]{
                ComponentParameter.DEFAULT,
                authenticationRegistrationAdapter})
        .addComponent(
            StandardServices.ROUTING_SUBSCRIBE_CALLBACK,
            RoutingSubscriptionControl.class)
        .addComponent(
            StandardServices.TOPIC_SOURCE_UPDATE,
            TopicSourceUpdateService.class)
        .addComponent(
            StandardServices.TOPIC_SOURCE_REGISTRATION,
            TopicSourceRegistrationService.class)
        .addComponent(
            StandardServices.TOPIC_SOURCE_DEREGISTRATION,
            TopicSourceDeregistrationService.class)
        .addComponent(
            StandardServices.CHANGE_PRINCIPAL,
            ChangePrincipalService.class)
        .addComponent(
            StandardServices.SESSION_DETAILS_REGISTRATION,
            SessionListenerRegistrationService.class)
        .addComponent(
            StandardServices.REMOVE_TOPICS,
            RemoveTopicsService.class);

    // Filled once from the container and then wrapped below; nothing keeps a reference to this
    // mutable map after the constructor returns.
    Map<ServiceDefinition<?, ?>, CommandService<?, ?, ClientSession>> map =
        new HashMap<>();
    // Asks for every component adapter whose component is assignable to CommandService, so each
    // service registration made above is returned here.
    List<ComponentAdapter<CommandService>> serviceComponents =
        container.getComponentAdapters(CommandService.class);
    // Caching is per adapter, so the three ControlRegistrationService registrations give three
    // distinct instances, one for each definition; the same holds for the three deregistration
    // registrations.
    for (ComponentAdapter<CommandService> service : serviceComponents) {
      // The key is the StandardServices definition passed as the first argument to addComponent
      // above, which is why this cast holds.
      @SuppressWarnings("unchecked")
      ServiceDefinition<?, ?> key =
          (ServiceDefinition<?, ?>) service.getComponentKey();
      // getComponentInstance triggers construction and injection; NOTHING as the second argument
      // marks that the instance is not being injected into another component. The service is
      // stored as LoggingCommandService.create returns it, so callers of get receive that result
      // rather than the bare service.
      map.put(
          key,
          LoggingCommandService.create(
              service.getComponentInstance(
                  container, ComponentAdapter.NOTHING.class)));
    }

    // A read-only view over the map. Since no other reference to the map exists, the table is
    // fixed once the constructor returns, and put or remove on the view throws
    // UnsupportedOperationException.
    services = Collections.unmodifiableMap(map);

  }

  @SuppressWarnings("unchecked")
  @Override
  public <C, R> CommandService<C, R, ClientSession> get(
      ServiceDefinition<C, R> definition) {
    // Returns null for a definition with no registered service, as Map.get does. The unchecked
    // cast relies on each definition having been paired with a service of the same command and
    // response types, which the compiler cannot check through the wildcard map.
    return (CommandService<C, R, ClientSession>)
        services.get(definition);
  }

  @Override
  public Iterator<ServiceDefinition<?, ?>> iterator() {
    // Iterates the definitions in HashMap order, not registration order. Calling remove through
    // this iterator throws UnsupportedOperationException because the map view is read-only.
    return services.keySet().iterator();
  }

}
