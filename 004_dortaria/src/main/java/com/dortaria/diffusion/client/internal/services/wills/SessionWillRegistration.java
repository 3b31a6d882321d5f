package com.dortaria.diffusion.client.internal.services.wills;

import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;

/**
 * Registers wills for the session.
 *
 */
public interface SessionWillRegistration {

    /**
     * Register a will to remove the topics at the specified topic path.
     * <P>
     * On success the handler's
     * {@link TopicTreeHandler#onRegistered(String, com.dortaria.diffusion.client.callbacks.Registration)}
     * method is called with a registration that can be used to remove the
     * will. If the registration is rejected or fails, the handler's
     * {@code onError} method is called.
     *
     * @param topicPath
     *            the topic path the will applies to
     * @param registrationHandler
     *            the registration handler for the registration
     */
    public void registerRemoveTopics(String topicPath, TopicTreeHandler registrationHandler);
}
