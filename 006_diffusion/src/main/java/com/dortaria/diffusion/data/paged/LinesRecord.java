/*
 * Wraps the record content of a paged topic notification as a Lines value, reading the records
 * once at construction and exposing them only through records().
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.paging.Lines;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.List;

public final class LinesRecord implements Lines {

	private final List<Record> theLines;

	public LinesRecord(CommandNotificationMessage message) throws APIException {
		theLines = message.asRecords();
	}

	@Override
	public boolean isString() {
		return false;
	}

	@Override
	public boolean isRecord() {
		return true;
	}

	@Override
	public List<String> lines() {
		// Null here because the content is held only as records; isRecord reports which accessor
		// carries data.
		return null;
	}

	@Override
	public List<Record> records() {
		return theLines;
	}

	@Override
	public String toString() {
		return theLines.toString();
	}
}
