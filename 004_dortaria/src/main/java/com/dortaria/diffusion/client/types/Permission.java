package com.dortaria.diffusion.client.types;

/**
 * A permission that a role can grant.
 */
public interface Permission {
}
