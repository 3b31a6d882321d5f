package com.dortaria.diffusion.api.data.single;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;

/**
 * Topic data class for a topic which contains a single value of one of the
 * native metadata types.
 */
public interface SingleValueTopicData extends PublishingTopicData {
  /**
   * Returns the MDataType of this topic
   * @return MDataType of this topic
   */
  public MDataType getDataType();
  
  /**
   * Returns the MField of this topic.
   * @return MField for this topic
   */
  public MField getMetadata();

  /**
   * Register initial value of the topic.
   * @param theValue initial value. Must be of the type returned from
   * {@link #getDataType()}.
   */
  public void initialise(Object theValue) throws APIException;

  /**
   * Update the value of this topic.
   * @param theNewValue the value to update
   * @return true if the value has changed. False otherwise.
   * @throws APIException if the update fails
   */
  public boolean update(Object theNewValue) throws APIException;

  /**
   * Update the topic with the supplied value and publish it.
   * @param theNewValue value to set the topic to
   * @return true if the message was published, false if not.
   * @throws TimeoutException if a timeout occurs
   */
  public boolean updateAndPublish(Object theNewValue) throws TimeoutException, APIException;

  /**
   * Returns the current value of the topic
   * @return current value. Callers should cast this to the appropriate type.
   */
  public Object getValue();
}
