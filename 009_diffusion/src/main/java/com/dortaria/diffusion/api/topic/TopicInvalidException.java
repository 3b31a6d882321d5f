package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;

/**
 * Thrown when certain topic based methods are provided with an invalid Topic
 * parameter (such as null or an invalid Topic Selector).
 * <br><br>Checked exception.
 */

public final class TopicInvalidException extends APIException {
    
    /**
     * Fixed serial version. Changing it breaks deserialisation of instances written with the
     * current value.
     */
    private static final long serialVersionUID = 1L;
    

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    
    /**
     * Constructor specifying description and root cause throwable.
     * 
     * @param aDescription Description of exception
     * @param aThrowable Root cause
     */
    public TopicInvalidException(String aDescription, Throwable aThrowable) {
        // Keeps the root cause, for example a failure while parsing a selector.
        super(aDescription, aThrowable);
    }
    
    /**
     * Constructor specifying an exception description.
     * 
     * @param aDescription Exception message
     */
    public TopicInvalidException(String aDescription) {
        super(aDescription);
    }

}
