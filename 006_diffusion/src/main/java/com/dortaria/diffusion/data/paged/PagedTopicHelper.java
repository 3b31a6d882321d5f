/*
 * Base for the string and record helpers: notify decodes one paged notification and calls the
 * matching PagedTopicListener method, while subclasses supply only createLines to turn the message
 * body into Lines.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.paging.Lines;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.message.CommandNotificationMessage;

abstract class PagedTopicHelper {

	private final PagedTopicHandlerImpl theHandler;
	private final PagedTopicListener theListener;

	PagedTopicHelper(PagedTopicHandlerImpl handler,
			PagedTopicListener listener) {
		theHandler = handler;
		theListener = listener;
	}

	public final PagedTopicHandlerImpl getHandler() {
		return theHandler;
	}

	final PagedTopicListener getListener() {
		return theListener;
	}

	final void notify(CommandNotificationMessage message) throws APIException {

		String type = message.getNotificationType();

		// Headers 0 to 2 hold page status for every type, so they are parsed before the type is
		// checked, even for an unknown type that then throws.
		PageStatusImpl pageStatus = new PageStatusImpl(message);

		if ("P".equalsIgnoreCase(type)) {
			theListener.page(theHandler, pageStatus, createLines(message));
		} else if ("S".equalsIgnoreCase(type)) {
			// Boolean.parseBoolean yields false for any header other than "true" in any case.
			pageStatus.setDirty(Boolean.parseBoolean(message.getHeader(3)));
			theListener.statusChanged(theHandler, pageStatus);
		} else if ("A".equalsIgnoreCase(type)) {
			theListener.add(theHandler, pageStatus, createLines(message));
		} else if ("U".equalsIgnoreCase(type)) {
			// For updates, header 3 is parsed as an int and passed to the listener.
			theListener.update(theHandler, pageStatus,
					Integer.parseInt(message.getHeader(3)),
					createLines(message));
		} else {
			throw new APIException("Unrecognised paged topic notification "
					+ type);
		}
	}

	abstract Lines createLines(CommandNotificationMessage message)
			throws APIException;
}
