package com.dortaria.diffusion.data.custom;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.CustomTopicData;
import com.dortaria.diffusion.api.data.CustomTopicDataHandler;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.logs.Logs;

/**
 * A topic class that adds data to a topic branch using a {@link CustomTopicDataHandler}
 * for users that want to provide their own data handling.
 *
 */
public final class CustomTopicDataImpl extends TopicDataImpl implements CustomTopicData {

    /**
     * Set once by the constructor and never null afterwards, so the delegating methods below do
     * not check it.
     */
    private CustomTopicDataHandler theHandler;

    /**
     * Prepare a {@link CustomTopicData} instance that will inject data into the Diffusion server.
     *
     * @param handler The handler to use for adding data to the topic.
     *
     * @throws APIException If the supplied handler is null
     */
    public CustomTopicDataImpl(CustomTopicDataHandler handler) throws APIException {
        if (handler == null) {
            throw new APIException("No handler specified");
        }
        theHandler = handler;
        // Runs only after the null check, so a handler is bound to this instance only when
        // construction will succeed.
        theHandler.setTopicData(this);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.data.TopicData#getType()
     */
    public TopicDataType getType() {
        return TopicDataType.CUSTOM;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#initialiseSupport(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected void initialiseSupport(TopicMessage message) throws APIException {
        // Any Throwable from handler code, including runtime errors, is wrapped with its cause so
        // callers only see the declared APIException.
        try {
            theHandler.initialise(message);
        }
        catch (Throwable throwable) {
            throw new APIException("Exception in CustomTopicDataHandler.initialise(TopicMessage)", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#prepareTopicData()
     */
    protected void prepareTopicData() throws APIException {
        try {
            theHandler.prepare();
        }
        catch (Throwable throwable) {
            throw new APIException("Exception in CustomTopicDataHandler.prepare", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#startUpdateSupport()
     */
    protected void startUpdateSupport() throws APIException {
        try {
            theHandler.startUpdate();
        }
        catch (Throwable throwable) {
            throw new APIException("Exception in CustomTopicDataHandler.startUpdate", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#updateSupport(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected boolean updateSupport(TopicMessage message) throws APIException {
        try {
            return theHandler.update(message);
        }
        catch (Throwable throwable) {
            throw new APIException("Exception in CustomTopicDataHandler.update(TopicMessage)", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#populateTopicLoad(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        try {
            theHandler.populateTopicLoad(topicLoad);
        }
        catch (Throwable throwable) {
            throw new APIException("Exception in CustomTopicDataHandler.populateTopicLoad", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#populateDeltaMessage(com.dortaria.diffusion.api.message.TopicMessage)
     */
    protected void populateDeltaMessage(TopicMessage message) throws APIException {
        try {
            // The handler fills the delta only when it reports changes; otherwise the message is
            // left untouched.
            if (theHandler.hasChanges()) {
                theHandler.populateDelta(message);
            }
        }
        catch (Throwable throwable) {
            throw new APIException("Exception in CustomTopicDataHandler.populateDelta", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#hasChanges()
     */
    public boolean hasChanges() {
        // Update errors are checked first, so the handler is not asked about changes from an
        // update that failed.
        if (hasUpdateErrors()) {
            // If there has been an update error, there can be no changes
            return false;
        }
        else {
            return theHandler.hasChanges();
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#endUpdateSupport()
     */
    protected boolean endUpdateSupport() {
        // End and abort declare no exceptions, so handler failures are logged and end reports no
        // changes.
        try {
            return theHandler.endUpdate();
        }
        catch (Throwable throwable) {
            Logs.getLogger().severe("Exception in CustomTopicDataHandler.endUpdate", throwable);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#abortUpdateSupport()
     */
    protected void abortUpdateSupport() {
        try {
            theHandler.abortUpdate();
        }
        catch (Throwable throwable) {
            Logs.getLogger().severe("Exception in CustomTopicDataHandler.abortUpdate", throwable);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The text comes entirely from the handler.
        return theHandler.toString();
    }

}
