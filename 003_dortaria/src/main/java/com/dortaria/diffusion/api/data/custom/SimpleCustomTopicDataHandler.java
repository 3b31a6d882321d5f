package com.dortaria.diffusion.api.data.custom;

import com.dortaria.diffusion.api.APIException;

/**
 * An abstract class that implement the <code>CustomTopicDataHandler</code>
 * interface that only needs to implement the initialise, update and
 * asString() methods.  This enables it to be used for custom topic
 * data where update operations are normally single operations.
 */
public abstract class SimpleCustomTopicDataHandler
    extends AbstractCustomTopicDataHandler {
//==============================================================================
//== METHODS ===================================================================
//==============================================================================

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#startUpdate()
     */
    public void startUpdate() throws APIException {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#hasChanges()
     */
    public boolean hasChanges() {
        // Reports a change after every update operation, whatever the individual update calls
        // returned, so a no-op update still counts as changed. No transaction state is kept, which
        // is why start and abort do nothing and end always succeeds.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#abortUpdate()
     */
    public void abortUpdate() throws APIException {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#endUpdate()
     */
    public boolean endUpdate() throws APIException {
        // do nothing
        return true;
    }

}
