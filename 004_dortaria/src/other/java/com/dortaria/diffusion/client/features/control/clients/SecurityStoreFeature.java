package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collection;

/**
 * An API for updating the security store.
 *
 * Topic security in Diffusion is controlled by applying permissions to roles
 * and associating those roles with security principals. All of this information
 * is contained in a security store. This feature is to update that store.
 */
public interface SecurityStoreFeature extends Feature {

    /**
     * Receive the response to
     * {@link SecurityStoreFeature#updateStore(String, UpdateStoreCallback)}
     * for the supplied update script.
     */
    interface UpdateStoreCallback extends Callback {

        /**
         * The update script was accepted successfully.
         */
        void onSuccess();

        /**
         * The update script was rejected.
         *
         * @param errors the error reports detailing the reason for rejection
         */
        void onRejected(Collection<ErrorReport> errors);
    }

    /**
     * Receive the response to
     * {@link SecurityStoreFeature#updateStore(String, Object, UpdateStoreContextCallback)}
     * for the supplied update script. When the operation succeeds or fails,
     * the user supplied context is returned.
     *
     * @param <C> the context type
     */
    interface UpdateStoreContextCallback<C> extends ContextCallback<C> {

        /**
         * The update script was accepted successfully.
         *
         * @param context the user supplied context
         */
        void onSuccess(C context);

        /**
         * The update script was rejected.
         *
         * @param context the user supplied context
         * @param errors the error reports detailing the reason for rejection
         */
        void onRejected(C context, Collection<ErrorReport> errors);
    }

    /**
     * An update to the security store.
     *
     * The command language is not precisely defined here as it might change.
     * Refer to the Diffusion documentation on access control for more
     * information on the command language.
     *
     * @param script the update script
     * @param callback to notify on completion
     * @throws IllegalArgumentException if a mandatory parameter is null
     * @throws SessionClosedException if the session is closed
     */
    void updateStore(String script, UpdateStoreCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * An update to the security store.
     *
     * The command language is not precisely defined here as it might change.
     * Refer to the Diffusion documentation on access control for more
     * information on the command language.
     *
     * The context is provided when a response is provided to the update.
     *
     * @param script the update script
     * @param context in which the update is made
     * @param callback to notify on completion
     * @param <C> the context type
     * @throws IllegalArgumentException if a mandatory parameter is null
     * @throws SessionClosedException if the session is closed
     */
    <C> void updateStore(
        String script,
        C context,
        UpdateStoreContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException;

}
