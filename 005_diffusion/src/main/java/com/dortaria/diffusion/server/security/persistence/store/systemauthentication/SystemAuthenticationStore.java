package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.Store;

/**
 * Store to manage system authentication model.
 */
public interface SystemAuthenticationStore extends Store<SystemAuthenticationModel> {
    // Marker for system authentication store type
}
