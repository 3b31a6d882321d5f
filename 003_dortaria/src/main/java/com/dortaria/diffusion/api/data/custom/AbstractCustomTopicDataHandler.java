package com.dortaria.diffusion.api.data.custom;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * An abstract class that implements the <code>CustomTopicDataHandler</code>
 * interface. It can be subclassed to give defaults for the methods.
 */
public abstract class AbstractCustomTopicDataHandler implements
    CustomTopicDataHandler {
//==============================================================================
//== METHODS ===================================================================
//==============================================================================

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#setTopicData(com.dortaria.diffusion.api.data.custom.CustomTopicData)
     */
    public void setTopicData(CustomTopicData topicData) {
        // do nothing - user must override this method to use this value
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#initialise(com.dortaria.diffusion.api.message.TopicMessage)
     */
    public void initialise(TopicMessage startMsg) throws APIException {
        // Throws rather than doing nothing, so a subclass that does not override this cannot be
        // initialised. setTopicData and prepare, by contrast, are harmless no-ops.
        throw new APIException(
            "AbstractCustomTopicDataHandler.initialise(TopicMessage) called but not implemented");
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#prepare()
     */
    public void prepare() throws APIException {
        // do nothing - user must override this method to use this action
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler#update(com.dortaria.diffusion.api.message.TopicMessage)
     */
    public boolean update(TopicMessage msg) throws APIException {
        // Throws for the same reason: every update fails until a subclass overrides this. The
        // remaining handler methods stay abstract and must come from a subclass.
        throw new APIException(
            "AbstractCustomTopicDataHandler.update(TopicMessage) called but not implemented");
    }

}
