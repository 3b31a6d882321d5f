package com.dortaria.diffusion.usage.persistence;

/**
 * The usage file system used by the usage provider.
 *
 */
@SuppressWarnings({"HideUtilityClassConstructor", "InterfaceIsType", "PMD.ShortMethodName"})
public interface UsageProviderFileSystem extends UsageFileSystem {
    // Implements the usage file system purely for the usage provider
    // No methods over and above those of UsageFileSystem
}
