/*
 * String form of the helper: each notification body is read as strings through LinesString, and
 * the handler picks this class for paged string topics.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.paging.Lines;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.message.CommandNotificationMessage;

final class PagedTopicHelperString extends PagedTopicHelper {

	PagedTopicHelperString(PagedTopicHandlerImpl handler,
			PagedTopicListener listener) {
		super(handler, listener);
	}

	@Override
	Lines createLines(CommandNotificationMessage message) throws APIException {
		return new LinesString(message);
	}
}
