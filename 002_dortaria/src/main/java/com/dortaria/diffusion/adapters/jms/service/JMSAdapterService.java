/*
 * Builds the JMS adapter inside a PicoContainer and drives its lifecycle through the Adapter
 * calls. start reads and validates the config file, then registers the mapper, the config objects,
 * the status registers, validators, factories and service registers. It also registers the service
 * request stream, carrying the serialised config, then starts the container and finally the
 * Diffusion session. pause, resume and shutdown only fetch components that start registered, so
 * start must run first. The container is the state every method shares. An invalid config counts
 * down the runner latch just as shutdown does, so the main flow can finish either way.
 */
package com.dortaria.diffusion.adapters.jms.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.adapters.common.client.ReconnectionStrategyImpl;
import com.dortaria.adapters.common.config.DiffusionConfig;
import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.gateway.ServiceRequestStreamImpl;
import com.dortaria.adapters.common.gateway.status.DiffusionSubscriptionStatusRegister;
import com.dortaria.adapters.common.service.Adapter;
import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.adapters.common.util.StringUtil;
import com.dortaria.diffusion.adapters.jms.clients.diffusion.DiffusionSessionListener;
import com.dortaria.diffusion.adapters.jms.clients.gateway.StatusAggregator;
import com.dortaria.diffusion.adapters.jms.clients.gateway.operations.AdapterOperationsStatusRegister;
import com.dortaria.diffusion.adapters.jms.clients.gateway.services.JMSServiceRegister;
import com.dortaria.diffusion.adapters.jms.clients.gateway.services.JMSServiceTypeRegister;
import com.dortaria.diffusion.adapters.jms.configuration.AdapterConfigProvider;
import com.dortaria.diffusion.adapters.jms.configuration.JMSProviderConfigValidator;
import com.dortaria.diffusion.adapters.jms.configuration.JmsConfigRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;
import com.dortaria.diffusion.adapters.jms.configuration.validators.DiffusionSubscriptionValidator;
import com.dortaria.diffusion.adapters.jms.configuration.validators.JMSSubscriptionValidator;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.AdapterServiceResetter;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.DefaultContextFactory;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProviderStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.DiffusionUpdateStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSConsumerStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSMessageListenerFactory;
import com.dortaria.diffusion.adapters.jms.core.publisher.transformation.Transformer;
import com.dortaria.diffusion.adapters.jms.core.subscriber.BytesToStringTransformer;
import com.dortaria.diffusion.adapters.jms.core.subscriber.JMSPublicationDestinationCreator;
import com.dortaria.diffusion.adapters.jms.core.subscriber.JMSUpdateStatusRegister;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderFactory;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherServiceFactory;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberServiceFactory;
import com.dortaria.diffusion.adapters.jms.service.subscriber.TextMessageCreator;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * JMS Adapter Service implementation, with methods to execute operations: start (default), shutdown, pause and resume.
 *
 */
@NotThreadSafe
public final class JMSAdapterService implements Adapter {

    /**
     * Logger obtained through I18nLogger rather than directly from SLF4J, though it is used
     * through the plain SLF4J Logger interface.
     */
    private static final Logger LOG = I18nLogger.getLogger(JMSAdapterService.class);
    /**
     * Adapter type handed to DiffusionGateway.sessions together with the configured id to identify
     * this adapter's sessions.
     */
    private static final String JMS_ADAPTER_TYPE = "JMS";

    /**
     * Holds every component of the adapter; pause, resume and shutdown look their collaborators up
     * here by type instead of keeping fields.
     */
    private final MutablePicoContainer container;
    /**
     * Shared with the main flow, which waits on it; this class counts it down on shutdown or on
     * invalid configuration.
     */
    private final CountDownLatch runnerLatch;
    private final String configFile;
    /**
     * Assigned only in start and shut down in shutdown, so it stays null until start reaches its
     * creation.
     */
    private ScheduledExecutorService sessionListenerExecutor;

    public JMSAdapterService(final MutablePicoContainer container,
                             final CountDownLatch runnerLatch,
                             final String configFile) {
        this.container = container;
        this.runnerLatch = runnerLatch;
        this.configFile = configFile;
    }

    /**
     *  Starts the adapter service by setting up required components and necessary configurations.
     *  On invalid configuration, the runner latch will be decremented in order for main flow to release resources.
     */
    @Override
    public void start() {
        try {
            // One mapper serves both reading the config and writing it back at the request stream
            // registration, and is added to the container so components taking an ObjectMapper,
            // such as ServiceStartUpHandlerImpl, get the same instance.
            final ObjectMapper objectMapper = setupObjectMapper();
            container.addComponent(objectMapper);

            final SchemaReader schemaReader = new SchemaReader();
            final AdapterConfigProvider adapterConfigProvider = new AdapterConfigProvider(objectMapper, schemaReader);
            // Throws InvalidConfigException when the file fails validation, so every registration
            // below is skipped and control goes straight to the handler that counts down the
            // latch.
            final JMSRootConfig jmsRootConfig = adapterConfigProvider.getAndValidate(configFile);
            container.addComponent(jmsRootConfig);
            final DiffusionConfig diffusionConfig = jmsRootConfig.getDiffusion();

            // Registered under a key with the reconnect interval as a fixed constructor argument,
            // because a plain int cannot be resolved by type; the same interval is given to the
            // session listener below.
            container.addComponent("reconnectionStrategy",
                                   ReconnectionStrategyImpl.class,
                                   new ConstantParameter(diffusionConfig.getReconnectIntervalMs()));
            container.addComponent(schemaReader);
            container.addComponent(JmsConfigRegister.class);

            // the session listener gets its own single threaded scheduler, shut down with the adapter
            sessionListenerExecutor = Executors.newSingleThreadScheduledExecutor();
            // The five parameters follow the listener's constructor order: the dedicated executor,
            // a type-resolved dependency, the reconnect interval, then two more type-resolved
            // dependencies.
            container.addComponent("diffusionSessionListener",
                                   DiffusionSessionListener.class,
                                   new ConstantParameter(sessionListenerExecutor),
                                   ComponentParameter.DEFAULT,
                                   new ConstantParameter(diffusionConfig.getReconnectIntervalMs()),
                                   ComponentParameter.DEFAULT,
                                   ComponentParameter.DEFAULT);

            container.addComponent(diffusionConfig);
            container.addComponent(DiffusionGateway.sessions(JMS_ADAPTER_TYPE, jmsRootConfig.getId()));
            container.addComponent(DiffusionSessionProvider.class);
            container.addComponent(DefaultContextFactory.class);
            container.addComponent(BytesToStringTransformer.class);
            container.addComponent(JMSProviderStatusRegister.class);
            container.addComponent(DiffusionSubscriptionStatusRegister.class);
            container.addComponent(DiffusionUpdateStatusRegister.class);
            container.addComponent(JMSUpdateStatusRegister.class);
            container.addComponent(AdapterOperationsStatusRegister.class);
            container.addComponent(DiffusionSubscriptionValidator.class);
            container.addComponent(JMSServiceTypeRegister.class);
            container.addComponent(JMSServiceRegister.class);
            container.addComponent(JMSConsumerStatusRegister.class);
            container.addComponent(JMSPublicationDestinationCreator.class);
            container.addComponent(AdapterServiceResetter.class);
            container.addComponent(JMSProviderFactory.class);
            container.addComponent(JMSProviderRegister.class);
            container.addComponent(JMSMessageListenerFactory.class);
            container.addComponent(DiffusionPublisherServiceFactory.class);
            container.addComponent(DiffusionPublisherRegister.class);
            container.addComponent(TextMessageCreator.class);
            container.addComponent(DiffusionSubscriberServiceFactory.class);
            container.addComponent(DiffusionSubscriberRegister.class);

            // Fetched at this point because the operations handler set on the request stream below
            // needs the register instance, and all its dependencies are already registered above.
            final AdapterOperationsStatusRegister operationsStatusRegister =
                    container.getComponent(AdapterOperationsStatusRegister.class);
            container.addComponent(ServiceStartUpHandlerImpl.class);
            container.addComponent(Transformer.Factory.class);
            container.addComponent(JMSProviderConfigValidator.class);
            container.addComponent(JMSSubscriptionValidator.class);
            container.addComponent(StatusAggregator.class);

            // Explicit parameters are needed because two arguments cannot come from type lookup:
            // the StatusAggregator instance and the config as a string. With no config file the
            // string is empty; otherwise it is the validated config written with this mapper, so
            // it is indented and omits null fields, and a write failure lands in the
            // JsonProcessingException handler.
            container.addComponent("adapterRequestImpl",
                                   ServiceRequestStreamImpl.class,
                                   ComponentParameter.DEFAULT,
                                   new ConstantParameter(container.getComponent(StatusAggregator.class)),
                                   ComponentParameter.DEFAULT,
                                   ComponentParameter.DEFAULT,
                                   new ConstantParameter(StringUtil.isEmpty(configFile) ? "" :
                                                             objectMapper.writeValueAsString(jmsRootConfig)));

            // The handler is built around this instance, so shutdown, pause and resume operations
            // received on the request stream are handed this adapter.
            container.getComponent(ServiceRequestStreamImpl.class).
                    setOperationsHandler(OperationsHandlerProvider.createAdapterOpHandler(this, operationsStatusRegister));

            // Runs the container's lifecycle start on the registered components; the resetter
            // wiring and session start below come after it.
            container.start();

            // The resetter is given by setter rather than by constructor, so the provider register
            // has none until this line runs.
            container.getComponent(JMSProviderRegister.class).
                    setAdapterServiceResetter(container.getComponent(AdapterServiceResetter.class));

            // The session is opened last, with the listener that was built with the
            // single-threaded executor and reconnect interval, after all components it may reach
            // are in place.
            container.getComponent(DiffusionSessionProvider.class).start(container.
                    getComponent(DiffusionSessionListener.class));

            LOG.info("Initialised JMS adapter.");
        } catch (final InvalidConfigException ex) {
            // The guard skips walking the error list when error logging is off; each validation
            // error is logged as its own line.
            if (LOG.isErrorEnabled()) {
                LOG.error("Invalid configuration data found.", ex);
                ex.getErrors().forEach(LOG::error);
            }
            runnerLatch.countDown();
        } catch (final JsonProcessingException ex) {
            LOG.error("Failed to process configuration from file.", ex);
        }
    }

    @Override
    public void pause() {
        // Publishers are paused before subscribers; both registers must already have been
        // registered by start.
        container.getComponent(DiffusionPublisherRegister.class).pause();
        container.getComponent(DiffusionSubscriberRegister.class).pause();
    }

    @Override
    public void resume() {
        // Resumes in the same order as pause: publishers, then subscribers.
        container.getComponent(DiffusionPublisherRegister.class).resume();
        container.getComponent(DiffusionSubscriberRegister.class).resume();
    }

    /**
     * Services are stopped before the JMS providers and the Diffusion session they use, then the
     * threads that reconnect them. The latch is counted down only after all of them have stopped.
     */
    @Override
    public void shutdown() {
        LOG.info("Shutting down Adapter service.");

        // Services go first so they stop using the JMS providers and the Diffusion session before
        // those are closed on the next lines.
        container.getComponent(DiffusionPublisherRegister.class).shutdown();
        container.getComponent(DiffusionSubscriberRegister.class).shutdown();
        container.getComponent(JMSProviderRegister.class).shutdown();
        container.getComponent(DiffusionSessionProvider.class).stop();
        container.getComponent(ReconnectionStrategyImpl.class).shutdown();
        // shutdownNow interrupts any running listener task and drops queued ones, so no
        // reconnection work is left running after shutdown.
        sessionListenerExecutor.shutdownNow();
        // countdown the runner latch when Adapter is being stopped by Operations Handler
        // allowing the main flow to terminate and release the resources
        runnerLatch.countDown();

        LOG.debug("Successfully terminated Adapter service.");
    }

    /**
     * Indented output with null fields left out; this shapes the config string given to the
     * request stream in start.
     */
    private ObjectMapper setupObjectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return objectMapper;
    }

}
