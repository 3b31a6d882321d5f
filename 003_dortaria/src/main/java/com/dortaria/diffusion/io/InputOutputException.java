/*
 * A DiffusionException subtype carrying a message and optionally a cause, raised when file or
 * channel operations fail.
 */
package com.dortaria.diffusion.io;

import com.dortaria.diffusion.DiffusionException;

public class InputOutputException extends DiffusionException
{
    private static final long serialVersionUID = 1L;

    public InputOutputException(String msg)
    {
        super(msg);
    }

    public InputOutputException(String msg, Throwable ex)
    {
        super(msg, ex);
    }
}
