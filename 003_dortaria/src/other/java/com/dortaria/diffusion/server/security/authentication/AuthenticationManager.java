package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;

/**
 * An {@link AuthenticationHandler} that reports whether any handlers are
 * configured.
 */
public interface AuthenticationManager extends AuthenticationHandler {

    /**
     * Whether the manager has any handlers defined.
     *
     * @return true if there are handlers.
     */
    boolean hasHandler();

    /**
     * Callback that treats an abstention as a denial.
     */
    abstract class AllowOrDeny implements Callback {

        /**
         * Final, so subclasses implement only allow and deny. An abstention always ends as a
         * denial.
         */
        @Override
        public final void abstain() {
            deny();
        }

    }
}
