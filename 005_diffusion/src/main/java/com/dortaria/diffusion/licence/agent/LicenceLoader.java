package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

/**
 * Licence loader interface to allow swapping in binary data.
 *
 */
public interface LicenceLoader {
    /**
     * Reloads the licence from source if changed.
     * @return response status
     */
    ReplaceLicenceResponse reloadIfChanged();

    /**
     * Reloads the licence from the given data.
     * @param data to process
     * @return response status
     */
    ReplaceLicenceResponse reload(byte[] data);

    /**
     * Returns whether a (new) licence has been loaded.
     * @return true if the licence changed, false otherwise
     */
    boolean isChanged();

}
