package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.publisher.AuthorisationManager;

import java.util.List;

/**
 * A fetch handler that prevents the fetch if the user is not permitted to perform a fetch on the topic.
 */
public class FetchAuthorisationHandler implements FetchTopicHandler {
    private final AuthorisationManager authorisationManager;

    /**
     * Constructor.
     *
     * @param authorisationManager manager of authorisation.
     */
    public FetchAuthorisationHandler(AuthorisationManager authorisationManager) {
        this.authorisationManager = authorisationManager;
    }

    @Override
    public boolean fetch(
            Topic topic,
            Callback callback,
            boolean allowNoResponse,
            ClientPackageInterface client,
            List<String> headers) {
        // Returns true, which ends the chain, when the client may not fetch the topic, and no
        // reply is made through the callback; a permitted fetch returns false so later handlers
        // run.
        return !authorisationManager.canFetch(client, topic);
    }
}
