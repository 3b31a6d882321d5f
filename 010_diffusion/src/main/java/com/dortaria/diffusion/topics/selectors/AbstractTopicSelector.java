package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * Abstract base class for implementations of the {@code TopicSelector} interface.
 *
 */
@Immutable
abstract class AbstractTopicSelector implements TopicSelector {
    private final String remainder;
    private final String prefix;
    private final Type type;
    private final int hash;

    /**
     * Constructor for subclasses.
     *
     * @param remainder the expression after the type discriminator prefix.
     * @param prefix the path prefix of the selector.
     * @param type the selector type.
     */
    protected AbstractTopicSelector(String remainder, String prefix, Type type) {
        this.remainder = remainder;
        this.prefix = prefix;
        this.type = type;
        // Computed once, because the fields never change. Only type and remainder feed the hash,
        // matching equals.
        this.hash = type.hashCode() * 31 + remainder.hashCode();
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final String getPathPrefix() {
        return prefix;
    }

    @Override
    public final String getExpression() {
        return type.getExpressionPrefix() + remainder;
    }

    protected final String getRemainder() {
        return remainder;
    }

    /* package */ final void appendExpression(StringBuilder sb) {
        sb.append(type.getExpressionPrefix()).append(remainder);
    }

    // Returns true if path starts with the specified prefix,
    // at a topic path part boundary
    /* package */ static boolean startsWithPath(String path, String prefix) {
        // An empty prefix matches every path.
        if (prefix.isEmpty()) {
            return true;
        }
        final int prefixLength = prefix.length();
        // The prefix must end at a part boundary: prefix "a/b" matches "a/b" and "a/b/c" but not
        // "a/bc".
        return (path.length() == prefixLength
                || (path.length() > prefixLength
                    && path.charAt(prefixLength) == '/'))
            && TopicPathUtilities.startsWith(path, prefix);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Exact class equality, so instances of different subclasses are never equal.
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        final AbstractTopicSelector other = (AbstractTopicSelector) o;
        // The precomputed hash is compared first to reject most unequal selectors cheaply.
        return hash == other.hashCode()
            && type.equals(other.type)
            && remainder.equals(other.remainder);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        // Uses the type's own string form rather than its expression prefix, so this differs from
        // getExpression.
        return type + ":" + remainder;
    }
}
