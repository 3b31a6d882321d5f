package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link com.dortaria.diffusion.command.receiver.CommandService CommandService}
 * that handles range queries onto time series topics.
 */
@Immutable
public final class RangeQueryService
    implements CommandService<RangeQueryRequest, RangeQueryResult, ClientSession> {
    private static final Logger LOG = LoggerFactory.getLogger(RangeQueryService.class);

    /**
     * Permissions required for historic queries.
     */
    /* package */ static final ImmutableEnumSet<PathPermission> HISTORIC_QUERY_PERMISSIONS = ImmutableEnumSet.of(
        PathPermission.READ_TOPIC,
        PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS);

    /**
     * Permissions required for non-historic queries.
     */
    /* package */ static final ImmutableEnumSet<PathPermission> NON_HISTORIC_QUERY_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicTree topicTree;
    private final BranchMappingQuery branchMappings;
    private final Authorisation authorisation;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param branchMappings the branch mappings
     * @param authorisation the authorisation
     * @param topicServices the topic services
     */
    public RangeQueryService(
        TopicTree topicTree,
        BranchMappingQuery branchMappings,
        Authorisation authorisation,
        TopicServices topicServices) {

        this.topicTree = topicTree;
        this.branchMappings = branchMappings;
        this.authorisation = authorisation;
        this.topicServices = topicServices;
    }

    @Override
    public void onRequest(
        ClientSession session,
        RangeQueryRequest request,
        ServiceCallback<RangeQueryResult> callback) {

        final String path = request.getTopicPath();
        // Null covers a missing node, a node that is not a topic, a null session target and a view
        // whose source is not a topic; all are reported as NO_SUCH_TOPIC.
        final Topic topic = findTopic(path, session);

        if (topic != null) {
            final RangeQueryParameters queryParameters = request.getParameters();

            // Permit access to any Topic for which the Session can be determined to be authorised, such as a view topic
            // that is the source of the specified topic
            if (!topic.isPrincipalAuthorised(session)) {
                // This fallback checks the requested path, not the path of the resolved topic.
                // Historic queries also need QUERY_OBSOLETE_TIME_SERIES_EVENTS.
                if (!authorisation.hasPathAccess(
                    session,
                    queryParameters.isHistoricQuery() ?
                        HISTORIC_QUERY_PERMISSIONS :
                        NON_HISTORIC_QUERY_PERMISSIONS,
                    path)) {

                    // A denial is thrown rather than passed to callback.fail.
                    throw new AccessDeniedException();
                }
            }
            callback.bind(topicServices.rangeQuery(topic, queryParameters));
        }
        else {
            fail(
                ErrorReasonException.NO_SUCH_TOPIC,
                "Range query failed because topic '" + path + "' does not exist.",
                callback);
        }
    }

    /**
     * Finds the topic for the given path.
     */
    private Topic findTopic(String path, ClientSession session) {
        final TopicNode topicNode = topicTree.findDescendant(path);

        if (topicNode == null) {
            return null;
        }

        final Topic topic;

        // Session-dependent paths map to a per-session target. A null target fails both instanceof
        // checks below and is returned as null.
        if (topicNode.isPotentialSessionPath()) {
            topic = branchMappings.targetFor(path, session);
        }
        else if (topicNode instanceof Topic) {
            topic = (Topic) topicNode;
        }
        else {
            // The node exists but is not a topic, so it is treated as missing.
            return null;
        }

        // If not range queryable, test to see if the underlying topic for the view is range queryable.
        if (!(topic instanceof TimeSeriesQueryable) && topic instanceof ReferenceTopic) {
            // Only a reference topic that is not itself queryable is redirected. Its value topic
            // is returned as it is, and a value that is not a Topic gives null.
            final ReferenceSource valueTopic = ((ReferenceTopic) topic).getValueTopic();

            if (valueTopic instanceof Topic) {
                return (Topic) valueTopic;
            }
            else {
                return null;
            }
        }

        return topic;
    }

    /**
     * Indicates that an error has occurred.
     *
     * @param reason
     *            the error reason
     * @param errorMessage
     *            the error message
     */
    private static void fail(
        ErrorReason reason,
        String errorMessage,
        ServiceCallback<RangeQueryResult> callback) {

        // Logged at debug level only, then reported to the requester through the callback.
        LOG.debug(errorMessage);
        callback.fail(reason, errorMessage);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
