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
 * Client Utilities class.
 *
 */
public final class ClientUtils {
    /**
     * Private so the class cannot be instantiated; with the class also final, callers can only use
     * its static methods.
     */
    private ClientUtils() {
        // Class with static utilities
    }

    /**
     * Converts a map from a non-client type, which uses String as the topic selector expression,
     * to a map that uses the client topic selector type.
     * @param inputMap the input map with the original selector expression
     * @param parser the parser used to generate the selector instances
     */
    public static Map<String, List<TopicSelection>> convertSelectorMap(
        Map<String, List<StringTopicSelection>> inputMap,
        TopicSelectorParser parser) {

        // Keys are copied unchanged, and each list keeps its input order with one parsed selection
        // per input selection. A null list or a parse failure throws out of the stream, so no
        // partial map is returned. An empty input gives an empty map. Collectors.toMap makes no
        // promise about the ordering or mutability of the result.
        return inputMap.entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> entry.getValue().stream()
                    .map(selection -> new TopicSelectionImpl(
                        parser.parse(selection.getSelectorExpression()), selection.getType()))
                    .collect(Collectors.toList())));
    }

    /**
     * Verifies the passed in selection scope name. Currently has validation to avoid using reserved '$' prefix.
     *
     * @param scope the scope to validate.
     *
     * @return The scope.
     *
     * @throws NullPointerException if {@code scope} is {@code null} {@link NullPointerException}.
     * @throws IllegalArgumentException if {@code scope} begins with the character {@code $}.
     */
    public static String validateSelectionScope(String scope) {
        // Scopes starting with '$' are reserved
        if (Objects.requireNonNull(scope, "scope is null").startsWith("$")) {
            // Only a leading $ is rejected; a $ later in the name is accepted. The null check runs
            // first, so a null scope raises NullPointerException rather than this.
            throw new IllegalArgumentException(
                "Scope '" + scope + "' must not start with the character $");
        }
        // Returns the same reference so callers can validate and assign in one expression.
        return scope;
    }

}
