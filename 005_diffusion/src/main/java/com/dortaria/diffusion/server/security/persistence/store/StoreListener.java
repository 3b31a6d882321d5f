package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;

/**
 * Listener for changes to a store.
 *
 */
public interface StoreListener<M extends Model> {
    /**
     * On initial admin model.
     */
    void onInitialModel(M model);

    /**
     * On model replaced event.
     */
    default void onModelReplaced(M oldModel, M newModel) {
        // By default a replacement is handled as a fresh initial model.
        onInitialModel(newModel);
    }

    /**
     * On model update. Defaults to on-initial model.
     */
    default void onModelUpdate(M oldModel, M newModel, CommandScript script) {
        // By default the old model and the script are ignored.
        onInitialModel(newModel);
    }
}
