package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.io.IOException;
import java.io.Reader;
import java.util.function.UnaryOperator;

/**
 * Admin store interface.
 *
 */
public interface UpdatableStore<M extends Model> extends  Store<M> {
    /**
     * Tries to update the store using the given script.
     *
     * Throws UpdateStoreException if there were errors updating the store.
     */
    String update(String script) throws UpdateStoreException;

    /**
     * Parses the contents of the supplied script to a new model without
     * affecting this store.
     */
    M parseModel(Reader script)
        throws IOException, UpdateStoreException;

    /**
     * Replace store contents with model.
     */
    void replace(M model);

    /**
     * Replace the contents of the store with the serialized model.
     */
    default void compact() {
        // The identity tap writes the output unwrapped. Compacting rewrites the file from the
        // current model, dropping the appended command history.
        compact(UnaryOperator.identity());
    }

    /**
     * Replace the contents of the store with the serialized model with an output Appendable tap.
     *
     * @param tap the wrapper for the output.
     */
    void compact(UnaryOperator<Appendable> tap);
}
