/*
 * Binds a peer session and a conversation id so that source state changes are pushed to that
 * session. Each change becomes a TopicSourceStateRequest, sent through the TOPIC_SOURCE_STATE
 * service that is obtained once at construction. Equality and hashing rest on the session and
 * conversation id together, which lets the registry use bindings as map keys.
 */
package com.dortaria.diffusion.sources.registry;

import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registration.TopicSourceStateRequest;

public class SessionBindingImpl implements TopicSourceRegistry.SessionBinding {

    private final ConversationId cid;
    private final PeerSession session;
    private final ServiceReference<TopicSourceStateRequest, Void> stateService;

    /**
     * One callback is shared by every binding; its Void response is ignored.
     */
    private static final ReferenceCallback<Void> CALLBACK =
        new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
            }

            @Override
            public void onFailure() {
                // TODO what do we do here?
            }
        };

    /**
     * @param cid conversation id
     * @param session the peer session to notify of state changes
     */
    public SessionBindingImpl(ConversationId cid, PeerSession session) {
        this.cid = cid;
        this.session = session;

        // The service reference is looked up once here and reused for every notification.
        stateService =
            session.getServiceLocator()
            .obtainService(StandardServices.TOPIC_SOURCE_STATE);
    }

    @Override
    public void onStateChange(TopicSourceState oldState,
            TopicSourceState newState) {
        stateService.sendCommand(
            new TopicSourceStateRequest(cid, oldState, newState),
            CALLBACK);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal bindings produce equal
        // hashes.
        return session.hashCode() + 31 * cid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || ! getClass().equals(o.getClass())) {
            return false;
        }

        SessionBindingImpl other = (SessionBindingImpl) o;
        return session.equals(other.session) && cid.equals(other.cid);
    }
}
