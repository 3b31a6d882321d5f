package com.dortaria.diffusion.clients;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Part of the server implementation that is exposed as a client service.
 */
public interface ClientSession extends Client {

    /**
     * Subscribes current client to the given selector.
     * <p>
     * Once the subscription is complete, the provided callback is invoked.
     *
     * @param selector the topic selector to subscribe to.
     * @param scope    the scope of the subscription.
     * @param callback the action to take on success.
     */
    void subscribe(InternalTopicSelector selector, String scope,
        Runnable callback);

    /**
     * Subscribes current client to the given selector.
     *
     * @param selector the topic selector to subscribe to.
     * @param scope    the scope of the subscription.
     */
    default void subscribe(InternalTopicSelector selector, String scope) {
        // Convenience form for callers that do not need to know when the subscription completes.
        // The empty callback still runs on completion, so the three-argument method can always
        // invoke its callback without a null check.
        subscribe(selector, scope, () -> {
            // Nothing to do here
        });
    }

    /**
     * Unsubscribes the current client from the given selector.
     *
     * @param selector the topic selector to unsubscribe from.
     * @param scope    the scope of the subscription being removed.
     * @param reason   the reason this unsubscribe was triggered
     */
    void unsubscribe(
        InternalTopicSelector selector,
        String scope,
        Topics.UnsubscribeReason reason);

    /**
     * Unsubscribes the current client from all scopes under the given selector.
     *
     * @param selector the topic selector to unsubscribe from.
     * @param reason   the reason this unsubscribe was triggered
     */
    void unsubscribeAllScopes(
        InternalTopicSelector selector,
        Topics.UnsubscribeReason reason);

    /**
     * @return the service wiring used to send DOP commands to this client.
     */
    ServiceWiring getServiceWiring();

    /**
     * Reauthenticate session with credentials.
     *
     * @param requestedPrincipal the requested principal
     * @param credentials        the credentials
     * @param sessionProperties  the new properties
     *
     * @return a {@code CompletableFuture} of boolean single result.
     */
    CompletableFuture<Boolean> reauthenticate(
        String requestedPrincipal,
        Credentials credentials,
        Map<String, String> sessionProperties);

    /**
     * Removes topic notification listener and associated subscriptions.
     *
     * @param listenerId the notification listener identification.
     */
    void removeTopicNotificationListener(ConversationId listenerId);

    /**
     * Add a single selection to the topic notification registration.
     *
     * @param listenerId the notification listener identification.
     * @param selection  the topic selection to be added.
     */
    void addTopicNotificationSelection(
        ConversationId listenerId,
        InternalTopicSelector selection);

    /**
     * Remove a single selection from the topic notification registration.
     *
     * @param listenerId the notification listener identification.
     * @param selection  the topic selection to be removed.
     */
    void removeTopicNotificationSelection(
        ConversationId listenerId,
        InternalTopicSelector selection);

    /**
     * Set all session properties. Session properties on action may hold
     * additional legacy non-standard properties.
     *
     * @param standardProperties    map of standard properties.
     * @param nonStandardProperties a list of non-standard properties to be
     *                                removed.
     *
     * @return updated properties.
     */
    Map<String, String> setSessionProperties(
        Map<String, String> standardProperties,
        List<String> nonStandardProperties);

    /**
     * Set session properties. Session properties on action may hold
     * additional legacy non-standard properties.
     *
     * @param clientQuery        query for client target set.
     * @param standardProperties    map of standard properties.
     * @param nonStandardProperties a list of non-standard properties.
     */
    void setSessionProperties(
        Query<SessionProperties> clientQuery,
        Map<String, String> standardProperties,
        List<String> nonStandardProperties);

    /**
     * Updates associated roles.
     *
     * @param rolesToRemove remove roles.
     * @param rolesToAdd    add roles.
     */
    void changeRoles(Set<String> rolesToRemove, Set<String> rolesToAdd);

    /**
     * Pause inbound traffic from the client.
     */
    void pause();

    /**
     * Resume inbound traffic from the client. See {@link #pause()}.
     */
    void unpause();

    /**
     * Defines whether the client session is a fan-out client session. Fan-out
     * client session acts as a "fan out" for it's clients.
     * {@link com.dortaria.diffusion.api.internal.connection.ClientType#FANOUT} is an example of such a client
     * as it "fans out" metadata to it's clients.
     *
     * @return true if this is a "fan-out" client session, false otherwise.
     */
    default boolean isFanoutClient() {
        // Defaults to false, so a session is treated as a plain client unless its implementation
        // overrides this. A fan-out session forwards topic metadata to its own clients. Code
        // relying on this must not assume that a fan-out connection is detected in any other way.
        // Implementations that return true take on that forwarding role for every session behind
        // them.
        return false;
    }

    /**
     * Requests the current topic selections of the associated client.
     *
     * @return a future that will be completed with the topic selections for
     * the associated client by topic notification id.
     */
    CompletableFuture<Map<String, List<InternalTopicSelection>>>
        getTopicSelections();
}
