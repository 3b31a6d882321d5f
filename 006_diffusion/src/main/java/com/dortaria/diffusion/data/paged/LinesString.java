/*
 * Wraps the string content of a paged topic notification as a Lines value, reading the fields once
 * at construction and exposing them only through lines().
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.paging.Lines;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.List;

public final class LinesString implements Lines {

	private final List<String> theLines;

	public LinesString(CommandNotificationMessage message) throws APIException {
		theLines = message.asFields();
	}

	@Override
	public boolean isString() {
		return true;
	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public List<String> lines() {
		return theLines;
	}

	@Override
	public List<Record> records() {
		// Null here because the content is held only as strings; isString reports which accessor
		// carries data.
		return null;
	}

	@Override
	public String toString() {
		return theLines.toString();
	}

}
