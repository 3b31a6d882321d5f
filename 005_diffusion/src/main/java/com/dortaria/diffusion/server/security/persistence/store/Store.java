package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;
import org.picocontainer.Startable;

/**
 * Admin store interface.
 *
 */
public interface Store<M extends Model> extends Startable {
    /**
     * Get model type.
     */
    Model.ModelType getModelType();

    /**
     * Adds a model change listener and calls the listener with the current
     * model, if it is non-null.
     */
    void addModelListener(StoreListener<M> listener);

    /**
     * Removes a previously added model change listener.
     */
    void removeModelListener(StoreListener<M> listener);

    /**
     * Get the current, immutable model.
     */
    M getModel();
}
