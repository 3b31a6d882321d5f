package com.dortaria.diffusion.management;

/**
 * An object that can be registered as an MBean with the management
 * server, under the management type and name it gives.
 */
public interface Manageable extends com.dortaria.diffusion.api.management.Manageable {
}
