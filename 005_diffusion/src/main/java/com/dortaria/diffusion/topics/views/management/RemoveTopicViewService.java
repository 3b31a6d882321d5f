/*
 * Handles a request to remove a named topic view: it checks that the caller holds
 * MODIFY_TOPIC_VIEWS, then binds the callback to the future returned by the topic view services'
 * removal.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * Service that removes a named topic view.
 */
public final class RemoveTopicViewService implements CommandService<String, Void, SessionDescription> {

    /**
     * Permissions required to remove a topic view.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    private final TopicViewServices topicViewServices;

    /**
     * Constructor.
     *
     * @param topicViewServices The Topic View manager service
     */
    public RemoveTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public void onRequest(SessionDescription session, String name, ServiceCallback<Void> callback) {
        // The explicit check comes before the removal call, in addition to the permission declared
        // by the annotation on this method.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The callback completes when the returned future completes. The future is of Void, so the
        // callback carries no value.
        callback.bind(topicViewServices.removeTopicView(session, name));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
