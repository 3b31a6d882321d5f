package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.Store;

/**
 * Interface for security stores.
 *
 */
public interface SecurityStore extends Store<SecurityModel> {
}
