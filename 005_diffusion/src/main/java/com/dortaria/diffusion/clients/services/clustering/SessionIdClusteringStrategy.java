package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Requests that redirected and processed on a specific cluster peer based on
 * session ids.
 *
 */
public interface SessionIdClusteringStrategy {

    /**
     * Invoke a service, passing the request to the peer that owns the session
     * id in the command.
     * @param service  method of invocation
     * @param command payload
     *
     * @return NoSuchSession if applicable
     */
    <C extends AbstractSessionIdRequest> CompletableFuture<Boolean> invokeOnPeer(
        ServiceDefinition<C, Void> service,
        C command);

    /**
     * Invoke "subscribe session", passing the request to the peer that owns the
     * session id in the command.
     *
     * @param command payload
     *
     * @return NoSuchSession if applicable
     */
    CompletableFuture<Void> invokeSubscribeById(SubscriptionRequest command);

    /**
     * Invoke "unsubscribe session", passing the request to the peer that owns
     * the session id in the command.
     *
     * @param command payload
     *
     * @return NoSuchSession if applicable
     */
    CompletableFuture<Void> invokeUnsubscribeById(SubscriptionRequest command);

    /**
     * Invoke "unsubscribe all session", passing the request to the peer that
     * owns the session id in the command.
     *
     * @param command payload
     *
     * @return NoSuchSession if applicable
     */
    CompletableFuture<Void> invokeUnsubscribeAllById(UnsubscribeAllControlRequest command);

    /**
     * Invoke "get topic selections", passing the request to the peer that owns
     * the session id in the command.
     *
     * @param command payload
     *
     * @return NoSuchSession if applicable
     */
    CompletableFuture<GetSelectorsResult> invokeGetTopicSelections(GetSelectorsRequest command);

}
