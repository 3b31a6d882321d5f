/*
 * Decides, for each fetch or subscribe request, whether a topic selector must be rejected: true
 * means rejected and false lets the request through. Requests without a selector object always
 * pass. Fetch skips the check for simple topic name selectors. Subscribe refuses selectors that
 * match all topics before the authorisation manager is consulted. Unsubscribe always passes, and
 * no method here calls the callback.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.TopicSelectorAll;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TopicSelectorHandler that allows selectors that have been authorised.
 */
@Immutable
class AuthoriseSelectors implements TopicSelectorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AuthoriseSelectors.class);

    private final AuthorisationManager authorisationManager;

    /**
     * Constructor.
     *
     * @param authorisationManager the authorisation manager
     */
    public AuthoriseSelectors(AuthorisationManager authorisationManager) {
        this.authorisationManager = authorisationManager;
    }

    @Override
    public boolean fetch(
            ClientImpl client,
            InternalTopicSelector selector,
            TopicSelector v4Selector,
            List<String> headers,
            Callback callback) {

        // A missing selector object is not treated as a rejection; false leaves the request to
        // proceed as normal.
        if (v4Selector == null) {
            return false;
        }

        // Simple topic name selectors are not checked for fetch.
        if (!v4Selector.isSimpleTopicNameSelector()) {
            if (!authorisationManager.canFetch(client, v4Selector)) {
                LOG.debug("{} Unable to fetch using Topic selector '{}' - "
                    + "Rejected by authorisation handler.", this, v4Selector);
                // Only the true return value reports the refusal; the callback is left untouched,
                // so the caller must act on it.
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean subscribe(
            ClientImpl client,
            InternalTopicSelector selector,
            TopicSelector v4Selector,
            Callback callback) {

        if (v4Selector == null) {
            return false;
        }

        // This test comes first so that a select-all selector is refused even if the authorisation
        // manager would permit it.
        if (v4Selector instanceof TopicSelectorAll) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_SUBSCRIBE_TOPIC_SELECTOR_INVALID"), this, selector);
            }

            // Selectors that match all topics are always rejected.
            return true;
        }

        // Only plain topic name selectors that do not select children skip authorisation. For
        // example, a name selector that also selects its children still goes through canSubscribe.
        if (!v4Selector.isTopicNameSelector() || v4Selector.selectsChildren()) {
            if (!authorisationManager.canSubscribe(client, v4Selector)) {
                LOG.debug("{} Unable to subscribe using Topic selector '{}' - "
                    + "rejected by authorisation handler.", this, selector);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean unsubscribe(
            ClientImpl client,
            InternalTopicSelector selector,
            TopicSelector v4Selector,
            Callback callback) {
        // Unsubscription is never rejected by authorisation.
        return false;
    }
}
