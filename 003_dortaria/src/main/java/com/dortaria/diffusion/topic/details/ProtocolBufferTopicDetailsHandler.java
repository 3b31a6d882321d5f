/*
 * Converts between client details and protocol buffer topic data. createTopicData takes the proto
 * class and message names from the schema, resolves the message descriptor through the shared
 * PBProtoCache, then sets the update mode and deletion value from the attributes. createSchema and
 * createAttributes read the names, the mode and the deletion value back from a live topic.
 * Failures map to TopicAddException reasons: an unresolvable definition is INVALID_DETAILS, and a
 * rejected deletion value is UNEXPECTED_ERROR.
 */
package com.dortaria.diffusion.topic.details;

import com.google.protobuf.Descriptors;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.pb.PBProtoCache;
import com.dortaria.diffusion.data.pb.PBTopicDataImpl;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Generator of {@link ProtocolBufferTopicDetails} details objects.
 *
 */
final class ProtocolBufferTopicDetailsHandler extends
    AbstractTopicDetailsHandler<ProtocolBufferTopicDetails> {
  /**
   * Supplied by the constructor and used only to resolve message descriptors in createTopicData.
   */
  private final PBProtoCache pbProtoCache;

  /**
   * Constructor
   */
  ProtocolBufferTopicDetailsHandler(ApplicationContainer applicationContainer, PBProtoCache pbProtoCache) {
    super(applicationContainer);
    this.pbProtoCache = pbProtoCache;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createTopicData(com.dortaria
   * .diffusion.client.topics.details.TopicDetails)
   */
  @Override
  TopicData createTopicData(TopicDetails details)
      throws TopicAddException {
    Descriptors.Descriptor messageDescriptor;
    ProtocolBufferTopicDetails.Schema schema =
        (ProtocolBufferTopicDetails.Schema) details.getSchema();
    String protoClassName = schema.getProtoClass();
    String messageName = schema.getMessageName();
    // Only an IllegalArgumentException from the lookup is translated, to INVALID_DETAILS with both
    // names in the message; other exceptions pass through unchanged.
    try {
      messageDescriptor =
          pbProtoCache.getMessageDescriptor(protoClassName, messageName);
    } catch (IllegalArgumentException ex) {
      throw new TopicAddException(
          TopicAddFailReason.INVALID_DETAILS,
          "Protocol buffer defintion with ProtoClass=" + protoClassName
              + " and message=" + messageName + " could not be loaded",
          ex);
    }

    // The names are stored on the data alongside the descriptor, so createSchema can rebuild the
    // schema from them later.
    PBTopicDataImpl topicData =
        new PBTopicDataImpl(protoClassName, messageName, messageDescriptor);

    ProtocolBufferTopicDetails.Attributes attributes =
        (ProtocolBufferTopicDetails.Attributes) details.getAttributes();
    // FULL sets code F, and PARTIAL sets P and then falls through into default; any other value
    // leaves the mode unset.
    switch (attributes.getUpdateMode()) {
    case FULL:
      topicData.setUpdateMode("F");
      break;
    case PARTIAL:
      topicData.setUpdateMode("P");
    default:
      break;
    }
    try {
      // An APIException here aborts creation with UNEXPECTED_ERROR and the cause attached.
      topicData.setDeletionValue(attributes.getDeletionValue());
    } catch (APIException ex) {
      throw new TopicAddException(TopicAddFailReason.UNEXPECTED_ERROR,
          "Error setting Protocol Buffer Topic Data deletion value", ex);
    }

    return topicData;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    PBTopicDataImpl data = (PBTopicDataImpl) topic.getData();
    return new ProtocolBufferTopicSchema(data.getProtoClassName(),
        data.getMessageName());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    PBTopicDataImpl data = (PBTopicDataImpl) topic.getData();

    ProtocolBufferTopicDetails.Attributes.UpdateMode updateMode;
    // Only code F reads back as FULL; P, any other code or a null code reads back as PARTIAL.
    if ("F".equals(data.getUpdateModeCode())) {
      updateMode = ProtocolBufferTopicDetails.Attributes.UpdateMode.FULL;
    } else {
      updateMode = ProtocolBufferTopicDetails.Attributes.UpdateMode.PARTIAL;
    }
    return new ProtocolBufferTopicDetailsImpl.Attributes(baseAttributes,
        updateMode, data.getDeletionValue());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createDetails(com.dortaria.diffusion.client.topics.details.
   * TopicDetails.Schema,
   * com.dortaria.diffusion.client.topics.details.TopicDetails
   * .Attributes)
   */
  @Override
  ProtocolBufferTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new ProtocolBufferTopicDetailsImpl(schema, attributes);
  }
}
