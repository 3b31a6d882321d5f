/*
 * Wraps a required handler and forwards each update lifecycle hook of the master base class to it.
 * Any Throwable from initialise, prepare, startUpdate, update, populateTopicLoad or populateDelta
 * becomes an APIException with the hook's name. Failures in endUpdate and abortUpdate are logged
 * instead, and endUpdate then reports false. Metadata can be set only before the data is attached
 * to a topic. It is written to the topic definition together with the handler's class name.
 */
package com.dortaria.diffusion.data.custom;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.custom.CustomTopicData;
import com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.data.MasterTopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Topic Data.
 */
public final class CustomTopicDataImpl extends MasterTopicDataImpl implements CustomTopicData {
	/** Logger **/
	private static final Logger LOG = LoggerFactory.getLogger(CustomTopicDataImpl.class);
	/** The Custom Handler */
	private CustomTopicDataHandler theHandler;
	/** The topic metadata */
	private MNode theMetadata;

	/**
	 * Create a new instance.
	 * 
	 * @param theCustomHandler
	 *            a custom handler
	 * @throws APIException
	 *             if no handler is supplied
	 */
	public CustomTopicDataImpl(final CustomTopicDataHandler theCustomHandler) throws APIException {
		/*
		 * The Custom Handler is mandatory
		 */
		if (theCustomHandler == null) {
			// The check runs before any field is set, so no instance exists without a handler.
			throw new APIException("No handler specified");
		}
		/*
		 * Set the handler, and set the topic data
		 */
		theHandler = theCustomHandler;
		// The handler gets a reference to this object before the constructor returns, so it must
		// not rely on a topic being attached yet.
		theHandler.setTopicData(this);
	}

	@Override
	public TopicDataType getType() {
		return TopicDataType.CUSTOM;
	}

	@Override
	public CustomTopicDataHandler getHandler() {
		return theHandler;
	}

	@Override
	protected void initialiseSupport(final TopicMessage theMessage) throws APIException {
		try {
			theHandler.initialise(theMessage);
		} catch (Throwable ex) {
			throw new APIException("Exception in CustomTopicDataHandler.initialise(TopicMessage)",ex);
		}
	}

	@Override
	protected void prepareTopicData() throws APIException {
		try {
			theHandler.prepare();
		} catch (Throwable ex) {
			throw new APIException("Exception in CustomTopicDataHandler.prepare",ex);
		}
	}

	@Override
	protected void startUpdateSupport() throws APIException {
		try {
			theHandler.startUpdate();
		} catch (Throwable ex) {
			throw new APIException("Exception in CustomTopicDataHandler.startUpdate",ex);
		}
	}

	@Override
	protected boolean updateSupport(final TopicMessage theMessage) throws APIException {
		try {
			return theHandler.update(theMessage);
		} catch (Throwable ex) {
			throw new APIException("Exception in CustomTopicDataHandler.update(TopicMessage)",ex);
		}
	}

	@Override
	public void populateTopicLoad(final TopicMessage theTopicLoad) throws APIException {
		try {
			theHandler.populateTopicLoad(theTopicLoad);
		} catch (Throwable ex) {
			throw new APIException("Exception in CustomTopicDataHandler.populateTopicLoad",ex);
		}
	}

	@Override
	protected void populateDeltaMessage(final TopicMessage theDeltaMessage) throws APIException {
		try {
			// This checks the handler directly, not this class's hasChanges, so update errors do
			// not stop the delta from being filled here. When the handler reports no changes, the
			// message is left as it was created.
			if (theHandler.hasChanges()) {
				theHandler.populateDelta(theDeltaMessage);
			}
		} catch (Throwable ex) {
			throw new APIException("Exception in CustomTopicDataHandler.populateDelta",ex);
		}
	}

	@Override
	public boolean hasChanges() {
		/*
		 * If there are update errors then we don't want to publish and therefore
		 * we specifically say that no updates have been received
		 */
		if (hasUpdateErrors()) {
			return false;
		}
		return theHandler.hasChanges();
	}

	@Override
	protected boolean endUpdateSupport() {
		try {
			return theHandler.endUpdate();
		} catch (Throwable ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error(I18nUtils.getText("DATA_CUSTOM_HANDLER_EXCEPTION"), "endUpdate", ex);
			}
			// A failed endUpdate counts as "no publish" (false) rather than an error raised to the
			// caller.
			return false;
		}
	}

	@Override
	protected void abortUpdateSupport() {
		try {
			// Abort failures are only logged, so an abort always completes from the caller's side.
			theHandler.abortUpdate();
		} catch (Throwable ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error(I18nUtils.getText("DATA_CUSTOM_HANDLER_EXCEPTION"), "abortUpdate", ex);
			}
		}
	}

	@Override
	public void updateTopicDefinition(final TopicDefinition theTopicDefinition) {
		super.updateTopicDefinition(theTopicDefinition);
		// This records the runtime class of the handler, so a subclass gives its own name.
		// Metadata is passed as-is and is null if it was never set.
		theTopicDefinition.setProperty(TopicProperty.CUSTOM_HANDLER_CLASS, theHandler.getClass().getName());
		theTopicDefinition.setMetadata(theMetadata);
	}

	@Override
	public String asString() {
		return theHandler.asString();
	}

	@Override
	public MNode getMetadataNode() {
		return theMetadata;
	}

	@Override
	public void setMetadataNode(final MNode theMetadata) throws APIException {
		// hasTopic turns true once attachToTopic stores a topic. From then on the metadata is
		// fixed, even when the new value is null.
		if (hasTopic()) {
			throw new APIException("Metadata may not be set after TopicData has been attached to Topic");
		}
		this.theMetadata = theMetadata;
	}

	@Override
	public boolean isMetadataMandatory() {
		return false;
	}
}
