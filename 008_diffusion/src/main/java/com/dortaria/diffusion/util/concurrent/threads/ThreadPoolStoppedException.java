package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.RejectedExecutionException;

/**
 * Indicates that activity on a thread pool is halted
 *
 */
@SuppressWarnings("serial")
public class ThreadPoolStoppedException
    extends RejectedExecutionException {
    // Nothing - just use default values
}
