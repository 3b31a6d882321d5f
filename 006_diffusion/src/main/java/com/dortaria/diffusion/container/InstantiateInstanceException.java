/*
 * Checked exception that the container's instantiate methods declare for when an instance cannot
 * be created, optionally wrapping the underlying cause.
 */
package com.dortaria.diffusion.container;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

public class InstantiateInstanceException extends CheckedDiffusionException {

    private static final long serialVersionUID = -7371857567668640286L;

    public InstantiateInstanceException(String message) {
        super(message);
    }

    public InstantiateInstanceException(String message, Throwable th) {
        super(message, th);
    }

}
