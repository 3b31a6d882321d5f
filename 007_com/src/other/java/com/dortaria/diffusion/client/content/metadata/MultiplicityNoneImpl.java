/*
 * Fixed multiplicity with a minimum and maximum of zero, backing MNode.Multiplicity.NONE; it holds
 * no state, so the one shared instance serves every node.
 */
package com.dortaria.diffusion.client.content.metadata;

/** A repetition type of a metadata node not nested to anything.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
final class MultiplicityNoneImpl
    implements MNode.Multiplicity {

    @Override
    public int minimum() {
        return 0;
    }

    @Override
    public int maximum() {
        return 0;
    }

    /**
     * This reports a bound because maximum 0 is not below minimum 0, as the Multiplicity contract
     * requires.
     */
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
        return false;
    }

    @Override
    public boolean isSingleRequired() {
        return false;
    }

    @Override
    public boolean isSingleOptional() {
        return false;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

}
