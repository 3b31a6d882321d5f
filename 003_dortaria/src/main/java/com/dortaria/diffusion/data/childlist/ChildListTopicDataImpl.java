/*
 * Keeps a topic's data as the names of its direct child topics. The load message is filled with
 * one name per child. childChanged publishes a delta carrying the change as its header and the
 * child's name as its body, then drops the stored load message. Deltas are marked as not
 * conflatable.
 */
package com.dortaria.diffusion.data.childlist;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.ChildListTopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.data.SingleStateTopicData;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Child List Topic Data.
 */
public final class ChildListTopicDataImpl extends SingleStateTopicData implements ChildListTopicData {
	/** Logger **/
	private static final Logger LOG = LoggerFactory.getLogger(ChildListTopicDataImpl.class);

	/**
	 * Create a new instance of ChildListTopicData.
	 */
	public ChildListTopicDataImpl() {
	}

	@Override
	public TopicDataType getType() {
		return TopicDataType.CHILD_LIST;
	}

	@Override
	public boolean isChildList() {
		return true;
	}

	/**
	 * The lock is taken outside the inner try, so unlock runs only after lock succeeded. Any
	 * failure, including a lock timeout, is logged as a warning and swallowed, so callers never
	 * see an exception.
	 */
	public void childChanged(final String theName, final String theChange) {
		try {
			lock();
			try {
				// With no subscribers nothing is published, but the cached load message is dropped
				// all the same.
				if (hasSubscribers()) {
					final TopicMessage aTopicMessage = createDeltaMessage();
					aTopicMessage.setHeaders(theChange);
					aTopicMessage.put(new String[] { theName });
					aTopicMessage.rewind();
					getTopic().publishMessage(aTopicMessage);
				}
				/*
				 * Delete the Topic Load message
				 */
				removeTopicLoadMessage();
			} finally {
				unlock();
			}
		} catch (Throwable ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils.getText("DATA_CHILDLIST_UNABLE_TO_UPDATE"), getTopic(), ex);
			}
		}
	}

	@Override
	public void populateTopicLoad(final TopicMessage theTopicLoad) throws APIException {
		// Writes one field per child node name, in the order getTopics returns them; a topic with
		// no children gives an empty load.
		for (Topic aTopic : getTopic().getTopics()) {
			theTopicLoad.putFields(aTopic.getNodeName());
		}
	}

	@Override
	public boolean canConflate() {
		// Overrides the base default of true.
		return false;
	}
}
