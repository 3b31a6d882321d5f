package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.topics.selections.SelectionListener;

/**
 * Internal interface for handling selection listeners.
 *
 */
public interface SelectionListeners {

    /**
     * Add a Selection listener.
     *
     * @param listener
     */
    void addSelectionListener(SelectionListener listener);

    /**
     * Remove a previously added listener.
     *
     * @param listener
     */
    void removeSelectionListener(SelectionListener listener);

}
