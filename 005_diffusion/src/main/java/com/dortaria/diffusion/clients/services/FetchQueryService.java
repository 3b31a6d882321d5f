package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Service to perform a fetch query: the topics that a selector selects and
 * the session may read, in path order, within the query's range, with their
 * values and properties if asked for. A positive limit takes the first topics
 * of the range, a negative limit the last ones, and zero all of them; the
 * results stop short of the query's maximum result size. The result says
 * whether topics of the range were left out. The session needs SELECT_TOPIC
 * for the selector.
 */
@Immutable
public final class FetchQueryService
        implements CommandService<FetchQuery, FetchQueryResult, ClientSession> {

    private static final ImmutableEnumSet<PathPermission> READ_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private static final ImmutableEnumSet<PathPermission> SELECT_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    private final TopicTree theTopicTree;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final Authorisation theAuthorisation;
    private final BranchMappingQuery theBranchMappings;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicSelectorParser the topic selector parser
     * @param authorisation the authorisation
     * @param branchMappings the topics of session paths
     */
    public FetchQueryService(
            TopicTree topicTree,
            ServerTopicSelectorParser topicSelectorParser,
            Authorisation authorisation,
            BranchMappingQuery branchMappings) {
        theTopicTree = topicTree;
        theTopicSelectorParser = topicSelectorParser;
        theAuthorisation = authorisation;
        theBranchMappings = branchMappings;
    }

    @Override
    public void onRequest(
            final ClientSession client,
            final FetchQuery query,
            final ServiceCallback<FetchQueryResult> callback) {

        final InternalTopicSelector selector;
        try {
            selector = theTopicSelectorParser.parse(query.getSelector());
        }
        catch (IllegalArgumentException iae) {
            callback.fail(ErrorReason.INVALID_DATA, iae.getMessage());
            return;
        }
        if (!theAuthorisation.hasSelectorAccess(client, SELECT_PERMISSIONS, selector)) {
            throw new AccessDeniedException();
        }

        // A session path shows the topic that the branch mappings give the session
        final List<IdentifiedTopicNode> nodes = new ArrayList<>();
        selector.selectFromUnordered(theTopicTree, IdentifiedTopicNode.class, nodes::add);
        final List<Pair<String, Topic>> topics = new ArrayList<>();
        for (IdentifiedTopicNode node : nodes) {
            final String path = node.getPath();
            final Topic topic = node.isPotentialSessionPath() ? theBranchMappings.targetFor(path, client) : (Topic) node;
            // A topic of a delayed view is fetched once it is published, as it is subscribed
            if (topic != null &&
                !topic.isRemoved() &&
                !topic.getTopicState().isUnpublishedReference() &&
                query.getTopicTypes().contains(topic.getTopicType()) &&
                inRange(path, query.getRange()) &&
                (topic.isPrincipalAuthorised(client) ||
                    theAuthorisation.hasPathAccess(client, READ_PERMISSIONS, path))) {
                topics.add(Pair.of(path, topic));
            }
        }
        topics.sort((t1, t2) -> ServerTopicPathUtilities.comparePaths(t1.getFirst(), t2.getFirst()));

        final int limit = query.getLimit();
        final boolean last = limit < 0;
        final int count = limit == 0 ? topics.size() : Math.min(Math.abs(limit), topics.size());

        final List<Map<String, String>> properties = new ArrayList<>();
        final Map<Map<String, String>, Integer> propertiesIndex = new HashMap<>();
        final List<FetchTopicResult> results = new ArrayList<>(count);
        long size = 0;
        for (int i = 0; i < count; ++i) {
            final String path = topics.get(last ? topics.size() - 1 - i : i).getFirst();
            final Topic topic = topics.get(last ? topics.size() - 1 - i : i).getSecond();

            final IBytes value = query.isWithValues() && topic instanceof ReferenceSource ?
                ((ReferenceSource) topic).getRetainedBinaryValue() :
                null;

            size += path.getBytes(StandardCharsets.UTF_8).length + (value == null ? 0 : value.length());
            if (size > query.getMaximumResultSize()) {
                break;
            }

            int index = 0;
            if (query.isWithProperties()) {
                final Map<String, String> topicProperties = topic.getTopicSpecification().getProperties();
                index = propertiesIndex.computeIfAbsent(topicProperties, p -> {
                    properties.add(p);
                    return properties.size() - 1;
                });
            }

            results.add(new FetchTopicResult(
                path,
                topic.getTopicType(),
                value,
                index,
                topic.getSizeInfo()));
        }

        if (last) {
            Collections.reverse(results);
        }

        callback.respond(new FetchQueryResult(properties, results, results.size() < topics.size()));
    }

    /**
     * @return true if the path lies within the range
     */
    private static boolean inRange(String path, FetchRange range) {
        final FetchRange.Limit from = range.from();
        if (from != null) {
            final int c = ServerTopicPathUtilities.comparePaths(path, from.path());
            if (c < 0 || c == 0 && !from.includesPath()) {
                return false;
            }
        }
        final FetchRange.Limit to = range.to();
        if (to != null) {
            final int c = ServerTopicPathUtilities.comparePaths(path, to.path());
            if (c > 0 || c == 0 && !to.includesPath()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
