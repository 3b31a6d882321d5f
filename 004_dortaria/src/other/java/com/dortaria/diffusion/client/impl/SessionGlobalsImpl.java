/*
 * Wires the session-wide services into a PicoContainer and hands them out on request. Construction
 * registers a fixed set of component classes, then builds a SessionFactoryImpl over a child-safe
 * view of the container, passing extra per-session components listed in a class-path resource. The
 * container is started lazily, at most once, by the first getSessionFactory or getTopicSelectors
 * call; the other getters resolve components without starting it. When the caller supplies the
 * container, this object never starts it.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.content.ContentFactory;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.client.security.authentication.AuthenticationResultSource;
import com.dortaria.diffusion.client.security.authentication.AuthenticationResultSourceImpl;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ProxyAuthenticationFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.client.v4.V4SessionFactory;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.serialisers.VersionedSerialisers;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactoryImpl;
import com.dortaria.diffusion.content.ContentBuilderFactoryImpl;
import com.dortaria.diffusion.content.ContentFactoryImpl;
import com.dortaria.diffusion.content.ContentReaderFactoryImpl;
import com.dortaria.diffusion.content.metadata.MetadataContextImpl;
import com.dortaria.diffusion.content.metadata.record.MetadataFactoryImpl;
import com.dortaria.diffusion.conversation.ConversationSetFactoryImpl;
import com.dortaria.diffusion.conversation.LoggingErrorHandler;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.flowcontrol.QuadraticBackOffCalculator;
import com.dortaria.diffusion.flowcontrol.SleepingFlowControlBuilder;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactoryImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.util.concurrent.scheduled.PeriodicTaskStarter;
import com.dortaria.diffusion.utils.classloader.RegisteredImplementations;
import com.dortaria.diffusion.utils.picocontainer.ChildSafeMutableContainer;

import java.util.List;

import net.jcip.annotations.GuardedBy;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.CollectionComponentParameter;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;
import org.slf4j.Logger;

/**
 * Default implementation of the {@link Diffusion.Implementation}.
 *
 */
public final class SessionGlobalsImpl implements Diffusion.Implementation {

    private static final Logger LOG = I18nLogger.getLogger(SessionGlobalsImpl.class);

    private final SessionFactory sessionFactory;

    /**
     * Cleared by requireServices when it starts the container; the constructor that takes a
     * caller's container sets it false so that container is never started here.
     */
    @GuardedBy("dependencies")
    private boolean requiresStart = true;

    private final MutablePicoContainer dependencies;


    /**
     * Constructs an instance wired together from components in a few places in the classpath.
     */
    public SessionGlobalsImpl() {
        // Loading the session-components resource can throw RegistrationException, in which case
        // no instance is built.
        this(loadExtraSessionComponents());
    }

    /**
     * Constructs an instance.
     *
     * @param extraSessionComponents
     *            the extra session components
     */
    SessionGlobalsImpl(List<?> extraSessionComponents) {
        // The fresh container caches one instance per component, injects through constructors,
        // applies the Java EE 5 lifecycle annotations when started and stopped, and adds locking.
        this(
            new PicoBuilder().withCaching().withConstructorInjection().withJavaEE5Lifecycle().withLocking().build(),
            extraSessionComponents
            );
        // These resource-listed global components, MetadataContextImpl and the configuration are
        // added only after the chained constructor returns. The getCredentialsFactory call made
        // there therefore runs before they are registered, and the constructor taking a caller's
        // container never adds them at all.
        for (Object feature : loadComponents("com/dortaria/diffusion/client/impl/global-components")) {
            dependencies.addComponent(feature);
        }
        dependencies.addComponent(MetadataContextImpl.class);
        dependencies.addComponent(ConfigManager.getConfig());
    }

    /**
     * Constructs an instance from components in a few places in the classpath using <code>globalContainer</code> as the
     * global container.
     *
     * @param globalContainer
     *            the global container
     */
    public SessionGlobalsImpl(MutablePicoContainer globalContainer) {
        this(globalContainer, loadExtraSessionComponents());
        // This runs after the chained constructor has finished, so nothing can have called
        // requireServices yet; with the flag false, the caller keeps sole control of starting its
        // container.
        this.requiresStart = false;
    }

    /**
     * Constructs an instance.
     *
     * @param globalContainer
     *            the global container
     * @param extraSessionComponents
     *            the extra session components
     */
    @SuppressWarnings("null")
    private SessionGlobalsImpl(
            MutablePicoContainer globalContainer,
            List<?> extraSessionComponents) {
        // Most components are registered by class and built on demand through their constructors.
        // PeriodicTaskStarter gets default resolution for its first argument and every registered
        // Periodic component as a collection for its second. TopicSelectorParserImpl is given the
        // component keyed ts-cache, a WeakValueCache constructed with 30000L, which the inline
        // note gives as 30 seconds.
        dependencies = globalContainer
            .addComponent(AuthenticationResultSourceImpl.class)
            .addComponent(CommandSerialisers.class)
            .addComponent(ConnectionActivityMonitorFactoryImpl.class)
            .addComponent(ContentBuilderFactoryImpl.class)
            .addComponent(ContentFactoryImpl.class)
            .addComponent(ContentReaderFactoryImpl.class)
            .addComponent(ConversationSetFactoryImpl.class)
            .addComponent(CredentialsFactoryImpl.class)
            .addComponent(DataTypesImpl.class)
            .addComponent(LoggingErrorHandler.class)
            .addComponent(MetadataFactoryImpl.class)
            .addComponent(PeriodicTaskStarter.class, PeriodicTaskStarter.class,
                ComponentParameter.DEFAULT, new CollectionComponentParameter(Periodic.class, false))
            .addComponent(ProxyAuthenticationFactoryImpl.class)
            .addComponent(QuadraticBackOffCalculator.class)
            .addComponent(SleepingFlowControlBuilder.class)
            .addComponent(VersionedSerialisers.class)
            .addComponent(StandardServices.class)
            .addComponent(TopicDetailsBuilderFactoryImpl.class)
            .addComponent(TopicSelectorsImpl.class)
            .addComponent(TopicSelectorParser.class, TopicSelectorParserImpl.class, new ComponentParameter("ts-cache"))
            .addComponent(V4SessionFactory.class)
            .addComponent("ts-cache", WeakValueCache.class, new ConstantParameter(
                Long.valueOf(30000L))); //30s Cache
        // getCredentialsFactory resolves the credentials factory from the container at this point,
        // before requireServices has started it.
        sessionFactory = new SessionFactoryImpl(
            ChildSafeMutableContainer.withSafeChildMutations(dependencies),
            extraSessionComponents,
            getCredentialsFactory()
            );
    }

    /**
     * Returns the live container rather than a copy, so components added through it are visible to
     * every later lookup in this class.
     */
    MutablePicoContainer getContainer() {
        return dependencies;
    }

    private void requireServices() {
        // Locking on the container makes the check-and-clear atomic, so concurrent first calls
        // start it exactly once. Because the flag is cleared before start is called, a start that
        // throws is not attempted again.
        synchronized (dependencies) {
            if (requiresStart) {
                requiresStart = false;
                dependencies.start();
            }
        }
    }

    /**
     * Returns a list of extra {@link PicoContainer} components for session containers.
     *
     * @return the components; non-<code>null</code>. Each element of the list must be either an instance of
     *         {@link Class} or another non-<code>null</code> object that is understood by {@link PicoContainer}
     */
    private static List<Class<?>> loadExtraSessionComponents() {
        return loadComponents("com/dortaria/diffusion/client/impl/session-components");
    }

    /**
     * Returns a list of {@link PicoContainer} components from the class loader resources at
     * <code>resourceName</code>.
     *
     * @param resourceName
     *            the resource name
     * @return the components; non-<code>null</code>. Each element of the list must be either an instance of
     *         {@link Class} or another non-<code>null</code> object that is understood by {@link PicoContainer}
     */
    private static List<Class<?>> loadComponents(String resourceName) {
        try {
            // Looks up the implementations registered under resourceName through this class's own
            // class loader, typed only as Object so that any component class is accepted.
            List<Class<?>> result = RegisteredImplementations
                .loadRegisteredImplementations(resourceName, Object.class, SessionGlobalsImpl.class.getClassLoader());
            LOG.trace("Resolved components from {}: {}", resourceName, result);
            return result;
        }
        catch (RegisteredImplementations.RegistrationException e) {
            // The failure is logged under the CLIENT_INITIALISATION_ERROR key and rethrown
            // unchanged, so the constructor fails and no partly wired instance is returned.
            LOG.error("CLIENT_INITIALISATION_ERROR", e);
            throw e;
        }
    }

    @Override
    public SessionFactory getSessionFactory() {
        // Starting the container here runs the components' lifecycle before any caller can use the
        // factory.
        requireServices();
        return sessionFactory;
    }

    @Override
    public ContentFactory getContentFactory() {
        // Unlike getSessionFactory and getTopicSelectors, this does not call requireServices, so
        // the component may come from a container that has not been started yet.
        return dependencies.getComponent(ContentFactory.class);
    }

    @Override
    public MetadataFactory getMetadataFactory() {
        return dependencies.getComponent(MetadataFactory.class);
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        return dependencies.getComponent(Credentials.Factory.class);
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        requireServices();
        return dependencies.getComponent(TopicSelectors.class);
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return dependencies.getComponent(ProxyAuthenticationFactory.class);
    }

    @Override
    public AuthenticationResultSource getAuthenticationResultSource() {
        return dependencies.getComponent(AuthenticationResultSource.class);
    }

    @Override
    public DataTypes getDataTypes() {
        return dependencies.getComponent(DataTypes.class);
    }
}
