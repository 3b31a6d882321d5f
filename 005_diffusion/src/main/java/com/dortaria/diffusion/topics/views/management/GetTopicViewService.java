/*
 * Answers a request for one named topic view. It first checks that the caller holds
 * READ_TOPIC_VIEWS, then looks the name up in TopicViewServices. It responds with NO_SUCH_VIEW or
 * with a TopicView built from the stored model. The untyped onRequest overload is the
 * CommandService entry point: it checks the permission, then casts its arguments and calls the
 * typed overload.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import net.jcip.annotations.Immutable;

/**
* Service that retrieves details about a named view. Returns the details of named view. If there is no view with the
* supplied name, then returns {@code GetTopicViewResult.NO_SUCH_VIEW}.
*
*/
@Immutable
public final class GetTopicViewService implements CommandService {

    /**
     * Built once and shared by both overloads; it names the same permission as their annotations.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

    private final TopicViewServices topicViewServices;

    /**
     * Constructor.
     *
     * @param topicViewServices The specification manager service
     */
    public GetTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @SuppressWarnings("synthetic-access")
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(ClientSession caller, String name, ServiceCallback<GetTopicViewResult> callback) {
        // Checked here as well because this public overload can be called directly, not only
        // through the untyped one.
        AccessControl.check(REQUIRED_PERMISSIONS);

        TopicViewModel view = topicViewServices.getTopicView(name);

        // A null lookup means no view has that name, and the caller gets a result value rather
        // than an error.
        if (view == null) {
            callback.respond(GetTopicViewResult.NO_SUCH_VIEW);
        }
        else {
            // Copies only the name, the specification and the roles assigned to the principal that
            // the view was stored with.
            TopicView result = new TopicViewImpl(view.getName(),
                    view.getSpecification(),
                    view.getAuthenticatedPrincipal().getAssignedRoles());
            callback.respond(new GetTopicViewResult(result));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(Object session, Object command, ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The session must be a ClientSession and the command must be the view name as a String;
        // any other type fails the cast with a ClassCastException.
        onRequest((ClientSession) session, (String) command, callback);
    }
}
