package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.Credentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security functionality for a single session.
 */
public interface Security extends Feature {

  /**
   * Updates the principal for the session to the one specified. This function can be used to logout or login as a
   * different principal.
   *
   * @param principal the identifier for the principal that should be authenticated.
   * @param credentials the credentials that should be used to authenticate.
   * @param callback callback for for reporting success/failure of principal authentication.
   */
  public void changePrincipal(
      String principal,
      Credentials credentials,
      ChangePrincipalCallback callback)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Context variant: the supplied context is handed back to whichever callback method runs, so one
   * callback instance can serve several requests.
   */
  public <C> void changePrincipal(
      String principal,
      Credentials credentials,
      C context,
      ChangePrincipalContextCallback<C> callback)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Callback to report whether change principal succeeded or was denied.
   */
  public interface ChangePrincipalCallback extends Callback {
    /**
     * Callback occurs when a principal was successfully changed.
     */
    void onPrincipalChanged();

    /**
     * An authentication failure callback occurs when the provided credentials are invalid or the credentials could not
     * be validated.
     */
    void onAuthenticationFailure();

    /**
     * Default principal change implementation that just logs success and failure responses.
     *
     */
    public static class Default extends Callback.Default implements ChangePrincipalCallback {
      /**
       * One static logger, named after ChangePrincipalCallback.Default, shared by all its
       * instances.
       */
      private static final Logger log = LoggerFactory.getLogger(ChangePrincipalCallback.Default.class);

      @Override
      public void onPrincipalChanged() {
        // Success is logged at debug, so it is hidden unless debug logging is enabled.
        log.debug("{} - Principal changed", this);
      }

      @Override
      public void onAuthenticationFailure() {
        // Failure is logged at warn, above the success message, so a rejected principal change
        // shows at ordinary logging levels. Only this instance is logged, not the principal or
        // credentials.
        log.warn("{} - Principal authentication failed", this);
      }
    }
  }

  /**
   * Callback to report whether change principal succeeded or was denied.
   *
   * @param <C> The context parameter
   */
  interface ChangePrincipalContextCallback<C> extends ContextCallback<C> {
    /**
     * Callback occurs when a principal was successfully changed.
     *
     * @param context feed from change principal operation
     */
    void onPrincipalChanged(C context);

    /**
     * An authentication failure callback occurs when the provided credentials are invalid or the credentials could not
     * be validated.
     *
     * @param context feed from change principal operation
     */
    void onAuthenticationFailure(C context);

    /**
     * Default principal change implementation that just logs success and failure responses
     *
     * @param <C> The context parameter
     *
     */
    public static class Default<C> extends ContextCallback.Default<C> implements ChangePrincipalContextCallback<C> {
      /**
       * A separate logger from ChangePrincipalCallback.Default, so both can be filtered
       * independently.
       */
      private static final Logger log = LoggerFactory.getLogger(ChangePrincipalContextCallback.Default.class);

      @Override
      public void onPrincipalChanged(C context) {
        // The context is rendered through its toString; a null context prints as "null".
        log.debug("{} - Principal changed, context={}", this, context);
      }

      @Override
      public void onAuthenticationFailure(C context) {
        // Logged at warn, like the non-context failure. Only the context is added, never the
        // principal or credentials.
        log.warn("{} - Principal authentication failed, context={}", this, context);
      }
    }
  }
}
