/*
 * Builds the same two-selector selection in two ways, one selector at a time onto an empty
 * selection and all at once from a list. It checks that both are equal and hash alike.
 */
package com.dortaria.diffusion.topics.selections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Selections are hash keys of the selection caches, so equal selections must hash alike.
 */
class TopicSelectionsTest {

    @Test
    void selectionsBuiltBySelectingHashLikeEqualSelectionsCreatedAtOnce() throws Exception {
        final ServerTopicSelectorParserImpl parser = new ServerTopicSelectorParserImpl(new SimpleCache<>());
        // Two distinct selectors parsed by the same parser are shared by both builds.
        final InternalTopicSelector a = parser.parse(">a");
        final InternalTopicSelector b = parser.parse(">b");

        final TopicSelections added = TopicSelections.empty()
            .with(a, TopicSelection.Type.SELECT)
            .with(b, TopicSelection.Type.SELECT);
        // The list keeps the order in which the selectors were added above.
        final TopicSelections created = TopicSelections.create(List.of(
            new InternalTopicSelection(a, TopicSelection.Type.SELECT),
            new InternalTopicSelection(b, TopicSelection.Type.SELECT)));

        assertEquals(created, added);
        // Equality alone does not prove equal hash codes; a mismatch would let equal selections
        // miss each other as cache keys.
        assertEquals(created.hashCode(), added.hashCode());
    }
}
