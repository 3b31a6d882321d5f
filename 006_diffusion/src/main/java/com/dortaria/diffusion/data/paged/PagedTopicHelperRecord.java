/*
 * Record form of the helper: each notification body is read as records through LinesRecord, and
 * the handler picks this class for paged record topics.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.paging.Lines;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.message.CommandNotificationMessage;

final class PagedTopicHelperRecord extends PagedTopicHelper {

	PagedTopicHelperRecord(PagedTopicHandlerImpl handler,
			PagedTopicListener listener) {
		super(handler, listener);
	}

	@Override
	Lines createLines(CommandNotificationMessage message) throws APIException {
		return new LinesRecord(message);
	}
}
