/*
 * Holds the page position decoded from a paged notification: current page, last page and total
 * lines come from headers 0 to 2, and the dirty flag, false by default, is set afterwards only for
 * status notifications.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.client.paging.PageStatus;
import com.dortaria.diffusion.message.CommandNotificationMessage;

public final class PageStatusImpl implements PageStatus {

	private final int theCurrentPage;
	private final int theLastPage;
	private final int theTotalNumberOfLines;
	private boolean thisIsDirty = false;

	public PageStatusImpl(CommandNotificationMessage message) {
		// A non-numeric header makes Integer.parseInt throw NumberFormatException.
		theCurrentPage = Integer.parseInt(message.getHeader(0));
		theLastPage = Integer.parseInt(message.getHeader(1));
		theTotalNumberOfLines = Integer.parseInt(message.getHeader(2));
	}

	@Override
	public int getCurrentPage() {
		return theCurrentPage;
	}

	@Override
	public int getLastPage() {
		return theLastPage;
	}

	@Override
	public int getTotalNumberOfLines() {
		return theTotalNumberOfLines;
	}

	public void setDirty(boolean dirty) {
		thisIsDirty = dirty;
	}

	@Override
	public boolean isDirty() {
		return thisIsDirty;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For current page 2, last page 5, 48 lines and a clean page this gives "Page 2 of 5 (48
		// lines in total), Dirty=false".
		sb.append("Page ").append(theCurrentPage);
		sb.append(" of ").append(theLastPage);
		sb.append(" (").append(theTotalNumberOfLines).append(" lines in total)");
		sb.append(", Dirty=").append(thisIsDirty);
		return sb.toString();
	}
}
