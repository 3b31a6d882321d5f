/*
 * Answers a request for every topic view. After the READ_TOPIC_VIEWS check, it turns each model
 * returned by TopicViewServices into a TopicView and responds with the whole list in one result.
 * As in the single-view service, the untyped overload checks the permission, then casts and
 * delegates to the typed one.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
* Service that retrieves the list of Topic Views.
*
*/
@Immutable
public final class ListTopicViewsService implements CommandService {

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

    private final TopicViewServices topicViewServices;

    /**
     * Constructor.
     *
     * @param topicViewServices The Topic View manager service
     */
    public ListTopicViewsService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @SuppressWarnings("synthetic-access")
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(ClientSession session, Void command, ServiceCallback<ListTopicViewsResult> callback) {
        // Repeated here because this public overload can also be called directly, bypassing the
        // untyped entry point.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Filled in the order getTopicViews yields the views; with no views, the response carries
        // an empty list.
        List<TopicView> results = new ArrayList<>();
        // Each entry keeps only the view's name, specification and the assigned roles of its
        // authenticated principal.
        topicViewServices.getTopicViews()
            .forEach(view -> results.add(
                    new TopicViewImpl(
                            view.getName(),
                            view.getSpecification(),
                            view.getAuthenticatedPrincipal().getAssignedRoles())));

        callback.respond(new ListTopicViewsResult(results));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(Object session, Object command, ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The command carries no data, so it is cast to Void; a session that is not a
        // ClientSession fails the cast.
        onRequest((ClientSession) session, (Void) command, callback);
    }
}
