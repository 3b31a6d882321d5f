package com.dortaria.diffusion.topics.selectors;

import net.jcip.annotations.Immutable;

/**
 * A topic selector implementation.
 *
 */
@Immutable
abstract class AbstractTopicSelector implements InternalTopicSelector {

    private final String remainder;
    private final Type type;

    /**
     * Construct with the specified type and the remainder of the specification expression after the type.
     *
     * @param type The type
     * @param remainder The selector expression, without the initial type. Not <code>null</code>.
     */
    protected AbstractTopicSelector(Type type, String remainder) {
        this.remainder = remainder;
        this.type = type;
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final String getExpression() {
        // This is the parseable form: the type prefix followed by the remainder. toString uses the
        // type name and ":" instead.
        return type.getExpressionPrefix() + remainder;
    }

    /**
     * @return The selector expression, without the initial type.
     */
    protected final String getRemainder() {
        return remainder;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Only type and remainder are used. Derived state such as compiled patterns or canonical
        // paths never affects equality or hashing.
        return (type.hashCode() * prime) + remainder.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // An exact class check, so two classes that share a Type, such as PathSelector and
        // TopicPathSelectorImpl, are never equal even with the same remainder.
        if ((o == null) || !o.getClass().equals(getClass())) {
            return false;
        } else {
            final AbstractTopicSelector other = (AbstractTopicSelector) o;
            return remainder.equals(other.remainder) && type.equals(other.type);
        }
    }

    @Override
    public final String toString() {
        return type + ":" + remainder;
    }
}
