package com.dortaria.diffusion.api.adapters.rss;

import com.dortaria.diffusion.api.APIException;

/**
 * An interface for handling callbacks from fetcher.
 */
@Deprecated
public interface RSSTaskListener {
    /**
     * Handles a callback from a completed fetch.
     *
     * @param theDocument
     *          The document.
     *
     * @throws APIException if the update cannot be handled.
     */
    void rssTaskUpdate(RSSDocument theDocument) throws APIException;

    /**
     * Handles a callback from a failed fetch or parser error.
     *
     * @param theThrowable
     *            The throwable.
     */
    void rssTaskFailed(Throwable theThrowable);
}
