/*
 * Fixed multiplicity bounded to [1;1], backing MNode.Multiplicity.SINGLE; it is stateless, so the
 * shared instance serves every node.
 */
package com.dortaria.diffusion.client.content.metadata;

/** A repetition type of a metadata node occurring exactly once.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
final class MultiplicitySingleImpl
    implements MNode.Multiplicity {

    @Override
    public int minimum() {
        return 1;
    }

    @Override
    public int maximum() {
        return 1;
    }

    @Override
    public boolean hasMaximum() {
        return true;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    /**
     * This is required because the minimum is 1, which is also why isSingleOptional stays false.
     */
    @Override
    public boolean isSingleRequired() {
        return true;
    }

    @Override
    public boolean isSingleOptional() {
        return false;
    }

    /**
     * Minimum equals maximum, so this answer is fixed and isVariable must give the opposite one.
     */
    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

}
