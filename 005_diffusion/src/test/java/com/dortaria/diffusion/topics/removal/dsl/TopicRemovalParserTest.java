package com.dortaria.diffusion.topics.removal.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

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

        String normalised = preParser.parse(
            "when  time after 100 and(no updates for 1h or subscriptions<1 for 5s" +
                " or this session closes)\nremove '*a//'",
            "S1");
        assertEquals(
            "when time after 100 and (no updates for 1h or subscriptions < 1 for 5s or " +
                "no local session has '$SessionId is \"S1\"') remove '*a//'",
            normalised);

        TopicRemovalPolicy policy = parser.parse(normalised);
        assertEquals(
            "when (time after 100 and ((no updates for 3600s after 0s or " +
                "subscriptions < 1 for 5s after 0s) or " +
                "no local session has '$SessionId is \"S1\"' for 0s after 0s)) remove '*a//'",
            policy.toString());
        assertEquals(3_600_000L, policy.getNoUpdates().getForMillis());
        assertEquals(1, policy.getSubscriptionsLessThan().getNumber());
        assertEquals("*a//", policy.getSelector().getExpression());

        ParserException e =
            assertThrows(ParserException.class, () -> preParser.parse("when no updates", "S1"));
        assertEquals(1, e.getErrors().size(), e.getErrors().toString());
        assertEquals(15, e.getErrors().get(0).getColumn());
    }

    /**
     * S19: a period of more seconds than the policy holds (100 years) is refused, not wrapped
     * round to a negative period that a topic satisfies at once.
     */
    @Test
    void rejectsAPeriodTooLongToHold() {
        TopicRemovalParser<TopicRemovalPolicy> parser = new TopicRemovalParserImpl<>(
            new TopicRemovalPolicy.Factory(new ServerTopicSelectorParserImpl(new SimpleCache<>())));

        for (String policy : new String[] {
            "when no updates for 36500d",
            "when subscriptions < 1 for 1s after 36500d",
            "when no session has 'all' for 36500d"}) {
            ParserException e = assertThrows(ParserException.class, () -> parser.parse(policy), policy);
            assertEquals(1, e.getErrors().size(), e.getErrors().toString());
        }
    }
}
