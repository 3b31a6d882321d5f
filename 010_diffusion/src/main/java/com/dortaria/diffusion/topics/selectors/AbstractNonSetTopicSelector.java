package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * Parent class for selectors other than set selectors.
 *
 */
@Immutable
abstract class AbstractNonSetTopicSelector extends AbstractTopicSelector {

    private final DescendantQualifier descendantQualifier;

    /**
     * Constructor used by subclasses.
     *
     * @param components the components of the expression used to create this selector.
     */
    /* package */ AbstractNonSetTopicSelector(
            SelectorComponents components) {
        this(components.getQualifier(),
            components.getRemainder(),
            components.getPrefix(),
            components.getType());
    }

    private AbstractNonSetTopicSelector(
            DescendantQualifier descendantQualifier,
            String remainder,
            String prefix,
            TopicSelector.Type type) {
        super(remainder, prefix, type);
        this.descendantQualifier = descendantQualifier;
    }

    /**
     * Get the qualifier that changes whether the topic path will match exactly, outside, or
     * inside of this selector's intended scope.
     *
     * @return the qualifier.
     */
    public final DescendantQualifier getDescendantQualifier() {
        return descendantQualifier;
    }

    @Override
    public final boolean selects(String path) {
        // Applies the qualifier this selector was parsed with.
        return selects(path, getDescendantQualifier());
    }

    public final boolean selects(String path, DescendantQualifier dq) {
        // A null path is never selected.
        if (path == null) {
            return false;
        }
        // The path is canonicalised once, so the prefix check and the subclass check see the same
        // form.
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        // The prefix test runs first as a cheap filter. Subclasses rely on it: PathSelector reads
        // the character just after the prefix.
        return sharesPrefixWithPath(canonical)
            && confirmSelects(canonical, dq);
    }

    /**
     * Callers must pass a canonical path that already shares this selector's prefix.
     */
    public final boolean confirmSelects(String path) {
        return confirmSelects(path, getDescendantQualifier());
    }

    protected abstract boolean confirmSelects(String path, DescendantQualifier dq);

    public final boolean sharesPrefixWithPath(String path) {
        return startsWithPath(path, getPathPrefix());
    }

}
