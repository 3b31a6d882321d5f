/*
 * Wraps a MutablePicoContainer so that adding and removing child containers are serialised on the
 * wrapper's monitor, while other calls pass to the delegate through the delegating base class.
 */
package com.dortaria.diffusion.client.impl;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.containers.AbstractDelegatingMutablePicoContainer;

/**
 * A wrapper around MutablePicoContainer that makes child container mutation thread safe
 *
 */
final class ChildSafeMutableContainer extends AbstractDelegatingMutablePicoContainer {

    /**
     * This is the only way to build one, since the constructor is private.
     */
    public static MutablePicoContainer withSafeChildMutations(MutablePicoContainer delegate) {
        return new ChildSafeMutableContainer(delegate);
    }

    private ChildSafeMutableContainer(MutablePicoContainer delegate) {
        super(delegate);
    }

    @Override
    public synchronized MutablePicoContainer addChildContainer(PicoContainer child) {
        return super.addChildContainer(child);
    }

    @Override
    public synchronized boolean removeChildContainer(PicoContainer child) {
        return super.removeChildContainer(child);
    }
}
