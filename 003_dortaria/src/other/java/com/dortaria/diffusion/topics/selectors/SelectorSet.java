package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Set of selectors.
 * Selected topics and topic paths are the union of the selected
 * topics and topic paths of the constituent selectors merged
 * together.
 *
 */
@Immutable
final class SelectorSet extends AbstractTopicSelector {

    /** Delimiter to separate parts of a selector set */
    public static final String DELIMITER = "////";

    /**
     * The lookahead splits at the last four slashes of a longer run, leaving the extras on the
     * left. For example, "?a//" + "////" + "?b" splits into "?a//" and "?b", which keeps a part's
     * mode suffix intact.
     */
    private static final Pattern DELIMITER_SPLIT_PATTERN = Pattern.compile(DELIMITER + "(?!/)");

    /**
     * Merges the specified set of selectors into one set.
     *
     * <p>Any sets in the set of selectors will be absorbed into the new set.
     *
     * @param selectors The selectors to merge together
     * @return The selector, never {@code null}
     */
    public static SelectorSet create(Collection<InternalTopicSelector> selectors) {

        // The LinkedHashSet drops duplicates by equals and keeps first-seen order. Only create
        // builds instances, so a set's selectors never contain another SelectorSet and one level
        // of flattening is enough.
        Set<InternalTopicSelector> expanded = new LinkedHashSet<>();
        for (InternalTopicSelector s : selectors) {
            if (s instanceof SelectorSet) {
                for (InternalTopicSelector nestedSelector : ((SelectorSet) s).getSelectors()) {
                    expanded.add(nestedSelector);
                }
            } else {
                expanded.add(s);
            }
        }

        // Parts are joined with DELIMITER. The factor of 30 characters per part is only an initial
        // capacity.
        StringBuilder remainder = new StringBuilder(expanded.size() * 30);
        for (TopicSelector s : expanded) {
            if (remainder.length() > 0) {
                remainder.append(DELIMITER);
            }
            remainder.append(s.getExpression());
        }

        return new SelectorSet(expanded, remainder.toString());
    }

    /**
     * Access to {@link Pattern#split} with the set delimiter.
     *
     * @param remainder The remainder in String format, without the type prefix
     * @return The part strings, empty if the remainder is empty
     */
    public static String[] splitRemainder(String remainder) {
        // An empty remainder yields no parts rather than a single empty part.
        if (remainder.isEmpty()) {
            return new String[0];
        } else {
            // A limit of -1 keeps trailing empty strings, so an empty final part is not silently
            // dropped.
            return DELIMITER_SPLIT_PATTERN.split(remainder, -1);
        }
    }

    private final Collection<InternalTopicSelector> selectors;

    private SelectorSet(Collection<InternalTopicSelector> selectors, String remainder) {
        super(Type.SELECTOR_SET, remainder);
        this.selectors = selectors;
    }

    /**
     * @return The constituent selectors of the set, never {@code null}
     */
    public Collection<InternalTopicSelector> getSelectors() {
        return selectors;
    }

    @Override
    public boolean selects(String topicPath) {
        // This is a union: it returns true at the first match. An empty set selects nothing.
        for (TopicSelector s : selectors) {
            if (s.selects(topicPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> void selectFrom(TreeNode<T> tree, Collection<? super T> result) {
        // Duplicates are only removed if the result collection does so itself.
        for (InternalTopicSelector s : selectors) {
            s.selectFrom(tree, result);
        }
    }
}
