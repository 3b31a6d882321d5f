/*
 * Event with code COUNT_EVENT that carries a single fixed integer count.
 */
package com.dortaria.diffusion.tools.extpub;

public class ExternalPublisherCountEvent extends ExternalPublisherEvent
{
    private static final long serialVersionUID = 1L;
    private final int theCount;

	ExternalPublisherCountEvent (Object source, int count)
	{
		super (source, COUNT_EVENT);
		theCount = count;
	}

	public int getCount ()
	{
		return theCount;
	}
}
