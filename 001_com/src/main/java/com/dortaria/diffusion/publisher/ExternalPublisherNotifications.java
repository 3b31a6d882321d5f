/*
 * Parses an "&"-separated list of notification names into a bit set, one bit per notification
 * type. Names match case-insensitively and surrounding spaces are trimmed. Unknown names are
 * ignored, and a null or blank specification leaves every flag off. toString rebuilds the list in
 * the fixed order of LITERALS.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.extpub.NotificationType;

import java.util.BitSet;

public final class ExternalPublisherNotifications {
	private static final String DELIMITER = "&";
	/**
	 * Array position is the bit index, so this order must match the *_INDEX constants below.
	 */
	private static final String[] LITERALS = {
		NotificationType.CLIENT_CONNECTED.propertyValue(),
		NotificationType.CLIENT_RESOLVED.propertyValue(),
		NotificationType.CLIENT_UNSUBSCRIBED.propertyValue(),
		NotificationType.CLIENT_CLOSED.propertyValue(),
		NotificationType.CLIENT_INVALID_SUBSCRIPTION.propertyValue(),
		NotificationType.CLIENT_QUEUE_THRESHOLDS.propertyValue()
	};
	public static final int CLIENT_CONNECTED_INDEX = 0;
	public static final int CLIENT_RESOLVED_INDEX = 1;
	public static final int CLIENT_UNSUBSCRIBED_INDEX = 2;
	public static final int CLIENT_CLOSED_INDEX = 3;
	public static final int CLIENT_INVALID_SUBSCRIPTION_INDEX = 4;
	public static final int CLIENT_QUEUE_THRESHOLDS_INDEX = 5;
	private BitSet theBits = new BitSet(LITERALS.length);
	public ExternalPublisherNotifications(String specification) {
		String spec = specification;
		if (spec != null) {
			spec = spec.trim();
			if (spec.length() > 0) {
				// Given two recognised names and one unknown name separated by "&", for example,
				// the two matching bits are set and the unknown one is skipped.
				for (String element : spec.split(DELIMITER)) {
					set(element.trim());
				}
			}
		}
	}
	public ExternalPublisherNotifications() {
	}
	public void set(NotificationType... notificationTypes) {
		if (notificationTypes != null) {
			for (NotificationType notificationType : notificationTypes) {
				set(notificationType.propertyValue());
			}
		}
	}
	/**
	 * Sets the bit of the first literal that matches; naming a type twice sets the same bit again.
	 */
	private void set(String element) {
		if (element.length() == 0) {
			return;
		}
		final String name = element;
		for (int i = 0; i < LITERALS.length; i++) {
			if (name.equalsIgnoreCase(LITERALS[i])) {
				theBits.set(i);
				return;
			}
		}
	}
	public boolean notifiesClientConnected() {
		return theBits.get(CLIENT_CONNECTED_INDEX);
	}
	public boolean notifiesClientResolved() {
		return theBits.get(CLIENT_RESOLVED_INDEX);
	}
	public boolean notifiesClientUnsubscribed() {
		return theBits.get(CLIENT_UNSUBSCRIBED_INDEX);
	}
	public boolean notifiesClientClosed() {
		return theBits.get(CLIENT_CLOSED_INDEX);
	}
	public boolean notifiesClientInvalidSubscription() {
		return theBits.get(CLIENT_INVALID_SUBSCRIPTION_INDEX);
	}
	public boolean notifiesClientQueueThresholds() {
		return theBits.get(CLIENT_QUEUE_THRESHOLDS_INDEX);
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean delimiter = false;
		// With bits 0 and 3 set, for example, this gives LITERALS[0] + "&" + LITERALS[3], with no
		// leading or trailing delimiter.
		for (int i = 0; i < LITERALS.length; i++) {
			if (theBits.get(i)) {
				if (delimiter) {
					sb.append(DELIMITER);
				}
				else {
					delimiter = true;
				}
				sb.append(LITERALS[i]);
			}
		}
		return sb.toString();
	}
}
