package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.topics.impl.TopicSelectionImpl;
import com.dortaria.diffusion.command.commands.control.topics.StringTopicSelection;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Client utilities
 *
 */
public final class ClientUtils {

    /**
     * Private constructor.
     */
    private ClientUtils() {

    }

    /**
     * Convert a map of selections with selector strings to a map of selections
     * with parsed topic selectors.
     *
     * @param selectors the selections keyed by scope
     * @param selectorParser the parser for selector expressions
     * @return the converted selector map
     */
    public static Map<String, List<TopicSelection>> convertSelectorMap(
            Map<String, List<StringTopicSelection>> selectors,
            TopicSelectorParser selectorParser) {
        // Keys come from an existing map and so are unique, which means toMap never meets a
        // duplicate key here. Every expression is parsed now, so one failed parse stops the whole
        // conversion and no map is returned.
        return selectors.entrySet()
                .stream()
                .collect(
                        Collectors.toMap(Map.Entry::getKey,
                                stringTopicSelections -> stringTopicSelections.getValue()
                                        .stream()
                                        .map(selection -> new TopicSelectionImpl(
                                                selectorParser
                                                        .parse(selection
                                                                .getSelectorExpression()),
                                                selection.getType()))
                                        .collect(Collectors.toList())));
    }

    /**
     * Validates the scope against the rules defined for selection scope.
     *
     * @param scope the scope
     * @return validated scope
     */
    public static String validateSelectionScope(String scope) {
        // A null scope fails with "scope is null" before the prefix check runs. The empty string
        // is accepted.
        if (Objects.requireNonNull(scope, "scope is null").startsWith("$")) {
            throw new IllegalArgumentException("Scope '" + scope +
                    "' must not start with the character $");
        }

        // The scope comes back unchanged, so callers can validate and assign in one expression.
        return scope;
    }

}
