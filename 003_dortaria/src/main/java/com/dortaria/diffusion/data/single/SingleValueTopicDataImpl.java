package com.dortaria.diffusion.data.single;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.data.MasterTopicDataImpl;
import com.dortaria.diffusion.data.metadata.MFieldImpl;

/**
 * This implementation handles Topics that have a single value.
 */
public final class SingleValueTopicDataImpl extends MasterTopicDataImpl implements SingleValueTopicData
  {

  // -------------------------------------------------------------------------
  // Data
  // -------------------------------------------------------------------------

  /**
   * The field meta-data that specifies the format and attributes for the data.
   */
  private MFieldImpl theMetadata;

  /**
   * The current value.
   */
  private Object theValue = null;

  /**
   * The old value is stored while changes are being applied.
   */
  private Object theOldValue = null;

  /**
   * Set to {@code true} if the value has changed during the current update.
   */
  private boolean thisHasChanged = false;

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Creates the topic data with the given field metadata.
   * 
   * @param metadata the field metadata describing the value
   * @throws APIException if no metadata is specified
   */
  public SingleValueTopicDataImpl(MField metadata) throws APIException
    {
    // The metadata is required. Getters such as getDataType dereference it without a null check.
    super();
    if (metadata == null)
      {
      throw new APIException("No field metadata specified");
      }
    theMetadata = (MFieldImpl)metadata;
    }

  /**
   * Creates the topic data without metadata; it must be set later.
   */
  public SingleValueTopicDataImpl()
    {
    // This leaves theMetadata null. setMetadata must be called before anything that reads the
    // metadata or the value.
    super();
    }

  // -------------------------------------------------------------------------
  // TopicData Methods
  // -------------------------------------------------------------------------

  /**
   * Sets the field metadata describing the value.
   * 
   * @param metadata the field metadata
   */
  protected final void setMetadata(MFieldImpl metadata)
    {
    theMetadata = metadata;
    }

  /**
   * {@inheritDoc}
   */
  public TopicDataType getType()
    {
    return TopicDataType.SINGLE_VALUE;
    }

  /**
   * {@inheritDoc}
   */
  public final MDataType getDataType()
    {
    return theMetadata.getDataType();
    }

  /**
   * {@inheritDoc}
   */
  public final MField getMetadata()
    {
    return theMetadata;
    }

  /**
   * {@inheritDoc}
   */
  protected void prepareTopicData() throws APIException
    {
    // Makes sure a value exists before the topic is used: when nothing was initialised, it falls
    // back to the metadata default.
    if (theValue == null)
      {
      theValue = theMetadata.getDefaultValue();
      }
    }
  
  /**
   * {@inheritDoc}
   */
  protected void startUpdateSupport() throws APIException
    {
    // Save the old value in case the update process is cancelled
    theOldValue = theValue;
    }

  /**
   * {@inheritDoc}
   */
  protected void abortUpdateSupport()
    {
    // Restores the value saved by startUpdateSupport, undoing any changes made during the
    // cancelled update.
    theValue = theOldValue;
    theOldValue = null;
    }
    
  /**
   * {@inheritDoc}
   */
  protected boolean endUpdateSupport()
    {
    // Ends the update cycle by clearing the change flag and the saved value, so the next update
    // starts fresh. The caller gets whether anything changed.
    boolean hasChanged = thisHasChanged;
    theOldValue = null;
    thisHasChanged = false;
    return hasChanged;
    }
    
  /**
   * {@inheritDoc}
   */
  protected void populateDeltaMessage(TopicMessage message) throws APIException
    {
    //
    // The entire value is changed
    message.put(new String[] { theValue.toString() } );
    }

  /**
   * {@inheritDoc}
   */
  public void populateTopicLoad(TopicMessage topicLoad) throws APIException
    {
    //
    // The current value is the first value
    topicLoad.put(new String[] { theValue.toString() } );
    }

  /**
   * {@inheritDoc}
   */
  public boolean hasChanges()
    {
    return thisHasChanged;
    }

  /**
   * {@inheritDoc}
   */
  protected void initialiseSupport(TopicMessage message) throws APIException
    {
    //
    // Set the value
    initialiseValue(message.asString());
    }

  /**
   * {@inheritDoc}
   */
  public void initialise(Object value) throws APIException
    {
    //
    // Check that this may be done
    checkInitialiseAllowed();

    // Goes through the metadata parser, so the stored value is always in the metadata's own form,
    // not the raw argument.
    initialiseValue(value);
    }

  /**
   * Sets the initial value for the Topic.
   * 
   * @param value the value to set
   * @throws APIException if the operation fails
   */
  private void initialiseValue(Object value) throws APIException
    {
    theValue = theMetadata.parse(value);
    }

  /**
   * {@inheritDoc}
   */
  protected boolean updateSupport(TopicMessage message) throws APIException
    {
    // A delta goes through change detection. A full message is always treated as a change, even
    // when the parsed value is equal.
    if (message.isDelta())
      {
      return updateValue(message.asString());
      }

    thisHasChanged = true;
    theValue = theMetadata.parse(message.asString());
    return true;
    }

  /**
   * {@inheritDoc}
   */
  public boolean update(Object value) throws APIException
    {
    checkUpdateAllowed();

    try
      {
      return updateValue(value);
      }
    catch (Throwable ex)
      {
      // Any failure, including a parse failure, marks the topic data as having update errors
      // before it is rethrown as an APIException.
      setUpdateErrors(true);
      throw new APIException("Update of Topic Data Failed", ex);
      }
    }

  /**
   * Updates the value.
   * 
   * @param value the new value
   * @return true if the value changed
   * @throws APIException if the operation fails
   */
  private boolean updateValue(Object value) throws APIException
    {
    Object newValue = theMetadata.parse(value);
    
    // Compares against the current value.
    if (!theMetadata.areEqual(theValue, newValue))
      {
      thisHasChanged = true;
      theValue = newValue;
      return true;
      }

    return false;
    }

  /**
   * {@inheritDoc}
   */
  public boolean updateAndPublish(Object value) throws TimeoutException, APIException
    {
    // endUpdate in the finally block closes the update cycle even when there is no change or the
    // update throws.
    startUpdate();

    try
      {
      if (!update(value))
        {
        return false;
        }

      // A change with no subscribers is still kept, but no delta message is generated.
      if (hasSubscribers())
        {
        publishMessage(generateDeltaMessage());
        }

      return true;
      }
    finally
      {
      endUpdate();
      }
    }

  // -------------------------------------------------------------------------
  // API methods
  // -------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public Object getValue()
    {
    return theValue;
    }

  /**
   * {@inheritDoc}
   */
  public void updateTopicDefinition(TopicDefinition topicDefinition)
    {
    super.updateTopicDefinition(topicDefinition);
    //
    // Store the Metadata to describe the value
    topicDefinition.setMetadata(theMetadata);
    }

  /**
   * {@inheritDoc}
   */
  public String asString()
    {
    if (theValue != null)
      {
      return theValue.toString();
      }

    // Returned before any value has been initialised or prepared.
    return "<null>";
    }

  /**
   * {@inheritDoc}
   */
  public MNode getMetadataNode()
    {
    return theMetadata;
    }

  /**
   * {@inheritDoc}
   * @throws APIException always, as the metadata is mandatory
   */
  public void setMetadataNode(MNode metadata) throws APIException
    {
    // The metadata of a single value topic can never be replaced through this method.
    throw new APIException("Mandatory Metadata can not be changed");
    }

  /**
   * {@inheritDoc}
   */
  public boolean isMetadataMandatory()
    {
    return true;
    }

  }
