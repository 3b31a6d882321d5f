/*
 * Open multiplicity from zero with no upper limit, backing MNode.Multiplicity.UNBOUNDED; it is
 * stateless, so the shared instance serves every node.
 */
package com.dortaria.diffusion.client.content.metadata;

/** A repetition type of a metadata node occurring any number of times.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
final class MultiplicityUnboundedImpl
    implements MNode.Multiplicity {

    @Override
    public int minimum() {
        return 0;
    }

    /**
     * UNLIMITED (-1) is below minimum 0, so the Multiplicity contract makes hasMaximum answer
     * false, as it does below.
     */
    @Override
    public int maximum() {
        return MNode.Multiplicity.UNLIMITED;
    }

    @Override
    public boolean hasMaximum() {
        return false;
    }

    @Override
    public boolean isRepeating() {
        return true;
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

    /**
     * The size is variable, so isFixed and isVariable give opposite answers.
     */
    @Override
    public boolean isFixed() {
        return false;
    }

    @Override
    public boolean isVariable() {
        return true;
    }

}
