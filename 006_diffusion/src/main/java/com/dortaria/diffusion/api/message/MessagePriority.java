package com.dortaria.diffusion.api.message;

/**
 * A message priority public enumeration to assist in Quality of Service features.
 * <p>
 * <ul>
 * <li>LOW: - Most topic updates have this priority. It implies that message loss is acceptable, and message
 * aging is in operation.</li>
 * <li>NORMAL: - The normal priority for topic loads, and topic messages the user does not mind losing under
 * congestion.</li>
 * <li>HIGH: - Messages of this priority must all be sent. There is no option to drop these messages, and if
 * required, this means suspending the TCP stream from the server (at topic level) until the messages can be queued.</li>
 * </ul>
 */
public enum MessagePriority {
    /**
     * Declared from lowest to highest, so ordinal() and compareTo rank priority; reordering the
     * constants changes both.
     */
    LOW, NORMAL, HIGH;
}
