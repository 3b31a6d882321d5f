package com.dortaria.diffusion.usage.manager;

/**
 * Responsible for managing usage recording and reporting services for a usage provider.
 *
 * @see UsageManager
 */
public interface UsageProviderManager extends UsageManager {
}
