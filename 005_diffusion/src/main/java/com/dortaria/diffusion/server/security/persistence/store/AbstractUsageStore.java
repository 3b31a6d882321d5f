/*
 * Serves a model fixed at construction that never changes and is never read from or written to a
 * file. update returns an empty string, parseModel ignores its reader and returns the held model,
 * and replace, compact and stop do nothing. Listeners only ever get onInitialModel, from start and
 * when they register.
 */
package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.Reader;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;

/**
 * Base class for usage store implementations.
 *
 */
public abstract class AbstractUsageStore<M extends Model> implements UpdatableStore<M> {
    /**
     * Name of the usage client role.
     */
    public static final String USAGE_CLIENT_ROLE = "USAGE_CLIENT";

    private final String storeName;
    private final ListenerSupport<StoreListener<M>> theListeners = new COWListListenerSupport<>();
    @GuardedBy("this")
    private final M theModel;

    /**
     * Constructor.
     */
    protected AbstractUsageStore(String storeName, M model) {
        this.storeName = storeName;
        this.theModel = model;
    }

    @Override
    public final synchronized M getModel() {
        return theModel;
    }

    @Override
    public final Model.ModelType getModelType() {
        // The type comes from the held model rather than from a constructor argument.
        return theModel.getType();
    }

    @Override
    public final synchronized void start() {
        theListeners.apply(StoreListener::onInitialModel, theModel);
    }

    @Override
    public final void addModelListener(StoreListener<M> listener) {
        theListeners.add(listener);
        synchronized (this) {
            // The model is set in the constructor and so is never null, and each new listener is
            // told of it at once.
            listener.onInitialModel(theModel);
        }
    }

    @Override
    public final void removeModelListener(StoreListener<M> listener) {
        theListeners.remove(listener);
    }

    @Override
    public final String update(String script) {
        return "";
    }

    @Override
    public final M parseModel(Reader script) {
        return theModel;
    }

    @Override
    public final void replace(M model) {
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void compact(UnaryOperator<Appendable> tap) {
    }

    @Override
    public final String toString() {
        return storeName + " Store";
    }
}
