package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.content.ContentFactory;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.types.Credentials;

/**
 * A collection of globals and factories with which to create new sessions
 * with a Diffusion end-point.
 */
public enum Diffusion {

    /**
     * The only constant. The JVM builds it once, when the enum class is first initialized, so
     * every static accessor shares one delegate.
     */
    GLOBALS;

    /**
     * The factory for establishing a new sessions.
     * 
     * @return the factory instance
     */
    public static SessionFactory sessions() {
        // Each accessor forwards to the delegate. If the constructor threw, the first call fails
        // with ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
        return GLOBALS.delegate.getSessionFactory();
    }

    /**
     * A topic selection factory.
     * 
     * @return factory for creating topic selections/selectors
     */
    public static TopicSelectors topicSelectors() {
        return GLOBALS.delegate.getTopicSelectors();
    }

    /**
     * The factory for creating your own content.
     * 
     * @return factory for creating topic content
     */
    public static ContentFactory content() {
        return GLOBALS.delegate.getContentFactory();
    }

    /**
     * The factory for creating content metadata.
     * 
     * @return factory for creating content metadata
     */
    public static MetadataFactory metadata() {
        return GLOBALS.delegate.getMetadataFactory();
    }

    public static Credentials.Factory credentials() {
        return GLOBALS.delegate.getCredentialsFactory();
    }

    private final Implementation delegate;

    private Diffusion() {
        // The implementation is loaded by name at run time, so this class compiles without it.
        // That class must be on the classpath and have an accessible no-argument constructor.
        final String defaultImplementation = "com.dortaria.diffusion.client.impl.SessionGlobalsImpl";

        Implementation impl = null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Implementation> clazz = (Class<? extends Implementation>) Class.forName(defaultImplementation);

            // newInstance also passes on, unchanged, any exception thrown by the implementation's
            // constructor.
            impl = clazz.newInstance();
        }
        catch (ClassNotFoundException e) {
            // Each reflective failure is rethrown unchecked so the enum constructor needs no
            // throws clause.
            throw new IllegalArgumentException(e);
        }
        catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }

        delegate = impl;
    }

    /**
     * The contract the loaded class must fulfil, with one getter for each static accessor above.
     */
    public interface Implementation {

        /**
         * Retrieve the session factory.
         * 
         * @return session factory instance.
         */
       SessionFactory getSessionFactory();

        /**
         * Retrieve the {@link ContentFactory}.
         * 
         * @return ContentFactory instance.
         */
        ContentFactory getContentFactory();

        /**
         * Retrieve the {@link MetadataFactory}.
         * 
         * @return MetadataFactory instance.
         */
        MetadataFactory getMetadataFactory();
        
        /**
         * Retrieve the {@link Credentials}.factory
         * 
         * @return {@link Credentials}.factory instance.
         */
        Credentials.Factory getCredentialsFactory();

        /**
         * Retrieve a topic selection factory.
         * 
         * @return the {@link TopicSelectors} instance.
         */
        TopicSelectors getTopicSelectors();
    }

}
