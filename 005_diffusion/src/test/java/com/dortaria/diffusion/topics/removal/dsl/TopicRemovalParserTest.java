/*
 * Tests the removal policy language in the steps the removal services use. The pre-parser
 * normalises the text and rewrites the adding session's closure as a session filter. The parser
 * turns normalised text into a policy whose toString spells out every default. The policy services
 * refuse a specification whose session filter does not parse, with a
 * TopicAddSpecificationException.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The removal policy grammar, read as the topic removal services read it: normalised by the
 * pre-parser for the adding session, then parsed into a policy.
 */
class TopicRemovalParserTest {

    @Test
    void parsesANormalisedPolicyAndRejectsAnIncompleteOne() throws Exception {
        TopicRemovalPreParser preParser = new TopicRemovalPreParserImpl();
        TopicRemovalParser<TopicRemovalPolicy> parser = new TopicRemovalParserImpl<>(
            new TopicRemovalPolicy.Factory(new ServerTopicSelectorParserImpl(new SimpleCache<>())));

        // The input has a doubled space, no space before "(", none around "<" and a newline before
        // remove; "S1" is the adding session's id.
        String normalised = preParser.parse(
            "when  time after 100 and(no updates for 1h or subscriptions<1 for 5s" +
                " or this session closes)\nremove '*a//'",
            "S1");
        // Single spaces throughout, and "this session closes" becomes a local session filter on
        // $SessionId "S1".
        assertEquals(
            "when time after 100 and (no updates for 1h or subscriptions < 1 for 5s or " +
                "no local session has '$SessionId is \"S1\"') remove '*a//'",
            normalised);

        TopicRemovalPolicy policy = parser.parse(normalised);
        // The parsed form makes grouping explicit: "time after 100 and" the whole disjunction,
        // with the three "or" terms nested left first. 1h becomes 3600s, each omitted "after"
        // becomes "after 0s", and the session term gains "for 0s".
        assertEquals(
            "when (time after 100 and ((no updates for 3600s after 0s or " +
                "subscriptions < 1 for 5s after 0s) or " +
                "no local session has '$SessionId is \"S1\"' for 0s after 0s)) remove '*a//'",
            policy.toString());
        // 3600 s × 1000 = 3,600,000 ms.
        assertEquals(3_600_000L, policy.getNoUpdates().getForMillis());
        assertEquals(1, policy.getSubscriptionsLessThan().getNumber());
        assertEquals("*a//", policy.getSelector().getExpression());

        // "when no updates" is 15 characters long, and the single error is reported at column 15.
        ParserException e =
            assertThrows(ParserException.class, () -> preParser.parse("when no updates", "S1"));
        assertEquals(1, e.getErrors().size(), e.getErrors().toString());
        assertEquals(15, e.getErrors().get(0).getColumn());
    }

    /**
     * A period of more seconds than the policy holds (100 years) is refused, not wrapped
     * round to a negative period that a topic satisfies at once.
     */
    @Test
    void rejectsAPeriodTooLongToHold() {
        // 36500 days is 36500 × 86400 = 3,153,600,000 seconds, above the int maximum of
        // 2,147,483,647, so it would wrap negative if held as an int.
        TopicRemovalParser<TopicRemovalPolicy> parser = new TopicRemovalParserImpl<>(
            new TopicRemovalPolicy.Factory(new ServerTopicSelectorParserImpl(new SimpleCache<>())));

        // The overlong period sits in a "for", an "after" and a session condition's "for" in turn.
        for (String policy : new String[] {
            "when no updates for 36500d",
            "when subscriptions < 1 for 1s after 36500d",
            "when no session has 'all' for 36500d"}) {
            // Each must fail with exactly one error; the policy text is the assertion message.
            ParserException e = assertThrows(ParserException.class, () -> parser.parse(policy), policy);
            assertEquals(1, e.getErrors().size(), e.getErrors().toString());
        }
    }

    /**
     * A policy whose session filter does not parse is refused when the topic is added, as other
     * invalid policies are, not taken and then never monitored.
     */
    @Test
    void refusesAPolicyWhoseSessionFilterDoesNotParse() throws Exception {
        TopicRemovalPolicyServicesImpl services = new TopicRemovalPolicyServicesImpl(
            new ServerTopicSelectorParserImpl(new SimpleCache<>()), new SessionIndexImpl());

        // This filter parses, so the services return the very same specification object unchanged.
        TopicSpecification good = new TopicSpecificationImpl(
            TopicType.STRING, Map.of("REMOVAL", "when no session has '$Principal is \"x\"'"));
        assertSame(good, services.prepareSpecification("a", good, new SessionIdImpl(1, 2)));
        // The filter "Dept iz \"x\"" does not parse.
        TopicSpecification bad = new TopicSpecificationImpl(
            TopicType.STRING, Map.of("REMOVAL", "when no local session has 'Dept iz \"x\"'"));
        TopicAddSpecificationException e = assertThrows(TopicAddSpecificationException.class,
            () -> services.prepareSpecification("a", bad, new SessionIdImpl(1, 2)));
        // The message names the topic path before the parser's detail.
        assertTrue(e.getMessage().startsWith("Invalid removal policy for topic a: "), e.getMessage());
    }
}
