package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.CancelFragmentedMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicMessageImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to fragmented messages for a client.
 */
public class ClientFragmentedMessageHelper {

  /**
   * This is where this class keeps all the incoming fragments until a message
   * is ready to be created.
   */
  private final Map<String, HashMap<Integer, TopicMessage>>
      theFragmentedMessageMap = new HashMap<String,
      HashMap<Integer, TopicMessage>>();

  /**
   * This class keeps track of the number of parts of each fragment so that it
   * can report when a message is compete.
   */
  private final Map<String, Integer> theExpectedSizeMap =
      new HashMap<String, Integer>();

  /**
   * The size of a body is not exactly the maximum-diffusion-message-size.
   * So for each header we're going to allocate a maximum array of
   * ((maximum-diffusion-message-size) - (length of (ackId+filters+headers)) -
   * fudge) this is the maximum amount of content that is present in a message
   * body.
   */
  private static final int FUDGE = 50;

  /**
   * The maximum allowed message size dictated by the VM.
   */
  private final int theMaxMessageSize =
      DiffusionVM.INSTANCE.getMaximumMessageSize();

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(ClientFragmentedMessageHelper.class);

  /**
   * This method does the actual work of binding the parts together.
   *
   * @param fragment TopicMessage
   * @return whole message
   */
  public TopicMessage addFragment(TopicMessage fragment) {
    // An empty prefix makes the key the bare correlation id. That is the key
    // cancel(CancelFragmentedMessage) removes.
    return addFragment((TopicMessageImpl) fragment, "");
  }

  /**
   * Collects parts keyed by prefix plus correlation id. A set is complete when the number of
   * distinct part numbers equals the announced total. The maps are plain HashMaps with no locking.
   */
  public TopicMessage addFragment(TopicMessageImpl fragment,
                                  String correlationPrefix) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Fragment received: {} part: {} of: {} size: {}",
                fragment.getCorrelationId(),
                fragment.getPartNumber(),
                fragment.getTotalParts(),
                fragment.getBodySize() );
    }

    TopicMessageImpl
        completeMessage = null;

    // For example, prefix "a" and correlation id "7" give key "a7".
    String correlationKey = correlationPrefix + fragment.getCorrelationId();

    if (!theFragmentedMessageMap.containsKey(correlationKey)) {
      // a new fragmented message has arrived
      final HashMap<Integer, TopicMessage>
          partMap = new HashMap<>();

      theFragmentedMessageMap.put(correlationKey, partMap);
    }

    // A repeated part number replaces the earlier part, so a duplicate does not raise the count.
    theFragmentedMessageMap.get(correlationKey).put(fragment.getPartNumber(),
                                                    fragment);
    // -1 means this part does not announce the total. Any part may announce it, and a later
    // announcement overwrites an earlier one.
    if (fragment.getTotalParts() != -1) {
      theExpectedSizeMap.put(correlationKey, fragment.getTotalParts());
    }

    // now look to see if we have enough parts to create a message
    final Integer
        expectedSize = theExpectedSizeMap.get(correlationKey);

    // Until some part has announced the total, parts only accumulate and null is returned.
    if (expectedSize != null
        && theFragmentedMessageMap.get(correlationKey).size() == expectedSize) {
      // duplicates not allowed in a map so no problem there

      final HashMap<Integer, TopicMessage>
          partMap = theFragmentedMessageMap.get(correlationKey);

      // Get back the original fragment size, but just once
      int originalFragmentSize = -1;

      //the length of the headers of this fragmented message..............
      int headerLength = 0;

      try {
        String ackId = null;
        //this will store the user headers of the fragmented message.
        List<String> userHeaders = new ArrayList<String>();

        final ByteArrayOutputStream
            out = new ByteArrayOutputStream();
        // Parts are looked up as 1..expectedSize. If the held numbers are not exactly that range,
        // a lookup returns null, the exception is logged below, and the set is dropped.
        for (int i = 0; i < expectedSize; ++i) {

          final TopicMessageImpl
              msg = (TopicMessageImpl) partMap.get(i + 1);

          byte messageType = msg.getMessageType();
          byte standardMessageType =
              FragmentedMessageHelper.getStandardMessageType(messageType);

          // if it is an acknowledged message then we need to ring fence
          // the ack tag
          if (standardMessageType == 30
              || standardMessageType == 31) {
            ackId = msg.getCorrelationId();

            if (userHeaders.size() > 0) {
              //if and only if there are user headers
              //then reinsert them at the start of the list.
              userHeaders.set(0, ackId);
            } else {
              //if there were no user headers then inset the ack tag.
              userHeaders.add(ackId);
            }
          }

          if (i == 0) {
            // this is the FIRST message we have received
            // do a copy to get the message type right
            final List<String> headers = msg.getHeaders();
            // Each header counts its character length plus one. For example, headers "ab" and "c"
            // give 3 + 2 = 5.
            headerLength = 0;
            for (int j = 0; j < headers.size(); j++) {
              headerLength += headers.get(j).length() + 1;
              userHeaders.add(headers.get(j));
            } //remember the headers

            // Get back the original fragment size, but only once
            originalFragmentSize = msg.length();

            // The size comes from the first part only. For example, body 300 plus headers 5 gives
            // 305, capped at a maximum of 1000 - 5 - 50 = 945.
            int capacity = msg.getBodySize() + headerLength;
            //this limits the maximum size of the new message to be the VM
            //maximum message size.
            switch (standardMessageType) {
              case 20:
                completeMessage = new TopicLoadMessage(
                    fragment.getTopicName(),
                    Math.min(capacity,
                             (theMaxMessageSize - headerLength - FUDGE)));
                break;
              case 30:
                completeMessage = new TopicLoadMessageAck(
                    fragment.getTopicName(),
                    Math.min(capacity,
                             (theMaxMessageSize - headerLength - FUDGE)));
                break;
              case 21:
              case 31:
                completeMessage = new DeltaMessage(
                    fragment.getTopicName(),
                    Math.min(capacity,
                             (theMaxMessageSize - headerLength - FUDGE)));
                break;
              case 34:
                completeMessage = new FetchReplyMessage(
                    fragment.getTopicName(),
                    Math.min(capacity,
                             (theMaxMessageSize - headerLength - FUDGE)));
                break;
              case 36:
                // The command is read from the part that completed the set, not from part 1. If
                // that object is not a CommandMessage, the exception is logged below.
                completeMessage = new CommandMessage(
                    fragment.getTopicName(),
                    ((CommandMessage) fragment).getCommand(),
                    null,
                    Math.min(capacity,
                             (theMaxMessageSize - headerLength - FUDGE)));
                break;
              case 41:
                completeMessage = new CommandNotificationMessage(
                    fragment.getTopicName(),
                    ((CommandNotificationMessage) fragment).
                        getNotificationType(),
                    null,
                    Math.min(capacity,
                             (theMaxMessageSize - headerLength - FUDGE)));
                break;
              // For any other type completeMessage stays null, so the parts are still
              // concatenated, then discarded, and null is returned.
              default:
                // miss read at both  ends?  unlikely.....
                if (LOG.isWarnEnabled()) {
                  LOG.warn("'{}': Received fragment with unexpected" +
                               " message type '{}'",
                           this,
                           standardMessageType);
                }
            }
          }

          // we've got what we want from the message so we can toss it now
          out.write(msg.asBytes());
        } //finished writing all fragments into the OutputStream.

        // The position is taken before the parts are written. Afterwards it is moved to that
        // position plus headerLength, so reading starts past the header text.
        if (completeMessage != null) {
          // keep this position as it indicates where the body starts
          final int pos =
              completeMessage.bufferPosition();

          // the original size is set so it is easier for other code
          // to make decisions about how much memory to allocate if needed
          // - it is not used when copying the complete message
          //   for performance reasons.
          completeMessage.setFragmentSize(originalFragmentSize);
          //Changing the message type back to standard type
          completeMessage.setMessageType(
              FragmentedMessageHelper.getStandardMessageType(
                  completeMessage.getMessageType()));

          // Set the user headers.
          completeMessage.setHeaders(userHeaders);

          // straight bytes
          completeMessage.put(out.toByteArray());

          // now jump back past the header (this is normal session behaviour)
          completeMessage.bufferPosition(pos + headerLength);

          // if we were ack'ing then do the ring fencing
          if (ackId != null) {
            completeMessage.setPendingAckId(ackId);
          }
        }
      } catch (Exception e) {
        // Rebuild failures are logged, not thrown, and no message is returned. The parts are still
        // cancelled just below.
        completeMessage = null;
        if (LOG.isWarnEnabled()) {
          LOG.warn(
              I18nUtils.getText("COMMS_CONNECTION_UNABLE_TO_REBUILD_FRAGMENTED_MESSAGE"),
              e);
        }
      }

      // Make sure we get rid of this now - no matter what happened
      cancel(correlationKey);
    }

    // if this returns NULL then we still haven't got a completed message.
    return completeMessage;
  }

  /**
   * Cancel fragmented messages with the same correlation id as this message.
   *
   * @param message CancelFragmentedMessage
   */
  public void cancel(CancelFragmentedMessage message) {
    // This uses the raw correlation id, so it only matches sets added with an empty prefix.
    cancel(message.getCorrelationId());
  }

  /**
   * @param correlationId String unique key
   */
  private void cancel(String correlationId) {
    // Cancelling a key that holds no parts only logs at trace level.
    HashMap<Integer, TopicMessage> partMap =
        theFragmentedMessageMap.remove(correlationId);

    if (partMap != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Cancelling for id : {} ", correlationId);
      }
      partMap.clear();
      partMap = null;
    } else {
      if (LOG.isTraceEnabled()) {
        LOG.trace("No parts found for id : {}", correlationId);
        LOG.trace(
            "existing keys : {}",
            theFragmentedMessageMap.keySet());
      }
    }

    // This runs even when no parts were held, so a total announced without parts is cleared too.
    theExpectedSizeMap.remove(correlationId);
  }
}
