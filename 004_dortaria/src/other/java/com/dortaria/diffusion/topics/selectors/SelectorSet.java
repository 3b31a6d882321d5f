package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.function.Function;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Represents a disjunction of base {@link InternalTopicSelector}s.
 */
@Immutable
public final class SelectorSet implements InternalTopicSelector {

    /**
     * The delimiter for individual selectors in a collection of selectors such
     * as a {@link SelectorSet}.
     * 
     */
    public static final String DELIMITER = "////"; //$NON-NLS-1$

    /**
     * The pattern used to split the remainder of a {@link SelectorSet}.
     * 
     */
    private static final Pattern DELIMITER_SPLIT_PATTERN = Pattern.compile(DELIMITER + "(?!/)"); //$NON-NLS-1$

    /**
     * @param selectors a collection of {@link InternalTopicSelector}s.
     * @return an optimally-nested {@link SelectorSet}
     */
    public static SelectorSet create(Collection<InternalTopicSelector> selectors) {
        // The LinkedHashSet flattens member sets by one level, drops duplicate members by equals,
        // and keeps first-seen order. One level is enough because the private constructor is only
        // reached from here, so every nested SelectorSet is already flat.
        final Set<InternalTopicSelector> expanded = new LinkedHashSet<InternalTopicSelector>();
        for (InternalTopicSelector s : selectors) {
            if (s instanceof SelectorSet) {
                for (InternalTopicSelector nestedSelector : ((SelectorSet) s).getSelectors()) {
                    expanded.add(nestedSelector);
                }
            } else {
                expanded.add(s);
            }
        }
        // Thirty characters per member is only a starting capacity; the builder grows as needed.
        final StringBuilder remainder = new StringBuilder(expanded.size() * 30);
        for (TopicSelector s : expanded) {
            // The delimiter goes between members only, so an empty collection gives an empty
            // remainder and one member gives just its expression.
            if (remainder.length() > 0) {
                remainder.append(DELIMITER);
            }
            remainder.append(s.getExpression());
        }
        // The remainder follows the member order, so the same members in a different order give a
        // different expression.
        return new SelectorSet(expanded, remainder.toString());
    }

    /**
     * Find the component selectors of the {@link SelectorSet} from the
     * <tt>remainder</tt> in {@link SelectorComponents}.
     * 
     * @param remainder
     *            the remainder of a {@link SelectorSet} expression from
     *            {@link SelectorComponents#getRemainder}.
     * @return the string components of the individual {@link SelectorSet}
     *         members
     */
    static String[] splitRemainder(final String remainder) {
        // Without this check, splitting an empty string would give one empty member instead of
        // none.
        if (remainder.isEmpty()) {
            return new String[0];
        } else {
            // The lookahead splits on the last four slashes of a longer run, so "a/////b" gives
            // ["a/", "b"]. The limit of -1 keeps trailing empty parts.
            return DELIMITER_SPLIT_PATTERN.split(remainder, -1);
        }
    }

    private final Collection<InternalTopicSelector> selectors;
    private final String pathPrefix;
    private final String remainder;

    private SelectorSet(Collection<InternalTopicSelector> selectors, String remainder) {
        this.selectors = selectors;
        this.remainder = remainder;
        // Computed once here, because both the members and the prefix never change afterwards.
        this.pathPrefix = extractCommonPathPrefix(selectors);
    }

    /**
     * @return the selectors from which this {@link SelectorSet} is composed
     */
    public Collection<InternalTopicSelector> getSelectors() {
        return selectors;
    }

    /**
     * @see TopicSelector#getType()
     */
    @Override
    public TopicSelector.Type getType() {
        return TopicSelector.Type.SELECTOR_SET;
    }

    /**
     * @see InternalTopicSelector#getPathPrefix()
     */
    @Override
    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * @see TopicSelector#getExpression()
     */
    @Override
    public String getExpression() {
        return TopicSelector.Type.SELECTOR_SET.getExpressionPrefix() + remainder;
    }

    /**
     * @see TopicSelector#selects(String)
     */
    @Override
    public boolean selects(String topicPath) {
        for (TopicSelector s : selectors) {
            if (s.selects(topicPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see InternalTopicSelector#confirmSelects(String)
     */
    @Override
    public boolean confirmSelects(String topicPath) {
        for (InternalTopicSelector s : selectors) {
            if (s.confirmSelects(topicPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see InternalTopicSelector#cheapSelects(String)
     */
    @Override
    public InternalTopicSelector.SelectionResult cheapSelects(String topicPath) {
        // Returns the first member result that is not DOES_NOT_SELECT, so member order decides
        // which result is reported.
        for (InternalTopicSelector s : selectors) {
            final InternalTopicSelector.SelectionResult result = s.cheapSelects(topicPath);
            if (result != InternalTopicSelector.SelectionResult.DOES_NOT_SELECT) {
                return result;
            }
        }
        return InternalTopicSelector.SelectionResult.DOES_NOT_SELECT;
    }

    /**
     * @see InternalTopicSelector#selectFrom(com.dortaria.diffusion.topics.selectors.InternalTopicSelector
     *      .TreeRoot, Function,Collection)
     */
    @Override
    public <T extends InternalTopicSelector.TreeNode<T>, R> void selectFrom(
        final InternalTopicSelector.TreeRoot<T> tree,
        final Function<T, R> extract,
        final Collection<? super R> result) {

        // Each member adds its own matches, so an item selected by several members is added once
        // per member unless result is a set.
        for (InternalTopicSelector s : selectors) {
            s.selectFrom(tree, extract, result);
        }
    }

    /**
     * Given a collection of selectors, extract their common topic path prefix.
     * This, in turn, can be used to prune the tree.
     * 
     * @param selectors
     *            the collection passed to the constructor.
     * @return the common prefix path.
     */
    private static String extractCommonPathPrefix(Collection<InternalTopicSelector> selectors) {

        // An empty set has no common prefix.
        if (selectors.size() == 0) {
            return ""; //$NON-NLS-1$
        }

        final String[][] prefixes = new String[selectors.size()][];
        final Iterator<InternalTopicSelector> iter = selectors.iterator();
        int minimum = Integer.MAX_VALUE;
        int i = 0;
        while (iter.hasNext()) {
            // String.split drops trailing empty parts. Only the first minimum parts can be shared
            // by every member.
            final String[] part = iter.next().getPathPrefix().split("/"); //$NON-NLS-1$
            minimum = Math.min(minimum, part.length);
            prefixes[i++] = part;
        }
        final StringBuilder composite = new StringBuilder();
        // Prefixes "a/b/c" and "a/b/d" give "a/b/"; prefixes "a/x" and "b/x" give "".
        // Canonicalising then removes the trailing separator.
        for (int j = 0; j < minimum; ++j) {
            final String part = prefixes[0][j];
            for (int k = 0; k < prefixes.length; ++k) {
                if (!part.equals(prefixes[k][j])) {
                    return TopicPathUtilities.canonicalisePath(composite.toString());
                }
            }
            composite.append(part);
            composite.append('/');
        }
        return TopicPathUtilities.canonicalisePath(composite.toString());
    }

    /**
     * @see InternalTopicSelector#isSuperSelector(InternalTopicSelector)
     */
    @Override
    public boolean isSuperSelector(InternalTopicSelector other) {
        // A set always covers itself. Otherwise it is enough for any one member to cover other.
        if (this.equals(other)) {
            return true;
        } else {
            for (InternalTopicSelector s : selectors) {
                if (s.isSuperSelector(other)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if ((o == null) || !getClass().equals(o.getClass())) {
            return false;
        } else {
            SelectorSet other = (SelectorSet) o;
            // The remainder records the members and their order, so comparing it is the same as
            // comparing the ordered members; hashCode matches.
            return remainder.equals(other.remainder);
        }
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return remainder.hashCode();
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Unlike getExpression, this inserts ':' after the prefix, so it cannot be fed back to the
        // parser.
        return TopicSelector.Type.SELECTOR_SET.getExpressionPrefix() + ":" + remainder; //$NON-NLS-1$
    }
}
