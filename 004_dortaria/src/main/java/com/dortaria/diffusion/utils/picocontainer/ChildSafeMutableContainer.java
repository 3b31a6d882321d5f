package com.dortaria.diffusion.utils.picocontainer;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.containers.AbstractDelegatingMutablePicoContainer;

/**
 * A PicoContainer that guarantees synchronized access to child containers.
 *
 */
public final class ChildSafeMutableContainer extends
    AbstractDelegatingMutablePicoContainer {

    /**
     * Decorates a {@link MutablePicoContainer} so that access to its child
     * containers are safe without a lock. This should be used when a pico
     * container is intended to be used as the parent of other containers. This
     * is not necessary at the root of the container tree (as children are not
     * added to it anyway), or for child containers (since access is protected
     * in the parent container), but is necessary for intermediate container
     * nodes.
     *
     * @param delegate
     *            the delegate
     * @return the mutable pico container for mutation of child containers
     */
    public static MutablePicoContainer withSafeChildMutations(
        MutablePicoContainer delegate) {

        // Returns the wrapper rather than the delegate, so only mutations made through the
        // returned container take its lock.
        return new ChildSafeMutableContainer(delegate);
    }

    private ChildSafeMutableContainer(MutablePicoContainer delegate) {
        super(delegate);
    }

    /* Synchronized delegates below */

    @Override
    public synchronized MutablePicoContainer addChildContainer(
        PicoContainer child) {

        // Add and remove share this wrapper's monitor, so concurrent changes to the child list run
        // one at a time; other delegated calls are not synchronized here.
        return super.addChildContainer(child);
    }

    @Override
    public synchronized boolean removeChildContainer(
        PicoContainer child) {

        return super.removeChildContainer(child);
    }

}
