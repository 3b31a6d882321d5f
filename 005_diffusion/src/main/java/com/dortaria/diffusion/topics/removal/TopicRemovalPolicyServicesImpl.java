/*
 * Checks and normalises the removal policy that a topic specification carries in its REMOVAL
 * property, and parses that text back into a policy object. prepareSpecification first runs the
 * pre-parser, which turns the "this session closes" clause into one about the adding session. It
 * then parses the result and checks the session filter of each NoSessionHas criterion against the
 * session index. Any ParserException becomes a TopicAddSpecificationException naming the topic
 * path. parsePolicy parses the stored text with the same parser but without the pre-parse step.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy.NoSessionHas;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalParser;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalParserImpl;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPreParser;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPreParserImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicRemovalPolicyServices}.
 */
@Immutable
public final class TopicRemovalPolicyServicesImpl implements TopicRemovalPolicyServices {

    /**
     * The property of a topic specification that holds its removal policy.
     */
    private static final String REMOVAL = "REMOVAL";

    private final TopicRemovalPreParser thePreParser = new TopicRemovalPreParserImpl();
    private final TopicRemovalParser<TopicRemovalPolicy> theParser;
    private final SessionIndex theSessionIndex;

    /**
     * Constructor.
     *
     * @param topicSelectorParser parses the remove selectors of policies
     * @param sessionIndex parses the session filters of policies
     */
    public TopicRemovalPolicyServicesImpl(ServerTopicSelectorParser topicSelectorParser, SessionIndex sessionIndex) {
        // The parser builds each policy through a factory that uses the selector parser for the
        // policy's remove selectors.
        theParser = new TopicRemovalParserImpl<>(new TopicRemovalPolicy.Factory(topicSelectorParser));
        theSessionIndex = sessionIndex;
    }

    @Override
    public TopicSpecification prepareSpecification(
        String path,
        TopicSpecification specification,
        InternalSessionId sessionId) throws TopicAddSpecificationException {

        // A specification without a REMOVAL property goes through unchanged, and none of the
        // checks below run.
        final String removal = specification.getProperties().get(REMOVAL);
        if (removal == null) {
            return specification;
        }
        final String normalised;
        try {
            // 'this session closes' becomes a clause on the session adding the topic.
            normalised = thePreParser.parse(removal, sessionId.toString());
            // The filters are gathered during the criterion walk and checked only after the whole
            // policy has parsed.
            final List<String> sessionFilters = new ArrayList<>();
            theParser.parse(normalised).getCondition().forEachCriterion(criterion -> {
                if (criterion instanceof NoSessionHas) {
                    sessionFilters.add(((NoSessionHas) criterion).getSessionCriteria());
                }
            });
            for (String filter : sessionFilters) {
                // Called only so that a filter it rejects throws ParserException and fails the
                // add; its result is discarded.
                theSessionIndex.parseQueryExcludingRemote(filter);
            }
        }
        catch (ParserException ex) {
            throw new TopicAddSpecificationException(
                "Invalid removal policy for topic " + path + ": " + ex.getMessage());
        }
        // Returns the caller's specification when pre-parsing changed nothing. Otherwise it
        // returns a copy whose REMOVAL holds the normalised text, which is the text parsePolicy
        // later reads.
        return normalised.equals(removal) ? specification : specification.withProperty(REMOVAL, normalised);
    }

    @Override
    public TopicRemovalMonitor createTopicRemovalMonitor(TopicRemovalPolicy policy) {
        return new TopicRemovalMonitorImpl(policy.getSubscriptionsLessThan(), 0L, policy.getNoUpdates(), 0L);
    }

    @Override
    public TopicRemovalPolicy parsePolicy(String path, Map<String, String> properties)
        throws TopicAddSpecificationException {

        final String removal = properties.get(REMOVAL);
        // Null and empty text both mean the topic has no removal policy, so the caller gets null
        // rather than a parse error.
        if (removal == null || removal.isEmpty()) {
            return null;
        }
        try {
            return theParser.parse(removal);
        }
        catch (ParserException ex) {
            throw new TopicAddSpecificationException(
                "Invalid removal policy for topic " + path + ": " + ex.getMessage());
        }
    }
}
