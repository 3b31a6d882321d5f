package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when trying to add an incompatible control group or endpoint to a control binding.
 */
public class ControlBindingException extends CheckedDiffusionException {
    /**
     * Fixed serialization version; change it only when the serialized form stops being compatible.
     */
    private static final long serialVersionUID = 3291459694718001370L;

    /**
     * @param message exception message
     */
    public ControlBindingException(String message) {
        super(message);
    }
}
