package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;

/**
 * Updates the system authentication model.
 */
public interface UpdatableSystemAuthenticationStore extends
    SystemAuthenticationStore,
    UpdatableStore<SystemAuthenticationModel> {

}
