/*
 * Builds a PicoContainer that holds the client-side components and creates each of them at most
 * once. The constructor then adds the session-factory class and builds one SessionFactoryImpl from
 * the container, the resolved InternalSessionFactory, the requested feature classes and the
 * credentials factory. The other getters look components up by type, so repeated calls return the
 * same cached instances. The public constructor uses V4SessionFactory and the feature classes
 * listed under a classpath resource name.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.content.ContentFactory;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.client.v4.V4SessionFactory;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.command.services.v4.V4CredentialsTunnel;
import com.dortaria.diffusion.content.ContentFactoryImpl;
import com.dortaria.diffusion.content.metadata.MetadataContextImpl;
import com.dortaria.diffusion.content.metadata.record.MetadataFactoryImpl;
import com.dortaria.diffusion.conversation.ConversationSetFactoryImpl;
import com.dortaria.diffusion.conversation.LoggingErrorHandler;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactoryImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.util.concurrent.scheduled.PeriodicTaskStarter;
import com.dortaria.diffusion.utils.classloader.RegisteredImplementations;

import java.util.List;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.Parameter;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.CollectionComponentParameter;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

/**
 * Session global implementation.
 */
public final class SessionGlobalsImpl implements Diffusion.Implementation {

    /**
     * With caching on, each component is instantiated once and shared. With constructor injection
     * on, constructor arguments are resolved by type from this container. ClientThreadPoolManager
     * and CredentialsFactoryImpl are registered as ready-made instances, not as classes.
     */
    private final MutablePicoContainer dependencies = new PicoBuilder()
            .withCaching()
            .withConstructorInjection()
            .build()
            .addComponent(new ClientThreadPoolManager())
            .addComponent(CommandSerialisers.class)
            .addComponent(ContentFactoryImpl.class)
            .addComponent(ConversationSetFactoryImpl.class)
            .addComponent(new CredentialsFactoryImpl())
            .addComponent(LoggingErrorHandler.class)
            .addComponent(MetadataContextImpl.class)
            .addComponent(MetadataFactoryImpl.class)
            .addComponent(
                    PeriodicTaskStarter.class,
                    PeriodicTaskStarter.class,
                    new Parameter[] {
                        ComponentParameter.DEFAULT,
                        new CollectionComponentParameter(Periodic.class, false) })
            .addComponent(StandardServices.class)
            .addComponent(SystemTime.class)
            .addComponent(TopicDetailsBuilderFactoryImpl.class)
            .addComponent(TopicSelectors.class, TopicSelectorsImpl.class, new Parameter[0])
            .addComponent(
                    "ts-cache",
                    WeakValueCache.class,
                    new Parameter[] { new ConstantParameter(30000L) })
            .addComponent(
                    TopicSelectorParser.class,
                    TopicSelectorParserImpl.class,
                    new Parameter[] { new ComponentParameter("ts-cache") })
            .addComponent(V4CredentialsTunnel.class);

    /**
     * Created once in the constructor and returned on every call to getSessionFactory.
     */
    private final SessionFactory sessionFactory;

    /**
     * Constructor.
     * @param sessionFactoryClass class for factory used to create internal sessions.
     * @param featureClasses a {@link List} of {@link Class}es which define the requested features for this session.
     */
    SessionGlobalsImpl(Object sessionFactoryClass, List<Class<? extends Feature>> featureClasses) {
        // The class must be registered before getInternalSessionFactory runs, since that lookup
        // finds InternalSessionFactory by type among the registered components. The parameter is
        // typed Object but is passed here as a class.
        dependencies.addComponent(sessionFactoryClass);
        // getCredentialsFactory resolves to the CredentialsFactoryImpl instance registered above.
        sessionFactory = new SessionFactoryImpl(
                dependencies,
                getInternalSessionFactory(),
                featureClasses,
                getCredentialsFactory());
    }

    /**
     * Constructor for external users of the API.
     */
    public SessionGlobalsImpl() {
        // Uses the V4 session factory and every feature implementation registered on the
        // classpath.
        this(V4SessionFactory.class, loadFeatureImplementations());
    }

    /**
     * Reads the feature classes listed under the "META-INF/diffusion-features" resource name,
     * keeping only those that implement Feature.
     */
    static List<Class<? extends Feature>> loadFeatureImplementations() {
        return RegisteredImplementations.loadRegisteredImplementations(
                "META-INF/diffusion-features", Feature.class);
    }

    InternalSessionFactory getInternalSessionFactory() {
        // Resolved by type. The component comes from the class added in the constructor or from
        // another registered component that implements this interface.
        return dependencies.getComponent(InternalSessionFactory.class);
    }

    @Override
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public ContentFactory getContentFactory() {
        // Because the container caches, this returns the same ContentFactoryImpl on every call.
        return dependencies.getComponent(ContentFactory.class);
    }

    @Override
    public MetadataFactory getMetadataFactory() {
        return dependencies.getComponent(MetadataFactory.class);
    }

    @Override
    public com.dortaria.diffusion.client.types.Credentials.Factory getCredentialsFactory() {
        // The fully qualified return type is the same Credentials.Factory that is imported above.
        return dependencies.getComponent(Credentials.Factory.class);
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        return dependencies.getComponent(TopicSelectors.class);
    }

}
