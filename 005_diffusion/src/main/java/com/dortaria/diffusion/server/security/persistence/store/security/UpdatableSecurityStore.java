package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;

/**
 * Interface for {@link SecurityStore} instances that can be updated.
 *
 */
public interface UpdatableSecurityStore extends UpdatableStore<SecurityModel>, SecurityStore {
}
