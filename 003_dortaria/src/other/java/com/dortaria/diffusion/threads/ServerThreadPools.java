/*
 * Declares no members of its own and only extends CommonThreadPools.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

public interface ServerThreadPools extends CommonThreadPools {
}
