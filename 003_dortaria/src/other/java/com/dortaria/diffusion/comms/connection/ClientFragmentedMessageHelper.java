package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.logs.I18nUtils;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for decoding fragmented messages on the client.
 * This helper is designed for receiving fragmented messages from the server
 */
public class ClientFragmentedMessageHelper {
	/**
	 * Both maps share one key, the prefix followed by the correlation ID. The first maps 1-based
	 * part numbers to fragments; the second holds the total part count once any fragment has
	 * carried it.
	 */
	private HashMap<String, HashMap<Integer, TopicMessage>> theFragmentedMessageMap;
	private HashMap<String, Integer> theExpectedSizeMap;

	// head room left below the maximum message size
	private static final int FUDGE = 50;

	/**
	 * Reassembly capacity is capped at this minus header length minus FUDGE. For example, with a
	 * maximum of 32768 and 100 header characters, at most 32618.
	 */
	private final int theMaxMessageSize = DiffusionVM.INSTANCE.getMaximumMessageSize();

	private static final Logger LOG = LoggerFactory.getLogger(ClientFragmentedMessageHelper.class);

	/**
	 * Construct a new client fragmented message helper.
	 */
	public ClientFragmentedMessageHelper() {
		theFragmentedMessageMap = new HashMap<>();
		theExpectedSizeMap = new HashMap<>();
	}

	/**
	 * Add the specified fragment of a message. Messages can come segmented.
	 * This method joins them together if possible/necessary
	 * 
	 * @param message
	 *            the message fragment
	 * @return the combined message or <code>null</code> if not all the fragments
	 *         have yet been received.
	 */
	public TopicMessage addFragment(TopicMessage message) {
		// With an empty prefix the key is the bare correlation ID. That is the only form
		// cancel(CancelFragmentedMessage) can remove; prefixed entries are cleared only when their
		// message completes.
		return addFragment((TopicMessageImpl) message, "");
	}

	/**
	 * Add the specified fragment of a message. Messages can come segmented.
	 * This method joins them together if possible/necessary
	 * 
	 * @param fragment
	 *            the message fragment
	 * @param correlationPrefix
	 *            the prefix added to the correlation id to key the fragments
	 * @return the combined message or <code>null</code> if not all the fragments
	 *         have yet been received.
	 */
	public TopicMessage addFragment(TopicMessageImpl fragment, String correlationPrefix) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Fragment received: {} part: {} of: {} size: {}", fragment.getCorrelationId(),
					fragment.getPartNumber(), fragment.getTotalParts(), fragment.getBodySize());
		}

		TopicMessageImpl completeMessage = null;
		String correlationKey = correlationPrefix + fragment.getCorrelationId();
		if (!theFragmentedMessageMap.containsKey(correlationKey)) {
			// map of the parts received for this correlation key
			HashMap<Integer, TopicMessage> partMap = new HashMap<>();
			theFragmentedMessageMap.put(correlationKey, partMap);
		}
		// A repeated part number replaces the earlier fragment without raising the count.
		theFragmentedMessageMap.get(correlationKey).put(fragment.getPartNumber(), fragment);

		// is the total number of parts known from this fragment?
		if (fragment.getTotalParts() != -1) {
			theExpectedSizeMap.put(correlationKey, fragment.getTotalParts());
		}

		Integer expectedSize = theExpectedSizeMap.get(correlationKey);
		// Completes only once a total is known and the number of distinct parts equals it. For
		// example, total 3 with parts 1, 2 and 3 held. If the parts held are 1, 2 and 5 instead,
		// part 3 is missing; the failure is caught, logged and the entries are removed.
		if (expectedSize != null && theFragmentedMessageMap.get(correlationKey).size() == expectedSize.intValue()) {
			// have received all of the fragments
			HashMap<Integer, TopicMessage> partMap = theFragmentedMessageMap.get(correlationKey);

			int originalFragmentSize = -1;
			int headerLength = 0;
			try {
				// ack ID taken from the ack type parts
				String ackId = null;

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				List<String> userHeaders = new ArrayList<>();
				for (int i = 0; i < expectedSize.intValue(); i++) {
					// part numbers are 1 based
					TopicMessageImpl msg = (TopicMessageImpl) partMap.get(i + 1);
					byte messageType = msg.getMessageType();
					byte standardMessageType = FragmentedMessageHelper.getStandardMessageType(messageType);
					// topic load ack or delta ack
					if (standardMessageType == 30 || standardMessageType == 31) {
						ackId = msg.getCorrelationId();
						if (userHeaders.size() > 0) {
							userHeaders.set(0, ackId);
						}
						else {
							userHeaders.add(ackId);
						}
					}
					if (i == 0) {
						// first part
						// store the user headers from the first part into the
						// header object
						List<String> headers = msg.getHeaders();
						headerLength = 0;
						for (int j = 0; j < headers.size(); j++) {
							// Each header counts its length plus one delimiter. Headers "a" and
							// "bc" give 2 + 3 = 5.
							headerLength += headers.get(j).length() + 1;
							userHeaders.add(headers.get(j));
						}

						// Fragment size, headers and message type all come from part 1 only.
						originalFragmentSize = msg.length();
						// initialise complete message to correct type
						int capacity = msg.getBodySize() + headerLength;

						// work out which type to create
						switch (standardMessageType) {
						case 20:
							// Capacity is part 1's body size plus the header length, capped as
							// described at theMaxMessageSize. For example, a 1000-byte body with 5
							// header bytes gives 1005.
							completeMessage = new TopicLoadMessage(fragment.getTopicName(), Math.min(capacity, theMaxMessageSize - headerLength - FUDGE));
							break;
						case 30:
							completeMessage = new TopicLoadMessageAck(fragment.getTopicName(), Math.min(capacity, theMaxMessageSize - headerLength - FUDGE));
							break;
						case 34:
							completeMessage = new FetchReplyMessage(fragment.getTopicName(), Math.min(capacity, theMaxMessageSize - headerLength - FUDGE));
							break;
						case 21:
						case 31:
							completeMessage = new DeltaMessage(fragment.getTopicName(), Math.min(capacity, theMaxMessageSize - headerLength - FUDGE));
							break;
						case 41:
							// be sure to copy notification type
							completeMessage = new CommandNotificationMessage(fragment.getTopicName(), 
									((CommandNotificationMessage) fragment).getNotificationType(), null, 
									Math.min(capacity, theMaxMessageSize - headerLength - FUDGE)
									);
							break;
						case 36:
							// be sure to copy command
							completeMessage = new CommandMessage(fragment.getTopicName(), ((CommandMessage) fragment).getCommand(), null, 
									Math.min(capacity, theMaxMessageSize - headerLength - FUDGE)
									);
							break;
						// An unexpected type leaves completeMessage null. The parts are still
						// read, then discarded, and null is returned.
						default:
							if (LOG.isWarnEnabled()) {
								LOG.warn("'{}': Received fragment with unexpected message type '{}'", this, standardMessageType);
							}
						}
					}
					// write parts message body to the out stream
					out.write(msg.asBytes());
				}

				// store the contents of the out array into the reconstructed
				// message
				if (completeMessage != null) {
					int pos = completeMessage.bufferPosition();

					completeMessage.setFragmentSize(originalFragmentSize);

					// reset to standard message type
					completeMessage.setMessageType(FragmentedMessageHelper.getStandardMessageType(completeMessage.getMessageType()));

					completeMessage.setHeaders(userHeaders);

					// Put the arrays contents into the message being returned.
					completeMessage.put(out.toByteArray());
					// Sets the position headerLength bytes past the position saved before the
					// headers and body were written.
					completeMessage.bufferPosition(pos + headerLength);

					// set up for an ack.
					if (ackId != null) {
						completeMessage.setPendingAckId(ackId);
					}
				}
			}
			catch (Exception ex) {
				completeMessage = null;
				if (LOG.isWarnEnabled()) {
					String message = I18nUtils.getText("COMMS_CONNECTION_UNABLE_TO_REBUILD_FRAGMENTED_MESSAGE");
					LOG.warn(message, ex);
				}
			}

			// remove stored entries
			cancel(correlationKey);
		}
		return completeMessage;
	}

	/**
	 * Remove any fragments associated with the cancel message (i.e., close a
	 * fragmented message)
	 * 
	 * @param message
	 *            the cancel fragments message
	 */
	public void cancel(CancelFragmentedMessage message) {
		cancel(message.getCorrelationId());
	}

	/**
	 * Cancel the fragments associated with the specified correlation id.
	 * 
	 * @param correlationId
	 *            the correlation ID
	 */
	private void cancel(String correlationId) {
		// An unknown ID is only traced. The expected size is removed whether or not parts were
		// found.
		HashMap<Integer, TopicMessage> partMap = theFragmentedMessageMap.remove(correlationId);
		if (partMap != null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Cancelling for id : {} ", correlationId);
			}

			partMap.clear();
			partMap = null;
		}
		else {
			if (LOG.isTraceEnabled()) {
				LOG.trace("No parts found for id : {}", correlationId);
				LOG.trace("existing keys : {}", theFragmentedMessageMap.keySet());
			}
		}
		theExpectedSizeMap.remove(correlationId);
	}
}
